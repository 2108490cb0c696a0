/*
 * Runs each TestHost job through a real TestHostService over HTTPS against a local test server.
 * The server starts once for the class on the port of TestHost.getBaseUrl(), so its logins and
 * payment queues persist across tests. JUnit makes a new instance per test method by default, so
 * each test starts with a fresh TestHost that has not logged in. Tests log in through loggedIn
 * where a job needs a token, and several check that TestHostTokenExpired is thrown without one.
 */
package com.dallemex.testhost.api.impl;

import com.dallemex.mpi.api.objects.EncryptedPan;
import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.api.HttpsStatusCodeException;
import com.dallemex.testhost.api.TestHostApi;
import com.dallemex.testhost.api.TestHostTokenExpired;
import com.dallemex.testhost.api.commands.AuthPaymentPostCommand;
import com.dallemex.testhost.api.commands.AuthPaymentPostResponse;
import com.dallemex.testhost.api.commands.CheckUpdatesDetails;
import com.dallemex.testhost.api.commands.CheckUpdatesPostCommand;
import com.dallemex.testhost.api.commands.KeyInjectPostCommand;
import com.dallemex.testhost.api.commands.KeyInjectPostResponse;
import com.dallemex.testhost.api.commands.AddPaymentPostCommand;
import com.dallemex.testhost.api.commands.QueryPaymentsPostCommand;
import com.dallemex.testhost.api.commands.QueryPaymentsPostResponse;
import com.dallemex.testhost.api.commands.Tip;
import com.dallemex.testhost.api.commands.TipType;
import com.dallemex.testhost.stub.TestHostStub;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through new TestHost(new TestHostService()), against the stand-in test host at the
 * testhost.url that the pom sets.
 */
class TestHostJobsTest {

    /**
     * Base64 of the client id and secret, sent with each login.
     */
    private static final String CLIENT = Base64.getEncoder().encodeToString("ped-client:ped-secret".getBytes(StandardCharsets.UTF_8));
    /**
     * The update file the server reports and serves; the tests compare downloads with the copy
     * under stubs/content.
     */
    private static final String FILE = "M000-MPI-V1-70.tar.gz";

    /**
     * Static, so a single server serves every test in the class.
     */
    private static TestHostStub sStub;

    private final TestHostApi mHost;

    TestHostJobsTest() throws HttpsConfigException {
        mHost = new TestHost(new TestHostService());
    }

    @BeforeAll
    static void startStub() throws Exception {
        // The port is taken from the client's base URL, so the client and the server agree on it.
        sStub = TestHostStub.start(URI.create(TestHost.getBaseUrl()).getPort());
    }

    @AfterAll
    static void stopStub() {
        sStub.stop();
    }

    private TestHostApi loggedIn(String serial) throws Exception {
        // The passcode comes from the serial: "SN-0001".substring(3) is "0001", giving
        // "passcode-0001".
        mHost.authenticatePed(serial, "passcode-" + serial.substring(3), CLIENT);
        return mHost;
    }

    @Test
    void trustsTheBundledRoot() throws Exception {
        assertEquals("TLSv1.2", TestHostCertificates.getSslContext().getProtocol());
        // The first accepted issuer of the bundled trust store is a localhost certificate.
        assertEquals("CN=localhost",
                TestHostCertificates.getTrustManager().getAcceptedIssuers()[0].getSubjectX500Principal().getName());
    }

    @Test
    void logsPedIn() throws Exception {
        HttpsStatusCodeException refused = assertThrows(HttpsStatusCodeException.class,
                () -> mHost.authenticatePed("SN-0001", "wrong", CLIENT));
        // A wrong passcode comes back as HTTP 401 carried by HttpsStatusCodeException.
        assertEquals(401, refused.getResponseCode());
        // The failed login leaves no token, so reading details is refused.
        assertThrows(TestHostTokenExpired.class, mHost::getPedDetails);

        loggedIn("SN-0001");
        assertTrue(mHost.getPedDetails().contains("SN-0001"));
    }

    @Test
    void readsPedDetailsUntilTheTokenIsReplaced() throws Exception {
        assertEquals("SN-0002", new JSONObject(loggedIn("SN-0002").getPedDetails()).getString("username"));

        // A second client logging in as the same serial makes this client's older token invalid.
        new TestHost(new TestHostService()).authenticatePed("SN-0002", "passcode-0002", CLIENT);
        assertThrows(TestHostTokenExpired.class, mHost::getPedDetails);
        // Stream downloads are refused with the replaced token too.
        assertThrows(TestHostTokenExpired.class,
                () -> mHost.downloadFileToStream(TestHost.getBaseUrl() + "filestore/api/device/content/" + FILE,
                        new ByteArrayOutputStream()));
    }

    @Test
    void checksForUpdates() throws Exception {
        CheckUpdatesPostCommand command = new CheckUpdatesPostCommand();
        command.addPartNumber("M000-MPI-V1-61");
        command.addPartNumber("M000-OS-V7-4");
        assertThrows(TestHostTokenExpired.class, () -> mHost.checkUpdates(command));

        List<CheckUpdatesDetails> updates = loggedIn("SN-0001").checkUpdates(command).getUpdates();
        // Of the two parts, only the MPI part has a newer version.
        assertEquals(1, updates.size());
        assertEquals("M000-MPI-V1-61", updates.get(0).getOldPartNumber().toString());
        assertEquals("M000-MPI-V1-70", updates.get(0).getNewPartNumber().toString());
        // The install file URL comes back absolute, under the base URL.
        assertEquals(TestHost.getBaseUrl() + "filestore/api/device/content/" + FILE,
                updates.get(0).getInstallGroup().iterator().next().getUrl());
    }

