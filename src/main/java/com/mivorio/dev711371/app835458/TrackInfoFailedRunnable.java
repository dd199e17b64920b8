/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class TrackInfoFailedRunnable
	implements Runnable
{

	final Podcast35039 podcast;

	TrackInfoFailedRunnable(Podcast35039 podcast35039)
	{
		podcast = podcast35039;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
