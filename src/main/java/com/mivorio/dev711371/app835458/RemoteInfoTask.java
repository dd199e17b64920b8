/*
 * Runs a MediaMetadataRetriever on the first URL given to the task and hands the TrackInfo it
 * reads, or null, to the callback.
 */
package com.mivorio.dev711371.app835458;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file from its URL. */
public class RemoteInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
