/*
 * Validates and holds the key material from a key injection reply. valueOf(String) parses the
 * text, and valueOf(JSONObject) checks that result equals "Success" and reads seven string fields.
 * The constructor then enforces consistency: hsmCert, kbpk and kbpkSig must be non-empty, the
 * sredTr31/sredIksn and pinTr31/pinIksn pairs must each be both filled or both empty, and at least
 * one pair must be filled. Any breach throws an HttpsServerException with a short message.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsServerException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyInjectPostResponse {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyInjectPostResponse.class);

    private final String mHsmCert;
    private final String mKbpk;
    private final String mKbpkSig;

    private final String mSredTr31;
    private final String mSredIksn;

    private final String mPinTr31;
    private final String mPinIksn;

    public KeyInjectPostResponse(String hsmCert, String kbpk, String kbpkSig, String sredTr31, String sredIksn,
                                  String pinTr31, String pinIksn) throws HttpsServerException {

        if (hsmCert.isEmpty()) {
            throw new HttpsServerException("Empty hsmCert?");
        }
        if (kbpk.isEmpty()) {
            throw new HttpsServerException("Empty kbpk?");
        }
        if (kbpkSig.isEmpty()) {
            throw new HttpsServerException("Empty kbpkSig?");
        }
        if (!isBothEmptyOrBothHaveValue(sredTr31, sredIksn)) {
            throw new HttpsServerException("Either sredTr31 or sredIksn is empty?");
        }
        // Example: sredTr31 and sredIksn set with both pin fields empty passes, but pinTr31 set
        // with pinIksn empty fails here.
        if (!isBothEmptyOrBothHaveValue(pinTr31, pinIksn)) {
            throw new HttpsServerException("Either pinTr31 or pinIksn is empty?");
        }
        // Both pairs already match at this point, so checking the two Tr31 values is enough to
        // detect that all four are empty.
        if (sredTr31.isEmpty() && pinTr31.isEmpty()) {
            throw new HttpsServerException("No SRED Key or PIN Key present?");
        }
        mHsmCert = hsmCert;
        mKbpk = kbpk;
        mKbpkSig = kbpkSig;
        mSredTr31 = sredTr31;
        mSredIksn = sredIksn;
        mPinTr31 = pinTr31;
        mPinIksn = pinIksn;
    }

    /**
     * Returns true exactly when both strings are empty or both are non-empty, that is
     * tr31.isEmpty() == iksn.isEmpty(). Null arguments throw NullPointerException.
     */
    private static boolean isBothEmptyOrBothHaveValue(String tr31, String iksn) {
        if (tr31.isEmpty() && iksn.isEmpty()) {
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (tr31.isEmpty() || iksn.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static KeyInjectPostResponse valueOf(String postResponse) throws HttpsServerException {
        JSONObject serviceResponse;
        try {
            serviceResponse = new JSONObject(postResponse);
        } catch (JSONException e) {
            throw new HttpsServerException(e);
        }
        return valueOf(serviceResponse);
    }

    /**
     * Public, so callers holding an already-parsed object can skip the string stage.
     */
    public static KeyInjectPostResponse valueOf(JSONObject serviceResponse) throws HttpsServerException {

        LOGGER.trace("KeyInjectPostResponse.valueOf: {}", serviceResponse);

        final String result;
        try {
            result = serviceResponse.getString("result");
        } catch (JSONException e) {
            // A reply without result is rejected before any key field is read.
            throw new HttpsServerException("'result' missing from JSON", e);
        }
        // The comparison is exact and case-sensitive; any other value, such as "Failure", becomes
        // the exception message itself.
        if (!result.equals("Success")) {
            throw new HttpsServerException(result);
        }
        try {
            return new KeyInjectPostResponse(
                    serviceResponse.getString("hsmCert"),
                    serviceResponse.getString("kbpk"),
                    serviceResponse.getString("kbpkSig"),
                    serviceResponse.getString("sredTr31"),
                    serviceResponse.getString("sredIksn"),
                    serviceResponse.getString("pinTr31"),
                    serviceResponse.getString("pinIksn")
            );
        } catch (JSONException e) {
            // Only missing or unreadable fields land here. Validation failures from the
            // constructor are already HttpsServerException and pass through this handler uncaught.
            throw new HttpsServerException("Invalid JSON", e);
        }
    }

    public String getHsmCert() {
        return mHsmCert;
    }

    public String getKbpk() {
        return mKbpk;
    }

    public String getKbpkSig() {
        return mKbpkSig;
    }

    public String getSredTr31() {
        return mSredTr31;
    }

    public String getSredIksn() {
        return mSredIksn;
    }

    public String getPinTr31() {
        return mPinTr31;
    }

    public String getPinIksn() {
        return mPinIksn;
    }
}
