/*
 * Parses an add-payment reply in two stages: the text becomes a JSONObject, then its required
 * transactionID string fills an immutable response. Because the constructor is private, valueOf is
 * the only way to build one.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsServerException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPaymentPostResponse {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddPaymentPostResponse.class);
    private final String transactionID;

    private AddPaymentPostResponse(String transactionID) {
        this.transactionID = transactionID;
    }

    public static AddPaymentPostResponse valueOf(String postResponse) throws HttpsServerException {
        JSONObject serviceResponse;
        try {
            serviceResponse = new JSONObject(postResponse);
        } catch (JSONException e) {
            // Malformed JSON text is reported as HttpsServerException, with the parser error kept
            // as the cause.
            throw new HttpsServerException(e);
        }
        return valueOf(serviceResponse);
    }

    private static AddPaymentPostResponse valueOf(JSONObject serviceResponse) throws HttpsServerException {
        LOGGER.trace("AddPaymentPostResponse.valueOf: {}", serviceResponse);
        try {
            return new AddPaymentPostResponse(serviceResponse.getString("transactionID"));
        } catch (JSONException e) {
            // Reached when transactionID is absent or cannot be read as a string.
            throw new HttpsServerException("Invalid JSON", e);
        }
    }

    public String getTransactionID() {
        return transactionID;
    }
}
