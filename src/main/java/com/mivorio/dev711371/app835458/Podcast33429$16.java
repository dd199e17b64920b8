/*
 * Track-info callback that copies the item's title and description plus the result's artist, album
 * and genre into the owner, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33429$16 implements TrackInfoCallback {
	final Podcast33429 this$0;
	final AudioItem val$item;
	
	Podcast33429$16(Podcast33429 podcast33429, AudioItem audioitem) {
		super();
		this$0 = podcast33429;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this$0.removeDialog(3);
		Podcast33429.access$3800(this$0);
		this$0.trackInfoTitle = val$item.title;
		// With a null result, artist, album and genre become empty strings and dialog 2 is still
		// shown.
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoGenre = ti.genre;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoExtra = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast33429.access$3600(this$0);
		// trackInfoReady is set only once all trackInfo fields hold their values.
		this$0.trackInfoReady = true;
		Podcast33429.access$4000(this$0);
		this$0.showDialog(2);
	}
}
