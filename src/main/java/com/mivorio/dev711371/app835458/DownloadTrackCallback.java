/*
 * Passes a track's metadata result to the activity for display; it stores the message as
 * lastErrorHtml only for error codes -3 or -1.
 */
package com.mivorio.dev711371.app835458;

final class DownloadTrackCallback implements DownloadCallback {
	final Podcast34329 activity;
	final AudioItem item;
	
	DownloadTrackCallback(Podcast34329 activity, AudioItem track) {
		this.activity = activity;
		this.item = track;
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String shortMessage, int code) {
		if (code == -3 || code == -1)
			activity.lastErrorHtml = shortMessage;
	}
}
