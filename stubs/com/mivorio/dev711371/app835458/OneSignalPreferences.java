package com.mivorio.dev711371.app835458;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push notification (OneSignal) settings, an outside service that is not part
 * of this build: it adds and changes nothing (one_signal_preferences is empty).
 */
public final class OneSignalPreferences {
    private OneSignalPreferences() {
    }

    public static void attach(PreferenceFragmentCompat fragment) {
    }
}
