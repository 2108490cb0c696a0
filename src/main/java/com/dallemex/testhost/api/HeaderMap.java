/*
 * Header map whose keys compare case-insensitively, so "Content-Type" and "content-type" address
 * the same entry.
 */
package com.dallemex.testhost.api;

import java.util.Map;
import java.util.TreeMap;

public class HeaderMap extends TreeMap<String, String> {

    public HeaderMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public HeaderMap(Map<String, String> map) {
        super(String.CASE_INSENSITIVE_ORDER);
        super.putAll(map);
    }
}
