/*
 * Download listener tied to one Podcast33428 and one AudioItem, forwarding metadata for that item
 * to the owner and noting which URL failed.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33428$15 implements DownloadCallbacks.DownloadListener {
	final Podcast33428 this$0;
	final AudioItem val$item;
	
	Podcast33428$15(Podcast33428 podcast33428, AudioItem audioitem) {
		super();
		this$0 = podcast33428;
		val$item = audioitem;
	}

	@Override
	public final void onError(String url, int httpStatusCode) {
		// Only codes -3 and -1 store the URL in failedUrl; any other code is ignored by this
		// listener.
		if(httpStatusCode == -3 || httpStatusCode == -1) {
			this$0.failedUrl = url;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Podcast33428.access$2300(this$0, val$item, metadata);
	}
}
