/*
 * Track-info callback for one AudioItem. It removes dialog 3 and copies the item's title and
 * description into the podcast's track fields. Artist, album and year come from the info, or are
 * empty strings when it is null, and the shoutcast field is always emptied. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev711371.app835458;

final class Podcast_1600031112_9e84feaac8$16 implements TrackInfoCallback {
	final Podcast_1600031112_9e84feaac8 podcast;
	final AudioItem item;

	Podcast_1600031112_9e84feaac8$16(Podcast_1600031112_9e84feaac8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.podcast.removeDialog(3);
		Podcast_1600031112_9e84feaac8.access$3800(this.podcast);
		this.podcast.trackTitle = this.item.title;
		if (info != null) {
			this.podcast.trackArtist = info.artist;
			this.podcast.trackAlbum = info.album;
			this.podcast.trackYear = info.year;
		} else {
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		Podcast_1600031112_9e84feaac8.access$3600(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast_1600031112_9e84feaac8.access$4000(this.podcast);
		this.podcast.showDialog(2);
	}
}
