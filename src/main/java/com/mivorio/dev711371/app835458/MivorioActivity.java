/*
 * Fixes the order every screen goes through: onCreate lays out the subclass content and then wires
 * the toolbar and Up arrow, onPostCreate triggers ads, onStart reports the screen to Analytics and
 * onStop tells AdManager. Subclasses steer it only through the protected hooks, which default to a
 * plain screen with a toolbar and no Up arrow. Up is answered in onOptionsItemSelected from the
 * same two hooks that decide whether the arrow shows.
 */
package com.mivorio.dev711371.app835458;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content, sets the toolbar up as the action bar, reports
 * the screen and handles Up (a detail screen finishes, a home entry returns to the home screen).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen is one of the home screen's entries, so that Up can lead home. */
    public static class ParentChecker {
        /**
         * style is not read; the answer depends only on whether the screen's class name appears in
         * the home class-name array.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the screen is laid out and ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Called when the toolbar colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since R.id.toolbar exists only once the subclass
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The arrow shows for a detail screen or a home entry, the two cases
                // onOptionsItemSelected answers.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        // Called on every create with -1, -1, so subclasses first see the no-colour case.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and any state restore, once the views are in place.
        onDelayedAdLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reported name joins type and title, e.g. "HomeActivity: Home"; a null title is
        // written as "null".
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        // Both the activity title and the action bar title change, so the analytics title read
        // through getTitle() follows too.
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Only the platform's default menu call is made here; the returned flag is just the
        // caller's show.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (home != null) {
                    // CLEAR_TOP with SINGLE_TOP brings back the running home screen and drops the
                    // screens above it instead of starting a second copy.
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(home);
                }
                // This screen finishes even when the package has no launch intent.
                finish();
                return true;
            }
        }
        // Other items, and Up on a screen that is neither detail nor home entry, get the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
