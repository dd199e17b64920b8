/*
 * Shows the track-info dialog for an item with only its title and description, blanking artist,
 * album, year and shoutcast. It removes dialog 3 and dismisses the loading indicator before
 * filling the fields and showing dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34461$17 implements Runnable
{
	final Podcast34461 owner;
	final AudioItem item;

	Podcast34461$17(Podcast34461 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // show track info dialog
	}
}
