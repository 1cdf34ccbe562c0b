package com.mivorio.dev603083.app843183;

/**
 * Fills the track info fields from looked-up info and opens dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Podcast39975 outer;
    final AudioItem item;
    TrackInfoCallback(Podcast39975 podcast, AudioItem pendingItem) {
        outer = podcast;
        item = pendingItem;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so values from a previous track do not
        // remain.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are set before binding so the views show this item's values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
