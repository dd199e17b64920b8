/*
 * Detail pager that shows one feed item per page, built on the loading and paging of
 * RSSContentActivity. It supplies the layout, the pager view and the menu for the current page.
 * Its adapter turns each cursor row into a fragment that gets the title, the link, the content
 * text and the publication time shown relative to now.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected final CursorPagerAdapter createAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getPager() {
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResId() {
        // Reads the link of the item on the current page. Example: with openLinkInApp true and a
        // non-empty link the menu with refresh is used. A missing cursor, an empty link or
        // openLinkInApp false gives the menu without refresh.
        String link = "";
        Cursor cursor = adapter.getCursor();
        if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        boolean inApp = openLinkInApp && link != null && !link.equals("");
        return inApp ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // extractContent falls back from content to description to summary.
            String content = extractContent(cursor);
            String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // timeAgo stays empty when pubdate is missing or cannot be parsed.
            String timeAgo = "";
            if (date != null && !date.equals("")) {
                Date noteDate = DateParser.parse(date);
                Date currentDate = new java.util.Date();
                if (noteDate != null) {
                    timeAgo = DateParser.timeAgo(noteDate, currentDate);
                }
            }
            return RSSContentFragment.newInstance(title, link, content, timeAgo, openLinkInApp);
        }
    }

}
