/*
 * Carries every HTTPS call of the test host client through one OkHttp client whose TLS trusts only
 * what TestHostCertificates supplies. Text posts, multipart uploads and downloads each build a
 * request and pass it to execute. execute parses the URL, applies the headers, runs the call
 * synchronously and turns any answer outside 2xx into HttpsStatusCodeException. Text answers are
 * read whole into a String, while downloads are streamed into a file or a caller's stream. A URL
 * or Content-type that cannot be parsed raises HttpsConfigException before anything is sent;
 * network and I/O failures become HttpsServerException.
 */
package com.dallemex.testhost.api.impl;

import com.dallemex.testhost.api.HeaderMap;
import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.api.HttpsService;
import com.dallemex.testhost.api.HttpsStatusCodeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTPS transport of the test host client, on OkHttp; every call is made over TLS trusted by
 * the bundled keystore of TestHostCertificates.
 */
public final class TestHostService implements HttpsService {
    /**
     * Logs only at trace level, and only the URL and names, never bodies or headers.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TestHostService.class);

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * One client serves every request, so its connection pool and TLS setup are reused across
     * calls.
     */
    private final OkHttpClient mClient;

    /**
     * @throws HttpsConfigException if the bundled keystore or the TLS context can't be set up
     */
    public TestHostService() throws HttpsConfigException {
        // Failures to load the keystore or build the context surface from TestHostCertificates as
        // HttpsConfigException, so no instance exists without its trust settings.
        mClient = new OkHttpClient.Builder()
                .sslSocketFactory(TestHostCertificates.getSslContext().getSocketFactory(),
                        TestHostCertificates.getTrustManager())
                .build();
    }

    @Override
    public String post(String url, String jsonObject) throws HttpsServerException, HttpsConfigException {
        // Passing no headers makes the body JSON in UTF-8.
        return post(url, jsonObject, null);
    }

    /**
     * Sends the body with the headers' Content-type, JSON in UTF-8 where they give none.
     */
    @Override
    public String post(String url, String jsonObject, @Nullable HeaderMap headers)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("post({})", url);
        // Only the exact key "Content-type" is read here; every header, this one included, is
        // still copied onto the request in execute.
        String contentType = headers == null ? null : headers.get("Content-type");
        // MediaType.parse returns null for text that is not a media type, which is caught before
        // any network use.
        MediaType mediaType = MediaType.parse(contentType == null ? JSON_CONTENT_TYPE : contentType);
        if (mediaType == null) {
            throw new HttpsConfigException("Bad Content-type: '" + contentType + "'");
        }
        // RequestBody.create encodes the string in the media type's charset, or in UTF-8 when it
        // names none.
        return executeForText(new Request.Builder().post(RequestBody.create(jsonObject, mediaType)), url, headers);
    }

    /**
     * Sends the form fields, then one file part whose bytes the callback writes straight into the
     * request body.
     */
    @Override
    public String postFileRequest(String url,
                                  @Nullable HeaderMap additionalHeaders,
                                  @Nullable HashMap<String, String> additionalFormFields,
                                  String fileParameterName,
                                  String fileName,
                                  final UploadToStream callback)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("postFileRequest({}, {}, {})", url, fileParameterName, fileName);
        // FORM type makes the body multipart/form-data.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The extra fields are added before the file part; their order among themselves follows
        // HashMap iteration.
        if (additionalFormFields != null) {
            for (Map.Entry<String, String> field : additionalFormFields.entrySet()) {
                multipart.addFormDataPart(field.getKey(), field.getValue());
            }
        }
        // The file part has no declared length, so its bytes are produced only when OkHttp writes
        // the body during execute, not here.
        multipart.addFormDataPart(fileParameterName, fileName, new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) {
                // The callback writes into the request body's stream; that stream is not closed
                // here.
                callback.upload(sink.outputStream());
            }
        });
        return executeForText(new Request.Builder().post(multipart.build()), url, additionalHeaders);
    }

    @Override
    public void get(String url, File target) throws HttpsServerException, HttpsConfigException {
        get(url, target, null);
    }

    @Override
    public void get(String url, File target, @Nullable HeaderMap additionalHeaders)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("get({}, {})", url, target);
        // Resources close in reverse order, the file sink before the response; Okio.sink(File)
        // opens the target for writing from the start, replacing earlier contents.
        try (Response response = execute(new Request.Builder(), url, additionalHeaders);
             Sink sink = Okio.sink(target)) {
            response.body().source().readAll(sink);
        } catch (IOException e) {
            // Failures to open or write the file are also reported as HttpsServerException.
            throw new HttpsServerException(e);
        }
    }

    @Override
    public void getToStream(String url, OutputStream outputStream) throws HttpsServerException, HttpsConfigException {
        getToStream(url, outputStream, null);
    }

    /**
     * Copies the body into the stream, which stays open.
     */
    @Override
    public void getToStream(String url, OutputStream outputStream, @Nullable HeaderMap additionalHeaders)
            throws HttpsServerException, HttpsConfigException {
        LOGGER.trace("getToStream({})", url);
        try (Response response = execute(new Request.Builder(), url, additionalHeaders)) {
            // The sink wraps the caller's stream and is not closed, so the stream stays open after
            // the copy.
            response.body().source().readAll(Okio.sink(outputStream));
        } catch (IOException e) {
            throw new HttpsServerException(e);
        }
    }

    /**
     * Sends the request with the given headers and returns the body of its answer as text.
     */
    private String executeForText(Request.Builder request, String url, @Nullable HeaderMap headers)
            throws HttpsServerException, HttpsConfigException {
        try (Response response = execute(request, url, headers)) {
            // string() reads the whole body and decodes it by the answer's charset, UTF-8 when
            // none is given.
            return response.body().string();
        } catch (IOException e) {
            throw new HttpsServerException(e);
        }
    }

    /**
     * Sends the request with the given headers and returns an answer in 2xx, which the caller
     * closes.
     */
    private Response execute(Request.Builder request, String url, @Nullable HeaderMap headers)
            throws HttpsServerException, HttpsConfigException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An empty or non-HTTP(S) URL gives null; the jobs tests expect downloadFile("") to fail
        // this way.
        if (httpUrl == null) {
            throw new HttpsConfigException("Bad URL: '" + url + "'");
        }
        request.url(httpUrl);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value under the same name rather than adding a
                // second one.
                request.header(header.getKey(), header.getValue());
            }
        }
        final Response response;
        try {
            response = mClient.newCall(request.build()).execute();
        } catch (IOException e) {
            // redact() keeps only scheme and host, so credentials, path and query stay out of the
            // message.
            throw new HttpsServerException("Request to " + httpUrl.redact() + " failed", e);
        }
        // isSuccessful means a status code in 200..299.
        if (!response.isSuccessful()) {
            // The answer never reaches a caller here, so it must be closed now or its connection
            // is not released.
            response.close();
            // Carries the status, e.g. 401 for a wrong PED passcode in the jobs tests.
            throw new HttpsStatusCodeException(response.code(),
                    "HTTP " + response.code() + " from " + httpUrl.redact());
        }
        return response;
    }
}
