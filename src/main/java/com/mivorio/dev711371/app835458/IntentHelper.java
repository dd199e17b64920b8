/*
 * Starts other apps or the app's own screens for links. openUrl views any URL, createIntent
 * rebuilds an sms-type link under the scheme the caller gives, and openUri maps a mivorio link's
 * host to an entry of the home screen's class-name array. Nothing is kept between calls.
 */
package com.mivorio.dev711371.app835458;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links the web screens hand to other apps or to the app's own screens. */
public final class IntentHelper {
    /** The extra that names the asset page a web screen opens with ("/page.html"). */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev711371.app835458.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs a new task, or Android
        // refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the scheme-specific part is kept, e.g. "smsto:555" with scheme "sms" becomes
        // "sms:555"; any fragment is dropped.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }

    /**
     * Opens a "mivorio://<Screen>/<page>" link: the home entry whose class is named Screen, with the
     * path as its NAVIGATION_PAGE. False when no entry matches or it cannot be started.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        // A null host never matches, since equalsIgnoreCase(null) is false, so such a link returns
        // false.
        String host = uri.getHost();
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(host)) {
                try {
                    Intent intent = new Intent(activity, Class.forName(name));
                    String path = uri.getPath();
                    // An empty path or a bare "/" adds no NAVIGATION_PAGE extra.
                    if (path != null && !path.equals("") && !path.equals("/")) {
                        intent.putExtra(NAVIGATION_PAGE, path);
                    }
                    activity.startActivity(intent);
                    return true;
                } catch (ClassNotFoundException | ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
