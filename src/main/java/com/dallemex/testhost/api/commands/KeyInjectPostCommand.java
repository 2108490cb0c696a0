/*
 * Holds the certificates, suggested IKSN and device group for a key injection request, and toJson
 * maps them onto the request's JSON key names with a fixed keyHostIndex added. toString returns
 * that same JSON, and the getters expose the raw constructor values.
 */
package com.dallemex.testhost.api.commands;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyInjectPostCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyInjectPostCommand.class);
    private final String mProductionSignCert;
    private final String mTerminalCert;
    private final String mTemporaryCert;
    private final String mSuggestedIKSN;
    private final String mDeviceGroup;

    public KeyInjectPostCommand(String productionSignCert,
                                String terminalCert,
                                String temporaryCert,
                                String suggestedIKSN,
                                String deviceGroup) {
        mProductionSignCert = productionSignCert;
        mTerminalCert = terminalCert;
        mTemporaryCert = temporaryCert;
        mSuggestedIKSN = suggestedIKSN;
        mDeviceGroup = deviceGroup;
    }

    public JSONObject toJson() {
        // Capacity 6 matches the six entries put below, including the constant keyHostIndex.
        HashMap<String, String> rkiDictionary = new HashMap<>(6);

        // Key names are slightly different on the request compared to the response
        rkiDictionary.put("prodSignCert", mProductionSignCert);
        rkiDictionary.put("terminalCert", mTerminalCert);
        rkiDictionary.put("tempLoadCert", mTemporaryCert);
        rkiDictionary.put("suggestedIKSN", mSuggestedIKSN);
        // This is always "1"; no constructor argument can change it.
        rkiDictionary.put("keyHostIndex", "1");
        rkiDictionary.put("deviceGroup", mDeviceGroup);
        return new JSONObject(rkiDictionary);
    }

    @Override
    public String toString() {
        // Because toString serialises every field, logging an instance prints all certificate
        // values.
        return toJson().toString();
    }

    public String getProductionSignCert() {
        return mProductionSignCert;
    }

    public String getTerminalCert() {
        return mTerminalCert;
    }

    public String getTemporaryCert() {
        return mTemporaryCert;
    }

    public String getSuggestedIKSN() {
        return mSuggestedIKSN;
    }

    public String getDeviceGroup() {
        return mDeviceGroup;
    }
}
