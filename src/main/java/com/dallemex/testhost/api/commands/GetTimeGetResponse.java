/*
 * Parses the server's time text with the pattern yyyy-MM-dd'T'HH:mm:ss into a Date, using the JVM
 * default locale and time zone. Unparseable text becomes HttpsConfigException.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsConfigException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GetTimeGetResponse {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetTimeGetResponse.class);

    private final Date mTmsDate;

    private GetTimeGetResponse(Date tmsDate) {
        mTmsDate = tmsDate;
    }

    public static GetTimeGetResponse valueOf(String getContents) throws HttpsConfigException {
        LOGGER.trace("valueOf({})", getContents);
        // A new formatter per call means no SimpleDateFormat state is shared between threads.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date date;
        try {
            // parse(String) need not consume all input, so trailing text after the seconds, such
            // as a zone suffix, is ignored.
            date = simpleDateFormat.parse(getContents);
        } catch (ParseException e) {
            throw new HttpsConfigException(e);
        }
        return new GetTimeGetResponse(date);
    }

    public Date getmTmsDate() {
        return mTmsDate;
    }
}
