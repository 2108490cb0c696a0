/*
 * Parses a top-level JSON array into CheckUpdatesDetails, one per element in order, resolving URLs
 * against tmsHost. An empty array yields no updates.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckUpdatesPostResponse {

    private List<CheckUpdatesDetails> updates = new ArrayList<CheckUpdatesDetails>();

    public List<CheckUpdatesDetails> getUpdates() {
        // Returns the live list, not a copy.
        return updates;
    }

    private CheckUpdatesPostResponse() {
    }

    public static CheckUpdatesPostResponse valueOf(String tmsHost, String postResponse) throws HttpsServerException, HttpsConfigException {

        // Text that is not a JSON array throws org.json's unchecked JSONException rather than a
        // declared exception.
        final JSONArray jsonArray = new JSONArray(postResponse);

        CheckUpdatesPostResponse resp = new CheckUpdatesPostResponse();

        for ( int i =0 ; i < jsonArray.length() ; i++ ) {
            CheckUpdatesDetails details = CheckUpdatesDetails.valueOf(tmsHost,jsonArray.getJSONObject(i));
            resp.updates.add(details);
        }

        return resp;

    }
}
