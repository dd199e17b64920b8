/*
 * Drops dialog 3 and reports that track info could not be fetched.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast34279$18
  implements Runnable
{
  final Podcast34279 podcast;

  Podcast34279$18(Podcast34279 paramPodcast34279)
  {
    this.podcast = paramPodcast34279;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
