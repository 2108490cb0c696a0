package com.dallemex.testhost.api.impl;

import com.dallemex.testhost.api.HeaderMap;
import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.api.HttpsService;
import com.dallemex.testhost.api.HttpsStatusCodeException;
import com.dallemex.testhost.api.TestHostApi;
import com.dallemex.testhost.api.TestHostTokenExpired;
import com.dallemex.testhost.api.commands.AddPaymentPostCommand;
import com.dallemex.testhost.api.commands.AddPaymentPostResponse;
import com.dallemex.testhost.api.commands.AuthPaymentPostCommand;
import com.dallemex.testhost.api.commands.AuthPaymentPostResponse;
import com.dallemex.testhost.api.commands.CheckUpdatesPostCommand;
import com.dallemex.testhost.api.commands.CheckUpdatesPostResponse;
import com.dallemex.testhost.api.commands.GetTimeGetResponse;
import com.dallemex.testhost.api.commands.KeyInjectPostCommand;
import com.dallemex.testhost.api.commands.KeyInjectPostResponse;
import com.dallemex.testhost.api.commands.LoginAuthorizationToken;
import com.dallemex.testhost.api.commands.MiuraPartNumber;
import com.dallemex.testhost.api.commands.PedInstallFile;
import com.dallemex.testhost.api.commands.QueryPaymentsPostCommand;
import com.dallemex.testhost.api.commands.QueryPaymentsPostResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Test Host API
 */
public final class TestHost implements TestHostApi {
    /**
     * Shared by every instance, so log output from all hosts appears under this one class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TestHost.class);

    /**
     * Every endpoint below is this base plus a path, so the trailing slash must stay; the same
     * base is also handed to CheckUpdatesPostResponse. The system property testhost.url sets it.
     */
    private static final String AWS_URL = System.getProperty("testhost.url", "https://tms2.devicevendor.example/");

    private static final String KEY_INJECT_URL = AWS_URL + "rki/api/device/rki/keyinject";
    /**
     * The two %s slots are filled by authenticatePed with URL-encoded values, in username then
     * password order.
     */
    private static final String PED_TOKEN_URL =
            AWS_URL + "uaa/oauth/token?username=%s&password=%s&grant_type=password";
    private static final String PED_DETAILS_URL = AWS_URL + "uaa/api/user/me";
    private static final String UPLOAD_LOG_FILE_URL = AWS_URL + "filestore/api/device/content/log";
    private static final String CHECK_FOR_UPDATES_URL = AWS_URL + "uaa/api/softwarepart/checkUpdates";
    private static final String GET_TIME_URL = AWS_URL + "payments/api/device/payments/GetTimeNow";
    private static final String ADD_PAYMENT_URL = AWS_URL + "payments/api/device/payments/AddPaymentRequest";
    private static final String QUERY_PAYMENTS_URL = AWS_URL + "payments/api/device/payments/QueryPayments";
    private static final String AUTH_PAYMENT_URL = AWS_URL + "payments/api/device/payments/AuthPayment";

    /**
     * Filled once in the static block and shared by every post() call, so it must not be mutated
     * per request.
     */
    private static final HeaderMap POST_HEADERS = new HeaderMap();

    static {
        POST_HEADERS.put("Content-type", "application/json; charset=utf-8");
    }

    /**
     * All network traffic goes through this service; the class adds only URLs, headers and JSON
     * handling.
     */
    private final HttpsService mService;

    /**
     * Stays null until authenticatePed succeeds; every call that needs authorization fails with
     * TestHostTokenExpired until then.
     */
    @Nullable
    private LoginAuthorizationToken authToken = null;

    public TestHost(HttpsService service) {
        mService = service;
    }

    public static String getBaseUrl() {
        return AWS_URL;
    }

    /**
     * Return a PedInstallFile object if the file at the given URL represents a
     * newer version of the component.
     *
     * @param currentPart the current version of the component
     * @param url         the download URL of the server's file
     * @return a PedInstallFile object if the server's file is newer, else null
     * @throws HttpsConfigException if the two part numbers are not compatible
     */
    @Nullable
    private static PedInstallFile checkComponent(MiuraPartNumber currentPart,
                                                 String url)
            throws HttpsConfigException {

        // The server's part number comes only from the download URL, so an unparsable URL fails
        // here before any comparison.
        PedInstallFile pedInstallFile = PedInstallFile.fromUrl(url);
        MiuraPartNumber serverPart = pedInstallFile.getPartNumber();

        // Versions are only compared between compatible parts; mismatched parts are an error
        // rather than "no update".
        if (!serverPart.isCompatible(currentPart)) {
            throw new HttpsConfigException(
                    String.format("Can't compare '%s' and '%s'", currentPart, serverPart));
        }

        // Strictly newer only: an equal server version returns null, so the same version is never
        // reinstalled.
        if (currentPart.getVersion().compareTo(serverPart.getVersion()) < 0) {
            return pedInstallFile;
        }
        return null;
    }


