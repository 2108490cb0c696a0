/*
 * Declares the test host operations a PED client performs: key injection, server time, adding,
 * querying and authorising payments, update checks, file downloads and log uploads. Request
 * objects from the commands package go in and parsed response objects come out. As the
 * authenticatePed note states, authenticatePed comes before the token-bearing calls, and only
 * getPedDetails, checkUpdates, downloadFileToStream and uploadLogFile declare
 * TestHostTokenExpired.
 */
package com.dallemex.testhost.api;

import com.dallemex.testhost.api.commands.AddPaymentPostCommand;
import com.dallemex.testhost.api.commands.AddPaymentPostResponse;
import com.dallemex.testhost.api.commands.AuthPaymentPostCommand;
import com.dallemex.testhost.api.commands.AuthPaymentPostResponse;
import com.dallemex.testhost.api.commands.CheckUpdatesPostCommand;
import com.dallemex.testhost.api.commands.CheckUpdatesPostResponse;
import com.dallemex.testhost.api.commands.GetTimeGetResponse;
import com.dallemex.testhost.api.commands.KeyInjectPostCommand;
import com.dallemex.testhost.api.commands.KeyInjectPostResponse;
import com.dallemex.testhost.api.commands.QueryPaymentsPostCommand;
import com.dallemex.testhost.api.commands.QueryPaymentsPostResponse;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

public interface TestHostApi {
    KeyInjectPostResponse postKeyInject(KeyInjectPostCommand keyInject) throws HttpsServerException, HttpsConfigException;

    GetTimeGetResponse getTimeNow() throws HttpsServerException, HttpsConfigException;

    AddPaymentPostResponse addPayment(AddPaymentPostCommand addPayment) throws HttpsServerException, HttpsConfigException;

    /**
     * Returns a list of QueryPaymentsPostResponse, unlike the single-object results of the other
     * payment calls.
     */
    List<QueryPaymentsPostResponse> queryPayments(QueryPaymentsPostCommand queryPayments) throws HttpsServerException, HttpsConfigException;

    AuthPaymentPostResponse authPayment(AuthPaymentPostCommand authPayment) throws HttpsServerException, HttpsConfigException;

    /**
     * Writes to a filesystem Path and, unlike downloadFileToStream, does not declare
     * TestHostTokenExpired.
     */
    void downloadFile(String urlStr, Path destination) throws HttpsServerException, HttpsConfigException;

    void downloadFileToStream(String urlStr, OutputStream outputStream) throws HttpsServerException, HttpsConfigException, TestHostTokenExpired;

    /**
     * Authenticates the PED with its username and passcode and the base 64 client credentials;
     * getPedDetails, checkUpdates and the stream and log calls can then report an expired token.
     */
    void authenticatePed(String userName, String passCode, String basicAuth) throws HttpsServerException, HttpsConfigException;

    /**
     * Returns the PED details as a raw String rather than a parsed object.
     */
    String getPedDetails() throws HttpsServerException, HttpsConfigException, TestHostTokenExpired;

    /**
     * Sends the command's part numbers and returns the parsed update entries.
     */
    CheckUpdatesPostResponse checkUpdates(CheckUpdatesPostCommand checkUpdatesPostCommand) throws TestHostTokenExpired, HttpsServerException, HttpsConfigException;

    /**
     * upload file to test host from ped log directory
     */
    String uploadLogFile(String fileName, String mimeType, HttpsService.UploadToStream fileCallback) throws HttpsServerException, HttpsConfigException, TestHostTokenExpired;
}
