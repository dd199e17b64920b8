/*
 * Fills the owner's track-info fields when track data arrives, then shows dialog 2. Title and
 * description come from the item; artist, album and year come from albumInfo, or are blank when it
 * is null; shoutcast is always cleared. Dialog 3 is removed and the loading indicator dismissed
 * first.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34461$16 implements TrackInfoCallback
{
	final Podcast34461 owner;
	final AudioItem item;

	Podcast34461$16(Podcast34461 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo albumInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = this.item.title;
		if (albumInfo != null)
		{
			owner.trackInfoArtist = albumInfo.artist;
			owner.trackInfoAlbum = albumInfo.album;
			owner.trackInfoYear = albumInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2); // show track info dialog
	}
}
