package com.mivorio.dev603083.app843183;

/**
 * Hands a downloaded track's data to the owning screen for the item given at construction.
 */
final class TrackDownloadListener implements StreamMetadataTask.DownloadListener {
    final Podcast39975 podcast;
    final AudioItem item;
    TrackDownloadListener(Podcast39975 podcast, AudioItem pendingItem) {
        this.podcast = podcast;
        item = pendingItem;
    }
    @Override
    public final void onMetadataLoaded(final TrackData metadata) {
        podcast.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Only an HTTP error or a page without a status line keeps the returned page text.
        if (errorCode == StreamMetadataTask.ERROR_HTTP
                || errorCode == StreamMetadataTask.ERROR_NO_STATUS) {
            podcast.lastBadHtml = badHtml;
        }
    }
}
