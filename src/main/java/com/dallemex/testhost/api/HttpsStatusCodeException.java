package com.dallemex.testhost.api;

/**
 * Server exception for an answer outside 2xx, carrying its HTTP status code.
 */
public class HttpsStatusCodeException extends HttpsServerException {

    private static final long serialVersionUID = 2967354105732941847L;

    /**
     * The code is kept apart from the message so callers can branch on it, e.g. 401 for a refused
     * login.
     */
    private final int mResponseCode;

    public HttpsStatusCodeException(int responseCode, String detailMessage) {
        super(detailMessage);
        mResponseCode = responseCode;
    }

    /**
     * The HTTP status code of the failed answer, e.g. 401.
     */
    public int getResponseCode() {
        return mResponseCode;
    }
}
