/*
 * Track-info callback for one audio item: it removes dialog 3 and the progress display, fills the
 * fields from the item's title and description plus the lookup's artist, album and year, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33430$16 implements TrackInfoCallback {
    final Podcast33430 this$0;
    final AudioItem val$item;

    Podcast33430$16(Podcast33430 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.dismissTrackInfoProgress();
        this$0.clearTrackInfoFields();
        this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
