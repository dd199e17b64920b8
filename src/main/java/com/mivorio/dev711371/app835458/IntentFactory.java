/*
 * Static helpers only, never instantiated: buildUri hands the link back unchanged whatever code
 * is, and toExternalUri rejects a link with no scheme before normalizing it.
 */
package com.mivorio.dev711371.app835458;

import android.net.Uri;

/** The Uris the web screens put into the intents for links that other apps open. */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The Uri for the dial or view intent of a tel, sms, mailto, geo, market or vnd.youtube link.
     * code is the caller's constant for the kind of link; the target apps take the link as it is.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The link to open in another app in external-links mode; a link without a scheme cannot be. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
