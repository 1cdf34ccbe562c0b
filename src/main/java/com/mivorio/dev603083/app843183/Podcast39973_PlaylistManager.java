/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by intent action. A load goes
 * through loadPlaylist and an age check. An expand builds a new playlist from four string-array
 * resources on top of the static currentPlaylist and may save it afterwards. A save writes
 * currentPlaylist. Every status change goes through setStatus, which keeps it in a field and in
 * shared preferences, so the static is* helpers can read it without a service instance. Cancel
 * intents are caught in onStartCommand on the main thread, so they reach a loader or expander that
 * is already running.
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

public class Podcast39973_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev603083.app843183";
	private static final String PREF_NAME = PACKAGE_NAME + ".Podcast39973.PlaylistManager";
	/**
	 * The trailing dot lets every action and broadcast name be built by appending a suffix.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME 
			+ ".Podcast39973.PlaylistManager" + ".";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = ACTION_PREFIX 
			+ "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX 
			+ "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX 
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Extra keys use the ".PlaylistManager" stem rather than ACTION_PREFIX, so they differ from
	 * the action names.
	 */
	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager" + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening. It
	 * applies only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts
	 * 0L.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel intent and never reset here, so every later load or expand handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; the broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty, and other
	 * classes can read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the playlist manager service.
	 */
	public Podcast39973_PlaylistManager() {
		// The name passed to super names the worker thread.
		super(Podcast39973_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Retrieve intent to load a playlist file.
	 * A maximum age of 0 disables the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast39973_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Retrieve the status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a
		// string that is not a constant name, and persistStatus writes only name() values.
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				String statusStr = settings.getString(STATUS, 
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	/**
	 * The current action prefix.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Is loading ongoing? 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, not the field, so any component can call it with just a
		// context.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is expanding ongoing? 
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is saving ongoing? 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcast helpers never see a null
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistLoader is the object writing the file (see savePlaylist), so it
		// is not flagged cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			} 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, 
							maxAgeMillisecs);
					// Cancellation is checked before the null check, so a cancel wins even if a
					// playlist was built. The expander field still holds whatever an earlier
					// expand left there, and its cancelled state counts here too.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Podcast39973_PlaylistManager.EXTRA_FILENAME,
								filename);
	
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local, so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expand.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = source.id;
					// The ids default to 0, which is never a valid resource id, so getStringArray
					// would throw; callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename with the extra set to true gives true here, and
					// savePlaylist then rejects the null and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false);
					Playlist playlist;
					// A cancel received before expansion returns at once, without reading
					// resources or creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else {
						if (source == null) {
							playlist = null;
						} else {
							Resources resources = getResources();
							if (resources == null) {
								playlist = null;
							} else {
								// Stored in the field, so onStartCommand and onDestroy can cancel
								// it while expand() runs.
								playlistExpander = new Playlist.PlaylistExpander(
										source.id, source.name);
								if (playlistExpander == null) {
									playlist = null;
								} else {
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									// Carries the source's prefixes over to
									// the expander.
									playlistExpander.filesPrefix = source.filesPrefix;
									playlistExpander.descriptionsPrefix = source.descriptionsPrefix;
									playlistExpander.titlesPrefix = source.titlesPrefix;
									playlistExpander.trackTypesPrefix = source.trackTypesPrefix;
									playlist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes priority over a null result, so a cancelled
					// expand is reported as CANCELLED_EXPANDING and not as an error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves the expanded playlist; the status then moves from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any input is checked; savePlaylist switches it to
				// ERROR_SAVING if the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent, which queues intents behind the current job. This lets a cancel reach an
		// operation already in progress. The intent is still passed to super, so it is later
		// queued into the empty cancel branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the playlist from the specified file.
	 * Returns null if the file is older than maxAgeMillisecs (when positive).
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new loader per load, stored in the field so a cancel can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Example: with a maxAge of 86,400,000 and a timestamp two days before now, delta
				// is 172,800,000, so the result is STALE and null. A timestamp in the future gives
				// a negative delta and is also stale. A maxAge of 0 or less skips the check.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load with no error sets no status here; onHandleIntent's cancel
				// check reports it.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long delta = now - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0) 
							&& ((delta < 0) 
									|| (delta > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasError()) {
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

	/**
	 * Save the specified playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails without touching any file and ends in
		// ERROR_SAVING.
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader that does the writing, which replaces the loader
			// field; onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			error = (playlistLoader == null);
			if (!error) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers calling readStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	/**
	 * Send a broadcast with the status details.
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS comes from the status field, so callers must call setStatus first, as each
		// call site does.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast39973_PlaylistManager.EXTRA_STATUS,
                status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Podcast39973_PlaylistManager.EXTRA_FILENAME,
                filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Podcast39973_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast with the playlist saved details.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persist the status in shared preferences.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
