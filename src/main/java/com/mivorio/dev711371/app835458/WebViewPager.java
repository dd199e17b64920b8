/*
 * A ViewPager that hands the horizontal-scroll check for ExtendedWebView children to the web view.
 * All other views use the standard check.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Lets an embedded web view consume horizontal scrolls before the pager does.
    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            ExtendedWebView wv = (ExtendedWebView)v;
            // ViewPager's dx is the finger movement, which runs opposite to the content scroll.
            // Negating it passes the direction the web view itself would scroll.
            return wv.canScrollInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

}
