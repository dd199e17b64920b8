/*
 * Single-method callback that receives the tags read for one track.
 */
package com.mivorio.dev711371.app835458;

/** Receives the tags of a track; info is null if they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
