/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, resets the dismiss hooks, blanks the other fields, builds the dialog and shows dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34329ShowTrackInfoRunnable implements Runnable {
	final Podcast34329 activity;
	final AudioItem item;
	
	Podcast34329ShowTrackInfoRunnable(Podcast34329 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.unregisterTrackInfoDialogHelper();
		activity.registerTrackInfoDismiss();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.buildTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
