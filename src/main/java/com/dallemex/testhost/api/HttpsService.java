/*
 * Declares the HTTPS transport used by the test host client: JSON posts that return the response
 * body as text, a multipart file post whose bytes come from a caller callback, and downloads to a
 * File or an OutputStream. Overloads taking a HeaderMap add headers with case-insensitive names,
 * and every call separates server failures from configuration failures through two checked
 * exceptions.
 */
package com.dallemex.testhost.api;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import javax.annotation.Nullable;

public interface HttpsService {
    /**
     * Callback handed the request stream so the caller writes the file bytes directly into it.
     */
    interface UploadToStream {
        void upload(OutputStream output);
    }

    String post(String url, String jsonObject) throws HttpsServerException, HttpsConfigException;

    String post(String url, String jsonObject, HeaderMap headers) throws HttpsServerException, HttpsConfigException;

    /**
     * multipart post file with callback to write file
     */
    String postFileRequest(String url, @Nullable HeaderMap additionalHeaders, @Nullable HashMap<String, String> additionalFormFields, String fileParameterName, String fileName, HttpsService.UploadToStream callback) throws HttpsServerException, HttpsConfigException;

    /**
     * Download a file
     */
    void get(String url, File target) throws HttpsServerException, HttpsConfigException;

    /**
     * Download a file
     */
    void get(String url, File target, HeaderMap additionalHeaders) throws HttpsServerException, HttpsConfigException;

    /**
     * Get to a stream
     */
    void getToStream(String url, OutputStream outputStream) throws HttpsServerException, HttpsConfigException;

    /**
     * Get to a stream
     */
    void getToStream(String url, OutputStream outputStream, HeaderMap additionalHeaders) throws HttpsServerException, HttpsConfigException;

}
