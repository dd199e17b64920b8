/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Podcast34329 activity;
	
	TrackInfoFailureRunnable(Podcast34329 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
