/*
 * Drives the RSS screens against a LocalSite that is started before and stopped after each test,
 * at the address held in FEED. No fetch runs on its own: runRequestedFetch takes the service
 * intent a screen started and runs RssService's onHandleIntent on the test thread. waitFor then
 * idles the main looper until the loaders, which run on their own threads, have delivered their
 * results. openFeedScreen reaches Rss91504 through the home screen's list and waits for the three
 * feed items; the tests then check rows, refresh, share and the detail pager. The detail-menu and
 * reload tests instead insert items straight through the feed provider under their own channel ids
 * and open RSSClassicContentActivity with extras.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.localsite.LocalSite;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feed screens from the home screen, with RssService fetching from the local site. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedScreenTest {
    /**
     * The local site serves this feed, and Rss91504's feed URL string must equal it.
     */
    private static final String FEED = "http://127.0.0.1:18080/feeds/rss.xml";

    @Before
    public void startSite() throws Exception {
        LocalSite.start();
    }

    /**
     * Also lets the loaders' reloads finish: one still running would recreate the feed provider
     * (Robolectric keeps providers in a static map) over this test's database for the next test.
     */
    @After
    public void stopSiteAndSettleLoaders() throws Exception {
        LocalSite.stop();
        // The loaders run on ModernAsyncTask's static pool, which is read by reflection to see
        // when they are done.
        Field executor = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        executor.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) executor.get(null);
        // Both conditions are needed: nothing still running and nothing still queued.
        waitFor(() -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty());
    }

    /** Runs posted work until the condition holds (loaders load on their own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds with a 20 ms sleep allow about five seconds before the wait fails.
        for (int i = 0; i < 250; i++) {
            // Each round idles the main looper first, so results the loaders post there are
            // handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Runs the fetch the screen asked for, as the system would run the started RssService. */
    static void runRequestedFetch(android.app.Activity activity) {
        // getNextStartedService consumes the intent, so each call handles one request; null means
        // the screen asked for no fetch.
        Intent request = shadowOf(activity).getNextStartedService();
        assertNotNull("no fetch started", request);
        assertEquals(RssService.class.getName(), request.getComponent().getClassName());
        // The service is created with the same intent and then handled directly on the test
        // thread.
        RssService service = Robolectric.buildIntentService(RssService.class, request).create().get();
        service.onHandleIntent(request);
    }

    /** Opens Rss91504 from the home screen and waits until its list shows the fetched feed. */
    private Rss91504 openFeedScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = home.findViewById(R.id.list);
        // The home list's row position is the index of Rss91504 in the activity_000_classes array.
        int index = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Rss91504.class.getName());
        shadowOf(entries).performItemClick(index);
        Intent open = shadowOf(home).getNextStartedActivity();
        final Rss91504 screen = Robolectric.buildActivity(Rss91504.class, open).setup().get();
        runRequestedFetch(screen);
        final RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The wait covers both the adapter count and the laid-out children, because row relies on
        // view holders existing for positions 0 to 2.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        return screen;
    }

    private static View row(Rss91504 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for positions not laid out, so callers use
        // it only after openFeedScreen's wait.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void feedScreenFetchesTheFeedAndListsItsItems() throws Exception {
        Rss91504 screen = openFeedScreen();
        assertEquals(FEED, screen.getString(R.string.Rss91504_rss_feed_url));
        View first = row(screen, 0);
        assertEquals("Harbour festival opens", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Boats, music and food along the quay all weekend.",
                ((TextView) first.findViewById(R.id.description)).getText().toString());
        // The expected text is computed with DateParser from the current time, so it keeps pace
        // with the clock instead of a fixed string.
        assertEquals(DateParser.timeAgo(DateParser.parse("Mon, 02 Mar 2026 09:30:00 +0000"), new java.util.Date()),
                ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("Road works on Elm Street", ((TextView) row(screen, 2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pullToRefreshAndRefreshItemFetchAgainWithTheIndicator() throws Exception {
        Rss91504 screen = openFeedScreen();
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        // The refresh listener sits in the private field mListener, which is read by reflection so
        // it can be called without a real pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true); // what the pull gesture does before calling the listener
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFetchShowsIndicator(screen);
        // After the fetch, the screen clears the swipe indicator it was showing.
        assertFalse(swipe.isRefreshing());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertFetchShowsIndicator(screen);
    }

    @Test
    public void aFeedScreenKeepsItsOwnFeedWhenAnotherOpensOnTop() throws Exception {
        Rss91504 screen = openFeedScreen();
        // The second screen asks for its own feed URL as soon as it opens.
        Rss92069 other = Robolectric.buildActivity(Rss92069.class).setup().get();
        assertEquals(other.getString(R.string.Rss92069_rss_feed_url), shadowOf(other).getNextStartedService().getStringExtra("URL"));

        shadowOf(screen).clickMenuItem(R.id.refresh);

        // Refreshing the first screen still asks for FEED, so each screen keeps its own URL rather
        // than the one opened last.
        assertEquals(FEED, shadowOf(screen).getNextStartedService().getStringExtra("URL"));
    }

    private static void assertFetchShowsIndicator(Rss91504 screen) throws Exception {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        runRequestedFetch(screen);
        // runOneTask runs only the first posted message, so the expanded refresh view can be
        // observed before the finishing messages collapse it.
        shadowOf(Looper.getMainLooper()).runOneTask(); // FEED_STARTING
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tappedItemOpensThePagerThereWithShareAndUp() throws Exception {
        Rss91504 screen = openFeedScreen();
        row(screen, 1).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), details.getComponent().getClassName());
        // resolveActivity is non-null only if the manifest declares the activity, which
        // buildActivity alone would not check.
        assertNotNull("the pager is declared", screen.getPackageManager().resolveActivity(details, 0));

        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, details).setup().get();
        ViewPager viewPager = pager.findViewById(R.id.pager);
        // The pager fills once its loader has read the three items.
        waitFor(() -> viewPager.getAdapter().getCount() == 3);
        // The pager opens on the tapped row, position 1.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("RSS feed 91504", pager.getTitle().toString());
        // instantiateItem returns the fragment the pager holds for position 1.
        RSSContentFragment page = (RSSContentFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        assertEquals("New library hours", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
        // The page loads the item description into its WebView, and that loaded data is compared.
        String shown = shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertEquals("The town library now opens at eight on weekdays.", shown);

        shadowOf(pager).clickMenuItem(R.id.share);
        Intent share = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, a colon and a space, then the item link.
        assertEquals("New library hours: http://127.0.0.1:18080/news/library-hours.html", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(pager).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(pager).getNextStartedActivity();
        assertEquals(Rss91504.class.getName(), up.getComponent().getClassName());
        // The list it came from comes back, and the pager above it is closed
        int back = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        assertEquals(back, up.getFlags() & back);

        // Without an Up intent, Up leaves the detail screen rather than sharing
        details.removeExtra("UP_INTENT");
        // The same extras are reused, only without UP_INTENT.
        RSSClassicContentActivity lone = Robolectric.buildActivity(RSSClassicContentActivity.class, details).setup().get();
        shadowOf(lone).clickMenuItem(android.R.id.home);
        assertTrue(lone.isFinishing());
        assertNull(shadowOf(lone).getNextStartedActivity());
    }

    @Test
    public void shareFromTheListSendsTitleAndLink() throws Exception {
        Rss91504 screen = openFeedScreen();
        row(screen, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbour festival opens: http://127.0.0.1:18080/news/harbour-festival.html",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A detail screen over channel rows written straight through the provider. */
    private static RSSClassicContentActivity openDetails(long channelId, int position, boolean linkInApp) {
        // The intent has no component; buildActivity supplies it, and only these three extras are
        // set.
        Intent intent = new Intent()
                .putExtra("POSITION", position).putExtra("CHANNELID", channelId).putExtra("OPEN_LINK_IN_APP", linkInApp);
        return Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
    }

    private static void addItem(long channelId, String title, String link) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("link", link);
        values.put("description", title);
        // Rows go straight into the items table through the content resolver, with the description
        // copied from the title.
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, values);
    }

    @Test
    public void detailMenuFollowsThePageAndCopesWithNoItems() throws Exception {
        // Nothing is inserted for channel 40, so the pager has no items.
        RSSClassicContentActivity empty = openDetails(40, 0, true);
        ViewPager emptyPager = empty.findViewById(R.id.pager);
        // The wait is for the cursor to arrive even though it is empty; the idle that follows lets
        // the menu be built from it.
        waitFor(() -> ((CursorPagerAdapter) emptyPager.getAdapter()).getCursor() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // With no item to show, no refresh item is offered.
        assertNull(((Toolbar) empty.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        // Channel 41 gets one item with a link and one with an empty link.
        addItem(41, "With link", "http://127.0.0.1:18080/a.html");
        addItem(41, "Without link", "");
        RSSClassicContentActivity details = openDetails(41, 0, true);
        ViewPager pager = details.findViewById(R.id.pager);
        Menu menu = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        // The first page has a link, so its menu offers refresh.
        waitFor(() -> pager.getAdapter().getCount() == 2 && menu.findItem(R.id.refresh) != null);
        pager.setCurrentItem(1);
        // On the page whose link is empty, refresh disappears while share stays.
        waitFor(() -> menu.findItem(R.id.refresh) == null);
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void reloadKeepsThePageBeingRead() throws Exception {
        addItem(42, "One", "http://127.0.0.1:18080/1.html");
        addItem(42, "Two", "http://127.0.0.1:18080/2.html");
        RSSClassicContentActivity details = openDetails(42, 0, false);
        ViewPager pager = details.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        // The third row is inserted while the screen is open, and the pager's count reaching 3
        // shows it was reloaded.
        addItem(42, "Three", "http://127.0.0.1:18080/3.html");
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // After the reload, the pager stays on page 1 rather than returning to the first page.
        assertEquals(1, pager.getCurrentItem());
    }
}
