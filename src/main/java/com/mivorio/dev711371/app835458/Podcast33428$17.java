/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, blanking artist,
 * album, genre and extra after removing dialog 3.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33428$17 implements java.lang.Runnable {
	final Podcast33428 this$0;
	final AudioItem val$item;
	
	Podcast33428$17(Podcast33428 podcast33428, AudioItem audioitem) {
		super();
		this$0 = podcast33428;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Podcast33428.access$3800(this$0);
		// Unlike the TrackInfoCallback in Podcast33428$16, access$4000 runs here before the fields
		// are filled, not after.
		Podcast33428.access$4000(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoExtra = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast33428.access$3600(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
