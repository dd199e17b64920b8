/*
 * Fills the activity's track-info fields from the loaded TrackInfo plus the item's title and
 * description, then builds the dialog and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev711371.app835458;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast34329 activity;
	final AudioItem item;
    
	TrackInfoLoadCallback(Podcast34329 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.unregisterTrackInfoDialogHelper();
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null, so the
		// dialog still shows the title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
	    activity.buildTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.registerTrackInfoDismiss();
		activity.showDialog(2);
	}
}
