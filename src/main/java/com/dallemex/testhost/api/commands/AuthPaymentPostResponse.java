/*
 * Parses an authorisation reply: the text becomes a JSONObject, and its required authCode and
 * uiMessage strings form an immutable response. Parse failures surface as HttpsServerException,
 * while the public constructor applies no checks to the strings it is given.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsServerException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthPaymentPostResponse {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthPaymentPostResponse.class);

    private final String mAuthCode;
    private final String mUiMessage;

    public AuthPaymentPostResponse(String authCode, String uiMessage) {
        this.mAuthCode = authCode;
        this.mUiMessage = uiMessage;
    }

    public static AuthPaymentPostResponse valueOf(String postResponse) throws HttpsServerException {
        JSONObject serviceResponse;
        try {
            serviceResponse = new JSONObject(postResponse);
        } catch (JSONException e) {
            // Malformed text is wrapped, with the parser error kept as the cause.
            throw new HttpsServerException(e);
        }
        return valueOf(serviceResponse);
    }

    private static AuthPaymentPostResponse valueOf(JSONObject serviceResponse) throws HttpsServerException {
        LOGGER.trace("QueryPaymentsPostResponse.valueOf: {}", serviceResponse);
        try {
            return new AuthPaymentPostResponse(serviceResponse.getString("authCode"), serviceResponse.getString("uiMessage"));
        } catch (JSONException e) {
            // Thrown if either key is missing, so both are mandatory in the reply.
            throw new HttpsServerException("Invalid JSON", e);
        }
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public String getUiMessage() {
        return mUiMessage;
    }
}
