/*
 * Passes one item's StreamMetadataTask results to its Podcast39974: stats go to showTrackInfo, and
 * some failure texts to lastBadHtml.
 */
package com.mivorio.dev603083.app843183;

/**
 * Download listener for one item; session stats go to the podcast screen.
 */
final class Podcast39974_TrackDownloadListener implements StreamMetadataTask.DownloadListener {

	final Podcast39974 podcast;
	final AudioItem item;

	Podcast39974_TrackDownloadListener(Podcast39974 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackData stats) {
		// On failure this still runs, after onError, with TrackData.empty(), so lastBadHtml is
		// already set when showTrackInfo sees the item.
		podcast.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String downloadedText, int errorCode) {
		// Only codes -3 and -1 keep the downloaded text; other errors are ignored.
		if ((errorCode == StreamMetadataTask.ERROR_HTTP) 
				|| (errorCode == StreamMetadataTask.ERROR_NO_STATUS)) {
			podcast.lastBadHtml = downloadedText;
		}
	}
}
