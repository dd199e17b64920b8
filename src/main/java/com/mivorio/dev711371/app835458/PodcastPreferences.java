/*
 * Hosts PodcastPreferencesFragment in the podcast_pref_content container under a toolbar action
 * bar with up navigation, and the home button finishes the activity. onStart reports the screen to
 * Analytics and onStop passes the activity to AdManager. readDefaultPlayMode gives other code the
 * play mode chosen under the "DEFAULT_PLAY_MODE" key.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
	protected Toolbar toolbar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().
                replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
                commit();
		// The toolbar is optional; without it no action bar is set here, and the setup below runs
		// only if the theme provides one.
		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		    }
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
		    actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
		    actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setHomeButtonEnabled(true);
		    actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	/**
	 * Returns STREAM when unset. The stored string must be a PlayerType name, since valueOf throws
	 * otherwise.
	 */
	public static PlayerType readDefaultPlayMode(Context context) {
		PlayerType playerMode = PlayerType.STREAM;
		// Default shared preferences, the same store that the fragment's "DEFAULT_PLAY_MODE" list
		// preference is looked up against and listens to.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			playerMode = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		return playerMode;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case android.R.id.home:
				// After finishing, the event still goes to super, and its return value is passed
				// back.
				finish();
				break;
        	}

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onStart() {
		super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
	}

	@Override
	public void onStop() {
		super.onStop();
        AdManager.onActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	  	}


}
