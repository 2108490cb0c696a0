/*
 * Card interfaces a transaction can use, each carrying the text sent in JSON; for example, Emv
 * gives "EMV".
 */
package com.dallemex.testhost.api.commands;

public enum TransactionInterface {
    Contactless("Contactless"),
    Emv("EMV"),
    MagSwipe("Swipe"),
    ManualFallback("Manual")
    ;

    private final String mJsonValue;

    TransactionInterface(String jsonValue) {
        mJsonValue = jsonValue;
    }

    public String toJsonValue() {
        return mJsonValue;
    }
}
