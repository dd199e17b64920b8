/*
 * Holds an activity and an intent so that starting the activity can be handed over as a Runnable
 * and done later, while the static launch starts it at once.
 */
package com.mivorio.dev711371.app835458;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. after an interstitial ad. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void run() {
        launch(activity, intent);
    }
}
