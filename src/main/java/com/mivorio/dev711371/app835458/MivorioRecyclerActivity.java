/*
 * Builds the list once in onCreate: the base class has already set the layout, so the RecyclerView
 * is found, given a linear or grid layout manager, optionally spaced, then handed the adapter from
 * createAdapter(). swapCursor later changes the rows that adapter shows. Subclasses supply the
 * data and the layout numbers through the abstract methods.
 */
package com.mivorio.dev711371.app835458;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a list (@id/recycler_view in the layout of setContentView()). The list
 * shows the rows of a cursor through the adapter of createAdapter(): one column, or on large
 * screens a grid of getLayoutColumns() columns.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate already ran setContentView(), so the view can be looked up here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (ScreenUtils.isLargeScreen(this)) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
            // Columns are capped by the orientation's maximum, then raised to the minimum, which
            // wins on conflict: columns 4, max 2, min 1 gives 2; min 3 with max 2 gives 3.
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans))));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (getDecorationType() == 1) {
            // dp become pixels through the density: 8 dp at density 2.0 is 16 px on every side, so
            // neighbouring rows end up 32 px apart.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // The adapter is set after the layout manager and decoration, and kept in the field for
        // swapCursor.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Shows the rows of cursor (null: none) in the list; the adapter is an RssAdapter. */
    protected void swapCursor(Cursor cursor) {
        ((RssAdapter) adapter).swapCursor(cursor);
    }

    /** Loads the list's data again; force skips the check whether it is still fresh. */
    public abstract void refreshFeed(boolean force);

    /**
     * Called once per onCreate; what it returns must be an RssAdapter, since swapCursor casts it
     * to one.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds a row of the cursor into the row's views. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** 1: a space of getDecorationSize() dp around each row; other values: none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    /** Grid columns on large screens, kept within getLayoutMinSpans() and the orientation's maximum. */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** Settings of the screens' other list styles; this list (style 0) does not read them. */
    protected abstract int getLayoutStyle();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();
}
