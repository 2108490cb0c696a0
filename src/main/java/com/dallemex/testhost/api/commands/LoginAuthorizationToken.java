/*
 * Turns the JSON body of an HTTPS login response into an immutable token object. The public
 * valueOf parses the text, and the private overload reads five required fields; any JSONException
 * from either step becomes an HttpsServerException. The constructor fixes an absolute expiry from
 * the local clock, and hasExpired checks against it. getAuthorization joins the token type and the
 * access token into one header-style value.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsServerException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginAuthorizationToken {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginAuthorizationToken.class);
    private final String accessToken;
    private final String tokenType;
    private final String refreshToken;
    private final int expiresIn;
    private final String scope;
    /**
     * Absolute expiry in epoch milliseconds, counted from when this object was built rather than
     * from when the server issued the token.
     */
    private final long expiresAt;

    public static Logger getLOGGER() {
        return LOGGER;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getScope() {
        return scope;
    }

    /**
     * For example, tokenType "Bearer" and accessToken "abc" give "Bearer abc".
     */
    public String getAuthorization() { return this.tokenType + " " + this.accessToken; }

    private LoginAuthorizationToken(String accessToken,
                                    String tokenType,
                                    String refreshToken,
                                    int expiresIn,
                                    String scope) {
        this.accessToken = accessToken;
        this.tokenType   = tokenType;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        // Cast to long before multiplying so a large expires_in cannot overflow int; expires_in
        // 3600 puts expiry 3,600,000 ms after now.
        this.expiresAt = System.currentTimeMillis() + ((long)expiresIn * 1_000);
    }

    public static LoginAuthorizationToken valueOf(String postResponse) throws HttpsServerException {
        JSONObject serviceResponse;
        try {
            serviceResponse = new JSONObject(postResponse);
        } catch (JSONException e) {
            throw new HttpsServerException(e);
        }

        return valueOf(serviceResponse);
    }

    private static LoginAuthorizationToken valueOf(JSONObject serviceResponse)
            throws HttpsServerException {
        LOGGER.trace("LoginAuthorizationToken.valueOf: {}", serviceResponse);
        try {
            // All five keys are required; getString and getInt throw JSONException when a key is
            // absent or its value has the wrong type.
            return new LoginAuthorizationToken(
                    serviceResponse.getString("access_token"),
                    serviceResponse.getString("token_type"),
                    serviceResponse.getString("refresh_token"),
                    serviceResponse.getInt("expires_in"),
                    serviceResponse.getString("scope"));

        } catch (JSONException e) {
            throw new HttpsServerException("Invalid JSON", e);
        }
    }

    public boolean hasExpired() {
        long now = System.currentTimeMillis();

        // Uses <= so the token counts as expired at the exact expiry millisecond; expires_in of 0
        // makes it expired at once.
        return expiresAt <= now;
    }

    @Override
    public String toString() {
        // The refresh token and scope are left out of this text.
        return "LoginAuthorizationToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", expiresIn=" + expiresIn +
                '}';
    }
}
