/*
 * Passes a finished download and its AudioItem on to Podcast35039.onTrackInfoLoaded, while a
 * failed download only records its message in the screen's lastError field.
 */
package com.mivorio.dev711371.app835458;

final class TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Podcast35039 podcast;
	final AudioItem item;

	TrackInfoDownloadListener(Podcast35039 podcast35039, AudioItem audioitem)
	{
		podcast = podcast35039;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Podcast35039.onTrackInfoLoaded(podcast, item, result);
	}

	@Override
	public final void onDownloadError(String s, int code)
	{
		// Only error codes -3 and -1 are kept as the last error
		if(code != -3 && code != -1)
			return;
		podcast.lastError = s;
	}
}
