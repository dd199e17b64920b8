/*
 * Base for a pager that pages through one channel's feed items. onCreate reads the extras sent by
 * the list screen, asks the subclass for the pager and adapter, and starts a cursor loader on the
 * items table for the channel. Each load is swapped into the adapter, and the first one also jumps
 * to the tapped position. Both loads and page changes rebuild the options menu, so getMenuResId
 * can choose a menu for the current item. Share and home are handled here; the rest of the menu
 * comes from the subclass.
 */
package com.mivorio.dev711371.app835458;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    private static final int CURSOR_LOADER_ID = 1;
    protected ViewPager pager;
    protected CursorPagerAdapter adapter;
    String activityTitle = "";
    boolean openLinkInApp = false;
    int selectedIndex = -1;
    /**
     * 0 when the activity is started without extras, and -1 when extras lack CHANNELID.
     */
    private long channelId = 0;
    /**
     * -1 means no jump is pending. When extras exist it is set from POSITION, which defaults to 0.
     */
    private int startPosition = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // getId() gives the loader id
        if (loader.getId() == CURSOR_LOADER_ID) {
            if (adapter != null) {
                adapter.swapCursor(data);
            }
            // Only the first load opens the start page, so a reload keeps the page being read.
            if (pager != null && startPosition >= 0) {
                pager.setCurrentItem(startPosition, false);
                startPosition = -1;
            }
            // The menu is rebuilt so getMenuResId sees the newly loaded cursor.
            invalidateOptionsMenu();
        }
    }

    protected abstract int getMenuResId();

    @java.lang.Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when the key is absent. An empty title keeps the toolbar title
        // non-null.
        if (activityTitle == null) activityTitle = "";
        setToolbarTitle(activityTitle);

        pager = getPager();
        // Keeps two pages on each side of the current page alive.
        pager.setOffscreenPageLimit(2);
        adapter = createAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // The loader starts after the adapter exists, so onLoadFinished has somewhere to put the
        // cursor.
        getSupportLoaderManager().initLoader(CURSOR_LOADER_ID, null, this);

        if (!suppressAds) {
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdmob);
        }
    }

    protected abstract ViewPager getPager();

    protected abstract CursorPagerAdapter createAdapter();

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                "_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};

        String selection = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = {channelIdString};
        // The preferences are keyed by the channel id as a string. If no date is stored for the
        // channel, every item of the channel is shown.
        if (onlyShowItemsInFeed) {
            SharedPreferences sp = getSharedPreferences("com.mivorio.dev711371.app835458.RssRefreshDates", 0);
            String lastUpdate = null;
            if (sp != null) {
                lastUpdate = sp.getString(channelIdString, null);
            }
            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, lastUpdate};
            }
        }
        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected static String extractContent(Cursor cursor) {
        // Example: empty content, null description and summary "Hi" give "Hi". When all three are
        // null or empty the result is "".
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    public void onClick(View v) {

    }

    @Override
    public final void onPageScrolled(int i, float v, int px) {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdmob);
        }
    }

    @Override
    public final void onPageSelected(int i) {
        // The menu is rebuilt so it matches the newly selected item's link.
        invalidateOptionsMenu();
    }

    @Override
    public final void onPageScrollStateChanged(int i) {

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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResId(), menu);
        // Share is added in code after the inflated menu and is always shown as an action.
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes to the up intent passed by the list screen when there is one.
                // Otherwise the default handling runs.
                if (upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.share:
                Intent intent = null;
                int curPos = pager.getCurrentItem();
                Cursor cursor = adapter.getCursor();
                // The share text is built as "title: link", as on the list screen, but the intent
                // is started directly without a chooser.
                if (curPos >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(curPos);
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    title = String.valueOf(title);
                    if (!title.equals("")) {
                        title += ": ";
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, title + link);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
