/*
 * Listener for one item's metadata download: loaded data goes straight to the screen's
 * showTrackInfo, and error text is kept only for the HTTP and no-status codes.
 */
package com.mivorio.dev603083.app843183;

final class Podcast39972_TrackDownloadListener implements StreamMetadataTask.DownloadListener
{
    final Podcast39972 podcast;
    final AudioItem audioItem;

    Podcast39972_TrackDownloadListener(Podcast39972 podcast, AudioItem item)
    {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(TrackData trackData)
    {
        podcast.showTrackInfo(audioItem, trackData);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Any other error code leaves lastErrorMessage as it was.
        if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_NO_STATUS)
            podcast.lastErrorMessage = text;
    }
}
