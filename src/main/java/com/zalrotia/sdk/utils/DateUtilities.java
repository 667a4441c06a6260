package com.zalrotia.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server and the logs write them.
 */
public class DateUtilities {

    /**
     * The server's date format: milliseconds and an RFC 822 offset.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static String getDateTimeAsISOString(Date date) {
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
    }

    public static String getCurrentDateTimeAsString() {
        return getCurrentDateTimeAsString("yyyy-MM-dd HH:mm:ss", new Date());
    }

    public static String getCurrentDateTimeAsString(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getLongDateAsString(String pattern, long time) {
        return getCurrentDateTimeAsString(pattern, new Date(time));
    }
}
