/*
 * Fills audio's track-info fields from a looked-up TrackInfo, or with blanks when it is null, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class AudioInfoListener implements TrackInfoCallback {

	final AudioItem item;
	final Audio536256 audio;
	AudioInfoListener(Audio536256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.cleanupTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is cleared even when info is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.initTrackInfoView();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoThumbnail();
		audio.showDialog(2);
	}
}
