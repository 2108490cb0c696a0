/*
 * Builds the JSON request body for a payments query; the body holds only the device serial under
 * "deviceSerialNo". toString returns that JSON text, rebuilt on each call.
 */
package com.dallemex.testhost.api.commands;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPaymentsPostCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryPaymentsPostCommand.class);
    private final String mSerialNumber;

    public QueryPaymentsPostCommand(String serialNumber) {
       mSerialNumber = serialNumber;
    }

    public JSONObject toJson() {
        HashMap<String, String> jsonDictionary = new HashMap<>(6);
        jsonDictionary.put("deviceSerialNo", mSerialNumber);

        return new JSONObject(jsonDictionary);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
