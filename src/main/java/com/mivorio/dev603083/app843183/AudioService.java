package com.mivorio.dev603083.app843183;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the episodes of a playlist. This is only the beginning of the service: the playback
 * state type and the hooks the PlaylistManagers call. Playback itself is added by the playback
 * issue, which also gives the hooks their real behaviour.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    /** Called by a PlaylistManager on its worker thread after a playlist was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a PlaylistManager on its worker thread with the list that was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
