/*
 * Static helpers that read the screen size and width from a context's resources and resolve theme
 * attributes to resource ids or colours. They also derive a readable text colour from a background
 * colour.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Screen size and theme look-ups. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // The size bits of screenLayout are compared, so both large and xlarge screens pass,
        // xlarge's value being above large's.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource an attribute of the context's theme points to (e.g. R.attr.toolbar_theme), 0 if none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references (true) until it reaches a final value; resourceId is
        // that value's resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme holds, 0 if none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The primary colour (colorPrimary) of a theme, e.g. the one R.attr.toolbar_theme names. */
    public static int getThemeColor(Context context, int themeResId) {
        // The theme is layered over the context, so colorPrimary is read from the named theme
        // rather than the context's own.
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Pure red gives 0.299 and gets white text; yellow gives
        // 0.299 + 0.587 = 0.886 and gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour as secondary text: the same, 54 % opaque. */
    public static int getSecondaryColor(int color) {
        // The RGB bits are kept and alpha is replaced by 0x8A (138 of 255, about 54 %), e.g.
        // 0xFF336699 becomes 0x8A336699.
        return (color & 0x00FFFFFF) | 0x8A000000;
    }
}
