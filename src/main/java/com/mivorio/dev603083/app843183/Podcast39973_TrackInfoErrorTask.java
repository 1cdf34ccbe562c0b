/*
 * Failure path for track info on a Podcast39973: removes dialog 3 and shows a long toast, leaving
 * trackInfoTask and the trackInfo fields as they were.
 */
package com.mivorio.dev603083.app843183;

import android.widget.Toast;

    final class Podcast39973_TrackInfoErrorTask implements Runnable {
        final Podcast39973 podcast;

        Podcast39973_TrackInfoErrorTask(final Podcast39973 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            this.podcast.removeDialog(3);
            Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
