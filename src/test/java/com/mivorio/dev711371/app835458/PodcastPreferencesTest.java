/*
 * Checks the settings screen's play-mode list preference: its summary and the value
 * PodcastPreferences.readDefaultPlayMode returns, first with nothing stored and again after the
 * second entry is picked in the list dialog, plus the action bar title.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** The play mode picked in the settings list is what the screens read, and is shown. */
    @Test
    public void pickedPlayModeIsReadBackAndShown() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the summary shows Stream, and the reader returns STREAM.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.readDefaultPlayMode(activity));

        mode.performClick();
        // Idling lets the preference's dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag the support preference library gives to its preference
        // dialogs.
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.readDefaultPlayMode(activity));
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
    }
}
