/*
 * Fills a Podcast35039's track-info fields from an AudioItem's own title and description alone,
 * blanks the artist, album, year and shoutcast fields, refreshes the views, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast35039ShowTrackInfoRunnable
	implements Runnable
{

	final Podcast35039 podcast;
	final AudioItem item;

	Podcast35039ShowTrackInfoRunnable(Podcast35039 podcast35039, AudioItem audioitem)
	{
		podcast = podcast35039;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast35039.clearTrackInfo(podcast);
		Podcast35039.hideTrackInfoProgress(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast35039.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
