/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. Playback goes to AudioService, while download state and saved
 * positions go to AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them, so code in between
 * must allow either service reference to be null. The state these parts share is the playlist, the
 * shown trackIndex and the two service references. loadTrack fills the views for an index, then
 * syncWithService, bindSeekBar and the receivers keep the seek bar, status text, buttons and menus
 * in step with asynchronous service events.
 */
package com.mivorio.dev603083.app843183;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app843183.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks for the layout, toolbar colouring, parent
 * navigation and analytics labels, alongside the usual lifecycle callbacks.
 */
public class Podcast39972_Episode extends MivorioActivity
{
	/**
	 * Ids for the items that onCreateContextMenu adds to the long-press menu and
	 * onContextItemSelected dispatches on; addMenuItem skips an id already in the menu, so each
	 * value must stay distinct.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_PLAY_STREAMED_ID = 14;
	private static final int CONTEXT_MENU_START_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_ID = 18;
	private static final int CONTEXT_MENU_DELETE_ID = 19;

	/**
	 * Static switch for download actions: while false, onPrepareOptionsMenu hides Download, Cancel
	 * and Delete, and the context menu offers neither Download entry.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static NavigationHelper parentNavigationHelper = new NavigationHelper();
	/**
	 * Resolved once in onCreate through ActivityIds; -1 means not yet resolved.
	 */
	int activityId = -1;
	/**
	 * Playlist index of the episode on screen, or -1 before any track is loaded. loadTrack sets it
	 * only for an index the playlist returns an item for, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private FileDownloaderReceiver downloadReceiver;
	private ProgressBar downloadProgress;
	/**
	 * When true the Share action is pinned to the toolbar with its icon; when false the item is
	 * removed from the menu.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * The seek bar and text views are looked up lazily with findViewById and then cached; onStop
	 * clears seekBar and statusText, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every helper that toggles
	 * them checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;
	/**
	 * Source used by the Play button and the context Play entry; onStart replaces this default
	 * with the user's preference.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * A binding flag is set when bindService is called and a bound flag when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
	 * pending bind is neither repeated nor left behind.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	private boolean audioCacheBinding;
	private boolean audioCacheBound;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Created with the thread that constructs the activity, so the delayed status restore after a
	 * deletion runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int layoutColor;
	/**
	 * Tint for the control icons and time texts; applyToolbarColor replaces it when the toolbar
	 * theme supplies a text colour or a swatch colour arrives.
	 */
	private int themeColor = 0xDFFFFFFF;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * May be replaced by the service's own instance when both describe the same playlist, after
	 * which this screen and the service read and write one object.
	 */
	private Playlist playlist;
	/**
	 * Null until the connection arrives, and again after onStop or a disconnect; receivers, menus
	 * and helpers test it before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Connection to the playback service; on connect it reconciles this screen's playlist with the
	 * one the service holds before anything is played.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// When the binder's reference yields null the method returns early: audioServiceBound
			// stays false and audioServiceBinding stays true, so onStart will not bind again until
			// onStop clears both.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null)
				return;
			
			audioServiceBound = true;
			// Runs before the playlist is reconciled, so the seek bar reflects whatever the
			// service already has loaded.
			bindSeekBar();
			if (playlist != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				// Three cases: an empty service takes this playlist; a service holding the same
				// playlist hands over its instance; a service holding another playlist keeps it
				// while preparing, playing or paused, and takes this one otherwise.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				if (playlist.isSamePlaylist(serviceList))
				{
					// Sharing one object means the getCurrentIndex and playbackState values read
					// later on this screen are the service's own.
					playlist = serviceList;
				}
				else
				{
					if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
						serviceList.playbackState != AudioService.PlaybackState.Playing &&
						serviceList.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto-current entry depends on audioService and the service's playlist, so
				// the options menu is rebuilt now that both are known.
				supportInvalidateOptionsMenu();
				
				// If this track is paused in the service, start the blinking
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						startBlink();
				}
			}
			else
			{
				// If no playlist has been passed in, check if the podcast player is currently running and load
				// the playlist from the service
				final Playlist serviceList = audioService.getPlaylist();
				// A service playlist is adopted only when its player type is 2, the value this
				// activity sends in every PLAYER_TYPE extra. Its class name must also equal this
				// activity's name or be contained in it, as ownerClassHint.
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
				{
					// If the category is the same as this activity, load the track
					String activityClassName = getClass().getName();
					if (activityClassName.equals(serviceList.ownerClassName) ||
						activityClassName.contains(serviceList.ownerClassHint))
					{
						playlist = serviceList;
						// loadTrack then shows whichever episode the service is on and sets
						// trackIndex to it.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the reference and the bound flag are cleared; audioServiceBinding is left for
			// onStop, which still calls unbindService.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the cache files, then restores the
	 * status and saved position of the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// Marked bound even when the reference is null, so callers test audioCacheService
			// itself rather than this flag.
			audioCacheBound = true;
			
			// Once the reference is live, the shared cache file is selected and the
			// podcast-specific file merged into it; onStart repeats this pair on later starts, and
			// the LOADED receiver reacts to either file name.
			if (audioCacheService != null)
			{
				// Load the cache files
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast39972_cache.dat");
				if (playlist != null)
				{
					boolean serviceLoadedForTrack = false;
					
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);
	
						// Determine if the service has the file loaded
						if (audioService != null)
						{
							// When the service already holds this very track, the seek bar is
							// driven by the service, so the saved position must not overwrite it.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex)
							{
								serviceLoadedForTrack = true;
							}
						}
						
						if (!serviceLoadedForTrack)
						{
							// Restore the current progress
							restoreCachedProgress(audioItem.uri);
						}
					}
					// Menus are refreshed here because until now audioCacheService was null, which
					// kept the download items hidden.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched once; every receiver registration in onStart and removal in onStop goes through
		// this instance, so these broadcasts stay inside the process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast39972_activity_title);

		// The control panel is inflated from a stub; setting the inflated id to NO_ID lets the
		// inflated root keep the id from its own layout instead of taking the stub's.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.episode_controls);
			controlStub.setInflatedId(View.NO_ID);		
			View view = controlStub.inflate();
			if (view == null)
				controlStub.setVisibility(View.GONE);
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and button-area views makes a long press on any of them
			// open onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (activityId == -1)
			activityId = ActivityIds.getId(this, "com.mivorio.dev603083.app843183.Podcast39972");
		// Only the index is restored for certain here; while playlist is still null, onStart loads
		// the track from this trackIndex once it has fetched the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		
		// If the track index is -1, check if the track index was passed in the intent
		if (playlist != null && trackIndex == -1)
		{
			// On the intent path the playlist is fetched again from the manager before the
			// TRACK_INDEX extra is loaded; an extra of -1 makes loadTrack return without changes.
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39972_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		// The ad banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A white text colour makes applyToolbarColor tint the controls with the toolbar theme's
		// text colour until a swatch arrives.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent lets a later onStart read the new TRACK_INDEX when it holds no trackIndex;
			// the current playlist is kept when the manager has none, and an index of -1 leaves
			// the shown episode unchanged.
			setIntent(intent);
			
			final Playlist playlist = Podcast39972_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}
	
	/**
	 * The track is loaded first, usually before any service is available, then both services are
	 * bound and receivers registered; the connection callbacks refresh the screen once the
	 * services arrive.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (playlist == null)
			playlist = Podcast39972_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// Show the current track
			int index = -1;
			// A held trackIndex, from saved state or an earlier start, wins over the intent's
			// extra, so coming back keeps the episode that was shown.
			if (trackIndex != -1)
			{
				index = trackIndex;
				loadTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		// Read on every start, so a mode changed in the preferences screen applies on return.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			// The playback service is only bound here, not started; startAndBindAudio starts it
			// when something is played. The START action and PLAYER_TYPE 2 travel with the binding
			// intent.
			final Intent startIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT asks the system to treat the bound service as important to
			// this client.
			final Intent startIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Reached when a binding is pending or already held; a live reference re-selects the
			// shared file and merges the podcast file again, while a pending connection does the
			// same itself on arrival.
			if (audioCacheBound && audioCacheService != null)
			{
				// Switch back to the default file that contains Audio Cache items
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast39972_cache.dat");
			}
		}
		
		// Each receiver is registered once per start and nulled by onStop, so the null check
		// prevents duplicate registrations.
		if (audioReceiver == null)
		{
			// Playback events from AudioService, handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null)
		{
			// Download progress, completion, cancellation and errors, matched to the shown episode
			// by their FROM_URI extra.
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}
		
		if (audioCacheReceiver == null)
		{
			// Cache service events; LOADED is matched by file name, the others by URL.
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// Refreshes the seek bar from the service if it is still bound, otherwise from the cached
		// progress.
		bindSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// The cache is asked to save while audioCacheService is still set, before unbinding clears
		// it.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// A pending bind still owns the connection, so it is unbound too; flags and reference are
		// reset so the next onStart binds afresh.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Unregistering and nulling each receiver lets onStart register a fresh one.
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// A pending positionUpdater run that finds seekBar null returns without reposting, which
		// ends its one-second chain.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back as "Track" in onCreate, where onStart then uses it to reload the same episode.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Screen title and type reported through the analytics hooks of the base class.
		return getString(R.string.Podcast39972_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		// Layout handed to the base class, which inflates it.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Items whose visibility changes later are kept in fields; onPrepareOptionsMenu and
	 * updateMenuItems decide that visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the "Jump to current track" option only if the episode is from the Playlist
		// and the playlist is active.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// Shown only when the service holds this playlist and its current index is a real
				// track other than the shown one; with track 3 shown, a service on 5 shows the
				// entry, a service on 3 hides it.
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playlistLoaded && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		// Without the cache service or a playlist no download state is known, so all three items
		// are hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String url = getCurrentSource();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Downloadable means the item supports download and is not cached yet. Download also
			// needs a status other than queued, downloading, downloaded or playing; Cancel needs
			// queued or downloading; Delete needs a cached file.
			boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(url);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentSource()));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Entries depend on whether the episode can still be downloaded: if not, or if it already is,
	 * playback controls are offered, otherwise download and stream choices; Rewind and Delete are
	 * added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		// The header is set before the service checks, so without the cache service or a playlist
		// the menu has a title and no items.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
			return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		// If the file is downloadable and not downloaded, allow download to disk
		if (audioItem == null || !audioItem.isDownloadable() || audioCacheService.isDownloaded(getCurrentSource()))
		{
			// If the player is stopped, give an option to start playing
			if (audioService == null)
			{
				// With no service, isCurrentTrackActive() is false, so the test short-circuits and
				// Play is always offered without touching audioService.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_START_ID, R.string.audio_context_menu_play);
			}
			else
			{
				// Play appears unless this track is playing in the service, Pause only while it
				// plays, and Stop while it plays or is paused; a paused current track gets Play
				// and Stop.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_START_ID, R.string.audio_context_menu_play);
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// Both download entries hang on the same check, so they always appear together.
			if (downloadEnabled && canDownload(getCurrentSource()))
			{
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentSource()))
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
			// Stream is offered while the URL is not already streaming, downloading, downloaded,
			// playing or paused.
			if (canStream(getCurrentSource()))
				addMenuItem(menu, CONTEXT_MENU_PLAY_STREAMED_ID, R.string.audio_context_menu_stream);
			// With no service these tests short-circuit because isCurrentTrackActive() is false.
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
		}
		// Rewind appears only when the bar has moved past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, CONTEXT_MENU_REWIND_ID, R.string.audio_context_menu_rewind);
		if (audioCacheService.isDownloaded(getCurrentSource()))
			addMenuItem(menu, CONTEXT_MENU_DELETE_ID, R.string.audio_context_menu_delete);
	}
	
	/**
	 * Each case returns true once handled; ids not listed here go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD_ID:
				// Without a bound cache service the request is sent as a DOWNLOAD intent that
				// starts the service, so the download still begins before the connection arrives.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentSource(), false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentSource());
			        intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
              	if (playlist != null)
              	{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from those
						// created for earlier downloads.
						int requestCode = RequestCodeGenerator.next();
						// The pending intent plays this track from this playlist; it reaches the
						// cache service either as a call argument or as the AUTOPLAY_INTENT extra.
						PendingIntent autoPlayIntent = Podcast39972.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
			            	audioCacheService.downloadFile(getCurrentSource(), false, true, autoPlayIntent);
			            else
			            {
			                Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentSource());
			                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
			                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", autoPlayIntent);
			                startService(intent);
			            }
						getActivityTitleForAnalytics();
					}
				}
				return true;
			
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
				// Cancel has no intent fallback; without the cache service it does nothing.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentSource());
				return true;
			
			case CONTEXT_MENU_DELETE_ID:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentSource());
	            else
				{
                    Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentSource());
					startService(intent);
				}
				return true;
			
			case CONTEXT_MENU_PLAY_STREAMED_ID:
				// Streaming is used whatever the preferred mode is.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
	
			case CONTEXT_MENU_START_ID:
				startPlayback(playbackSource);
				getActivityTitleForAnalytics();
				return true;
	
			case CONTEXT_MENU_PAUSE_ID:
				// Pause is sent only when the service holds this very track.
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			
			case CONTEXT_MENU_STOP_ID:
				// Stop is sent when the service holds this playlist, even if it is on another of
				// its tracks.
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			
			case CONTEXT_MENU_REWIND_ID:
				if (isPlaylistActive())
				{
					// isPlaylistActive guarantees audioService is set, so the seek can be called
					// directly.
					audioService.seekTo(0);
					// The progress reset uses the playlist's current item, which can differ from
					// the shown one; the bar and time text are reset only when the shown track is
					// the service's.
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			
			default: return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * success stays true for every id handled here; any other id returns the base class result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Intent intent;
		boolean success = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Jumps to the track the playlist marks current; -1 means nothing is current and
				// only a toast is shown.
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
						loadTrack(currentTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.download:
				// Same path as the context Download entry, including the DOWNLOAD intent fallback.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentSource(), false);
				else
				{
					intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentSource());
			        intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentSource());
				break;
			
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentSource());
	            else
				{
	                intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentSource());
					startService(intent);
				}
				break;

			case R.id.share:
			{
				// Stays empty when the playlist has no item at trackIndex; the activity title is
				// used only when there is no playlist.
				String message = "";
				String title = getTitle().toString();
				StringBuilder sb;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Format: Title (artist, album, date) URL
						String itemText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0,
								hasAlbum = album != null && album.length() > 0,
								hasPubDate = pubDate != null && pubDate.length() > 0;
						// The parentheses hold whichever of artist, album and date exist, comma
						// separated, and an unparseable date is left out; title "Ep", artist "A",
						// album "B" and a parseable date give "Ep (A, B, short date) " followed by
						// the URL.
						if (hasArtist || hasAlbum || hasPubDate)
						{
							itemText += " (";
							if (hasArtist)
							{
								itemText += artist;
								if (hasAlbum)
									itemText += ", " + album;
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										sb = new StringBuilder();
										sb.append(itemText).append(", ");
										sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										itemText = sb.toString();
									}
								}
							}
							else
							if (hasAlbum)
							{
								itemText += album;
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										sb = new StringBuilder();
										sb.append(itemText).append(", ");
										sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										itemText = sb.toString();
									}
								}
							}
							else
							if (hasPubDate)
							{
								// With only a date, the formatted date follows the opening
								// parenthesis directly.
								Date date = DateParser.parse(pubDate);
								if (date != null)
									itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							itemText += ")";
						}
						itemText += " ";
						message = itemText + audioItem.uri;
					}
				}
				else
					message = title;
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);
				break;
			}
			
			// Stop and Rewind follow the same rules as their context-menu counterparts.
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			
			case R.id.preferences:
				// A mode chosen there is picked up by the next onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
				
			default: success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	/**
	 * Used by the Play button and, while nothing plays, by the button area.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(playbackSource);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Used by the Pause button and, while playing, by the button area.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Flips on every blink tick; its value decides whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible;
	/**
	 * While paused, each timer tick toggles the current-time text between visible and invisible,
	 * which is how the screen marks a paused episode.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays; the chain ends when the service pauses or
	 * stops, when onStop clears seekBar, or when the service reference is gone.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar == null || audioService == null)
				return;
			
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean serviceLoadedForTrack = false;
				// Positions are applied only when the service holds this playlist and this track;
				// otherwise the bar is left alone, but polling still continues while the service
				// plays.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (audioService.trackIndex == trackIndex)
						serviceLoadedForTrack = true;
				}
				
				if (serviceLoadedForTrack)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};
	
	/**
	 * The text is forced visible so it never stays hidden after an invisible blink phase.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentText != null)
			timeCurrentText.setVisibility(View.VISIBLE);
	}

	private void startBlink()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.start();
			
			// Display the time right away
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Puts the bar and time text back to zero, finding the bar again if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up afresh, then picks a source: the live service when it is prepared and holds
	 * this track, otherwise the position saved in the cache; it also installs the drag listener
	 * and sets the play or pause button.
	 */
	private void bindSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean serviceLoadedForTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				if (audioService.trackIndex == trackIndex)
					serviceLoadedForTrack = true;
			}
			if (audioService.isPrepared() && serviceLoadedForTrack)
			{
				// Service durations and positions are milliseconds, matching loadTrack's maximum
				// of durationSeconds times 1000; 125 seconds gives a maximum of 125000.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				// Starts one positionUpdater chain while playing; from then on it reposts itself.
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
			else
			{
				// Without a prepared service on this track the item's cached progress is shown;
				// without a cache service or item the bar goes to zero and the time text is left
				// as it was.
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			// Programmatic setProgress calls also reach this listener; the fromUser flag filters
			// them out.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// A drag seeks the service only when it holds this track, but the time text
					// and cached progress change either way, so a drag while stopped sets where
					// getSeekPosition starts the next play.
					if (fromUser && audioService != null)
					{
						boolean serviceLoadedForTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (audioService.trackIndex == trackIndex)
								serviceLoadedForTrack = true;
						}
						if (serviceLoadedForTrack)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						
						// Update the progress in the Audio Cache Service
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentSource(), progress);
					}
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) { }
				
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) { }
			});
			
			// Pause is shown only when the service is playing and is on this track.
			boolean audioEpisodePlaying = true;
			if (!audioService.isPlaying())
				audioEpisodePlaying = false;
			if (!serviceLoadedForTrack)
				audioEpisodePlaying = false;
			
			updateControlButtons(audioEpisodePlaying);
		}
	}
	
	/**
	 * Applies the service's current playback state to the screen once, like the STATE_CHANGED
	 * receiver but without its player type and item checks.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			// The buttons follow the service's playing flag for whatever it holds; in the Playing
			// case bindSeekBar then narrows them to this track.
			updateControlButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheState cacheState = CacheState.NONE;
			if (state == AudioService.PlaybackState.Playing)
			{
				bindSeekBar();
				stopBlink();
				String url = getCurrentSource();
				// The cache's own status for the URL wins over PLAYING, so a cached file shows
				// DOWNLOADED.
				cacheState = resolveCacheStatus(url, CacheState.PLAYING);
			}
			else
			if (state == AudioService.PlaybackState.Paused)
			{
				startBlink();
				cacheState = CacheState.PAUSED;
			}
			else
			if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
				String url = getCurrentSource();
				cacheState = resolveCacheStatus(url, CacheState.STOPPED);
			}
			else
			if (state == AudioService.PlaybackState.Preparing)
			{
				// Preparing shows a buffering message only for a downloadable item that is not
				// cached, then returns without setting the status text; any other unlisted state
				// also returns.
				stopBlink();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			else
				return;
			// Reached only for Playing, Paused and Stopped.
			updateStatusText(cacheState);
		}
	}
	
	// Perform the required action when the user clicks 'Play'
	// This will be either Stream or Download and Play
	private void startPlayback(PlayMode playbackSource)
	{
      	// Nothing happens without a playlist or with an index outside it.
      	if (playlist == null || !playlist.isValidIndex(trackIndex))
      		return;
        
        if (audioService != null)
        {
        	// Unlike the connection callback, this gives the service this playlist even if it is
        	// busy with another one, and asks it to play once ready.
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 2;
        	audioService.setPlayWhenReady(true);
        }
    	
    	final AudioItem audioItem = playlist.getItem(trackIndex);
    	if (audioItem == null)
    		return;
    	
        // A local file or bundled asset is played directly
        if (audioItem.isLocalFile() || audioItem.isAsset())
        {
            Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            // The start point is the bar's current position in milliseconds; it is also saved in
            // the cache so a later visit restores it.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
            	audioCacheService.setProgress(audioItem.uri, seekTo);
            // Every PLAY intent goes through startAndBindAudio, which starts the service and binds
            // it if needed.
            updateStatusText(CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // Only downloadable items that aren't local are started from here
        if (audioItem.isLocalFile() || !audioItem.isDownloadable())
        	return;
		// Remote items need the cache service to choose between cached, streamed and downloaded
		// playback.
		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
		}
		
		// Already downloaded, play the cached file
		if (audioCacheService.isDownloaded(audioItem.uri))
		{
			Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(audioItem.uri, seekTo);
			// STREAMING is shown only when the service's current item is this one and it reports
			// streaming; otherwise PLAYING.
			updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
			startAndBindAudio(intent);
			return;
		}
		
     	if (playbackSource == PlayMode.STREAM)
    	{
    		Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
    		intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
    		int seekTo = getSeekPosition();
    		intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekTo);
    		audioCacheService.setProgress(audioItem.uri, seekTo);
    		// PLAYING is shown when the service's current item is this one and it plays from the
    		// cache, otherwise STREAMING.
    		updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
    		startAndBindAudio(intent);
    		return;
    	}
     	
		// Any other mode requests a download when the status allows it; no PLAY intent is sent on
		// this path, and a failed start or missing external storage is reported by toast.
		if (canDownload(audioItem.uri))
		{
			String url = audioItem.uri;
			if (url != null && url.length() > 0)
			{
				if (StorageUtils.isExternalStorageMounted())
				{
                   	audioCacheService.setProgress(audioItem.uri, getSeekPosition());
					boolean started = audioCacheService.download(url, true);
					if (!started)
                    	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
    }
	
	/**
	 * The cache status turns PAUSED at once; the service's STATE_CHANGED broadcast later updates
	 * the buttons and blinking.
	 */
	private void pausePlayback()
	{
		if (isCurrentTrackActive() && audioService != null)
		{
			// Mark the item paused in the cache right away
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentSource(), CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Starting the service keeps it running after onStop unbinds; binding happens only when not
	 * yet bound, otherwise the bar is refreshed from the bound service.
	 */
	private void startAndBindAudio(final Intent intent)
	{
		startService(intent);
		if (audioServiceBound == false)
		{
			audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			bindSeekBar();
	}
	
	/**
	 * Fills every episode view for an index, then syncs menus and playback state; an index the
	 * playlist has no item for leaves trackIndex and the views unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
			return;
		
		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;
		
		this.trackIndex = trackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate = "";
		// A parseable date becomes an abbreviated relative span against now at minute resolution;
		// an unparseable one is shown as given, and a missing one hides the date view.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date date = DateParser.parse(audioItem.date);
			Date nowDate = new Date();
			if (date != null)
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				pubDate = audioItem.date;
		}
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		String trackNumber = "";
		if (this.trackIndex != -1 && playlist != null)
		{
			// Shown one-based: index 0 of a 10-item playlist reads as 1 of 10.
			trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackNumber);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
		
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			String text = description;
			// A missing description shows the no_description string instead of an empty view.
			if (text == null)
				text = getString(R.string.no_description);
			descriptionText.setText(text);
		}
		
		// Fill in the artist
		TextView headingText = (TextView)findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		TextView valueText = (TextView)findViewById(R.id.artist_text);
		String artist = audioItem.artist != null ? audioItem.artist : "";
		// Heading, rule and value of the artist row are shown or hidden together.
		if (artist.length() > 0)
		{
			if (headingText != null)
				headingText.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (valueText != null)
			{
				valueText.setText(artist);
				valueText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (headingText != null)
				headingText.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (valueText != null)
				valueText.setVisibility(View.GONE);
		}
		if (audioItem != null)
		{
			// The status text comes from the cache first; the download bar stays only while this
			// URL is downloading; then the saved position is restored.
			updateCacheStatus(audioItem.uri);
			CacheState status = getCacheStatus(audioItem.uri);
			if (status != CacheState.DOWNLOADING)
				hideDownloadProgress();
			restoreCachedProgress(audioItem.uri);
		}
		// A known duration sets the total time text and the bar maximum in milliseconds;
		// bindSeekBar replaces it with the service's duration when the service is prepared on this
		// track.
		if (audioItem.durationSeconds > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.durationSeconds));
			
			SeekBar seekBar = getSeekBar();
			if (seekBar != null)
				seekBar.setMax(audioItem.durationSeconds * 1000);
		}
		updateGotoTrackItem();
		updateMenuItems();
		// Runs last, so the service's state for this playlist can replace the cached status and
		// position just shown.
		syncWithService();
		
		getActivityTitleForAnalytics();
		
		StringBuilder sb = new StringBuilder();
		sb.append("Podcast (").append(ActivityIds.getName(this, activityId)).append(")");
	}
	
	/**
	 * Keeps the lazily found controls consistent: when playing, the pause button shows and a tap
	 * on the button area pauses; otherwise play shows and a tap plays.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(time);
	}
	
	private void setTotalTimeText(String time)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(time);
	}
	
	/**
	 * Counts only an active download; queued entries are left out.
	 */
	private boolean isDownloading(final String url)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(url);
		return status == CacheState.DOWNLOADING;
	}

	/**
	 * A queued entry counts as in progress, so Cancel is offered for it too.
	 */
	private boolean isQueuedOrDownloading(final String url)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(url);
		return status == CacheState.QUEUED || 
			   status == CacheState.DOWNLOADING;
	}

	private boolean canStream(final String url)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(url);
		return status != CacheState.STREAMING &&
			   status != CacheState.DOWNLOADING &&
			   status != CacheState.DOWNLOADED &&
			   status != CacheState.PLAYING &&
			   status != CacheState.PAUSED;
	}

	/**
	 * A paused item may still be downloaded, unlike canStream, which also excludes PAUSED.
	 */
	private boolean canDownload(final String url)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(url);
		return status != CacheState.QUEUED &&
			   status != CacheState.DOWNLOADING &&
			   status != CacheState.DOWNLOADED &&
			   status != CacheState.PLAYING;
	}

	/**
	 * Returns the shown item's URI, or an empty string when no item is loaded.
	 */
	private String getCurrentSource()
	{
		String url = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				url = audioItem.uri;
		}
		return url;
	}
	
	/**
	 * Null or empty URLs never count as the shown episode.
	 */
	private boolean isCurrentItem(final String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentSource());
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * A URL the cache marks DOWNLOADED stays DOWNLOADED; NONE, or no cache service at all, yields
	 * the fallback.
	 */
	private CacheState resolveCacheStatus(String url, CacheState fallbackStatus)
	{
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : fallbackStatus;
	}
	
	private CacheState getCacheStatus(final String url)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(url);
		return CacheState.NONE;
	}
	
	/**
	 * Has no effect until the cache service is bound.
	 */
	private void updateCacheStatus(final String url)
	{
		if (audioCacheService != null)
		{
			CacheState cacheState = audioCacheService.getStatus(url);
			updateStatusText(cacheState);
		}
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its own label.
	 */
	private void updateStatusText(CacheState cacheState)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}
	
	/**
	 * Compares only the playlist's current index, without asking the service.
	 */
	private boolean isCurrentTrack()
	{
		boolean isCurrent = false;
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
			isCurrent = true;
		return isCurrent;
	}
	
	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		boolean isActive = false;
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()))
			isActive = true;
		return isActive;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean playing = false;
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex)
		{
			playing = true;
		}
		return playing;
	}
	
	/**
	 * Zero when the bar is not found.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}
	
	/**
	 * Each item is changed only when its visibility really changes, and the menu is invalidated
	 * once at the end only if something changed, so frequent progress broadcasts do not rebuild it
	 * every time.
	 */
	private void updateMenuItems()
	{
		final boolean isAudioCacheActive = audioCacheService != null && playlist != null;
		boolean downloadNeedsRefresh = false;
		final String url = getCurrentSource();
		if (isAudioCacheActive)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(url);

			if (downloadItem != null)
			{
				boolean download = false;
				if (isDownloadable && canDownload(url))
					download = true;
				if (download != downloadItem.isVisible())
				{
					downloadItem.setVisible(download);
					downloadNeedsRefresh = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean cancel = false;
				if (isDownloadable && isDownloading(url))
					cancel = true;
				if (cancel != cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(cancel);
					downloadNeedsRefresh = true;
				}
			}
			if (deleteItem != null)
			{
				boolean delete = false;
				if (audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentSource()))
					delete = true;
				if (delete != deleteItem.isVisible())
				{
					deleteItem.setVisible(delete);
					downloadNeedsRefresh = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				downloadNeedsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				downloadNeedsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				downloadNeedsRefresh = true;
			}
		}
		if (downloadNeedsRefresh)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * With no saved position the bar is reset to zero; without the cache service nothing changes.
	 */
	private void restoreCachedProgress(String url)
	{
		int progress = 0;
		if (audioCacheService != null)
		{
			progress = audioCacheService.getProgress(url);
			if (progress > 0)
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
			else
			{
				// A track with no saved position starts at 0:00, not where the bar stood for
				// the track shown before.
				resetProgress();
			}
		}
	}
	
	/**
	 * Applies the goto-current rule using isCurrentTrack, and invalidates the menu only when the
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentItem == null)
			return;
		boolean savedVisible = gotoCurrentItem.isVisible();
		boolean isVisible = false;
		if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
			isVisible = true;
		if (savedVisible != isVisible)
		{
			gotoCurrentItem.setVisible(isVisible);
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Skips an id already present, so repeated adds of the same entry leave one item.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
    }

	/**
	 * Finds the download bar lazily and hides it; no effect if the layout lacks it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentNavigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * A white background leaves the panels' colours as they are, while the text colour is always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != Color.WHITE)
		{
			layoutColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(layoutColor);
	
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(layoutColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * White text means the toolbar theme's text colour, converted for icons, is used; if the theme
	 * attribute is missing, themeColor keeps its previous value. Any other colour is used
	 * directly. The result tints the play and pause icons and the time, status, track and date
	 * texts.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == Color.WHITE)
		{
			int theme = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int themeTextColor = ThemeResolver.getTextColor(this, theme);
				textColor = ThemeResolver.toIconColor(themeTextColor);
				themeColor = textColor;
			}
		}
		else
			themeColor = textColor;
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(themeColor);
		text = (TextView)findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(themeColor);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(themeColor);
		text = (TextView)findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(themeColor);
		text = (TextView)findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(themeColor);
	}
	
	@Override
	public void onDelayedAdLoad()
	{		
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Also used after onStop has cleared seekBar, when it looks the bar up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	// Inner class for broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	/**
    	 * Dispatches on the action: state changes update controls and status, position updates
    	 * move the bar and save progress, track changes reload the screen, and errors set the
    	 * status.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
    	{
    		final String action = intent.getAction();
    		if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action))
    		{
    			// The state arrives as an enum constant name and is converted with valueOf below.
    			final String state = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
    			final int playerType = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
    			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app843183.extra.CURRENT_ITEM"); 

				// Verify that this intent is for the Podcast Episode activity
				boolean updateTrack = false;
	    		// Accepted only for player type 2, when the playlist's current index is the shown
	    		// track and the broadcast item is that same item; anything else resets the bar and
	    		// controls to not playing.
	    		if (playerType == 2 && 
    				playlist != null && 
    				currentItem != null && 
    				playlist.getCurrentIndex() == trackIndex)
    			{
    				if (currentItem.isSameAs(playlist.getCurrentItem()))
    					updateTrack = true;
    			}
    			if (updateTrack)
    			{
	       			AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	       			
	       			// Set when the status text is to be updated
	       			boolean areTheSame = true;
	       			updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
	       			CacheState cacheState = CacheState.NONE;
	    			if (playbackState == AudioService.PlaybackState.Playing)
	    			{
	    				bindSeekBar();
	    				stopBlink();
	    				String url = getCurrentSource();
	    				cacheState = resolveCacheStatus(url, CacheState.PLAYING);
	    			}
	    			else
	       			if (playbackState == AudioService.PlaybackState.Paused)
	       			{
	       				startBlink();

	       				// Put up a "Paused" status message
	       				cacheState = CacheState.PAUSED;
	       			}
	       			else
	       			if (playbackState == AudioService.PlaybackState.Stopped)
	       			{
						resetProgress();
	       				stopBlink();

	       				String url = getCurrentSource();
	       				cacheState = resolveCacheStatus(url, CacheState.STOPPED);
	       			}
	       			else
	    			if (playbackState == AudioService.PlaybackState.Preparing)
	        		{
	    				stopBlink();
		    			if (playlist != null)
		    			{
		    				AudioItem audioItem = playlist.getItem(trackIndex);
		    				if (audioItem != null && audioItem.isDownloadable())
		    				{
		    					if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))
		    						setStatusMessage(getString(R.string.buffering));
		    				}
		    			}
		    			// Preparing and unlisted states leave the status text as it is, so only
		    			// Playing, Paused and Stopped reach updateStatusText.
		    			areTheSame = false;
	        		}
	       			else
	       				areTheSame = false;
	       			
	       			if (areTheSame)
	       			{
	       				// Update the status text if cache state is assigned
	       				updateStatusText(cacheState);
	       				
	       				// A playing service can make the goto-current entry relevant, so it is
	       				// checked again.
	       				if (playbackState == AudioService.PlaybackState.Playing)
	       					updateGotoTrackItem();
	       			}
    			}
    			else
    			{
					// The broadcast concerns another track or player, so this screen shows its
					// episode as not playing.
					resetProgress();
					updateControlButtons(false);
					stopBlink();
    			}
    		}
    		else
    		if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action))
    		{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
    			// Matched by URL, so positions for other items are ignored.
    			if (isCurrentItem(url))
    			{
    				int position = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
    				SeekBar seekBar = getSeekBar();
    				if (seekBar != null)
    				{
        				seekBar.setProgress(position);
    					setCurrentTimeText(TimeFormatter.formatMillis(position));
    				}
            		
            		// Saving each update keeps the cache's progress current for the next visit.
            		if (audioCacheService != null)
            			audioCacheService.setProgress(url, position);
    			}
    			return;
    		}
    		else
    		if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    			// Nothing to update
    			return;
    		}
    		else
    		if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action))
    		{
				// The service moved to another track of this screen's playlist, so the screen
				// follows it. The same index is ignored to avoid reloading the views.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && audioService != null && audioService.getPlayerType() == 2 &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					loadTrack(newTrackIndex);
			}
    		else
    		if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action))
    		{
    			// Errors are shown only while the playback service is bound.
    			if (audioService != null)
	    			updateStatusText(CacheState.ERROR);
    		}
    	}
    }

    // Inner class for broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	/**
    	 * Each action is matched by FROM_URI against the shown episode; other downloads are
    	 * ignored.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
    	{
    		final String action = intent.getAction();
    		if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS".equals(action))
    		{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    	    	if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    	    	{
    	    		long progress = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", 0);
    	    		long total = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", 0);
    	    		// A known total gives an "x of y" message and a determinate bar; an unknown
    	    		// total of 0 gives only the bytes so far and leaves the bar as it was.
    	    		if (total > 0)
    	    		{
	    				String progressText = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
	    				setStatusMessage(progressText);
	    				
	    				// Byte counts go through bytesToProgress before use as int progress
	    				// values; the bar hides once the value reaches the maximum.
	    				int progressValue = TimeFormatter.bytesToProgress(progress);
	    				int maxProgress = TimeFormatter.bytesToProgress(total);
	    				if (downloadProgress == null)
	    					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    				if (downloadProgress != null)
	    				{
	    					downloadProgress.setMax(maxProgress);
	    					downloadProgress.setProgress(progressValue);
	    					downloadProgress.setVisibility(progressValue < maxProgress ? View.VISIBLE : View.GONE);
	    				}
    	    		}
    	    		else
    	    		{
    	    			String progressText = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
    	    			setStatusMessage(progressText);
    	    		}
    	    		updateMenuItems();
    	    	}
    		}
    		else
    		if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
    			// A cancelled download clears the progress bar and restores the menus for the
    			// shown URL.
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    			if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    			{
	    			updateStatusText(CacheState.CANCELLED);
	    			hideDownloadProgress();
					updateMenuItems();
    			}
    		}
    		else
    		if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR".equals(action))
    		{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    			if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    			{
	    			String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
	    			// A supplied message is shown inside error_message; otherwise the generic
	    			// ERROR label is used.
	    			if (errorMessage != null && errorMessage.length() > 0)
	    				setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    			else
	    				updateStatusText(CacheState.ERROR);
	    			hideDownloadProgress();
					updateMenuItems();
    			}
    		}
    	}
    }

    // Inner class for broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	/**
    	 * Reacts to cache service events for the shown URL; LOADED events for either of the two
    	 * cache files refresh the menus.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
    	{
    		final String action = intent.getAction();
    		if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action))
    		{
    			String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
    			if (file != null)
    			{
    				if (file.equals("audio_cache.dat") ||
    					file.equals("Podcast39972_cache.dat"))
    				{
						updateMenuItems();
    				}
    			}
    		}	
    		else
    		if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING".equals(action))
    		{
    			// Menus are refreshed so Cancel can appear once this URL starts downloading.
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    			if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    				updateMenuItems();
    		}
    		else
       		if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action) ||
       			"com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
       		{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    			if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    			{
					hideDownloadProgress();
					updateMenuItems();
    				updateStatusText(CacheState.DOWNLOADED);
    				
    				// Store the current position along with the downloaded status
    				if (url != null && audioCacheService != null && playlist != null)
    				{
    					// -1 marks "no position known". Unless the audio service is on this item, only
    					// the status changes and the stored progress is left as it was.
    					int currentProgress = -1;
	    				// Only when the playback service's current item is this URL is its live
	    				// position saved together with the DOWNLOADED status.
	    				if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri))
	    					currentProgress = audioService.getPosition();
	    				if (currentProgress != -1)
	    					audioCacheService.setProgressAndStatus(url, currentProgress, CacheState.DOWNLOADED);
	    				else
	    					audioCacheService.setStatus(url, CacheState.DOWNLOADED);
    				}
    			}
    		}
        	else
        	if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action))
        	{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
    			if (url != null && url.length() > 0 && url.equals(getCurrentSource()))
    			{
    				setStatusMessage(context.getString(R.string.status_deleted));

    				// Delay the status change back to the current state by a few seconds
    				if (handler != null)
    				{
					    // The deleted message stays for 4.5 seconds; then the status is rebuilt
					    // from the service's play state or, failing that, the cache status, and
					    // the menus are refreshed.
					    handler.postDelayed(new Runnable()
					    {
					        @Override
					        public final void run()
					        {
					    		if (audioService != null)
					    		{
					    			if (audioService.isPlaying())
					    				updateStatusText(CacheState.PLAYING);
					    			else
					    			if (audioService.isPaused())
					    				updateStatusText(CacheState.PAUSED);
					    			else
					    			if (audioCacheService != null)
					    				updateStatusText(audioCacheService.getStatus(getCurrentSource()));
					    		}
					    		else
					    		if (audioCacheService != null)
					    			updateStatusText(audioCacheService.getStatus(getCurrentSource()));
								updateMenuItems();
					        }
					    }, 4500);
    				}
    				
    				// The toast uses the activity as context, so it is shown even though the
    				// status text will change back.
    				Toast toast = Toast.makeText(Podcast39972_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
    				toast.show();
    			}
        	}
        	else
        	if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action))
        	{
       			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
       			// Cancellations from the cache service update status and menus only for the shown
       			// URL.
       			if (url != null && url.length() > 0)
       			{
       				if (url.equals(getCurrentSource()))
       				{
       					updateStatusText(CacheState.CANCELLED);
       					updateMenuItems();
       				}
       			}
        	}
        	else
          	if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action))
          	{
    			final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
       			if (url != null && url.length() > 0)
       			{
       				if (url.equals(getCurrentSource()))
       				{
	        			String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
	        			if (errorMessage != null && errorMessage.length() > 0)
	        				setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        			else
        					updateStatusText(CacheState.ERROR);
        				updateMenuItems();
       				}
       			}
          	}
          	else
          	if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action))
          	{
        		// Status changes carry the URL in the FILE extra, unlike the other cache events,
        		// which use FROM_URI.
        		final String url = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
        		if (url != null && url.length() > 0)
        		{
        			if (url.equals(getCurrentSource()))
        			{
                		String stateName = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATUS");
        				if (stateName != null)
        				{
		                	// The status name is turned back into a CacheState with valueOf before
		                	// the text and menus are updated.
		                	CacheState status = CacheState.valueOf(stateName);
        					updateStatusText(status);
        					updateMenuItems();
           				}
        			}
        		}
          	}
        }
    }
}
