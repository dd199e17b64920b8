/*
 * Fallback for showing track info without a lookup result: it clears dialog 3, then shows dialog 2
 * using only the item's title and description.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34279$17
  implements Runnable
{
  final Podcast34279 podcast;
  final AudioItem item;

  Podcast34279$17(Podcast34279 paramPodcast34279, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast34279;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast34279.stopRefreshAnimation(this.podcast);
    Podcast34279.resetPlaybackViews(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // The artist, album, year and Shoutcast fields are blanked so that values left from an earlier
    // track are not shown.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast34279.refreshTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
