/*
 * Listener made per item, so the callback knows whose title and description to show with the tags
 * that arrive; the podcast screen keeps the outcome in its own trackInfo fields.
 */
package com.mivorio.dev603083.app843183;

    final class Podcast39973_TrackInfoCallback implements TrackInfoListener {
        final Podcast39973 podcast;
        final AudioItem item;

        Podcast39973_TrackInfoCallback(final Podcast39973 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        /**
         * Fills the track info fields from the item and the result, then shows dialog 2 in place
         * of dialog 3.
         */
        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.podcast.removeDialog(3);
            this.podcast.trackInfoTask = null;
            this.podcast.trackInfoTitle = this.item.title;
            // A null result sets artist, album and year to empty, so values from an earlier track
            // are not shown.
            if (trackInfo != null) {
                this.podcast.trackInfoArtist = trackInfo.artist;
                this.podcast.trackInfoAlbum = trackInfo.album;
                this.podcast.trackInfoYear = trackInfo.year;
            } else {
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
            }
            // The Shoutcast field is blanked on this path whatever the result, so text left by an
            // earlier item does not show.
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;
            this.podcast.trackInfoScrollY = 0;
            // This flag is set before showDialog(2) is called.
            this.podcast.showingTrackInfo = true;
            // The pending item is cleared only here, after every field is filled;
            // ShowTrackInfoTask clears it before filling them.
            this.podcast.pendingTrackInfoItem = null;
            this.podcast.showDialog(2);
        }
    }
