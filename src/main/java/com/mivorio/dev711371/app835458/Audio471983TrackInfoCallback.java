/*
 * Fills the track fields of an Audio471983 from a TrackInfo result and the AudioItem, applies them
 * and shows dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Audio471983TrackInfoCallback implements TrackInfoCallback {

	final Audio471983 audio;
	final AudioItem item;

	Audio471983TrackInfoCallback(Audio471983 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio471983.resetTrackInfo(audio);
		audio.trackYear = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (info != null) {
			audio.trackDescription = info.artist;
			audio.trackShoutcast = info.album;
			audio.trackExtra = info.year;
		}
		else {
			audio.trackDescription = "";
			audio.trackShoutcast = "";
			audio.trackExtra = "";
		}
		audio.trackMetadata = "";
		audio.trackHtml = item.description;
		Audio471983.applyTrackInfo(audio);
		audio.trackInfoVisible = true;
		// The metadata task is stopped only after the fields are applied, just before the dialog
		// is shown.
		Audio471983.stopMetadataTask(audio);
		audio.showDialog(2);
	}
}
