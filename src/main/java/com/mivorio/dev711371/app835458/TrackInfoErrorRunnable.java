/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio536256 audio;
    TrackInfoErrorRunnable(Audio536256 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG)
		.show();
	}

}
