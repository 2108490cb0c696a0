/*
 * Collects part numbers in insertion order and serialises them as {"partNumbers": [...]}. Null
 * parts are skipped, and an empty command sends an empty array.
 */
package com.dallemex.testhost.api.commands;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdatesPostCommand {

    private List<String> partNumbers;

    public CheckUpdatesPostCommand() {
        this.partNumbers = new ArrayList<String>();
    }

    public void addPartNumber(String part){
        if ( part != null ) {
            partNumbers.add(part);
        }
    }

    public JSONObject toJson() {
        return new JSONObject().put("partNumbers", new JSONArray(partNumbers));
    }
}
