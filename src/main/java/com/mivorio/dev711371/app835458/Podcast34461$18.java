/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields change.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast34461$18 implements Runnable
{
	final Podcast34461 owner;

	Podcast34461$18(Podcast34461 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
