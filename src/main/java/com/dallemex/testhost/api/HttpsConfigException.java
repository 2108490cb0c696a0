package com.dallemex.testhost.api;

/**
 * Checked exception signalling a local set-up or programming problem rather than a server-side
 * failure.
 */
public class HttpsConfigException extends Exception {
    /*
     *
     * Indicates that the calling application is mis-configured or a bug is present in the TestHostService code
     *
     */

    private static final long serialVersionUID = 1118728423334169834L;

    public HttpsConfigException(String detailMessage) {
        super(detailMessage);
    }

    public HttpsConfigException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpsConfigException(Throwable throwable) {
        super(throwable);
    }

}
