/*
 * Tests the parsing and JSON building of the command and response types offline, feeding them
 * strings and JSON objects directly. Covers tips and minor-unit amounts, key injection answers,
 * login tokens, update lists, the server time and manual card details.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.mpi.api.objects.EncryptedPan;
import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {

    @Test
    void parsesTips() throws Exception {
        assertEquals(TipType.NoTip, Tip.parse("NA", 2).getType());
        // Tip keywords are matched without regard to case and kept in upper case.
        assertEquals("PROMPT", Tip.parse("prompt", 2).valueAsString());
        // "1.5" at exponent 2 gets one zero appended, giving 150 minor units.
        Tip tip = Tip.parse("1.5", 2);
        assertEquals(TipType.UseGivenValue, tip.getType());
        assertEquals("150", tip.valueAsString());
        // With no point, exp zeros are appended: "12" at 2 becomes "1200".
        assertEquals(1200, Utils.parseAmountExpN("12", 2));
        assertEquals(7, Utils.parseAmountExpN("7", 0));
        // Tip.parse reports text that is neither a keyword nor an amount as HttpsServerException,
        // not ParseException.
        assertThrows(HttpsServerException.class, () -> Tip.parse("lots", 2));
        // "12.345" has three fraction digits where GBP allows two, so the whole queue entry is
        // refused.
        assertThrows(HttpsServerException.class, () -> QueryPaymentsPostResponse.valueOf(new JSONObject()
                .put("deviceSerial", "SN").put("amount", "12.345").put("currency", "GBP").put("tipAmount", "NA")
                .put("transactionID", "T1").toString()));
    }

    @Test
    void refusesAmountsThatAreNotMinorUnits() {
        // Each fails a different check: no digits ("", "."), a sign, a second point left in the
        // fraction, three fraction digits, a comma, and 2147483648, one past Integer.MAX_VALUE.
        String[] amounts = {"", ".", "-1", "+1", "1.2.3", "1.234", "1,5", "21474836.48"};
        for (String amount : amounts) {
            // The amount is the failure message, naming which input passed.
            assertThrows(ParseException.class, () -> Utils.parseAmountExpN(amount, 2), amount);
        }
    }

    /**
     * Builds a "Success" answer with fixed certificate fields, so only the SRED and PIN key pairs
     * vary between cases.
     */
    private static JSONObject keyInjectAnswer(String sredTr31, String sredIksn, String pinTr31, String pinIksn) {
        return new JSONObject().put("result", "Success").put("hsmCert", "CERT").put("kbpk", "AB")
                .put("kbpkSig", "CD").put("sredTr31", sredTr31).put("sredIksn", sredIksn)
                .put("pinTr31", pinTr31).put("pinIksn", pinIksn);
    }

    @Test
    void checksKeyInjectAnswers() throws HttpsServerException {
        // A SRED pair with an empty PIN pair is accepted.
        KeyInjectPostResponse sredOnly = KeyInjectPostResponse.valueOf(keyInjectAnswer("TR31", "IKSN", "", "").toString());
        assertEquals("TR31", sredOnly.getSredTr31());
        // valueOf also takes the JSONObject itself.
        assertEquals("PIN", KeyInjectPostResponse.valueOf(keyInjectAnswer("", "", "PIN", "IKSN")).getPinTr31());

        HttpsServerException failed = assertThrows(HttpsServerException.class,
                () -> KeyInjectPostResponse.valueOf("{\"result\":\"Unknown terminal\"}"));
        assertEquals("Unknown terminal", failed.getMessage());
        // A TR31 without its IKSN, an IKSN without its TR31, and no key pair at all are each
        // refused.
        assertThrows(HttpsServerException.class, () -> KeyInjectPostResponse.valueOf(keyInjectAnswer("TR31", "", "", "")));
        assertThrows(HttpsServerException.class, () -> KeyInjectPostResponse.valueOf(keyInjectAnswer("", "", "", "IKSN")));
        assertThrows(HttpsServerException.class, () -> KeyInjectPostResponse.valueOf(keyInjectAnswer("", "", "", "")));
    }

    @Test
    void readsLoginTokens() throws HttpsServerException {
        JSONObject login = new JSONObject().put("access_token", "abc").put("token_type", "Bearer")
                .put("refresh_token", "def").put("expires_in", 3600).put("scope", "ped");
        LoginAuthorizationToken token = LoginAuthorizationToken.valueOf(login.toString());
        // The authorization value is the token type, a space and the access token.
        assertEquals("Bearer abc", token.getAuthorization());
        assertFalse(token.hasExpired());
        // An expires_in of 0 makes the token expired at once.
        assertTrue(LoginAuthorizationToken.valueOf(login.put("expires_in", 0).toString()).hasExpired());
        login.remove("scope");
        // A token without a scope is refused.
        assertThrows(HttpsServerException.class, () -> LoginAuthorizationToken.valueOf(login.toString()));
    }

    @Test
    void readsUpdateUrls() throws Exception {
        JSONObject entry = new JSONObject().put("oldPartNumber", "M000-MPI-V1-61").put("newPartNumber", "M000-MPI-V1-62")
                .put("update1Url", "/content/M000-MPI-V1-62.tar.gz");
        List<String> answers = new ArrayList<>();
        answers.add("[" + entry + "]");
        // A JSON null update2Url counts as absent, so both answers give one file.
        answers.add("[" + entry.put("update2Url", JSONObject.NULL) + "]");
        for (String answer : answers) {
            CheckUpdatesDetails details = CheckUpdatesPostResponse.valueOf("https://host/", answer).getUpdates().get(0);
            assertEquals("M000-MPI-V1-62", details.getNewPartNumber().toString());
            assertEquals(1, details.getInstallGroup().size());
            // The relative path is resolved against the base URL, with no doubled slash.
            assertEquals("https://host/content/M000-MPI-V1-62.tar.gz", details.getInstallGroup().iterator().next().getUrl());
        }
        // A second URL without a leading slash is also taken, giving two files.
        entry.put("update2Url", "content/M000-OS-V7-4.tar.gz");
        CheckUpdatesDetails two = CheckUpdatesPostResponse.valueOf("https://host/", "[" + entry + "]").getUpdates().get(0);
        assertEquals(2, two.getInstallGroup().size());
    }

    @Test
    void refusesTimeThatIsNoDate() {
        // A time that cannot be read is a config error, not a server error.
        assertThrows(HttpsConfigException.class, () -> GetTimeGetResponse.valueOf("tea time"));
    }

    @Test
    void sendsManualCardDetailsAsHex() {
        EncryptedPan pan = new EncryptedPan(new byte[]{0x0A, 0x1B}, new byte[]{(byte) 0xFF, 0x00});
        // The KSN and SRED bytes go out as upper-case hex, 0x0A 0x1B becoming "0A1B"; the masked
        // track 2 is passed through unchanged.
        JSONObject json = AuthPaymentPostCommand.makeManualCardDetails("T1", "SN1", pan, "2812").toJson();
        assertEquals("0A1B", json.getString("ksn"));
        assertEquals("FF00", json.getString("sredData"));
        assertEquals("Manual", json.getString("transactionInterface"));
        assertEquals("2812", json.getString("maskedTrack2"));
    }
}
