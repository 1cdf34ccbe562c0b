package com.mivorio.dev603083.app843183;

/**
 * Fills the track info fields for one item when its details arrive, then shows dialog 2.
 */
final class Podcast39974$16 implements TrackInfoListener {

	final Podcast39974 podcast;
	final AudioItem item;

	Podcast39974$16(Podcast39974 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo updatedTrackInfo) {
		podcast.removeDialog(3);
		podcast.cancelTrackInfoTimeout();
		podcast.mediaTitle = item.title;
		// Without details, artist, album and year are blanked so the previous item's values don't
		// show.
		if (updatedTrackInfo != null) {
			podcast.mediaArtist = updatedTrackInfo.artist;
			podcast.mediaAlbum = updatedTrackInfo.album;
			podcast.mediaYear = updatedTrackInfo.year;
		} else {
			podcast.mediaArtist = "";
			podcast.mediaAlbum = "";
			podcast.mediaYear = "";
		}
		podcast.mediaShoutcastText = "";
		podcast.mediaDescription = item.description;
		podcast.updateCurrentInfo();
		podcast.showingTrackInfo = true;
		podcast.startTrackInfoTimeout();
		podcast.showDialog(2);
	}
}
