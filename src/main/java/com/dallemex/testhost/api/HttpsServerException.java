/*
 * Checked exception for server-side HTTPS failures, such as unparseable or incomplete JSON
 * replies, carrying a message, a cause or both.
 */
package com.dallemex.testhost.api;

public class HttpsServerException extends Exception {

    private static final long serialVersionUID = 5550017068918432125L;

    public HttpsServerException(String detailMessage) {
        super(detailMessage);
    }

    public HttpsServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpsServerException(Throwable throwable) {
        super(throwable);
    }
}
