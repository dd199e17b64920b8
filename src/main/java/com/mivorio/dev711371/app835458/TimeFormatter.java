/*
 * Static text helpers: play times as minutes and zero-padded seconds, byte counts as localized
 * sizes inside caller formats, and a kilobyte unit for progress bars.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for play times and download progress. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds. */
    public static String formatMillis(int millis) {
        // Integer division drops the millisecond rest, e.g. 125999 ms becomes 125 s, shown as
        // "2:05".
        return formatSeconds(millis / 1000);
    }

    /** "m:ss" for a time in seconds. */
    public static String formatSeconds(int seconds) {
        // Negative times show as "0:00"; Locale.US keeps the digits ASCII.
        seconds = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A byte count scaled (to kilobytes) so that it fits a ProgressBar. */
    public static int toProgressUnits(long bytes) {
        // Progress and maximum must both go through this for the bar to match; 5,000,000 bytes
        // gives 4882.
        return (int) (bytes / 1024);
    }

    /** fmt takes the bytes done and the total, e.g. "downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        // formatFileSize picks the unit and locale, so the format only places the two strings.
        return String.format(fmt, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** fmt takes the bytes done, e.g. "downloading %s". */
    public static String formatByteCount(Context context, long done, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, done));
    }
}
