/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long-duration
 * toast.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast33429$18 implements java.lang.Runnable {
	final Podcast33429 this$0;
	
	Podcast33429$18(Podcast33429 podcast33429) {
		super();
		this$0 = podcast33429;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast
			.makeText(this$0, R.string.unable_to_get_track_info, 1)
			.show();
	}
}
