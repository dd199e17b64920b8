/*
 * Configures one feed-list screen on top of RSSActivityBase. It supplies the feed URL, title,
 * theme, detail activity and up intent from resources, and fixed list-layout values that the base
 * class reads through overrides. It also wires a SwipeRefreshLayout so that pulling down calls
 * refreshFeed(true), while the base class's startRefreshing and stopRefreshing hooks turn its
 * spinner on and off.
 */
package com.mivorio.dev711371.app835458;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1600036344_f40aa320b2 extends RSSActivityBase {

    @Override
    protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return activityHelper.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a string array resource rather than from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss_1600036344_f40aa320b2_activity_title);

        // Looked up after super.onCreate. If the layout has no swipe_container the field stays
        // null, pull-to-refresh is not wired and the two refresh hooks do nothing.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Rss_1600036344_f40aa320b2.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // Inflates this screen's items first, then lets the base class add its own and choose the
        // return value.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Never reassigned in this class, so both the adapter argument and isMediaSupported() always
     * see true.
     */
    private boolean autoRefresh = true;
    /**
     * Returned unchanged by getItemAction.
     */
    int headerMode = ItemAction.DEFAULT;

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes this activity three times, along with the row layout, the autoRefresh flag and
        // the "16:9" string, as the adapter expects.
        return new RssAdapter(this, this, this, R.layout.list_title_desc_date_02, autoRefresh, "16:9");
    }

    @Override public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on first use. The field is static, so later instances reuse the object
        // made by the first call.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    protected final boolean isAdmobSuppressed() {
        return true;
    }

    @Override
    protected final String getSectionName() {
        return "RSS";
    }

    @Override
    protected final boolean shouldResolveActivityId() {
        return false;
    }

    @Override
    protected final String getFeedUrl() {
        // The feed URL is read from a string resource each time the base class asks for it.
        return getString(R.string.Rss_1600036344_f40aa320b2_rss_feed_url);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss_1600036344_f40aa320b2_activity_title);
    }

    @Override
    protected final int getItemAction() {
        return headerMode;
    }

    @Override
    protected final boolean isMediaSupported() {
        return autoRefresh;
    }

    @Override
    protected final void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss_1600036344_f40aa320b2;
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // The up intent points back to this same activity class.
        return ActivityIntents.createIntent(this, Rss_1600036344_f40aa320b2.class);
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Grid settings read by the base class: four columns, a minimum span size of 180, four spans
     * minimum, four in portrait and five in landscape.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

	/**
	 * These state and lifecycle overrides only call through to the base class.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
