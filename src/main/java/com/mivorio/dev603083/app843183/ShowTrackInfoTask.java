package com.mivorio.dev603083.app843183;

/**
 * Shows dialog 2 with only the item's own title and description. Every looked-up field is blank.
 */
final class ShowTrackInfoTask implements Runnable {
    final Podcast39975 outer;
    final AudioItem item;
    ShowTrackInfoTask(Podcast39975 podcast, AudioItem pendingItem) {
        outer = podcast;
        item = pendingItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are filled before binding so the views pick them up.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
