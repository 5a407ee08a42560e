/*
 * Converts between the service's date strings and Date, and formats dates for display; each call
 * builds its own format object.
 */
package com.privonor.android.sdk.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the service's dates (ISO 8601 with an offset, for example "2026-12-01T10:30:00+00:00") and
 * writes them for the user.
 */
public class DateTimeFormatter {

    /**
     * XXX accepts "+00:00" and also "Z" for UTC.
     */
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static Date stringToDate(String date) {
        try {
            return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            // Unparseable text becomes an IllegalArgumentException carrying that text.
            throw new IllegalArgumentException(date, e);
        }
    }

    /**
     * Date and time in the style of the given country, for example "US", in the user's language.
     */
    public static String dateToString(String locale, Date date) {
        // With default language "en" and locale "US", 1 Dec 2026 10:30 in the default time zone
        // gives "Dec 1, 2026, 10:30 AM".
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                new Locale(Locale.getDefault().getLanguage(), locale)).format(date);
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
