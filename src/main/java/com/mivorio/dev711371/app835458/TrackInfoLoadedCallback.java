/*
 * Fills a Podcast35039's track-info fields from a TrackInfo result together with the AudioItem's
 * title and description, refreshes the views, hides the progress indicator and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Podcast35039 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast35039 podcast35039, AudioItem audioitem)
	{
		podcast = podcast35039;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		Podcast35039.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog; artist, album and year become empty strings
		// instead of being set to null.
		if(trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast35039.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		Podcast35039.hideTrackInfoProgress(podcast);
		podcast.showDialog(2);
	}
}
