/*
 * Sets up one RSS list screen by overriding RSSActivityBase hooks with fixed values. The feed URL,
 * title and theme come from resources named after this class, and the grid and decoration settings
 * are constants. onCreate wires the swipe container's pull gesture to refreshFeed(true), and
 * startRefreshing and stopRefreshing toggle that same widget. refreshEnabled feeds both
 * isMediaSupported and createAdapter.
 */
package com.mivorio.dev711371.app835458;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss92069 extends RSSActivityBase {

    /**
     * Static, so all instances of this class share one checker; isParentReachable hands it this
     * activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }
    
    /**
     * Created on the first getItemBindingUtils call and handed back to every later instance of
     * this class.
     */
    private static RssItemBindingUtils sharedBindingUtils;
    
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (sharedBindingUtils == null) {
            sharedBindingUtils = new RssItemBindingUtils();
        }
        return sharedBindingUtils;
    }
    
    /**
    * How a tapped item opens
    */
    int startPosition = RSSActivityBase.ItemAction.DEFAULT;
    /**
    * Enable swipe-to-refresh
    */
    private boolean refreshEnabled = true;
    /**
    * SwipeRefreshLayout widget
    */
    private SwipeRefreshLayout refreshLayout;
    
    /**
     * Returns startPosition, which holds ItemAction.DEFAULT and is never reassigned in this class.
     */
    @Override
    protected final int getItemAction() {
        return startPosition;
    }
    
    /**
     * Reports refreshEnabled (true). onCreate attaches the swipe listener without consulting it,
     * so the flag only reaches this method and createAdapter.
     */
    @Override
    protected final boolean isMediaSupported() {
        return refreshEnabled;
    }
    
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss92069_rss_feed_url);
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss92069_activity_title);
    }
    
    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss92069;
    }
    
    /**
     * refreshLayout stays null until onCreate finds the swipe container, or for good if the layout
     * lacks one; the checks turn both toggles into no-ops then.
     */
    @Override
    protected final void stopRefreshing() {
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }
    
    @Override
    protected final void startRefreshing() {
        if (refreshLayout != null) refreshLayout.setRefreshing(true);
    }
    
    @Override
    protected final boolean isAdmobSuppressed() {
        return false;
    }
    
    @Override
    protected final boolean shouldResolveActivityId() {
        return false;
    }
    
    @Override
    protected final String getSectionName() {
        return "RSS";
    }
    
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }
    
    @Override
    protected final Intent getUpIntent() {
        return ActivityIntents.createIntent(this, Rss92069.class);
    }
    
    @Override
    protected float getDecorationSize() {
        return 4;
    }
    
    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Columns, minimum spans and portrait maximum are all 4, so portrait allows just one span
     * count, while landscape may go up to 5.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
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
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss92069_activity_title);

        // findViewById returns null if the current content view holds no swipe_container; the
        // check below and both refresh toggles handle that.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Qualified this targets the activity; a plain this would mean the anonymous
                // listener.
                Rss92069.this.refreshFeed(true);
            }
        });
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are inflated before super runs, so anything super adds comes after them;
        // super's result decides whether the menu is shown.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Only delegates; neither startPosition nor refreshEnabled is saved, so after recreation both
     * return to their initial values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes the same refreshEnabled value that isMediaSupported reports, so the two stay in
        // step.
        return new RssAdapter(this, this, this, R.layout.list_square_title_desc_date_02, refreshEnabled, "16:9");
    }

}
