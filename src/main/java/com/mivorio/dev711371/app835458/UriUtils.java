/*
 * Static tests on link schemes and display forms of links for the web screens; scheme checks are
 * exact, case-sensitive string matches.
 */
package com.mivorio.dev711371.app835458;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and display forms of the links the web screens handle. */
public final class UriUtils {
    /**
     * Longest display URL shortenDisplayUrl returns, ellipsis included.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** A link to a page of the app itself ("mivorio:"). */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A page the WebView shows itself: http, https, or a page shipped with the app (file:). */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The link as a user reads it, for a toast. */
    public static String getDisplayUrl(Uri uri) {
        // Percent-escapes are decoded, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** A display URL cut to a toast's length. */
    public static String shortenDisplayUrl(String url) {
        // A 50-character URL keeps its first 39 characters plus "…", 40 in all; 40 or fewer are
        // returned unchanged.
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: link with the number only, without the spaces, dashes and brackets that pages add. */
    public static Uri normalizePhoneUri(Uri uri) {
        // The part after "tel:" loses its separators, e.g. "012 345-67" becomes "01234567", and
        // fromParts builds a new tel URI without a fragment.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
