/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stream,
 * download, cancel or delete its audio through buttons, the options menu and a long-press context
 * menu. onStart picks the playlist and track, binds the audio player and audio cache services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers. loadTrack fills the views for currentTrackIndex, and later updates to
 * the seek bar, status text, play/pause buttons and menus check broadcast or service data against
 * that index and its URL. Commands go to the bound service objects when present, otherwise as
 * service intents.
 */
package com.mivorio.dev603083.app843183;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import com.mivorio.dev603083.app843183.AudioService.PlaybackState;
import com.mivorio.dev603083.app843183.CacheItem.CacheState;

import java.util.Date;

public class Podcast39973_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this activity. When false, the context menu omits both download
	 * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	static private boolean downloadEnabled = true;
	/**
	 * One helper serves all instances; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	static private NavigationHelper navigationHelper = new NavigationHelper();
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Resolved once in onCreate from the activity's name; -1 until then.
	 */
	int activityId = -1;
	/**
	 * Supplied by Podcast39973_PlaylistManager or adopted from the audio service. It is null until
	 * one of those provides it, so every UI update checks it for null first.
	 */
	private Playlist playlist;
	/**
	 * Index of the displayed episode in playlist, or -1 before loadTrack has accepted one. It
	 * survives recreation under the "Track" key.
	 */
	private int currentTrackIndex = -1;
	/**
	 * These menu items are looked up in each onCreateOptionsMenu and stay null until the menu
	 * exists, so every visibility update checks them for null.
	 */
	private MenuItem gotoTrackItem;
	/**
	 * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar or
	 * removed.
	 */
	private boolean showShareItem = true;

	private FileDownloaderReceiver fileDownloaderReceiver;
	
    /**
     * Looked up lazily. onStop clears it, so the next use finds the view again.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
	
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	private AudioCacheService audioCacheService;
	/**
	 * cacheBinding is set when onStart calls bindService, and cacheBound is set in
	 * onServiceConnected even if the binder's reference is empty. onStop unbinds when either flag
	 * is set and clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private AudioService audioService;
	/**
	 * audioBound is set only when the binder yields a live AudioService. startAudioIntent also
	 * sets audioBinding, so onStop unbinds whenever either flag is up.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private AudioServiceReceiver audioServiceReceiver;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private int toolbarColor;

	/**
	 * Used by the play button and context entry 15. onStart overwrites this STREAM default with
	 * the preference on every start.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Main-thread handler that restores the status text some seconds after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tint for the control icons and texts. applyToolbarColor replaces it with the swatch color or
	 * the theme color when one is available; otherwise this starting value stays.
	 */
	private int toolbarIconColor = 0xdfffffff;

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means no background swatch, so the controls and header keep their layout colors, but
		// the icon tint is still applied below.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(iconColor);
	}

	private void applyToolbarColor(int iconColor) {
		// -1 asks for the tint to be derived from the toolbar theme's text color. If the theme
		// attribute resolves to 0, the previous toolbarIconColor is kept.
		if (iconColor == -1) {
			int toolbarThemeId = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				iconColor = ThemeResolver.toIconColor(ThemeResolver.getTextColor(this, toolbarThemeId));
				this.toolbarIconColor = iconColor;
			}
		}
		else {
			this.toolbarIconColor = iconColor;
		}

		// Each view is looked up on every call and skipped when the layout has no view with that
		// id.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = this.getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers, and by onStop to unregister them.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast39973_activity_title);
		
		// The episode controls are inflated into the music_controls stub. When no view has that
		// id, nothing is inflated and later lookups of control views return null, which every user
		// checks.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			musicStub.setInflatedId(View.NO_ID);
			View v = musicStub.inflate();
			if (v == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the surrounding buttons area all open the context menu on long press.
		// Play and pause get their click listeners here; the buttons area gets its click listener
		// from updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up only once per instance.
		if (activityId == -1) {
			activityId = ActivityIds.getId(this, "com.mivorio.dev603083.app843183.Podcast39973");
		}
		
		// The index saved by onSaveInstanceState comes back here, and onStart loads it once it
		// holds a playlist.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}				
		
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39973_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 tints the controls from the toolbar theme; onToolbarSwatchReady can later
		// replace that color with the swatch color.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate; -1 is stored when no track is loaded.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Ids 11 to 19 match the entries added in onCreateContextMenu. For download and delete, an
	 * unbound cache service is replaced by a service intent. Cancel, pause, stop and rewind do
	 * nothing without the services they need. Cases that break out of the switch reach the shared
	 * return true at the bottom.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case 11: //MENU_DOWNLOAD_AND_PLAY:
			{
				// Download-and-play builds a PendingIntent for this playlist, index and title,
				// which the cache service receives for autoplay. A fresh request code keeps it
				// distinct from earlier pending intents whose intents are otherwise equal.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodeGenerator.next();
						PendingIntent pendingIntent = Podcast39973.createPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentItemUrl(), false, true, pendingIntent);
						}
						else {
							// When the cache service is unbound, the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY true and the pending intent.
							// startService also creates the service if it is not running.
							intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
							intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item at currentTrackIndex, so nothing is
				// started.
				return true;
			}
		case 12: //MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentItemUrl(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		case 13: //MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; it has no intent fallback.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;
			
		case 14: //MENU_STREAM:
			{
				// Stream forces STREAM mode regardless of the preference, while Play uses the mode
				// loaded in onStart.
				startPlayback(PlayMode.STREAM);
			}
			break;

		case 15: //MENU_PLAY:
			{
				startPlayback(playMode);
			}
			break;
				
		case 16: //MENU_PAUSE:
			// Pause applies only while the service is on the displayed track.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
			
		case 17: //MENU_STOP:
			// Stop applies whenever the service holds this playlist, whichever of its tracks is
			// playing.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
			
		case 18: //MENU_REWIND:
			// Rewind seeks the player to 0 and clears the saved progress of the playlist's current
			// item, which can differ from the displayed track. The seek bar is reset only when the
			// displayed track is the one in the player.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
						
		case 19: //MENU_DELETE:
			// Delete follows the same bound-or-intent pattern as download, using the DELETE
			// action.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentItemUrl());
			}
			else {
				intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Adds the entry only when the menu has no item with that id yet, so each id appears at most
	 * once. Group and order are both 0, so entries keep the order in which they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Entries are built only when both the cache service and a playlist exist; otherwise the
		// menu shows just its header. The first branch covers a downloadable episode that is not
		// cached yet, and the else branch covers cached or non-downloadable ones.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentItemUrl())) {
				// The download entries need downloads enabled and a cache state that allows a new
				// download. Cancel appears only while the file is queued or downloading.
				if (downloadEnabled && canDownload(getCurrentItemUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentItemUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String url = getCurrentItemUrl();
				CacheState state;
				// Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED, CANCELLED or ERROR.
				boolean canStream = audioCacheService != null
						&& (state = audioCacheService.getStatus(url)) != CacheState.STREAMING
						&& state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING && state != CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no audio service, isCurrentTrackActive is false, so this branch adds only
				// Play.
				if (audioService == null) {
					if (isCurrentTrackActive() && audioService.isPlaying()) {
					}
					else {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// Play is offered unless this track is playing, Pause only while it plays, and
					// Stop while it plays or is paused.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
					}
					else {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears whenever the bar is past 0, including a saved position restored for a
			// track that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isDownloaded(getCurrentItemUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The four items are kept so that later calls can toggle their visibility outside the menu
	    // callbacks.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    // When kept, share is always shown as a toolbar action with the share icon; otherwise it
	    // is removed from the inflated menu.
	    if (showShareItem) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Compares the current and wanted visibility and invalidates the menu only on a change, which
	 * avoids repeated redraws. Wanted means the service holds this playlist and the playlist's
	 * current index differs from the displayed one. The invalidation reruns onPrepareOptionsMenu,
	 * which recomputes the visibility by its own rule.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track shows when the service holds this playlist and its current index names
		// another track. For example, with the service on index 3 and index 5 displayed, the item
		// is visible and choosing it loads index 3.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean visible = isServicePlaylist && index != -1 && index != currentTrackIndex;
				gotoTrackItem.setVisible(visible);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

	    // With downloads enabled and both the cache service and playlist present, download shows
	    // while the item is downloadable, not cached and in a state that allows downloading.
	    // Cancel shows while the file is queued or downloading, and delete shows once it is
	    // cached. In every other case all three items are hidden.
	    if (downloadEnabled && audioCacheService != null && playlist != null) {
	    	String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}
	    	if (deleteItem != null) {
	    		deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentItemUrl()));
	    	}
	    }
    	else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
	    	if (deleteItem != null) {
	    		deleteItem.setVisible(false);
	    	}
    	}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
	    switch (item.getItemId()) {
	    // Delete, download and cancel behave like context entries 19, 12 and 13.
	    case R.id.delete:
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteCachedFile(getCurrentItemUrl());
	    	}
	    	else {
				intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
				startService(intent);
	    	}
	    	return true;
	    	
	    case R.id.download:
	    	if (audioCacheService != null) {
	    		audioCacheService.download(getCurrentItemUrl(), false);
	    	}
	    	else {
				intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
				startService(intent);
	    	}
	    	return true;
	    	
	    case R.id.cancel_download:
	    	if (audioCacheService != null) {
	    		audioCacheService.cancelDownload(getCurrentItemUrl());
	    	}
	    	return true;
	    	
	    // Loads the playlist's current index into this screen, or explains with a toast why no
	    // track can be loaded.
	    case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
					return true;
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			
	    // Same behavior as context entry 18.
	    case R.id.rewind:
	    	if (isPlaylistActive()) {
	    		audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
	    	}
	    	return true;

	    case R.id.stop:
	    	if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
	    	}
	    	return true;
	    	
	    // Builds "title (author, artist, date) uri" from whichever of author, artist and date are
	    // present. For example, title T with author A and artist B but no date gives "T (A, B)
	    // uri". Falls out of the switch so that the shared startActivity below sends it.
	    case R.id.share:
	    {
	    	String itemText = "";
	    	// The activity title is used only when there is no playlist. With a playlist, itemText
	    	// replaces it, and itemText stays empty when no item exists at currentTrackIndex.
	    	String shareText = getTitle().toString();
			
			if (playlist != null) {
				AudioItem shareItem = playlist.getItem(currentTrackIndex);
				if (shareItem != null) {
					String name = shareItem.title;

					String author = shareItem.author;
					String artist = shareItem.artist;
					String pubDate = shareItem.date;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasAuthor || hasArtist || hasDate) {
						name += " (";
						if (hasAuthor) {
							name += author;
							if (hasArtist) {
								name += ", " + artist;
							}
							if (hasDate) {
								// A date that DateParser cannot read is left out instead of being
								// shown raw.
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else {
							if (hasArtist) {
								name += artist;
								if (hasDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									name += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						
						name += ")";
					}

					name += " ";
					name += shareItem.uri;
					itemText = name;
				}
				shareText = itemText;
			}		   
			
			// A plain-text ACTION_SEND whose text is wrapped in the listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			break;
	    }

	    case R.id.preferences:
    		// onStart reloads the default play mode, so a changed preference takes effect the next
    		// time this activity is started.
    		intent = new Intent(Podcast39973_Episode.this, PodcastPreferences.class);
	    	break;
	    	
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    
		startActivity(intent);
		return true;
	}
	
	/**
	 * A click plays the displayed track in the current playMode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * A click pauses only if the player is on the displayed track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Kept as fields so updatePlayPauseButtons can swap the buttons area's click listener between
	 * these two instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(); 
	private PauseClickListener pauseClickListener = new PauseClickListener(); 

	/**
	 * The stored intent is replaced so that later getIntent calls see the new TRACK_INDEX. The
	 * playlist is swapped only when the manager has one, and a missing index (-1) keeps the
	 * displayed track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast39973_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched only when none is held, so one adopted from the service or set
		// by onNewIntent survives a stop and restart. A previously loaded index takes priority
		// over the launching intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast39973_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start so that a preference changed elsewhere applies here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag prevents a second bind while one is pending. onStop unbinds and clears
		// both flags.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. If it is still bound, the cache files are switched and merged here, as
		// onServiceConnected does on the first bind.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast39973_cache.dat");
		}
		
		// Each receiver is registered once per start and nulled in onStop, so the null checks
		// prevent double registration. Through LocalBroadcastManager, only broadcasts sent within
		// this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new FileDownloaderReceiver();
		    localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		    localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// With no audio service yet, this call only looks up the seek bar; the audio connection
		// calls it again once the service is bound.
		updateSeekBar();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef. An empty reference leaves
			// audioBound false and changes nothing else.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioBound = true;
			
			updateSeekBar();
			
			// Reconciles playlists. An empty service takes this one. A service already on the same
			// playlist shares its object with this screen. A different playlist is replaced only
			// when it is not preparing, playing or paused.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else {
						if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// Resumes the blinking time display when the player is paused on the displayed
				// track.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
			else {
				// With no playlist yet, the service's playlist is adopted when it is non-empty,
				// belongs to player type 2 and names this class as owner, either exactly or by
				// containing the hint. Its current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = getClass().getName();
					if (activityName.equals(servicePlaylist.ownerClassName) || activityName.contains(servicePlaylist.ownerClassHint)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference is empty, which still lets onStop unbind.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Switches the service to audio_cache.dat and merges this podcast's cache file
				// into it before any status or progress is read below.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast39973_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// With no audio service the lists count as equal, but onCurrentTrack stays
						// false, so the saved progress is restored. Only a service already on this
						// track keeps its live position instead.
						boolean playListsEqual = audioService == null || playlist.isSamePlaylist(audioService.getPlaylist());
						boolean onCurrentTrack = playListsEqual && audioService != null && audioService.trackIndex == currentTrackIndex;
						if (!onCurrentTrack) {
							restoreProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		
		// Saving runs first, while audioCacheService still refers to the bound service; the
		// reference is set to null just below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbinding while only a bind is pending drops that connection. Both flags and the
		// reference are cleared so that onStart binds again.
		if (audioBound || audioBinding) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cleared so the next lookup finds these views again.
		statusView = null;
		seekBar = null;
	}
	
	/**
	 * Visibility the next blink tick applies; it flips after each tick.
	 */
	private boolean blinkVisible;
	
	// Toggles the current time display on each tick while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the timer and forces the time visible, so a stop in mid-blink does not leave it
	 * hidden. Does nothing while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes the bar once per second while the player plays. It stops reposting when playback
	 * pauses and exits at once when the player is neither playing nor paused. Only the displayed
	 * track moves the bar, but polling continues while another track of the player plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (!audioService.isPlaying() && !audioService.isPaused()) {
					return;
				}
				
				boolean playListsEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean onCurrentTrack = playListsEqual && audioService.trackIndex == currentTrackIndex;
				if (onCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also requires the service to be on the displayed index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
	}

	/**
	 * Compares against the playlist's own current index, with no service involved.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheState.NONE;
	}

	/**
	 * Keeps any known cache state and falls back to defaultValue only for NONE. For example, a
	 * DOWNLOADED file stays DOWNLOADED during playback, while an uncached one shows PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultValue) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		return state != CacheState.NONE ? state : defaultValue;
	}
	
	/**
	 * Only DOWNLOADING counts here; QUEUED does not.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getStatus(uri);
		return state == CacheState.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getStatus(uri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	
	/**
	 * False without a cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING allows a download, so NONE, CANCELLED, ERROR and PAUSED do.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getStatus(uri);
		return !(state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING);
	}
	
	/**
	 * Null or empty URIs never match, and a non-empty URI cannot match the empty URL returned when
	 * no item is loaded.
	 */
	private boolean isCurrentItem(String uri) {
		if (uri != null && uri.length() > 0) {
			String url = getCurrentItemUrl();
			return uri.equals(url);
		}
		return false;
	}

	/**
	 * Current bar position in milliseconds, or 0 when there is no bar; startPlayback sends it as
	 * SEEK_TO.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39973_activity_title);
	}


	/**
	 * Acts only when the service is on this playlist and the displayed track. The cache status is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
        if (audioService != null && playlist != null) {
	        boolean playListsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean onCurrentTrack = playListsEqual && audioService.trackIndex == currentTrackIndex;
			if (onCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentItemUrl(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
        }
		
	}
	
	/**
	 * Does nothing without a playlist or a valid index. A bound service receives this playlist
	 * first, so TRACK_INDEX in the PLAY intent refers to it. Each PLAY carries the bar position as
	 * SEEK_TO and also stores it as the track's saved progress.
	 */
	private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
        	return;
        }
        
        if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
        }
        
        AudioItem item = playlist.getItem(currentTrackIndex);
 		
		if (item != null) {
        	// Local or empty items go straight to the player. Items that are neither these nor
        	// non-live downloadable ones are not started by this method.
        	if (item.isLocalFile() || item.isAsset()) {
				Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
				int seekProgress = getSeekProgress();
				intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekProgress);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekProgress);
				}
				showCacheStatus(CacheState.PLAYING);
				startAudioIntent(intent);
        	}
        	else if (!item.isLiveStream() && item.isDownloadable()) {
        		if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
						int seekProgress = getSeekProgress();
						intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekProgress);
						audioCacheService.setProgress(item.uri, seekProgress);
				        // Shows STREAMING when the player is already streaming this very item,
				        // otherwise PLAYING.
				        CacheState state = audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
						showCacheStatus(state);
						startAudioIntent(intent);
        			}
					else {
						// For an uncached track, STREAM mode plays from the network. The shown
						// state is PLAYING only when the player is on this item and playing from
						// cache, otherwise STREAMING.
						if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
							int seekProgress = getSeekProgress();
							intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekProgress);
							audioCacheService.setProgress(item.uri, seekProgress);
					        CacheState state = audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING;
							showCacheStatus(state);
							startAudioIntent(intent);
						}
						else {
							// Any other mode downloads first. The saved progress is set to the bar
							// position and download(uri, true) is requested. Missing external
							// storage or a refused start is reported by toast, and a state that
							// forbids downloading does nothing.
							if (canDownload(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									if (!StorageUtils.isExternalStorageMounted()) {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
									else {
										audioCacheService.setProgress(item.uri, getSeekProgress());
										boolean started = audioCacheService.download(uri, true);
										if (!started) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
        		}
				else {
					// Downloadable non-live items need the cache service even for streaming, so an
					// unbound cache leads to this toast.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
        	}
 		}
	}
	
	/**
	 * Shows the item at trackIndex and makes it current. An index with no item leaves
	 * currentTrackIndex and all views unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String relTime = "";
				// The date is shown relative to now, in minute steps with abbreviations. A date
				// that does not parse is shown as its raw text.
				if (item != null && item.date != null && item.date.length() > 0) {					
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						relTime = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						relTime = item.date;
					}
				}
				
				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}

				view = (TextView) findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) { 
					// The position is shown one-based. For example, index 0 in a 12-item playlist
					// fills x_of_y with 1 and 12.
					String text = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.date_text);
				if (relTime != null && relTime.length() > 0) {
					if (view != null) {
						view.setText(relTime);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					view.setText(description);
				}
				
				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				view = (TextView) findViewById(R.id.artist_text);
				// The artist heading, divider and text show or hide together, depending on whether
				// the artist is non-empty.
				String artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(item.uri);				
				// The download bar stays only while this track is downloading; PROGRESS broadcasts
				// show it again.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// A saved position above 0 moves the bar; otherwise the bar goes back to 0.
				restoreProgress(item.uri);

				// Metadata duration sets the bar in milliseconds, so 1800 seconds gives a max of
				// 1,800,000. updateSeekBar replaces it with the player's duration once the player
				// is prepared on this track.
				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				
				// Menu visibility, buttons and status then follow the newly loaded track.
				updateGotoTrackItem();
				updateMenuItems();
				updatePlaybackState();

				getActivityTitleForAnalytics();
				String activityName = "Podcast (" + ActivityIds.getName(this, activityId) + ")";
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(uri);
			showCacheStatus(state);
		}
	}

	/**
	 * Returns "" rather than null when nothing is loaded, so equals comparisons with broadcast
	 * URIs simply fail.
	 */
	private String getCurrentItemUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Changes only the items whose visibility differs and invalidates the menu once if any
	 * changed, so it can be called on every broadcast. Here cancel follows the DOWNLOADING state
	 * alone.
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
	    	String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url);
			boolean requestUpdate = false;
			if (downloadItem != null) {
	    		boolean visible = downloadItem.isVisible();
	    		boolean shouldBeVisible = downloadable && canDownload(url); 
	    		if (visible != shouldBeVisible) {
	    			downloadItem.setVisible(shouldBeVisible);
	    			requestUpdate = true;
	    		}
			}
			if (cancelDownloadItem != null) {
	    		boolean visible = cancelDownloadItem.isVisible();
	    		boolean shouldBeVisible = downloadable && isDownloading(url); 
    			if (visible != shouldBeVisible) {
	    			cancelDownloadItem.setVisible(shouldBeVisible);
	    			requestUpdate = true;
	    		}
			}
	    	if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentItemUrl());
	    		if (visible != shouldBeVisible) {
	    			deleteItem.setVisible(shouldBeVisible);
	    			requestUpdate = true;
	    		}
	    	}
	    	if (requestUpdate) {
				supportInvalidateOptionsMenu();
	    	}
		}
		else {
			// Without a cache service or playlist, all three items are hidden.
			boolean requestUpdate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requestUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requestUpdate = true;
			}
	    	if (deleteItem != null && deleteItem.isVisible()) {
	    		deleteItem.setVisible(false);
	    		requestUpdate = true;
	    	}
	    	if (requestUpdate) {
				supportInvalidateOptionsMenu();
	    	}
		}
	}
	
	/**
	 * Looks up the bar lazily and hides it; a missing view is ignored.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Reacts only to downloader broadcasts for the displayed episode, matching FROM_URI against
	 * the current item URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent in) {
			String fromUri;
			String action = in.getAction();
			if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						long position = in.getLongExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", 0);
						long total = in.getLongExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows bytes of total and the bar fills,
						// hiding once progress reaches the total. An unknown total (0) shows only
						// the byte count.
						if (total > 0) {
							String text = TimeFormatter.formatByteProgress(context, position, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(text);

							int intProgress = TimeFormatter.bytesToProgress(position);
							int intTotal = TimeFormatter.bytesToProgress(total);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(intTotal);
								downloadProgress.setProgress(intProgress);
								int visibility = intProgress < intTotal ? View.VISIBLE : View.GONE;
								downloadProgress.setVisibility(visibility);
							}
						}
						else {
							String text = TimeFormatter.formatByteCount(context, position, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(text);
						}						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						// A non-empty error message goes into the status text; otherwise the
						// generic ERROR label is shown.
						String errorMessage = in.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(text);
						}
						else {
							showCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Follows the audio player's broadcasts. Each branch first checks that the broadcast concerns
	 * the displayed track or this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent in) {
			String action = in.getAction();
			final String fileUrl;
			if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = in.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
				int playerType = in.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
				AudioItem item = in.getParcelableExtra("com.mivorio.dev603083.app843183.extra.CURRENT_ITEM");
				// Acts only for player type 2 when the playlist's current index is the displayed
				// one and the broadcast item equals that current item. Otherwise the screen resets
				// to 0:00, shows the play button and stops blinking. stateText must name a
				// PlaybackState constant, or valueOf throws.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrackIndex && item.isSameAs(playlist.getCurrentItem())) {
					PlaybackState state = PlaybackState.valueOf(stateText);
					boolean playing = state == PlaybackState.Playing;
					updatePlayPauseButtons(playing); 
				
					CacheState cacheState = CacheState.NONE;
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						cacheState = resolveCacheState(getCurrentItemUrl(), CacheState.PLAYING);
					}
					else if (state == PlaybackState.Paused) {
						startBlinking();
						cacheState = CacheState.PAUSED;
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						cacheState = resolveCacheState(getCurrentItemUrl(), CacheState.STOPPED);
					}
					else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(currentTrackIndex);
							if (shownItem != null && shownItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(shownItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						// Returns before showCacheStatus so the buffering text stays visible.
						// States other than the four handled change only the buttons.
						return;
					}
					else {
						return;
					}
					
					showCacheStatus(cacheState);
					
					if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
						updateGotoTrackItem();						
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action)) {
				fileUrl = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
				// Position updates for the displayed file move the bar and also become that file's
				// saved progress.
				if (fileUrl != null && isCurrentItem(fileUrl)) {
					int progress = in.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUrl, progress);
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = in.getIntExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", -1);
				// A track index equal to the displayed one, or one of another playlist, is not
				// loaded.
				if (trackIndex != currentTrackIndex && audioService != null && audioService.getPlayerType() == 2
						&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action)) {
				// Errors change the status only while an audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * The buttons area's click pauses while playing and plays otherwise, matching which of the two
	 * buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Lazy lookup shared by most users of the bar; onStop clears the field so the bar is found
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The intent is started first. If the service is not bound yet, binding with the same intent
	 * leads to a connection callback that refreshes the bar; otherwise the bar is refreshed right
	 * away.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Always looks up the bar again. With the player prepared on the displayed track, max,
	 * position and total time come from the player, and polling starts while it plays. Otherwise
	 * the saved cache progress is shown. Without an audio service, the bar is left unchanged.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null) {
			boolean playListsEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean onCurrentTrack = playListsEqual && audioService.trackIndex == currentTrackIndex;
			if (audioService.isPrepared() && onCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				String time;
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					time = TimeFormatter.formatMillis(progress);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				
				setCurrentTime(time);
				
				int duration = audioService.getDuration();
				if (duration > 0) {
					time = TimeFormatter.formatMillis(duration);
				}
				else {
					time = "0:00";
				}
				
				setTotalTime(time);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					String time;
					if (progress > 0) {
						seekBar.setProgress(progress);
						time = TimeFormatter.formatMillis(progress);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					
					setCurrentTime(time);
				}
				else {
					seekBar.setProgress(0);
				}
			}
			
			// The listener is installed only once the audio service exists. A user drag seeks the
			// player only on the displayed track, but it always updates the time text and the
			// saved progress for this URL.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playListsEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean onCurrentTrack = playListsEqual && audioService.trackIndex == currentTrackIndex;
						if (onCurrentTrack) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatMillis(progress));
						
						String url = getCurrentItemUrl();
						if (audioCacheService != null) {
							audioCacheService.setProgress(url, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
			});
			
			// Pause shows only while the player plays the displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && onCurrentTrack);
		}
	}
	
	/**
	 * Does nothing without the cache service; a positive saved position moves the bar and time
	 * text.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
			else {
				// A track with no saved position starts at 0:00, not where the bar stood for
				// the track shown before.
				resetProgress();
			}
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}
		
	/**
	 * Maps the player's state to buttons, blinking and status in the same way as the STATE_CHANGED
	 * broadcast, reading the state from the service directly.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			CacheState cacheState = CacheState.NONE;
			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentItemUrl(), CacheState.PLAYING);
			}
			else if (state == PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheState.PAUSED;
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentItemUrl(), CacheState.STOPPED);
			}
			else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null && item.isDownloadable()) {
						if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			else {
				return;
			}
			showCacheStatus(cacheState);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void showCacheStatus(CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Follows the cache service's broadcasts for the displayed episode. LOADED instead matches the
	 * two cache file names that this activity switches to and merges.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent in) {
			String action = in.getAction();
			String fromUri;
			if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39973_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menus
				// refresh, and DOWNLOADED is stored together with the player's position when the
				// player is on this item.
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheState.DOWNLOADED);
						if (fromUri != null) {
							if (audioCacheService != null) {
								if (playlist != null) {
									int position = -1;
									if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
										position = audioService.getPosition();
									}
									// -1 means no audio service is bound on this item, so only the
									// status is stored.
									if (position != -1) {
										audioCacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows the deleted message at once. After 4500 ms it is replaced by the player's
				// state or the cache status, and the menus are refreshed.
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
										}
										else if (audioCacheService != null) {
											CacheState state = audioCacheService.getStatus(getCurrentItemUrl());
											showCacheStatus(state);
										}
									}
									else {
										if (audioCacheService != null) {
											CacheState state = audioCacheService.getStatus(getCurrentItemUrl());
											showCacheStatus(state);
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast39973_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						String errorMessage = in.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(text);
						}
						else {
							showCacheStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI, and its
				// STATUS must name a CacheState constant.
				fromUri = in.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUrl())) {
						String stateText = in.getStringExtra("com.mivorio.dev603083.app843183.extra.STATUS");
						if (stateText != null) {
							CacheState cacheState = CacheState.valueOf(stateText);
							showCacheStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
