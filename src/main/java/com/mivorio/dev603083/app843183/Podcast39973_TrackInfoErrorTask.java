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
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
        }
    }
