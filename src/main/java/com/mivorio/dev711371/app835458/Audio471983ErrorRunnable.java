/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Audio471983ErrorRunnable implements Runnable {

	final Audio471983 audio;

	Audio471983ErrorRunnable(Audio471983 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
