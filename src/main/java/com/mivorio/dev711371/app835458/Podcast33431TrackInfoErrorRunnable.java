/*
 * Closes dialog 3 on the owner and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast33431TrackInfoErrorRunnable implements Runnable {
	final Podcast33431 owner;
	Podcast33431TrackInfoErrorRunnable(Podcast33431 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
