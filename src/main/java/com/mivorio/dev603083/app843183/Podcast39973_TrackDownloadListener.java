/*
 * Connects a StreamMetadataTask to a Podcast39973 for one item: stream stats go with the item to
 * showTrackInfo, and some failure texts are kept in lastBadHtml.
 */
package com.mivorio.dev603083.app843183;

    /**
     * Receives download callbacks for one item.
     */
    final class Podcast39973_TrackDownloadListener implements StreamMetadataTask.DownloadListener {
        final Podcast39973 podcast;
        final AudioItem item;

        Podcast39973_TrackDownloadListener(final Podcast39973 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackData streamStats) {
            // StreamMetadataTask calls this after onError too, with TrackData.empty(), so a failed
            // fetch still reaches showTrackInfo.
            this.podcast.showTrackInfo(this.item, streamStats);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -3 and -1 keep the response body; other codes leave lastBadHtml
            // unchanged.
            if ((code == StreamMetadataTask.ERROR_HTTP) || (code == StreamMetadataTask.ERROR_NO_STATUS)) {
                this.podcast.lastBadHtml = html;
            }
        }
    }
