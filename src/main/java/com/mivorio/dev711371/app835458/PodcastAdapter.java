/*
 * Adds a status line to PlaylistAdapter's rows: the cache listing's label for the episode's URI,
 * followed by its saved progress when that is above zero. setCacheListing swaps the listing and
 * redraws every row.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.widget.TextView;

/**
 * Rows of a podcast's episodes: PlaylistAdapter's rows with each episode's download or play state
 * and its saved position, read from the cache listing (none while the cache service is unbound).
 */
public class PodcastAdapter extends PlaylistAdapter {

    /**
     * Empty subtypes that only narrow which listeners the constructor accepts.
     */
    public interface AdapterClickListener extends ItemClickListener {
    }

    public interface AdapterContextListener extends ContextMenuListener {
    }

    private final Context context;
    private CacheListing cacheListing;

    /** rowLayout holds PlaylistAdapter's views and a TextView row_status. */
    public PodcastAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener menuListener,
            Playlist playlist, CacheListing cacheListing, @LayoutRes int rowLayout) {
        super(context, clickListener, menuListener, playlist, rowLayout);
        this.context = context;
        this.cacheListing = cacheListing;
    }

    public void setCacheListing(CacheListing cacheListing) {
        this.cacheListing = cacheListing;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextView status = (TextView) holder.itemView.findViewById(R.id.row_status);
        // Reset on each bind so a recycled row never keeps another episode's status; with no
        // listing the line stays empty.
        String text = "";
        if (cacheListing != null) {
            String uri = getItem(position).uri;
            text = cacheListing.getStatus(uri).getLabel(context);
            int progress = cacheListing.getProgress(uri);
            if (progress > 0) {
                // The separator appears only after a non-empty label: with label "" and progress
                // 5000, the text is just the formatted time.
                text += (text.length() > 0 ? " · " : "") + TimeFormatter.formatMillis(progress);
            }
        }
        status.setText(text);
    }
}
