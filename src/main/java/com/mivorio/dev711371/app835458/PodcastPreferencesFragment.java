/*
 * Builds the podcast settings screen from two preference XML resources and lets
 * OneSignalPreferences attach to it. Each list preference shows its selected entry as its summary.
 * onResume sets the play-mode summary once, and a shared-preferences listener registered in
 * onResume and removed in onPause updates summaries when values change.
 */
package com.mivorio.dev711371.app835458;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.one_signal_preferences);
		OneSignalPreferences.attach(PodcastPreferencesFragment.this);
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
		}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The changed key may belong to a non-list preference or to none here; only ListPreference
		// summaries are updated.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
	        preference.setSummary(listPreference.getEntry());
	    	}
		}

    @Override
    public void onResume() {
        super.onResume();
        // Set here because the change listener fires only on later changes, not for the value
        // already stored.
        playModePreference.setSummary((CharSequence) (playModePreference.getEntry().toString()));
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
        	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        	}
    	}

	@Override
    public void onPause() {
        super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
        	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        	}
    	}

}
