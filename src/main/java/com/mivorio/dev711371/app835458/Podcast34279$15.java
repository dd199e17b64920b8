/*
 * Bridges one download to one item: a completed download passes its metadata to
 * Podcast34279.loadTrackInfo, while errors only record text.
 */
package com.mivorio.dev711371.app835458;

final class Podcast34279$15
  implements DownloadManager.DownloadCallback
{
  final Podcast34279 podcast;
  final AudioItem item;

  Podcast34279$15(Podcast34279 paramPodcast34279, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast34279;
    this.item = paramAudioItem;
  }

  @Override
  public final void onComplete(TrackMetadata paramTrackMetadata)
  {
    Podcast34279.loadTrackInfo(this.podcast, this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored, and
    // onComplete never clears it.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.lastBadHtml = paramString;
  }
}
