/*
 * Listener that shows a track-info lookup result for a pending AudioItem: it closes dialog 3,
 * fills the Podcast39975 track-info fields and opens dialog 2. Title and description always come
 * from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev603083.app843183;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast39975 podcast;
    final AudioItem item;
    TrackInfoCallback(Podcast39975 podcast, AudioItem pendingItem) {
        this.podcast = podcast;
        item = pendingItem;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
