/*
 * Runnable run on a Podcast39974 that closes the please-wait dialog, clears trackInfoTask and
 * trackInfoItem, fills the trackInfo fields from the item and opens the radio track info dialog.
 */
package com.mivorio.dev603083.app843183;

/**
 * Shows track info with no fetched details: only title and description are kept, the rest are
 * blanked.
 */
final class Podcast39974_ShowTrackInfoTask implements Runnable {

	final Podcast39974 podcast;
	final AudioItem item;

	Podcast39974_ShowTrackInfoTask(Podcast39974 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast39974.DIALOG_PLEASE_WAIT_ID);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position is reset so each item's dialog starts from 0.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast39974.DIALOG_RADIO_TRACK_INFO_ID);
	}
}
