/*
 * Owns a single MediaPlayer and drives it from action intents, player callbacks and download
 * broadcasts, all handled on the main thread. The track comes from a Playlist object shared with
 * the screens; this service writes its current index and playback state, and setPlaylist swaps in
 * fresh copies of the same list. Each state change goes out as a STATE_CHANGED broadcast, restarts
 * the once-a-second position broadcasts and updates the foreground notification. It binds
 * AudioCacheService to play finished downloads from disk and to start a requested episode when its
 * download ends.
 */
package com.mivorio.dev603083.app843183;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the episodes of a playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound (START or PLAY) by the screens, which share their Playlist
 * object with it: the service keeps that object's current index and playback state up to date.
 * Intents and player callbacks run on the main thread; the getters may be called from any thread.
 */
public class AudioService extends Service {

    /**
     * The state's name is sent in the STATE extra and mirrored into Playlist.playbackState.
     */
    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String PREFIX = "com.mivorio.dev603083.app843183.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String CHANNEL_ID = "audio_player";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the static hooks the PlaylistManagers call. */
    private static volatile AudioService instance;

    /** Set by the screens with the playlist they hand over (2 for every screen). */
    public volatile int playerType;
    /** Index of the current track in the playlist, -1 for none. */
    public volatile int trackIndex = -1;
    public volatile PlaybackState state = PlaybackState.Stopped;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * True only between onPlayerPrepared and the next releasePlayer; it gates every call that
     * needs a prepared player.
     */
    private volatile boolean prepared;
    /**
     * Both are set by setDataSource for the current track and only reported while not stopped.
     */
    private volatile boolean streaming;
    private volatile boolean playingFromCache;
    private volatile boolean playWhenReady;

    /**
     * Guards player and prepared against the getters, which may run on other threads.
     */
    private final Object playerLock = new Object();
    private MediaPlayer player;
    /**
     * Applied in onPlayerPrepared only when above 0, so the -1 of a PLAY without SEEK_TO starts at
     * the beginning.
     */
    private int seekWhenPrepared;

    /** A cold PLAY waiting for its playlist: id, track, seek position and title to show meanwhile. */
    private String pendingPlaylistId;
    /**
     * The pending fields are written and read only on the main thread, which is why offerPlaylist
     * posts takePlaylist to the handler; pendingTitle alone is volatile because getNowPlayingText
     * can be called from any thread.
     */
    private int pendingTrackIndex;
    private int pendingSeek;
    private volatile String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean foreground;

    /**
     * Reposts itself every second only while Playing; setState removes queued callbacks before
     * posting a new one, so at most one chain runs and it ends on the first tick after leaving
     * Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, and after a disconnect, audioCacheService is null, which
            // setDataSource and the download receiver treat as having no cache.
            if (binder instanceof ServiceBinder)
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** Starts the episode an episode screen asked for (setPlayWhenReady) once its download ends. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            Playlist list = playlist;
            // Downloads are ignored unless a screen asked for playback and the finished uri
            // belongs to the held playlist.
            if (!playWhenReady || list == null || uri == null)
                return;
            int index = list.indexOfUri(uri);
            if (index >= 0) {
                playWhenReady = false;
                // The cache's recorded progress for the uri becomes the seek position; -1 when the
                // cache is unbound, or 0, starts the track from the beginning.
                int progress = audioCacheService != null ? audioCacheService.getProgress(uri) : -1;
                playTrack(index, progress);
            }
        }
    };

    /** Called by a PlaylistManager on its worker thread after a playlist was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** Called by a PlaylistManager on its worker thread with the list that was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist playlist) {
        // instance is set at the end of onCreate and cleared in onDestroy only if it still points
        // to this service, so a call arriving after destruction finds null and is dropped.
        final AudioService service = instance;
        if (service == null || playlist == null)
            return;
        // Posting moves the work from the manager's worker thread to the main thread, where the
        // pending fields live.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(playlist);
            }
        });
    }

    /** A waiting cold PLAY takes a list with its id; the list being played is replaced by a copy of it. */
    private void takePlaylist(Playlist list) {
        // A list whose id matches neither the waiting PLAY nor the held playlist is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            playTrack(pendingTrackIndex, pendingSeek);
        } else if (list.isSamePlaylist(playlist)) {
            setPlaylist(list);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(downloadReceiver, filter);
        // cacheBound records whether binding succeeded, so onDestroy only unbinds a connection
        // that exists.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Notification channels exist only from Android O on; on those versions the player
        // notification is posted to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and leaves the foreground before the receiver and the
        // cache connection go away.
        stopPlayback();
        localBroadcastManager.unregisterReceiver(downloadReceiver);
        if (cacheBound)
            unbindService(cacheConnection);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Other actions get no binder, so a bind must use START or PLAY.
        if (ACTION_START.equals(action) || ACTION_PLAY.equals(action))
            return new ServiceBinder<>(this);
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action; START_NOT_STICKY asks the system not to recreate
        // the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // stopSelf ends the started service only once no screen is still bound to it.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            moveTo(previousIndex());
        } else if (ACTION_NEXT.equals(action)) {
            moveTo(nextIndex());
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        Playlist list = playlist;
        // Without TRACK_INDEX the current track is replayed, clamped to 0 when the list has none
        // (current index -1).
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list != null ? Math.max(list.getCurrentIndex(), 0) : 0);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The cold path is taken when a playlist id is given and either no list is held or the
        // held list has another id.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // A cold PLAY (e.g. after a download): the list is loaded by its manager and
            // arrives through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeek = seek;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // Screens redraw the now-playing text, which getNowPlayingText takes from pendingTitle
            // while no track plays.
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so no list arriving later can start
                    // this request.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Asking again for the track that is already active does not restart it: a paused track
        // resumes, while a playing or preparing one is left alone.
        if (index == trackIndex && list != null && AudioItem.areSame(currentItem, list.getItem(index))
                && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        playTrack(index, seek);
    }

