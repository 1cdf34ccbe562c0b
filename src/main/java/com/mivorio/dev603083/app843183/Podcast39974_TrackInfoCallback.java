/*
 * TrackInfoListener for one Podcast39974 item: the item supplies title and description, the result
 * supplies artist, album and year, and the radio track info dialog is opened once the screen's
 * fields hold them.
 */
package com.mivorio.dev603083.app843183;

/**
 * Fills the track info fields for one item when its details arrive, then shows dialog 2.
 */
final class Podcast39974_TrackInfoCallback implements TrackInfoListener {

	final Podcast39974 podcast;
	final AudioItem item;

	Podcast39974_TrackInfoCallback(Podcast39974 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo updatedTrackInfo) {
		podcast.removeDialog(Podcast39974.DIALOG_PLEASE_WAIT_ID);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		// Without details, artist, album and year are blanked so the previous item's values don't
		// show.
		if (updatedTrackInfo != null) {
			podcast.trackInfoArtist = updatedTrackInfo.artist;
			podcast.trackInfoAlbum = updatedTrackInfo.album;
			podcast.trackInfoYear = updatedTrackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field is set; ShowTrackInfoTask clears it
		// before filling them.
		podcast.trackInfoItem = null;
		podcast.showDialog(Podcast39974.DIALOG_RADIO_TRACK_INFO_ID);
	}
}
