/*
 * Runnable that shows track details for one AudioItem without looked-up info. It removes dialog 3
 * and fills only the title and description from the item, leaving artist, album, year and
 * shoutcast empty. It then sets showingTrackInfo and shows dialog 2. Unlike the callback in $16,
 * it calls access$4000 before the fields are set.
 */
package com.mivorio.dev711371.app835458;

final class Podcast_1600031112_9e84feaac8$17 implements Runnable {
	final Podcast_1600031112_9e84feaac8 podcast;
	final AudioItem item;

	Podcast_1600031112_9e84feaac8$17(Podcast_1600031112_9e84feaac8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast_1600031112_9e84feaac8.access$3800(this.podcast);
		Podcast_1600031112_9e84feaac8.access$4000(this.podcast);
		this.podcast.trackTitle = this.item.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		Podcast_1600031112_9e84feaac8.access$3600(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
