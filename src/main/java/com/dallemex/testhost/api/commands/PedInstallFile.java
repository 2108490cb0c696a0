/*
 * Pairs a download URL with the part number parsed from its basename. fromUrl is the only way to
 * build one, so every instance holds a URL whose name parsed as a .tar.gz part number. A
 * ParseException is rethrown as HttpsConfigException, with the URL quoted in the message.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsConfigException;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PedInstallFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(PedInstallFile.class);

    private final MiuraPartNumber mPartNumber;
    private final String mUrl;

    private PedInstallFile(MiuraPartNumber serverPart, String downloadUrl) {
        mPartNumber = serverPart;
        mUrl = downloadUrl;
    }

    public static PedInstallFile fromUrl(String url) throws HttpsConfigException {
        final MiuraPartNumber serverPart;
        try {
            serverPart = MiuraPartNumber.fromUrl(url);
        } catch (ParseException e) {
            throw new HttpsConfigException(String.format("Bad url: '%s'", url), e);
        }
        return new PedInstallFile(serverPart, url);
    }

    public MiuraPartNumber getPartNumber() {
        return mPartNumber;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "PedInstallFile{" +
                "mPartNumber=" + mPartNumber +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }
}
