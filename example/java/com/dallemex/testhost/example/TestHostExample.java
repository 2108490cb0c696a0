/*
 * Runs one client session against the test host, in order: log a PED in, read its details, check
 * one part number for updates and download the first file of the first update, then add a payment,
 * read it back from the queue and authorise it with manual card data. Every call goes through one
 * TestHost over one TestHostService, so the login token from authenticatePed is held there for the
 * later calls. The jobs tests show that details and update checks throw TestHostTokenExpired when
 * no login came first.
 */
package com.dallemex.testhost.example;

import com.dallemex.mpi.api.objects.EncryptedPan;
import com.dallemex.testhost.api.TestHostApi;
import com.dallemex.testhost.api.commands.AddPaymentPostCommand;
import com.dallemex.testhost.api.commands.AddPaymentPostResponse;
import com.dallemex.testhost.api.commands.AuthPaymentPostCommand;
import com.dallemex.testhost.api.commands.AuthPaymentPostResponse;
import com.dallemex.testhost.api.commands.CheckUpdatesDetails;
import com.dallemex.testhost.api.commands.CheckUpdatesPostCommand;
import com.dallemex.testhost.api.commands.PedInstallFile;
import com.dallemex.testhost.api.commands.QueryPaymentsPostCommand;
import com.dallemex.testhost.api.commands.QueryPaymentsPostResponse;
import com.dallemex.testhost.api.commands.Tip;
import com.dallemex.testhost.api.impl.TestHost;
import com.dallemex.testhost.api.impl.TestHostService;
import com.dallemex.testhost.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Currency;
import java.util.List;

/**
 * What a caller of this library does: logs a PED in with the stand-in's sample account, checks
 * for updates of a part number and downloads the first, then adds, queries and authorises a
 * payment. Arguments: PART_NUMBER AMOUNT, e.g. M000-MPI-V1-61 12.50; the system property
 * testhost.url names the test host.
 */
public final class TestHostExample {

    /**
     * The same serial is used for the login, the payment, the queue query and the authorisation,
     * so all of them refer to one device.
     */
    private static final String SERIAL = "SN-0001";

    public static void main(String[] args) throws Exception {
        TestHostApi host = new TestHost(new TestHostService());

        // The client credentials go to the login as Base64 of id and secret joined by a colon.
        String client = Base64.getEncoder().encodeToString("ped-client:ped-secret".getBytes(StandardCharsets.UTF_8));
        host.authenticatePed(SERIAL, "passcode-0001", client);
        System.out.println("PED details: " + host.getPedDetails());

        CheckUpdatesPostCommand check = new CheckUpdatesPostCommand();
        check.addPartNumber(args[0]);
        // The list is empty when no given part has a newer version; the jobs tests expect one
        // update for the MPI part and none for an OS part.
        List<CheckUpdatesDetails> updates = host.checkUpdates(check).getUpdates();
        System.out.println("Updates: " + updates.size());
        if (!updates.isEmpty()) {
            CheckUpdatesDetails update = updates.get(0);
            // Takes only the first file of the install group, which can hold more than one file.
            PedInstallFile file = update.getInstallGroup().iterator().next();
            // The new part number, e.g. "M000-MPI-V1-70", becomes the prefix of the temp file
            // name.
            Path target = Files.createTempFile(update.getNewPartNumber().toString(), ".tar.gz");
            host.downloadFile(file.getUrl(), target);
            System.out.println(update.getOldPartNumber() + " -> " + update.getNewPartNumber() + ": "
                    + Files.size(target) + " bytes from " + file.getUrl() + " in " + target);
        }

        Currency currency = Currency.getInstance("GBP");
        // For GBP this is 2, so amounts and tips are parsed into pence.
        int exp = currency.getDefaultFractionDigits();
        // With args[1] "12.50", parseAmountExpN gives 1250; a tip of PROMPT carries no amount.
        AddPaymentPostResponse added = host.addPayment(new AddPaymentPostCommand(
                SERIAL, Utils.parseAmountExpN(args[1], exp), currency.getCurrencyCode(), Tip.parse("PROMPT", exp)));
        System.out.println("Payment added: " + added.getTransactionID());

        // Expects the payment just added to be the first one queued for this serial.
        QueryPaymentsPostResponse queued = host.queryPayments(new QueryPaymentsPostCommand(SERIAL)).get(0);
        System.out.println("Payment queued: " + queued.getTransactionID() + ", " + queued.getPreTipAmountExpN()
                + " minor units of " + queued.getCurrency() + ", tip " + queued.getTip());

        EncryptedPan pan = new EncryptedPan(new byte[]{0x12, 0x34, 0x56}, new byte[]{(byte) 0xAB, (byte) 0xCD});
        // Authorises the queued payment by its transaction ID; the card bytes appear as upper-case
        // hex in the request JSON.
        AuthPaymentPostResponse auth = host.authPayment(
                AuthPaymentPostCommand.makeManualCardDetails(queued.getTransactionID(), SERIAL, pan, "2812"));
        System.out.println("Authorised: " + auth.getAuthCode() + " " + auth.getUiMessage());
    }
}
