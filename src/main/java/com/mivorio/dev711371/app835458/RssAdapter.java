/*
 * Adapts a feed's item cursor to a RecyclerView, one row per cursor row. Binding moves the shared
 * cursor to the row's position and lets the host's ItemBindingUtils fill the inflated view. Clicks
 * go through the same cursor: the holder moves it to its adapter position and calls the listener.
 * The cursor is swapped in from outside; until then the list is empty.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a feed's items cursor, each in the given item layout: a tap opens the item, the row's
 * @id/share button shares it. The host's ItemBindingUtils fills the row.
 */
public class RssAdapter extends RecyclerView.Adapter<RssAdapter.ViewHolder> {

    /** Gets the cursor moved to the row, and the row's position. */
    public interface ItemActionListener {
        void onItemAction(Cursor cursor, int position);

        void onItemShare(Cursor cursor, int position);
    }

    /** The screen that holds the list. */
    public interface ToolbarHost {
        ItemBindingUtils getItemBindingUtils();
    }

    private final LayoutInflater inflater;
    private final ItemActionListener listener;
    private final ToolbarHost host;
    private final int itemLayoutRes;
    /**
     * Null until the first swapCursor, and again whenever null is swapped in; both binding and
     * clicks read it.
     */
    private Cursor cursor;

    /** showMedia and aspectRatio are for a thumbnail, which the item layouts here do not have. */
    public RssAdapter(Context context, ItemActionListener listener, ToolbarHost host, int itemLayoutRes,
                      boolean showMedia, String aspectRatio) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.host = host;
        this.itemLayoutRes = itemLayoutRes;
    }

    /** The loader owns the cursors, so the old one is not closed here. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no cursor the count is 0, so onBindViewHolder is never reached while the cursor is
        // null.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; false leaves adding the view to the
        // RecyclerView itself.
        return new ViewHolder(inflater.inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding reads the cursor's current row, so it must be moved first; one cursor serves
        // every row in turn.
        cursor.moveToPosition(position);
        host.getItemBindingUtils().bind(holder.itemView, cursor);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View itemView) {
            super(itemView);
            // Row and share button share one listener; onClick tells them apart by the clicked
            // view's id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives -1 while a change is pending; moveToPosition(-1) returns
            // false, so such a click is dropped.
            int position = getAdapterPosition();
            if (cursor == null || !cursor.moveToPosition(position)) {
                return;
            }
            if (v.getId() == R.id.share) {
                listener.onItemShare(cursor, position);
            } else {
                listener.onItemAction(cursor, position);
            }
        }
    }
}