    /** Opens the playlist's track at index and starts it when prepared, at seek ms if > 0. */
    private void playTrack(int index, int seek) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // Computed before trackIndex and currentItem are overwritten; TRACK_CHANGED goes out only
        // for a different index or uri, while replaying the same track only refreshes the text.
        boolean changed = index != trackIndex || !AudioItem.areSame(item, currentItem);
        // Releasing first also clears prepared, so the getters report -1 until the new player is
        // ready.
        releasePlayer();
        pendingTitle = null;
        currentItem = item;
        trackIndex = index;
        list.setCurrentIndex(index);
        seekWhenPrepared = seek;
        if (changed) {
            Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
        }
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared(mp);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted(mp);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.error_unable_to_play, titleOf(currentItem), what));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // The new player is published under the lock before preparation, so onPlayerPrepared can
        // ignore callbacks from a player that has since been replaced.
        synchronized (playerLock) {
            player = mp;
        }
        try {
            setDataSource(mp, list, item);
            mp.prepareAsync();
            // The state becomes Preparing only after prepareAsync was called; a failure before
            // that goes to fail, which leaves the state Stopped.
            setState(PlaybackState.Preparing);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail(getString(R.string.error_message, e.getMessage() != null ? e.getMessage() : titleOf(item)));
        }
    }

    /** A bundled asset from its folder, a downloaded episode from the cache's file, else its uri. */
    private void setDataSource(MediaPlayer mp, Playlist list, AudioItem item) throws IOException {
        AudioCacheService cache = audioCacheService;
        streaming = false;
        playingFromCache = false;
        if (item.isAsset()) {
            // Assets are addressed relative to the playlist's folder: folder "show" and uri
            // "ep1.mp3" open "show/ep1.mp3"; with no folder the uri is used as is.
            String path = list.folder == null || list.folder.isEmpty() ? item.uri : list.folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closing right after setDataSource is allowed, because MediaPlayer no longer
                // needs the caller's descriptor once that call returns.
                afd.close();
            }
        } else if (item.isDownloadable() && cache != null && cache.isDownloaded(item.uri)) {
            playingFromCache = true;
            mp.setDataSource(cache.getFilePath(item.uri));
        } else {
            // Non-downloadable items such as FILE also land here, with streaming false, and are
            // opened by their uri.
            streaming = item.isDownloadable();
            mp.setDataSource(item.uri);
        }
    }

    private void onPlayerPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player)
            return;
        prepared = true;
        if (seekWhenPrepared > 0)
            mp.seekTo(seekWhenPrepared);
        // A pause during preparation left the state Paused, so the player is prepared but not
        // started; a later resume starts it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** ONE_TRACK repeats the track, ALL_TRACKS wraps after the last, OFF stops after it. */
    private void onTrackCompleted(MediaPlayer mp) {
        Playlist list = playlist;
        if (list != null && list.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK replays the same player from the start without reopening the source.
            mp.seekTo(0);
            mp.start();
            return;
        }
        int next = nextIndex();
        if (next >= 0)
            playTrack(next, 0);
        else
            stopPlayback();
    }

    private int nextIndex() {
        Playlist list = playlist;
        if (list == null || list.size() == 0)
            return -1;
        if (trackIndex + 1 < list.size())
            return trackIndex + 1;
        // Past the last track: with 3 tracks and trackIndex 2, ALL_TRACKS gives 0 and any other
        // mode -1, which ends playback on completion.
        return list.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    private int previousIndex() {
        Playlist list = playlist;
        if (list == null || list.size() == 0)
            return -1;
        if (trackIndex > 0)
            return trackIndex - 1;
        // Before the first track: with 3 tracks, ALL_TRACKS gives 2, any other mode -1, and
        // PREVIOUS then does nothing.
        return list.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? list.size() - 1 : -1;
    }

    /** PREVIOUS and NEXT: plays the track, or only moves to it while stopped. */
    private void moveTo(int index) {
        if (index < 0)
            return;
        // While stopped, with a list, only the index moves and the screens are told; nothing is
        // opened until the next PLAY, which defaults to this index.
        if (state != PlaybackState.Stopped) {
            playTrack(index, 0);
        } else if (playlist != null) {
            trackIndex = index;
            playlist.setCurrentIndex(index);
            Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
            setState(PlaybackState.Stopped); // the list screens redraw their rows on a state broadcast
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            synchronized (playerLock) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPlayerPrepared does not start a paused player
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Without a prepared player the state goes back to Preparing, so onPlayerPrepared starts
        // the track when it is ready.
        if (prepared) {
            synchronized (playerLock) {
                player.start();
            }
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        // Clearing the pending id stops a list that arrives later from starting a cancelled cold
        // PLAY.
        pendingPlaylistId = null;
        releasePlayer();
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // The position updater is removed first so it cannot query a released player.
        handler.removeCallbacks(positionUpdater);
        synchronized (playerLock) {
            prepared = false;
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    private void fail(String message) {
        // The player is released and Stopped broadcast before the error, so screens already show
        // the stopped state when they display the message.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        // Written into the shared playlist so screens that read that object directly agree with
        // the broadcast.
        if (list != null)
            list.playbackState = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
        // Any queued position tick is dropped; a new chain starts only for Playing.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            handler.post(positionUpdater);
        updateNotification();
    }

    private void broadcastPosition() {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Foreground while a track is playing, paused or preparing; it opens the list screen of the playlist. */
    private void updateNotification() {
        // Stopped leaves the foreground and removes the notification; every other state posts or
        // replaces it.
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        Intent open = new Intent();
        Playlist list = playlist;
        // The tap target is the owner screen with "_Episode" removed from its class name, so
        // a.b.Show_Episode opens a.b.Show; without an owner the intent names no class.
        if (list != null && list.ownerClassName != null)
            open.setClassName(this, list.ownerClassName.replace("_Episode", ""));
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(list != null ? list.name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(R.id.audio_player_notification, notification);
        foreground = true;
    }

    private String titleOf(AudioItem item) {
        // Falls back from the title to the uri, and to an empty string when there is no item.
        return item != null && item.title != null ? item.title : item != null ? item.uri : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same list (by id) in another object takes the place of the held one and keeps the
     * current track; another list stops what plays.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (newPlaylist == old)
            return;
        // A copy of the held list keeps playback: the current track is found again by uri, and
        // state and repeat mode carry over; if that uri is gone, the old index is kept.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(old)) {
            int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
            if (index >= 0)
                trackIndex = index;
            if (trackIndex >= 0)
                newPlaylist.setCurrentIndex(trackIndex);
            newPlaylist.playbackState = state;
            newPlaylist.repeatMode = old.repeatMode;
            playlist = newPlaylist;
            return;
        }
        // A different list, or null, stops playback and clears the current track.
        stopPlayback();
        playlist = newPlaylist;
        trackIndex = -1;
        currentItem = null;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** A screen handed over or took control of the playlist: it is told the current state. */
    public void setPlaylistChanged(boolean changed) {
        // Re-sending the unchanged state makes the screens refresh and rebuilds the notification.
        if (changed)
            setState(state);
    }

    /** The next download of an episode of the playlist that AudioCacheService reports is played. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** The current track is prepared: its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing an episode from the network rather than from the cache. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache && state != PlaybackState.Stopped;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        synchronized (playerLock) {
            return prepared && player != null ? player.getCurrentPosition() : -1;
        }
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        synchronized (playerLock) {
            return prepared && player != null ? player.getDuration() : -1;
        }
    }

    public void seekTo(int millis) {
        synchronized (playerLock) {
            // Before preparation the position is stored and applied in onPlayerPrepared, which
            // skips a stored 0.
            if (prepared && player != null)
                player.seekTo(millis);
            else
                seekWhenPrepared = millis;
        }
    }

    /** Never null: AudioItem.empty() when there is no track. */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // Falls back to the title of a waiting cold PLAY, then to the no-track string.
        if (item != null && state != PlaybackState.Stopped)
            return titleOf(item);
        String title = pendingTitle;
        return title != null ? title : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        // The mode lives on the shared playlist, where nextIndex and previousIndex read it; with
        // no playlist it is dropped.
        if (list != null)
            list.repeatMode = repeatMode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        Playlist list = playlist;
        return list != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }
}
