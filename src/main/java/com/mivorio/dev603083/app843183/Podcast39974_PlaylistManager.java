/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so the static helpers such as readStatus can report
 * progress to any component holding only a Context. The last loaded or expanded playlist is kept
 * in a static field. Saving and expanding work on that playlist, so a load or expand must have set
 * it first. Cancel requests arrive through onStartCommand on the main thread and set flags that
 * the worker checks once its long-running calls return.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39974_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) reads and cancels these while
     * onHandleIntent replaces them on the worker thread; each load or save creates a fresh loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last persisted by setStatus; the broadcast helpers read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread; checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance: IntentService stops itself once
     * its queue is empty, yet getCurrentPlaylist still returns this.
     */
    private static Playlist currentPlaylist;

    /**
     * Create intent to load saved playlist
     * @param context Context
     * @param filename Playlist file to load
     * @return Explicitly-defined Intent
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so the saved playlist
        // loads however old it is; without this extra the default would be 24 hours.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39974_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Default Constructor
     */
    public Podcast39974_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast39974_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while a save is in progress, so the save can finish; a running
        // or pending expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier request is still running; onHandleIntent would only see it after that request
        // ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast39974_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        // Passing the intent on to super queues it, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns prefix for playlist manager intent action and broadcast strings and the shared preferences name
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.";
    }

    /**
     * Returns current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether a playlist is currently being expanded
     * @param context ContextWrapper
     * @return True if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is currently being loaded or expanded
     * @param context ContextWrapper
     * @return True if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING
            || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is currently being saved or expanded
     * @param context ContextWrapper
     * @return True if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
            || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns playlist manager status
     * @param context ContextWrapper
     * @return Status last written to shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix without its trailing dot, the same name
        // writeStatus uses. If no status was ever written the result stays UNKNOWN; valueOf needs
        // the stored text to match a PlaylistStatus constant name exactly.
        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /*package*/ static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast39974_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(Podcast39974_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hour default
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that did load is reported
                    // as CANCELLED_LOADING instead.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status goes out in the not-loaded broadcast.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (Podcast39974_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Podcast39974_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already made current by a load or an earlier expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource ID defaults to 0 and is passed straight to getStringArray below,
                // so the caller must supply all four.
                final int filesResId = intent.getIntExtra(Podcast39974_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Podcast39974_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Podcast39974_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Podcast39974_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still follows the extra, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Podcast39974_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander takes its four prefixes from the source playlist, then
                            // builds a new playlist from the four arrays.
                            expander.filesPrefix = playlist.filesPrefix;
                            expander.titlesPrefix = playlist.titlesPrefix;
                            expander.descriptionsPrefix = playlist.descriptionsPrefix;
                            expander.trackTypesPrefix = playlist.trackTypesPrefix;
                            expandedPlaylist = expander.expand(
                                    filenames,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during the expand drops the result and is reported with the playlist ID
                // captured before expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is told first, then the broadcast makes the expanded playlist
                    // current; saving, when asked for, comes last and sets its own status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (Podcast39974_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Serves both ACTION_SAVE and save-after-expand, ending in SAVED or ERROR_SAVING with the
     * matching broadcast. The new loader replaces the field so that onDestroy and cancel requests
     * reach the one doing the save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist result) {
        if (result != null) {
            final Intent intent = new Intent();
            intent.setAction(Podcast39974_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending so receivers calling getCurrentPlaylist
            // see it; only its ID travels in the intent.
            setCurrentPlaylist(result);
            intent.putExtra(Podcast39974_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Podcast39974_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
        // tell why nothing loaded.
        intent.putExtra(Podcast39974_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Podcast39974_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Podcast39974_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must set the status before this call, since the error intent reports it;
        // filename and playlist ID are added only when known.
        intent.putExtra(Podcast39974_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast39974_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Podcast39974_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast39974_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the stored copy always match.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        writeStatus("STATUS", value);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field so that a cancel request can reach this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow read does not add to the measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - (loader.timestamp);
                    // Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old
                    // gives an age over the limit and STALE; a timestamp later than now gives a
                    // negative age, also STALE. A max age of 0 or less skips the check.
                    if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // leaves the result null.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // actions
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Actions and broadcasts share the getActionPrefix prefix, which also names the preferences;
     * extras use their own fixed prefix.
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // extras
    static final String EXTRA_FILENAME = "com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app843183.PlaylistManager.extra.PLAYLIST_ID";

    // broadcasts
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * these.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

}
