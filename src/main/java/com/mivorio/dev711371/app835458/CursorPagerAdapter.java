/*
 * Feeds a fragment pager from a cursor that the caller swaps in, building each page's fragment
 * from the row at that page's position.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** One page per row of a cursor; createFragment gets the cursor moved to the page's row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // All pages share the one cursor, so createFragment must read what it needs before the
        // cursor moves again.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // There are zero pages until swapCursor supplies a cursor, and again after
        // swapCursor(null).
        return cursor == null ? 0 : cursor.getCount();
    }

    /** The loader owns the cursors, so the old one is not closed here. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
