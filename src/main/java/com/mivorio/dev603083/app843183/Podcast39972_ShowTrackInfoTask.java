/*
 * Runnable holding a screen and one item. run writes only the item's title and description into
 * the screen's shared track info fields, clears the pending task and item first, sets the flag and
 * then raises dialog 2.
 */
package com.mivorio.dev603083.app843183;

final class Podcast39972_ShowTrackInfoTask implements Runnable
{
    final Podcast39972 podcast;
    final AudioItem audioItem;

    Podcast39972_ShowTrackInfoTask(Podcast39972 podcast, AudioItem item)
    {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        // Same dialog switch as the track info listener, but with no track info: artist, album and
        // year are always blank.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // The scroll position starts again at 0 for the new text.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
