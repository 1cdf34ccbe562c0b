/*
 * Runnable that closes dialog 3 and opens dialog 2 on the given Podcast39975. Before that it
 * clears the pending task and item and fills the track-info fields from the item's title and
 * description, with artist, album, year and shoutcast text blanked and the scroll reset.
 */
package com.mivorio.dev603083.app843183;

final class ShowTrackInfoTask implements Runnable {
    final Podcast39975 podcast;
    final AudioItem item;
    ShowTrackInfoTask(Podcast39975 podcast, AudioItem pendingItem) {
        this.podcast = podcast;
        item = pendingItem;
    }
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