    @Test
    void downloadsFiles(@TempDir Path dir) throws Exception {
        Path target = dir.resolve(FILE);
        // This client never logged in, yet the download succeeds.
        mHost.downloadFile(TestHost.getBaseUrl() + "filestore/api/device/content/" + FILE, target);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content", FILE)), Files.readAllBytes(target));

        // An empty URL fails in HttpUrl.parse, before any request is sent.
        assertThrows(HttpsConfigException.class, () -> mHost.downloadFile("", target));
        // An unknown file is answered outside 2xx, which arrives as HttpsServerException.
        assertThrows(HttpsServerException.class,
                () -> mHost.downloadFile(TestHost.getBaseUrl() + "filestore/api/device/content/M000-MPI-V9-9.tar.gz", target));
    }

    @Test
    void downloadsToAStream() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        loggedIn("SN-0001").downloadFileToStream(TestHost.getBaseUrl() + "filestore/api/device/content/" + FILE, stream);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content", FILE)), stream.toByteArray());
    }

    @Test
    void uploadsLogFiles() throws Exception {
        byte[] log = "line 1\r\nline 2\n".getBytes(StandardCharsets.UTF_8);
        assertThrows(TestHostTokenExpired.class, () -> mHost.uploadLogFile("ped.log", "text/plain", out -> { }));

        String answer = loggedIn("SN-0001").uploadLogFile("ped.log", "text/plain", out -> {
            // The callback cannot throw IOException, so it wraps it in an unchecked exception.
            try {
                out.write(log);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The server reports the byte count it received: 6 + 2 + 6 + 1 = 15, so the CR LF line
        // ending arrives unchanged.
        assertEquals(log.length, new JSONObject(answer).getInt("size"));
    }

    @Test
    void injectsKeys() throws Exception {
        // "SRED+PIN" returns both key pairs, each IKSN equal to the one sent; "SRED" leaves the
        // PIN TR31 empty.
        KeyInjectPostResponse both = mHost.postKeyInject(new KeyInjectPostCommand("PROD", "TERM", "TEMP", "FFFF0001", "SRED+PIN"));
        assertEquals("FFFF0001", both.getPinIksn());
        assertEquals("FFFF0001", both.getSredIksn());
        KeyInjectPostResponse sredOnly = mHost.postKeyInject(new KeyInjectPostCommand("PROD", "TERM", "TEMP", "FFFF0001", "SRED"));
        assertEquals("", sredOnly.getPinTr31());

        HttpsServerException refused = assertThrows(HttpsServerException.class,
                () -> mHost.postKeyInject(new KeyInjectPostCommand("PROD", "", "TEMP", "FFFF0001", "SRED")));
        // An empty terminal certificate is refused, and the server's result text becomes the
        // message.
        assertEquals("Missing terminalCert", refused.getMessage());
    }

    @Test
    void readsServerTime() throws Exception {
        // The server clock must be within 60,000 ms, one minute, of the local clock.
        long skew = mHost.getTimeNow().getmTmsDate().getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(skew) < 60_000, "skew " + skew);
    }

    @Test
    void addsQueriesAndAuthorisesPayments() throws Exception {
        // 1250 minor units is 12.50 GBP; the tip "1.50" at exponent 2 is 150.
        String id = mHost.addPayment(new AddPaymentPostCommand("SN-0100", 1250, "GBP", Tip.parse("1.50", 2))).getTransactionID();
        // A negative amount is refused by the server.
        assertThrows(HttpsServerException.class,
                () -> mHost.addPayment(new AddPaymentPostCommand("SN-0100", -5, "GBP", Tip.parse("NA", 2))));

        QueryPaymentsPostResponse queued = mHost.queryPayments(new QueryPaymentsPostCommand("SN-0100")).get(0);
        assertEquals(id, queued.getTransactionID());
        assertEquals(1250, queued.getPreTipAmountExpN());
        assertEquals(TipType.UseGivenValue, queued.getTip().getType());
        assertEquals(150, queued.getTip().getValueExpN());

        EncryptedPan pan = new EncryptedPan(new byte[]{0x12, 0x34}, new byte[]{(byte) 0xAB});
        AuthPaymentPostResponse auth = mHost.authPayment(AuthPaymentPostCommand.makeManualCardDetails(id, "SN-0100", pan, "2812"));
        assertTrue(auth.getAuthCode().matches("[0-9]{6}"));
        // The UI message shows the pre-tip amount in major units, 1250 as "12.50".
        assertEquals("APPROVED 12.50 GBP", auth.getUiMessage());

        // Once the payment is authorised, querying the serial's queue fails.
        assertThrows(HttpsServerException.class, () -> mHost.queryPayments(new QueryPaymentsPostCommand("SN-0100")));
        // An unknown transaction ID cannot be authorised.
        assertThrows(HttpsServerException.class,
                () -> mHost.authPayment(AuthPaymentPostCommand.makeManualCardDetails("no-such-id", "SN-0100", pan, "2812")));
    }
}
