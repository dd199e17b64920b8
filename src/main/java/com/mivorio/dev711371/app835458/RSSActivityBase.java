/*
 * Shows the items of one feed channel in a list, keeps them fresh through RssService, and opens or
 * shares a tapped item. On create and on resume, refreshFeed inserts a channel row for the feed
 * URL and reads back its id and last_update. When forced, or when last_update is blank,
 * unparseable or more than five minutes old, it registers a response receiver and starts the
 * service. A cursor loader queries the items table for that channel id and hands each result to
 * swapCursor. Two receivers compare broadcast URLs with feedUrl to expand or collapse the refresh
 * action view, and the response receiver writes the finish time back to last_update. onPause
 * unregisters both receivers and stops the service.
 */
package com.mivorio.dev711371.app835458;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        RssAdapter.ItemActionListener, RssAdapter.ToolbarHost {

    /**
     * Held per instance and set in onCreate. Both receivers match broadcast URLs against it.
     */
    private String feedUrl;
    private static final int CURSOR_LOADER_ID = 1;
    /**
     * -1 means not yet resolved. onCreate keeps any other value already stored here.
     */
    int activityId = -1;
    /**
     * Non-null while a refresh started by refreshFeed is still running. refreshFeed does nothing
     * while it is set, so only one refresh per activity runs at a time.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Stays -1 until refreshFeed reads the channel row back. It is then used as the item query's
     * selection argument and in the service and detail intents.
     */
    private long channelId = -1;
    private MenuItem refreshItem;
    /**
     * Records a showRefreshing call made before the menu item existed, so that onCreateOptionsMenu
     * can replay it.
     */
    private boolean refreshPending;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // getId() gives the loader id
        if (loader.getId() == CURSOR_LOADER_ID) {
            swapCursor(data);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getSectionName();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @java.lang.Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        // The id is looked up here only when no value was set and the subclass does not resolve it
        // itself.
        if (activityId == -1 && !shouldResolveActivityId()) {
            activityId = ActivityIntents.getActivityId(this);
        }

        registerStartReceiver();
        // This runs before initLoader so that channelId is already set when onCreateLoader builds
        // its selection. If the channel row cannot be read back, the query uses -1.
        refreshFeed(false);

        // With no feed URL no loader is started and the list stays empty.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(CURSOR_LOADER_ID, null, this);
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                "_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};

        String selection = "channel_id = ?";
        // The id is captured when the loader is built. A later change to channelId does not alter
        // an existing loader's query.
        String[] selectionArgs = {Long.toString(channelId)};

        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        swapCursor(null);
    }

    /**
     * The null check and reset let this be called repeatedly. Unregistering the same receiver
     * twice would throw IllegalArgumentException.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * The null guard keeps onCreate followed by onResume from registering twice. onPause clears
     * the field so the next onResume registers again.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    public final void refreshFeed(boolean force) {
        // The method is skipped while a refresh is in flight or when there is no feed URL.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            Uri uri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
            boolean refresh = false;
            final String currentDate = DateParser.now();

            // The uri returned by the insert is queried back, and its last segment becomes
            // channelId. If no row comes back, refresh stays false and no service is started.
            final Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                if (!force) {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    // A blank or unparseable last_update counts as stale, so a refresh starts.
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        refresh = true;
                    } else {
                        Date lastDate = DateParser.parse(lastUpdate);
                        if (lastDate == null) {
                            refresh = true;
                        } else {
                            Calendar lastCal = Calendar.getInstance();
                            lastCal.setTime(lastDate);
                            //refresh every 5 minutes
                            lastCal.add(Calendar.MINUTE, 5);
                            // Example: for a last update at 10:00, nextRefresh is 10:05. At 10:04
                            // compare is positive and nothing happens. At 10:06 it is negative and
                            // a refresh starts. At exactly 10:05 it is zero, so there is no
                            // refresh yet.
                            Date nextRefresh = lastCal.getTime();
                            Date date = DateParser.parse(currentDate);
                            // The default of -1 makes a refresh happen when either date fails to
                            // parse.
                            int compare = -1;
                            if (nextRefresh != null && date != null) {
                                compare = nextRefresh.compareTo(date);
                            }
                            refresh = compare < 0;
                        }
                    }
                } else {
                    refresh = true;
                }
                cursor.close();
            }
            if (refresh) {
                // startRefreshing is called only for automatic refreshes, not for the forced one
                // from the menu.
                if (!force) {
                    startRefreshing();
                }
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711371.app835458.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // The receiver is registered before the service starts so the finish broadcast is
                // not missed.
                registerReceiver(responseReceiver, intentFilter);

                // last_update is blanked while the refresh runs. If the activity pauses before the
                // finish broadcast arrives, the time is never written back, and the next
                // refreshFeed call sees it blank and refreshes again.
                values.clear();
                values.put("last_update", "");
                resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                // The service gets the URL, the channel id and the media flag.
                // REMOVE_ITEMS_NOT_IN_FEED is always false from here.
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public final void onItemAction(Cursor cursor, int position) {
        // Negative positions are ignored. The link is read from the cursor's current row, so the
        // caller must pass the cursor already positioned on the tapped item.
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent action = null;
            // DETAILS and IN_APP_LINK build the same detail intent and differ only in
            // OPEN_LINK_IN_APP. BROWSER opens the link directly. Any other value leaves action
            // null, so nothing is launched.
            switch (getItemAction()) {
                case ItemAction.DETAILS: {
                    action = new Intent(this, getDetailActivityClass());
                    action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    action.putExtra("OPEN_LINK_IN_APP", false);
                    // POSITION and CHANNELID let the detail screen reload the same channel's items
                    // and open at the tapped one.
                    action.putExtra("POSITION", position);
                    action.putExtra("CHANNELID", channelId);
                    action.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityIntents.getAppName(this, activityId));
                    action.putExtra("SUPPRESS_ADMOB", isAdmobSuppressed());
                    action.putExtra("SUPPRESS_ADS", false);
                    action.putExtra("UP_INTENT", getUpIntent());
                    action.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    action.putExtra("ThemeResourceId", getThemeResourceId());
                    break;
                }
                case ItemAction.IN_APP_LINK: {
                    action = new Intent(this, getDetailActivityClass());
                    action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    action.putExtra("OPEN_LINK_IN_APP", true);
                    action.putExtra("POSITION", position);
                    action.putExtra("CHANNELID", channelId);
                    action.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityIntents.getAppName(this, activityId));
                    action.putExtra("SUPPRESS_ADMOB", isAdmobSuppressed());
                    action.putExtra("SUPPRESS_ADS", false);
                    action.putExtra("UP_INTENT", getUpIntent());
                    action.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    action.putExtra("ThemeResourceId", getThemeResourceId());
                    break;
                }
                case ItemAction.BROWSER: {
                    try {
                        IntentHelper.openUrl(this, link);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            if (action != null) {
                try {
                    // If no activity matches, the failure is swallowed without any message.
                    ActivityLauncher.launch(this, action);
                } catch (android.content.ActivityNotFoundException e) {

                }
            }
        }

    }

    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            if (!title.equals("")) {
                title += ": ";
            }
            intent.putExtra(Intent.EXTRA_TEXT, title + cursor.getString(cursor.getColumnIndexOrThrow("link")));
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // If a refresh started before the menu existed, the refresh item is expanded now that it
        // can be found.
        if (refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // A forced refresh skips the five-minute check and the startRefreshing call. It is
            // still ignored while another refresh is in flight.
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        // On resume the start receiver is registered again and staleness is rechecked. A refresh
        // cut off by onPause left last_update blank, so it starts again here.
        refreshFeed(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        // With both receivers gone, a stopped refresh never records its finish time.
        stopService(new Intent(this, RssService.class));
    }

    /**
     * Expands the refresh item now if the menu exists. Otherwise the request is deferred through
     * refreshPending.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * stopRefreshing runs on every call, including from onPause when no refresh was shown.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        stopRefreshing();
        // Clearing this keeps a later menu creation from showing a spinner for a refresh that
        // already ended.
        refreshPending = false;
    }

    protected abstract String getFeedUrl();

    protected abstract boolean isMediaSupported();

    protected abstract int getItemAction();

    protected abstract boolean isAdmobSuppressed();

    protected abstract String getSectionName();

    protected abstract String getActivityTitle();

    protected abstract void stopRefreshing();

    protected abstract void startRefreshing();

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract boolean shouldResolveActivityId();

    protected abstract Intent getUpIntent();

    protected abstract int getThemeResourceId();

    // How a tapped feed item is opened
    public static final class ItemAction {
        public static final int DETAILS = 1;
        public static final int IN_APP_LINK = 2;
        public static final int BROWSER = 3;
        /**
         * DEFAULT is an alias of DETAILS, so both values take the same branch in onItemAction.
         */
        public static final int DEFAULT = DETAILS;

        protected ItemAction() {
        }
    }

    /**
     * Listens for FEED_STARTING for as long as the activity is resumed, independent of the
     * response receiver. Broadcasts whose URL differs from feedUrl are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();
            if (action.equals("com.mivorio.dev711371.app835458.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
                // For this feed, STARTING true only shows the spinner. Anything else ends the
                // refresh: the spinner is hidden, the receiver is dropped so refreshFeed can run
                // again, and the current time is stored as last_update, which starts the next
                // five-minute window.
                if (starting) {
                    showRefreshing();
                } else {
                    hideRefreshing();
                    unregisterResponseReceiver();
                    String currentDate = DateParser.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDate);
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
                }
            }

        }


    }

}
