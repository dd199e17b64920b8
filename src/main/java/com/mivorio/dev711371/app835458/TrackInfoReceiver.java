/*
 * Receives a TrackInfo result for one item and shows dialog 2 on the owner after closing dialog 3.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are blank when it is null. The shoutcast field is always blanked, and lyric retrieval starts
 * only after these fields are set.
 */
package com.mivorio.dev711371.app835458;

/**
 * Handles track info events generated during track info retrieval
 */
final class TrackInfoReceiver implements TrackInfoCallback {
	final Podcast33431 owner;
	final AudioItem item;
	TrackInfoReceiver(Podcast33431 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetLyricState();

		// Initialize trackInfo* fields
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.startLyricRetrieverForCurrentTrackInfo();

		owner.showingTrackInfo = true;
		owner.startPlayButtonAnimation();

		owner.showDialog(2);
	}
}
