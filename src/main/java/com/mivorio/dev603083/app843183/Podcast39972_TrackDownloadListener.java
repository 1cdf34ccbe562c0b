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
    public final void onMetadataLoaded(TrackData streamstats)
    {
        podcast.showTrackInfo(audioItem, streamstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 record the message; all other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastErrorMessage = s;
    }
}
