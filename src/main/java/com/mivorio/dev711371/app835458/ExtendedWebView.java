/*
 * Exposes the WebView's horizontal scroll check under its own name, for the pager to ask.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that tells WebViewPager whether it can still scroll sideways. */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative direction asks about scrolling left and a positive one about scrolling right, as
     * in View.canScrollHorizontally.
     */
    public boolean canScrollInDirection(int direction) {
        return canScrollHorizontally(direction);
    }
}
