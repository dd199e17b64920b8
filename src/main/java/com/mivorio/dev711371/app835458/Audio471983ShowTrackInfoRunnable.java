package com.mivorio.dev711371.app835458;

final class Audio471983ShowTrackInfoRunnable implements Runnable {

	final Audio471983 audio;
	final AudioItem item;

	Audio471983ShowTrackInfoRunnable(Audio471983 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the track info callback, but without fetched info, so every field the info
		// would fill is blank.
		audio.removeDialog(3);
		Audio471983.resetTrackInfo(audio);
		Audio471983.stopMetadataTask(audio);
		audio.trackYear = item.title;
		audio.trackDescription = "";
		audio.trackShoutcast = "";
		audio.trackExtra = "";
		audio.trackMetadata = "";
		audio.trackHtml = item.description;
		Audio471983.applyTrackInfo(audio);
		audio.trackInfoVisible = true;
		audio.showDialog(2);
	}
}
