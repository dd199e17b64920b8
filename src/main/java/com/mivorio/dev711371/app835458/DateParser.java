/*
 * Turns feed date texts into Date by trying a list of patterns in turn, writes the current time in
 * one fixed pattern for storage, and words the gap between two dates for display.
 */
package com.mivorio.dev711371.app835458;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the dates of feeds (RFC 822 and RFC 3339 forms) and writes the stored RFC 3339 form. */
public final class DateParser {
    private static final String STORED = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * Order matters because parse(String) accepts a match of just the start of the text, so the
     * fuller patterns come first and plain yyyy-MM-dd is last; otherwise a full timestamp would
     * lose its time.
     */
    private static final String[] FORMATS = {
            STORED,
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date of text in any known form, null when it cannot be read. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // A trailing Z or z becomes +00:00, so a text ending in T10:00:00Z is tried as
        // T10:00:00+00:00.
        String trimmed = text.trim().replaceAll("(?i)Z$", "+00:00");
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing makes out-of-range fields such as month 13 fail instead of rolling
            // over.
            parser.setLenient(false);
            try {
                return parser.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The current time in the stored form. Texts of this form sort in time order within one zone. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat(STORED, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** How long before now the date was, e.g. "5 minutes ago". */
    public static String timeAgo(Date date, Date now) {
        if (date == null) {
            return "";
        }
        // A negative gap counts as 0 seconds. Each step divides by the unit size: 90 seconds is
        // not under 60, so it becomes 1, which is under 60, giving "1 minute ago".
        long seconds = Math.max(0, (now.getTime() - date.getTime()) / 1000);
        long[] sizes = {60, 60, 24, 7};
        String[] units = {"second", "minute", "hour", "day"};
        long value = seconds;
        for (int i = 0; i < sizes.length; i++) {
            if (value < sizes[i]) {
                return value + " " + units[i] + (value == 1 ? "" : "s") + " ago";
            }
            value /= sizes[i];
        }
        // Reached at 7 days or more, where a calendar date replaces the relative text.
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(date);
    }
}
