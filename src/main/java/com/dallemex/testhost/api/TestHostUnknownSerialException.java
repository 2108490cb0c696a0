/*
 * Checked exception with message and cause, constructible only within this package.
 */
package com.dallemex.testhost.api;

public class TestHostUnknownSerialException extends Exception {


    TestHostUnknownSerialException(String message, Throwable cause) {
        super(message, cause);
    }

}
