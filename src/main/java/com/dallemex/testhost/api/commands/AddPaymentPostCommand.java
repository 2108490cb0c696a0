/*
 * Holds the fields of an add-payment request, and toJson writes them as a flat JSON object whose
 * values are all strings.
 */
package com.dallemex.testhost.api.commands;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPaymentPostCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddPaymentPostCommand.class);
    private final String deviceSerialNo;
    private final long amount;
    private final String currency;
    private final Tip tip;

    public AddPaymentPostCommand(String deviceSerialNo, long amount, String currency, Tip tip) {
        this.deviceSerialNo = deviceSerialNo;
        this.amount = amount;
        this.currency = currency;
        this.tip = tip;
    }

    public JSONObject toJson() {
        HashMap<String, String> jsonDictionary = new HashMap<>(4);
        jsonDictionary.put("deviceSerialNo", deviceSerialNo);
        // The amount is sent as a decimal string, so 1250 becomes "1250" rather than a JSON
        // number.
        jsonDictionary.put("amount", Long.toString(amount));
        jsonDictionary.put("currency", currency);
        // tip must be non-null here, or toJson throws NullPointerException.
        jsonDictionary.put("tipAmount", tip.valueAsString());
        return new JSONObject(jsonDictionary);
    }
}
