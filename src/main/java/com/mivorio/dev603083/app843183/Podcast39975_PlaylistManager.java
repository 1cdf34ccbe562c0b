/*
 * Runs playlist work on a background queue: callers send LOAD, EXPAND, SAVE or CANCEL intents, and
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time, reporting each outcome as a local
 * broadcast. The loaded or expanded playlist is held in the static lastPlaylist, so an EXPAND or
 * SAVE acts on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Every step
 * records a PlaylistStatus in SharedPreferences through setStatus, and readStatus and the
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks read it from other components.
 * CANCEL is acted on in onStartCommand on the main thread while the worker thread may be busy,
 * which is why the loader, expander and cancelled fields are volatile.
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

public class Podcast39975_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app843183.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The value is compared with a currentTimeMillis difference, and onHandleIntent uses 86400000
     * (24 hours) when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PREF_NAME = "com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives one service instance: an IntentService stops itself when its queue
     * empties, and the next intent still finds this playlist while the process lives.
     */
    private static Playlist lastPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by load and save: loadPlaylist and savePlaylist each replace it, and onDestroy checks
     * status to tell which of the two it holds.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast39975_PlaylistManager() {
        super("Podcast39975_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the age test in loadPlaylist, so a
     * file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast39975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without error or cancel and passes the age
     * test; every other path returns null with the status telling why, and onHandleIntent turns
     * that status into its broadcast. On success it also hands the playlist to AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load, so the age is measured from when loading began. Example: maxAge
            // 86400000 and a file timestamp 90000000 ms before now give age 90000000, which is
            // over the limit, so the status becomes STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel leaves the status at LOADING and the caller reports it; a failure sets
            // ERROR_LOADING and the caller reports NOT_LOADED.
            if (loader.hasError())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasError())
                return null;
            long age = now - loader.timestamp;
            // A maxAge of 0 or less skips the test; a negative age, from a timestamp later than
            // now, counts as stale too.
            if (maxAge > 0 && (age < 0 || age > maxAge) ) {
                // the file is too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored value must be a PlaylistStatus name, as
     * saveStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String text = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(text);
            }
        }
        return value;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, replacing whatever
     * a LOAD stored.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     *
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist or an empty or missing name fails at once with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader to write it, replacing the loader field; because the
        // status is SAVING, onDestroy does not cancel this one.
        loader = new Playlist.PlaylistLoader(playlist);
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

    /**
     * Update the internal state and store it in the shared preferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Field first, then preferences, so the in-memory and stored status agree after every
        // call.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus from another component right after
        // setStatus returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so the receiver learns which stage failed; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Only return true while the playlist is being expanded.
     *
     * @param context the Context processing the file.
     * @return True if its busy expanding. False otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true while the playlist is being loaded or expanded.
     *
     * @param context the Context processing the file.
     * @return True if its busy loading. False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true while the playlist is being saved or expanded.
     *
     * @param context the Context processing the file.
     * @return True if its busy saving. False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers in this app's process; every broadcast method here
        // needs this set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service is destroyed, but not
        // while SAVING, because the same loader field then holds the writer.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 24 hours; createLoadIntent passes 0 instead.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Any cancel flag wins over the result, so a playlist that finished loading
                    // just as a CANCEL came in is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            lastPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on lastPlaylist; with none there it fails with ERROR_EXPANDING and an
                // error broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist current = lastPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the error broadcasts after expansion still name the source playlist.
                    String playlistId = current.id;
                    // Each of the four ids defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so the intent must carry all four.
                    int fileNamesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing one leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveToFile = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before expansion started ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                // The prefixes are copied from the source playlist before build,
                                // so the expanded playlist carries it.
                                expander.filesPrefix = current.filesPrefix;
                                expander.descriptionsPrefix = current.descriptionsPrefix;
                                expander.titlesPrefix = current.titlesPrefix;
                                expander.trackTypesPrefix = current.trackTypesPrefix;
                                playlist = expander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in lastPlaylist, so a
                            // later SAVE or EXPAND acts on it.
                            lastPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveToFile)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves lastPlaylist, the latest loaded, expanded or set playlist; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as the intent arrives, not when it reaches the queue, so a
            // load or expansion already running on the worker thread is flagged at once rather
            // than after it ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
            }
        }
        // The super call still queues the CANCEL intent, which onHandleIntent then passes over.
        return super.onStartCommand(intent, flags, startId);
    }
}
