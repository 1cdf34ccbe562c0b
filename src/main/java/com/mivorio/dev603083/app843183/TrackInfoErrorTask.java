package com.mivorio.dev603083.app843183;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Podcast39975 outer;
    TrackInfoErrorTask(Podcast39975 podcast) {
        outer = podcast;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
