/*
 * Shows the track-info dialog for an item without any lookup, blanking artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev711371.app835458;

final class AudioSelectRunnable implements Runnable {

	final AudioItem item;
	final Audio536256 audio;
	AudioSelectRunnable(Audio536256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.cleanupTrackInfo();
		// Unlike AudioInfoListener, the thumbnail is refreshed before the fields are set.
		audio.updateTrackInfoThumbnail();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.initTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
