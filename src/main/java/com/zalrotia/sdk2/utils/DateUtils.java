package com.zalrotia.sdk2.utils;

import com.zalrotia.sdk.utils.DateUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * For example "5 minutes ago" or "2 days ago".
     */
    public static String getTimeAgo(long time) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Null when the text is not in the server's date format.
     */
    public static Date parseDateFromServerFormat(String date) {
        try {
            return new SimpleDateFormat(DateUtilities.SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
