/*
 * Stand-in for the test host, the HTTPS service that a PED reaches for login, software updates,
 * log upload, remote key injection and payments. The real host can't be had here. This small
 * server keeps its state in memory and computes every answer from the request; its TLS key pair
 * is stubs/testhost-stub.p12, its accounts stubs/testhost.properties, its install files
 * stubs/content/. Key injection is a plain stand-in for the HSM behind it: the keys are fresh
 * random values in the shape of the real answer, not keys that a PED could use.
 */
package com.dallemex.testhost.stub;

import com.dallemex.testhost.api.commands.MiuraPartNumber;
import com.dallemex.mpi.tlv.HexUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in test host; main starts it on the port of its argument, 8443 by default.
 */
public final class TestHostStub {

    private static final Path STUB_DIR = Paths.get("stubs");
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String CONTENT_PATH = "/filestore/api/device/content/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer mServer;
    private final Properties mAccounts = new Properties();
    private final byte[] mCertificate;
    private final Path mLogDir;
    /** Access token to its session. */
    private final Map<String, Session> mSessions = new HashMap<>();
    /** Username to its latest access token. */
    private final Map<String, String> mLatestTokens = new HashMap<>();
    /** Payments in the order they were added. */
    private final List<Payment> mPayments = new ArrayList<>();

    private static final class Session {
        final String mUser;
        final long mExpiresAt;

        Session(String user, long expiresAt) {
            mUser = user;
            mExpiresAt = expiresAt;
        }
    }

    private static final class Payment {
        final String mId = UUID.randomUUID().toString();
        final String mDevice;
        final long mAmount;
        final Currency mCurrency;
        final String mTip;
        boolean mAuthorised;

        Payment(String device, long amount, Currency currency, String tip) {
            mDevice = device;
            mAmount = amount;
            mCurrency = currency;
            mTip = tip;
        }
    }

    /** An answer with its status code. */
    private static final class Answer {
        final int mStatus;
        final String mContentType;
        final byte[] mBody;

        Answer(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer error(int status, String message) {
            return json(status, new JSONObject().put("error", message));
        }
    }

