/*
 * Download listener tied to one Podcast_1600031112_9e84feaac8 and one AudioItem. On completion it
 * passes both, with the result, to access$2300. On error, only status codes -1 and -3 keep the
 * error text in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev711371.app835458;

final class Podcast_1600031112_9e84feaac8$15 implements Downloader.DownloadListener {
	final Podcast_1600031112_9e84feaac8 podcast;
	final AudioItem item;

	Podcast_1600031112_9e84feaac8$15(Podcast_1600031112_9e84feaac8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		Podcast_1600031112_9e84feaac8.access$2300(this.podcast, this.item, result);
	}

	@Override
	public final void onError(String error, int statusCode) {
		if (statusCode == -1 || statusCode == -3) {
			this.podcast.lastBadHtml = error;
		}
	}
}