    @Override
    public KeyInjectPostResponse postKeyInject(KeyInjectPostCommand command)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("postKeyInject({})", command);
        String postResponse = post(KEY_INJECT_URL, command.toJson());
        return KeyInjectPostResponse.valueOf(postResponse);
    }


    @Override
    public GetTimeGetResponse getTimeNow()
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("getTimeNow()");
        // No extra headers, so this request is sent without the authorization token.
        String getBody = getAsString(GET_TIME_URL, null);
        return GetTimeGetResponse.valueOf(getBody);
    }

    /*
     * Return response as string
     * Use for HTTP GET that just returns JSON
     */
    private String getAsString(String url, @Nullable HeaderMap extraHeaderMap)
            throws HttpsServerException, HttpsConfigException {

        // The 256 bytes are only the starting size; the buffer grows for larger bodies.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        mService.getToStream(url, baos, extraHeaderMap);

        try {
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpsConfigException(e);
        }
    }


    /**
     * Add a payment request and see what the response from the server is
     *
     * @param command The Payment request
     */
    @Override
    public AddPaymentPostResponse addPayment(AddPaymentPostCommand command)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("addPayment({})", command);
        String postResponse = post(ADD_PAYMENT_URL, command.toJson());
        return AddPaymentPostResponse.valueOf(postResponse);
    }


    /**
     * Request status of payment requests on the server.
     *
     * @param command The query request
     * @return The server's response
     */
    @Override
    public List<QueryPaymentsPostResponse> queryPayments(QueryPaymentsPostCommand command)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("queryPayments({})", command);

        String postResponse = post(QUERY_PAYMENTS_URL, command.toJson());
        QueryPaymentsPostResponse response = QueryPaymentsPostResponse.valueOf(postResponse);

        // The server returns a single object, so the list always holds exactly one element.
        return Collections.singletonList(response);
    }


    /**
     * Confirm an existing pre-authorization
     *
     * @param command The authorization request
     */
    @Override
    public AuthPaymentPostResponse authPayment(AuthPaymentPostCommand command)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("authPayment({})", command);
        String postResponse = post(AUTH_PAYMENT_URL, command.toJson());
        return AuthPaymentPostResponse.valueOf(postResponse);
    }


    /**
     * Ensure URL is not an empty string
     *
     * @param appUrl the download URL
     * @return URL if not empty
     * @throws HttpsConfigException if URL is empty
     */
    private String getFullDownloadUrl(String appUrl) throws HttpsConfigException {
        // Only the empty string is rejected; the URL is otherwise passed on unchanged, with no
        // base prepended.
        if (appUrl.isEmpty()) {
            throw new HttpsConfigException("Empty URL");
        }
        return appUrl;
    }


    /**
     * Download a generic file  from the Test Host cloud service
     *
     * @param appUrl         The full URL of the file to download
     * @param outputFilePath Path to where the file will be downloaded
     */
    @Override
    public void downloadFile(String appUrl, Path outputFilePath)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("downloadFile({}, {})", appUrl, outputFilePath);
        // No Authorization header is added here, unlike downloadFileToStream.
        mService.get(getFullDownloadUrl(appUrl), outputFilePath.toFile());
    }

    @Override
    public void downloadFileToStream(String appUrl, OutputStream outputStream)
            throws HttpsServerException, HttpsConfigException,
            TestHostTokenExpired {
        LOGGER.trace("downloadFileToStream({}, {})", appUrl,
                outputStream);
        HeaderMap headers = new HeaderMap();
        // Fetched before the request, so a missing or expired token fails without touching the
        // network.
        headers.put("Authorization", getAuthorizationToken());
        try {
            mService.getToStream(getFullDownloadUrl(appUrl),
                    outputStream,
                    headers);
        } catch (HttpsStatusCodeException ex) {
            // Only 401 is treated as token expiry; any other status code is rethrown unchanged.
            if (ex.getResponseCode() == 401) {
                throw new TestHostTokenExpired("LoginAuthorizationToken expired");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Authenticate the given PED username and passCode with the Test Host cloud
     *
     * @param userName  The PED username
     * @param passCode  The PED passcode
     * @param basicAuth The client id and secret, base 64 encoded
     */
    @Override
    public void authenticatePed(String userName,
                                String passCode,
                                String basicAuth)
            throws HttpsServerException, HttpsConfigException {

        HeaderMap headers = new HeaderMap();
        // The client credentials go in a Basic header, while the user's credentials go in the
        // query string.
        headers.put("Authorization", "Basic " + basicAuth);

        String request;
        try {
            // Encoding keeps characters such as & or = in a passcode from breaking the query
            // string.
            request = String.format(PED_TOKEN_URL,
                    URLEncoder.encode(userName, "UTF-8"),
                    URLEncoder.encode(passCode, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new HttpsConfigException(e);
        }
        String getResponse = getAsString(request, headers);

        // Replaced only on success; if the request or parsing throws, any earlier token is kept.
        authToken = LoginAuthorizationToken.valueOf(getResponse);
    }

    /**
     * Get the details of the authenticated PED user
     *
     * @return The response
     */
    @Override
    public String getPedDetails()
            throws HttpsServerException, HttpsConfigException, TestHostTokenExpired {

        HeaderMap headers = new HeaderMap();
        headers.put("Authorization", getAuthorizationToken());

        try {
            String getResponse = getAsString(PED_DETAILS_URL, headers);
            LOGGER.debug("JSON response: {}", getResponse);
            return getResponse;
        } catch (HttpsStatusCodeException ex) {
            if (ex.getResponseCode() == 401) {
                throw new TestHostTokenExpired("LoginAuthorizationToken expired");
            } else {
                throw ex;
            }
        }
    }


    /**
     * Upload a log file
     *
     * @param fileName       The name of the file to appear in the cloud
     * @param mimeType       The MIME type
     * @param uploadToStream object that writes into the output stream
     * @return The response from the cloud
     * @throws HttpsServerException if an unexpected response code is returned from the Test Server
     * @throws HttpsConfigException if we are unable to handle our own configuration
     */
    @Override
    public String uploadLogFile(String fileName,
                                String mimeType,
                                HttpsService.UploadToStream uploadToStream)
            throws HttpsServerException, HttpsConfigException, TestHostTokenExpired {

        HeaderMap headers = new HeaderMap();
        headers.put("Authorization", getAuthorizationToken());
        try {
            // The null argument is passed in the third position of postFileRequest, between the
            // headers and the file name.
            String postResponse = mService.postFileRequest(
                    UPLOAD_LOG_FILE_URL,
                    headers,
                    null,
                    fileName,
                    mimeType,
                    uploadToStream);
            LOGGER.debug("uploadLogs - JSON response: {}", postResponse);
            return postResponse;
        } catch (HttpsStatusCodeException ex) {

            if (ex.getResponseCode() == 401) {
                throw new TestHostTokenExpired("LoginAuthorizationToken expired");
            } else {
                throw ex;
            }
        }
    }

    private String getAuthorizationToken() throws TestHostTokenExpired {
        // Expiry is checked on the client side, so a stale token is rejected before any request is
        // sent.
        if (authToken == null || authToken.hasExpired()) {
            throw new TestHostTokenExpired("LoginAuthorizationToken is null or expired");
        }
        return authToken.getAuthorization();
    }

    @Override
    public CheckUpdatesPostResponse checkUpdates(CheckUpdatesPostCommand command)
            throws TestHostTokenExpired, HttpsServerException, HttpsConfigException {

        HeaderMap headers = new HeaderMap();
        headers.put("Authorization", getAuthorizationToken());
        // Built per call instead of reusing POST_HEADERS, because this request also needs the
        // Authorization header.
        headers.put("Content-type", "application/json; charset=utf-8");
        try {
            String postBody = command.toJson().toString();
            String postResponse = mService.post(
                    CHECK_FOR_UPDATES_URL, postBody, headers);
            LOGGER.debug("JSON response: {}", postResponse);
            // The base URL is passed in alongside the body, together with the response text.
            return CheckUpdatesPostResponse.valueOf(AWS_URL, postResponse);
        } catch (HttpsStatusCodeException ex) {
            if (ex.getResponseCode() == 401) {
                throw new TestHostTokenExpired("LoginAuthorizationToken expired");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sends without authorization and with the shared JSON headers; 401s are not translated to
     * TestHostTokenExpired here.
     */
    private String post(String url, JSONObject jsonObject)
            throws HttpsConfigException, HttpsServerException {
        String postBody = jsonObject.toString();

        if (postBody == null) {
            throw new HttpsConfigException("Invalid JSON string");
        }
        String postResponse = mService.post(url, postBody, POST_HEADERS);
        LOGGER.debug("JSON response: {}", postResponse);
        return postResponse;
    }
}
