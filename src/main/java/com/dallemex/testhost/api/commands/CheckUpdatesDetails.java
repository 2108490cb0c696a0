/*
 * Builds one update entry from a JSON object. The old and new part numbers are parsed with
 * MiuraPartNumber.fromPartNumber, and one or two update URLs are resolved against the host into
 * PedInstallFile entries. The resulting install set is unmodifiable, and construction goes only
 * through valueOf.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsConfigException;
import com.dallemex.testhost.api.HttpsServerException;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdatesDetails {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckUpdatesDetails.class);

    private MiuraPartNumber oldPartNumber;

    public MiuraPartNumber getOldPartNumber() {
        return oldPartNumber;
    }

    public MiuraPartNumber getNewPartNumber() {
        return newPartNumber;
    }

    public Set<PedInstallFile> getInstallGroup() {
        return mInstallGroup;
    }

    private MiuraPartNumber newPartNumber;

    private Set<PedInstallFile> mInstallGroup;

    private CheckUpdatesDetails(String tmsHost, JSONObject jo) throws HttpsConfigException, HttpsServerException {
        Set<PedInstallFile> set = new HashSet<PedInstallFile>(2);

        try {
            this.oldPartNumber = MiuraPartNumber.fromPartNumber(jo.getString("oldPartNumber"));
            this.newPartNumber = MiuraPartNumber.fromPartNumber(jo.getString("newPartNumber"));

            // update1Url is required. A missing key here or for either part number throws the
            // unchecked JSONException, which this handler does not catch.
            set.add(makePedInstallFile(tmsHost, jo.getString("update1Url")));
        } catch (ParseException e) {
            LOGGER.error("start: CheckUpdatesDetails parse error", e);
            throw new HttpsServerException("CheckUpdatesDetails parse error",e);
        }

        // update2Url is optional: if it is absent or JSON null it is skipped, leaving a one-entry
        // set.
        if ( ! jo.isNull("update2Url") ) {
            set.add(makePedInstallFile(tmsHost, jo.getString("update2Url")));
        }
        mInstallGroup = Collections.unmodifiableSet(set);
    }

    private PedInstallFile makePedInstallFile(String tmsHost, String url) throws HttpsConfigException {
        if ( url.startsWith("/") ) {
            url = url.substring(1);
        }
        return PedInstallFile.fromUrl(tmsHost + url);
    }

    public static CheckUpdatesDetails valueOf(String tmsHost, JSONObject jo) throws HttpsConfigException, HttpsServerException {
        return new CheckUpdatesDetails(tmsHost,jo);
    }
}
