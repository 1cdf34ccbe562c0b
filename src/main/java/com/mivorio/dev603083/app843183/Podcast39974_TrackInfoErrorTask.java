/*
 * Failure path for track info on a Podcast39974; trackInfoTask, trackInfoItem and the trackInfo
 * fields keep whatever values they had when it runs.
 */
package com.mivorio.dev603083.app843183;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched: drops dialog 3 and shows a long toast.
 */
final class Podcast39974_TrackInfoErrorTask implements Runnable {

	final Podcast39974 podcast;

	Podcast39974_TrackInfoErrorTask(Podcast39974 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast39974.DIALOG_PLEASE_WAIT_ID);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
