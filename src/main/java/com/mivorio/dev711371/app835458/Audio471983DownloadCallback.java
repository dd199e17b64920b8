/*
 * Forwards download results for one AudioItem to Audio471983.handleDownloadResult, passing an
 * empty result on error so the same path runs either way.
 */
package com.mivorio.dev711371.app835458;

final class Audio471983DownloadCallback implements DownloadCallbacks.DownloadListener {

	final Audio471983 audio;
	final AudioItem item;

	Audio471983DownloadCallback(Audio471983 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(DownloadResult metadata) {
		Audio471983.handleDownloadResult(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Some errors we can ignore
		switch (errorCode) {
		// Only codes -3 and -1 are recorded in downloadError.
		case -3:
		case -1:
			audio.downloadError = url;
			break;
		}
		// Every error, recorded or not, still finishes through handleDownloadResult with
		// DownloadResult.empty().
		Audio471983.handleDownloadResult(audio, item, DownloadResult.empty());
	}
}
