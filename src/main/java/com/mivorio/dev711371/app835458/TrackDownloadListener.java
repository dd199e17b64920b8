package com.mivorio.dev711371.app835458;

/** Handles DownloadListener events generated during track info retrieval. */
final class TrackDownloadListener implements DownloadManager.DownloadListener {
	final Podcast33431 owner;
	final AudioItem item;

	TrackDownloadListener(Podcast33431 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Remembers the url for the codes -3 and -1.
	 * 
	 * @param url a value of type {@code String}
	 * @param error an {@code int} code
	 */
	@Override
	public final void onError(String url, int error) {
		// Other codes are ignored; each match overwrites the previously remembered url.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = url;
		}
	}

	/**
	 * Passes the retrieved track metadata on to the owner
	 * @param metadata the retrieved metadata
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Runs for every metadata event; the item comes from construction, not from the metadata.
		owner.startTrackInfo(item, metadata);
	}
}
