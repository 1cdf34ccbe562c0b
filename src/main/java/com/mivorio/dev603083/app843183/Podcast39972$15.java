package com.mivorio.dev603083.app843183;

final class Podcast39972$15 implements StreamStatsFetcher.DownloadListener
{
    final Podcast39972 podcast;
    final AudioItem audioItem;

    Podcast39972$15(Podcast39972 podcast, AudioItem item)
    {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void onDownloadComplete(StreamStats streamstats)
    {
        Podcast39972.access$2700(podcast, audioItem, streamstats);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only failure codes -3 and -1 record the message; all other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastErrorMessage = s;
    }
}
