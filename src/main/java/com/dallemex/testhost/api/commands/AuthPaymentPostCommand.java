/*
 * Carries the fields of a payment authorisation request and turns them into a flat JSON object
 * with toJson, whose output toString also returns. makeManualCardDetails builds the
 * manual-fallback variant from an EncryptedPan, while the public constructor accepts every field
 * directly.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.mpi.api.objects.EncryptedPan;
import com.dallemex.mpi.tlv.HexUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthPaymentPostCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthPaymentPostCommand.class);
    private final String mTransactionId;
    private final String mSerialNumber;
    private final String mKsn;
    private final String mSredData;
    private final String mMaskedTrack2;
    private final TransactionInterface mTransactionInterface;

    public AuthPaymentPostCommand(String transactionId, String serialNumber, TransactionInterface transactionInterface, String ksn, String sredData, String maskedTrack2) {
        mTransactionId = transactionId;
        mSerialNumber = serialNumber;
        mKsn = ksn;
        mSredData = sredData;
        mMaskedTrack2 = maskedTrack2;
        mTransactionInterface = transactionInterface;
    }

    /**
     * Fills ksn and sredData from the PAN's P2peSredKsn and P2peSredData bytes via
     * HexUtil.bytesToHexStrings, fixes the interface to ManualFallback and passes expiryDate in
     * the maskedTrack2 position.
     */
    public static AuthPaymentPostCommand makeManualCardDetails(String transactionId, String serialNumber, EncryptedPan pan, String expiryDate) {
        return new AuthPaymentPostCommand(transactionId,serialNumber, TransactionInterface.ManualFallback,HexUtil.bytesToHexStrings(pan.P2peSredKsn),HexUtil.bytesToHexStrings(pan.P2peSredData),expiryDate);
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getKsn() {
        return mKsn;
    }

    public String getSredData() {
        return mSredData;
    }

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    public TransactionInterface getTransactionInterface() {
        return mTransactionInterface;
    }

    public JSONObject toJson() {

        HashMap<String, String> jsonDictionary = new HashMap<>(6);

        jsonDictionary.put("transactionID", mTransactionId);
        jsonDictionary.put("deviceSerialNo", mSerialNumber);
        jsonDictionary.put("ksn", mKsn);

        // The enum is serialised through toJsonValue, so mTransactionInterface must be non-null or
        // toJson throws NullPointerException.
        jsonDictionary.put("transactionInterface", mTransactionInterface.toJsonValue());
        jsonDictionary.put("sredData", mSredData);
        jsonDictionary.put("maskedTrack2", mMaskedTrack2);

        return new JSONObject(jsonDictionary);
    }

    @Override
    public String toString() {
        // Logging or concatenating this object emits the full JSON, including ksn and sredData.
        return toJson().toString();
    }
}
