/*
 * Shows dialog 2 for a track using only the item's own title and description: it closes dialog 3,
 * resets lyric state, starts the play-button animation, blanks artist, album, year and shoutcast,
 * then starts lyric retrieval.
 */
package com.mivorio.dev711371.app835458;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast33431 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Podcast33431 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetLyricState();
		owner.startPlayButtonAnimation();
		
		// Initialize trackInfo* fields with the item's own values only
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.startLyricRetrieverForCurrentTrackInfo();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
