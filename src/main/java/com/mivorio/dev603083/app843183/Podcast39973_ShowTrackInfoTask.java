/*
 * Runnable that shows an item's track info without fetched tags: it closes dialog 3, clears the
 * podcast's running task and pending item, copies title and description from the item, blanks the
 * other fields and opens dialog 2.
 */
package com.mivorio.dev603083.app843183;

    final class Podcast39973_ShowTrackInfoTask implements Runnable {
        final Podcast39973 podcast;
        final AudioItem item;

        Podcast39973_ShowTrackInfoTask(final Podcast39973 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        /**
         * This does the same as Podcast39973_TrackInfoCallback with no track info, except that the pending item is cleared
         * before the fields are filled.
         */
        @Override
        public final void run() {
            this.podcast.removeDialog(3);

            // Both references are cleared before showDialog(2), so while the dialog is up neither
            // a task nor a pending item is recorded.
            this.podcast.trackInfoTask = null;

            this.podcast.pendingTrackInfoItem = null;
            this.podcast.trackInfoTitle = this.item.title;
            // Only the title and description come from the item here; every other field is empty.
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;
            this.podcast.trackInfoScrollY = 0;
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(2);
        }
    }
