/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast_1600031112_9e84feaac8$18 implements Runnable {
	final Podcast_1600031112_9e84feaac8 podcast;

	Podcast_1600031112_9e84feaac8$18(Podcast_1600031112_9e84feaac8 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
