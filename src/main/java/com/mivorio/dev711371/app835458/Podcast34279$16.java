/*
 * Receives looked-up track info for one item, fills the screen's track-info fields, refreshes the
 * view, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34279$16
  implements TrackInfoCallback
{
  final Podcast34279 podcast;
  final AudioItem item;

  Podcast34279$16(Podcast34279 paramPodcast34279, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast34279;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast34279.stopRefreshAnimation(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with blank artist, album and year instead of values.
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked, and the title and description come from the item, not
    // the lookup.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast34279.refreshTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast34279.resetPlaybackViews(this.podcast);
    this.podcast.showDialog(2);
  }
}
