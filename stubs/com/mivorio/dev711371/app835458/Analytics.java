package com.mivorio.dev711371.app835458;

import android.app.Activity;

/** Stand-in for the analytics service (not rebuilt): it records and sends nothing. */
public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void trackScreen(Activity activity, String name) {
    }
}
