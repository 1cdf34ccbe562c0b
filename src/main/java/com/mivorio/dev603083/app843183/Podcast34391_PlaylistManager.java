/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. It records each step as a PlaylistStatus in SharedPreferences and reports results as local
 * broadcasts. The static currentPlaylist holds the last playlist loaded or expanded. EXPAND and
 * SAVE read it, so a load or setCurrentPlaylist must come first: EXPAND reports ERROR_EXPANDING
 * without it, and SAVE reports ERROR_SAVING. A CANCEL intent is handled on the main thread in
 * onStartCommand, which sets flags that onHandleIntent checks after each job.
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

public class Podcast34391_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it, while onDestroy on the main thread and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Kept as fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the job that onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; the load path checks it after loading, and the expand path checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and is shared with the package accessors below.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Podcast34391_PlaylistManager() {
		super("Podcast34391_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Used as the prefix of actions and broadcasts, and, without its trailing dot, as the
	 * SharedPreferences file name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when the
	 * value is above 0.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		 Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, Podcast34391_PlaylistManager.class);
		 intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", filename);
		 intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		 return intent;
	 }
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These read the persisted status rather than the field, so any component can call them
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the load is cancelled or failed, stale, missing, or fails with an
	 * IOException. A cancelled load leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the load, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);

			if (loader.hasError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError())
				return null;
			// Example: maxAge 86400000 with timestamp 25 h before now gives 90000000, which
			// is STALE. A negative age, with the file newer than now, is also STALE.
			long age = now - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// On success the status becomes FRESH and AudioService is told, but currentPlaylist is
			// left for onHandleIntent to set after its cancel check.
			playlist = loader.toPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so that a CANCEL arriving during the save can reach it;
			// onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(name, status.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// broadcast that follows it.
		editor.commit();
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so every caller sets the failure status before calling this.
		broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL can
		// reach the running job instead of waiting in the queue. The CANCEL intent is still
		// queued, but onHandleIntent matches no branch for it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			
			cancelled = true;
			
			// Only marks the loader state; loadPlaylist and onHandleIntent see the cancel when
			// they check isCancelled after load returns.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed; a pending or
		// running load or expansion is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			// LOAD PLAYLIST
			
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				
				// Set before the filename check, so an intent without a filename still moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME");
				// When the extra is absent, 86400000 ms (24 h) applies; createLoadIntent always
				// passes 0.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Checked even when a playlist came back, so a cancel arriving during the load
					// overrides success and nothing is stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			// EXPAND PLAYLIST
			
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// parent partway through expanding.
				Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String parentPlaylistId = parentPlaylist.id;
				int fileResourceId = intent.getIntExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleResourceId = intent.getIntExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionResourceId = intent.getIntExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING; an empty one turns saving off here.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// A cancel that came before this job started stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist.id);
					return;
				} else if (parentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
						
						if (expander != null) {
							String[] files = resources.getStringArray(fileResourceId);
							String[] titles = resources.getStringArray(titleResourceId);
							String[] descriptions = resources.getStringArray(descriptionResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// The new playlist inherits the parent's prefixes before expand
							// combines them with the resource arrays.
							expander.filesPrefix = parentPlaylist.filesPrefix;
							expander.descriptionsPrefix = parentPlaylist.descriptionsPrefix;
							expander.titlesPrefix = parentPlaylist.titlesPrefix;
							expander.trackTypesPrefix = parentPlaylist.trackTypesPrefix;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expand discards the built playlist, and currentPlaylist keeps
				// the parent.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylistId);
					return;
				}
				
				if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist before listeners get the
					// PLAYLIST_EXPANDED broadcast.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the broadcast, so the status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
				
			// SAVE PLAYLIST
			
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			}
			
		}
	}
	
}
