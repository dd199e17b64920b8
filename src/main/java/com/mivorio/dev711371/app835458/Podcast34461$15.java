/*
 * Forwards download results for one item to the owner's onTrackInfoLoaded; for error codes -3 or
 * -1 it keeps the returned HTML in owner.lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34461$15 implements DownloadManager.DownloadListener
{
	final Podcast34461 owner;
	final AudioItem item;

	Podcast34461$15(Podcast34461 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		owner.onTrackInfoLoaded(this.item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorNumber)
	{
		if (errorNumber == -3 || errorNumber == -1)
		{
			owner.lastBadHtml = badHtml;
		}
	}
}
