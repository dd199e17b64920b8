package com.mivorio.dev711371.app835458;

/**
 * Hands a successful download of its item to audio. On error, the item is shown without it.
 */
final class AudioLoadListener implements DownloadCallbacks.DownloadListener {

	final AudioItem item;
	final Audio536256 audio;

	AudioLoadListener(Audio536256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onMetadata(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public void onError(String description, int code) {
		// only these error codes carry content worth keeping
		if (code == -3 
				|| code == -1) {
			audio.lastBadHtml = description;
		}
		audio.showTrackInfo(item, DownloadResult.empty());
	}
}