    private TestHostStub(int port) throws IOException, GeneralSecurityException {
        try (Reader reader = Files.newBufferedReader(STUB_DIR.resolve("testhost.properties"), StandardCharsets.UTF_8)) {
            mAccounts.load(reader);
        }
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        try (InputStream in = Files.newInputStream(STUB_DIR.resolve("testhost-stub.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        mCertificate = keyStore.getCertificate("testhost").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        mLogDir = Files.createTempDirectory("testhost-logs");

        mServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts the stand-in on localhost at the given port.
     */
    public static TestHostStub start(int port) throws IOException, GeneralSecurityException {
        TestHostStub stub = new TestHostStub(port);
        stub.mServer.start();
        return stub;
    }

    /**
     * Stops the stand-in at once.
     */
    public void stop() {
        mServer.stop(0);
    }

    /**
     * Starts the stand-in on the port of the first argument, 8443 by default; it runs until the
     * process ends.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("Stand-in test host on https://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            answer = route(exchange, body);
        } catch (JSONException | ParseException e) {
            answer = Answer.error(400, e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", answer.mContentType);
        exchange.sendResponseHeaders(answer.mStatus, answer.mBody.length == 0 ? -1 : answer.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.mBody);
        }
    }

    private Answer route(HttpExchange exchange, byte[] body) throws IOException, ParseException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String text = new String(body, StandardCharsets.UTF_8);

        if (method.equals("GET") && path.equals("/uaa/oauth/token")) {
            return login(authorization, exchange.getRequestURI().getRawQuery());
        }
        if (method.equals("GET") && path.equals("/payments/api/device/payments/GetTimeNow")) {
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            return new Answer(200, "text/plain; charset=utf-8", now.getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && path.equals("/rki/api/device/rki/keyinject")) {
            return keyInject(new JSONObject(text));
        }
        if (method.equals("POST") && path.startsWith("/payments/api/device/payments/")) {
            return payments(path.substring("/payments/api/device/payments/".length()), new JSONObject(text));
        }
        if (method.equals("GET") && path.startsWith(CONTENT_PATH)) {
            // The download works without a token, but a token that the host doesn't hold is refused.
            if (authorization != null && session(authorization) == null) {
                return Answer.error(401, "Unknown token");
            }
            Path file = STUB_DIR.resolve("content").resolve(path.substring(CONTENT_PATH.length()));
            if (!Files.isRegularFile(file)) {
                return Answer.error(404, "No such file");
            }
            return new Answer(200, "application/octet-stream", Files.readAllBytes(file));
        }

        Session session = session(authorization);
        if (session == null && (path.startsWith("/uaa/api/") || path.equals(CONTENT_PATH + "log"))) {
            return Answer.error(401, "Unknown or expired token");
        }
        if (method.equals("GET") && path.equals("/uaa/api/user/me")) {
            return Answer.json(200, new JSONObject().put("username", session.mUser)
                    .put("tokenExpiresAt", new Date(session.mExpiresAt).toInstant().toString()));
        }
        if (method.equals("POST") && path.equals("/uaa/api/softwarepart/checkUpdates")) {
            return checkUpdates(new JSONObject(text).getJSONArray("partNumbers"));
        }
        if (method.equals("POST") && path.equals(CONTENT_PATH + "log")) {
            return storeLog(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        return Answer.error(404, "Not found: " + method + " " + path);
    }

    /** The session of a "Bearer TOKEN" header, or null where the host holds none that is live. */
    private Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = mSessions.get(authorization.substring("Bearer ".length()));
        return session == null || session.mExpiresAt <= System.currentTimeMillis() ? null : session;
    }

    private Answer login(String authorization, String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String client = mAccounts.getProperty("client.id") + ":" + mAccounts.getProperty("client.secret");
        String basic = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
        String user = query.get("username");
        String password = user == null ? null : mAccounts.getProperty("user." + user);
        if (!basic.equals(authorization) || !"password".equals(query.get("grant_type"))
                || password == null || !password.equals(query.get("password"))) {
            return Answer.error(401, "Bad credentials");
        }
        int lifetime = Integer.parseInt(mAccounts.getProperty("token.lifetime.seconds"));
        String token = randomHex(16);
        String earlier = mLatestTokens.put(user, token);
        if (earlier != null) {
            mSessions.remove(earlier);
        }
        mSessions.put(token, new Session(user, System.currentTimeMillis() + lifetime * 1000L));
        return Answer.json(200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("refresh_token", randomHex(16)).put("expires_in", lifetime).put("scope", "ped"));
    }

    private Answer checkUpdates(JSONArray partNumbers) throws IOException, ParseException {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(STUB_DIR.resolve("content"), "*.tar.gz")) {
            for (Path file : files) {
                names.add(file.getFileName().toString());
            }
        }
        JSONArray updates = new JSONArray();
        for (int i = 0; i < partNumbers.length(); i++) {
            MiuraPartNumber current = MiuraPartNumber.fromPartNumber(partNumbers.getString(i));
            String newest = null;
            MiuraPartNumber newestPart = current;
            for (String name : names) {
                MiuraPartNumber part = MiuraPartNumber.fromArchiveFilename(name);
                if (part.isCompatible(current) && part.getVersion().compareTo(newestPart.getVersion()) > 0) {
                    newest = name;
                    newestPart = part;
                }
            }
            if (newest != null) {
                updates.put(new JSONObject().put("oldPartNumber", partNumbers.getString(i))
                        .put("newPartNumber", newest.substring(0, newest.length() - ".tar.gz".length()))
                        .put("update1Url", CONTENT_PATH + newest).put("update2Url", JSONObject.NULL));
            }
        }
        return Answer.json(200, updates);
    }

    /** Stores the file part of a multipart/form-data body under its file name. */
    private Answer storeLog(String contentType, byte[] body) throws IOException {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt == -1) {
            return Answer.error(400, "Not multipart/form-data");
        }
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split.
        String form = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
        for (String part : form.split("\r\n" + delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd == -1 ? "" : part.substring(0, headersEnd);
            String fieldName = dispositionValue(headers, "name");
            String fileName = dispositionValue(headers, "filename");
            if (fieldName != null && fileName != null) {
                byte[] content = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                Path target = mLogDir.resolve(fileName);
                Files.createDirectories(target.getParent());
                Files.write(target, content);
                return Answer.json(200, new JSONObject().put("name", fieldName).put("fileName", fileName)
                        .put("size", content.length));
            }
        }
        return Answer.error(400, "No file part");
    }

    private static String dispositionValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int start = headers.indexOf(marker);
        if (start == -1) {
            return null;
        }
        start += marker.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private Answer keyInject(JSONObject request) {
        for (String key : new String[]{"prodSignCert", "terminalCert", "tempLoadCert", "suggestedIKSN"}) {
            if (request.optString(key).isEmpty()) {
                return Answer.json(200, new JSONObject().put("result", "Missing " + key));
            }
        }
        String iksn = request.getString("suggestedIKSN");
        String kbpk = randomHex(16);
        boolean pin = request.optString("deviceGroup").contains("PIN");
        return Answer.json(200, new JSONObject().put("result", "Success")
                .put("hsmCert", Base64.getEncoder().encodeToString(mCertificate))
                .put("kbpk", kbpk)
                .put("kbpkSig", sha256Hex(kbpk + request.getString("terminalCert")))
                .put("sredTr31", tr31Block("B1")).put("sredIksn", iksn)
                .put("pinTr31", pin ? tr31Block("B1") : "").put("pinIksn", pin ? iksn : ""));
    }

    /** A TR-31-shaped key block: header, a fresh key in hex, and a digest in place of the MAC. */
    private static String tr31Block(String keyUsage) {
        String key = randomHex(16);
        String headerRest = keyUsage + "AN00N0000";
        String length = String.format("%04d", 5 + headerRest.length() + key.length() + 16);
        // Under the TR-31 standard the key field holds the key encrypted under the key block
        // protection key, and the last field is a MAC computed with a key derived from that
        // protection key. Here the key goes in clear hex and the tag is only the first 16 hex
        // digits of a SHA-256 over the block. Nothing ties the block to the kbpk sent beside it,
        // so a receiver cannot unwrap or verify it.
        String block = "D" + length + headerRest + key;
        return block + sha256Hex(block).substring(0, 16);
    }

    private Answer payments(String command, JSONObject request) throws ParseException {
        String device = request.getString("deviceSerialNo");
        switch (command) {
            case "AddPaymentRequest": {
                Currency currency;
                try {
                    currency = Currency.getInstance(request.getString("currency"));
                } catch (IllegalArgumentException e) {
                    return Answer.error(400, "Unknown currency");
                }
                String amount = request.getString("amount");
                String tip = request.getString("tipAmount");
                if (!amount.matches("[0-9]{1,15}")
                        || !(tip.equals("NA") || tip.equals("PROMPT") || tip.matches("[0-9]{1,15}"))) {
                    return Answer.error(400, "Amounts must be in minor units");
                }
                Payment payment = new Payment(device, Long.parseLong(amount), currency, tip);
                mPayments.add(payment);
                return Answer.json(200, new JSONObject().put("transactionID", payment.mId));
            }
            case "QueryPayments":
                for (Payment payment : mPayments) {
                    if (payment.mDevice.equals(device) && !payment.mAuthorised) {
                        boolean tipValue = !payment.mTip.equals("NA") && !payment.mTip.equals("PROMPT");
                        return Answer.json(200, new JSONObject().put("deviceSerial", device)
                                .put("amount", majorUnits(payment.mAmount, payment.mCurrency))
                                .put("currency", payment.mCurrency.getCurrencyCode())
                                .put("tipAmount", tipValue ? majorUnits(Long.parseLong(payment.mTip), payment.mCurrency) : payment.mTip)
                                .put("transactionID", payment.mId));
                    }
                }
                return Answer.error(404, "No payment queued for " + device);
            case "AuthPayment":
                for (Payment payment : mPayments) {
                    if (payment.mDevice.equals(device) && payment.mId.equals(request.getString("transactionID"))) {
                        payment.mAuthorised = true;
                        return Answer.json(200, new JSONObject()
                                .put("authCode", String.format("%06d", RANDOM.nextInt(1_000_000)))
                                .put("uiMessage", "APPROVED " + majorUnits(payment.mAmount, payment.mCurrency)
                                        + " " + payment.mCurrency.getCurrencyCode()));
                    }
                }
                return Answer.error(404, "Unknown transaction");
            default:
                return Answer.error(404, "Not found: " + command);
        }
    }

    private static String majorUnits(long minorUnits, Currency currency) {
        return BigDecimal.valueOf(minorUnits, Math.max(0, currency.getDefaultFractionDigits())).toPlainString();
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexUtil.bytesToHexStrings(data);
    }

    private static String sha256Hex(String text) {
        try {
            return HexUtil.bytesToHexStrings(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
