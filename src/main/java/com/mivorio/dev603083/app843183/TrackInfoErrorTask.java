/*
 * Runnable that closes dialog 3 on the given Podcast39975 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev603083.app843183;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast39975 podcast;
    TrackInfoErrorTask(Podcast39975 podcast) {
        this.podcast = podcast;
    }
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
