/*
 * Download listener bound to one Podcast33429 and one AudioItem, passing metadata for that item to
 * the owner and recording a failing URL.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33429$15 implements DownloadCallbacks.DownloadListener {
	final Podcast33429 this$0;
	final AudioItem val$item;
	
	Podcast33429$15(Podcast33429 podcast33429, AudioItem audioitem) {
		super();
		this$0 = podcast33429;
		val$item = audioitem;
	}

	@Override
	public final void onError(String url, int httpStatusCode) {
		// Codes -3 and -1 are the only ones that set failedUrl; all others are ignored by this
		// listener.
		if(httpStatusCode == -3 || httpStatusCode == -1) {
			this$0.failedUrl = url;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Podcast33429.access$2300(this$0, val$item, metadata);
	}
}
