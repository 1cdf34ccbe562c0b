package com.mivorio.dev603083.app843183;

/**
 * Hands a downloaded track's data to the owning screen for the item given at construction.
 */
final class TrackDownloadListener implements StreamMetadataTask.DownloadListener {
    final Podcast39975 outer;
    final AudioItem item;
    TrackDownloadListener(Podcast39975 podcast, AudioItem pendingItem) {
        outer = podcast;
        item = pendingItem;
    }
    @Override
    public final void onMetadataLoaded(final TrackData td) {
        outer.showTrackInfo(item, td);
    }
    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned page text. Other errors change nothing.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
}
