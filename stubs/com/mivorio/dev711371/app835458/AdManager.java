package com.mivorio.dev711371.app835458;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt): it shows no ads, and an action that waits for an
 * interstitial runs at once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement, boolean suppressAdmob) {
    }

    public static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
