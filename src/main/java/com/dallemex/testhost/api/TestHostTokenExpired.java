/*
 * Checked exception for an expired test host token; the int constructor keeps only the cause, not
 * the code.
 */
package com.dallemex.testhost.api;

public class TestHostTokenExpired extends Exception {
    /*
     *
     * Indicates token has expired
     *
     */

    private static final long serialVersionUID = 6641404379303967188L;

    public TestHostTokenExpired(String detailMessage) {
        super(detailMessage);
    }

    public TestHostTokenExpired(int httpresponseCode, Throwable cause) {
        super(cause);
    }
}
