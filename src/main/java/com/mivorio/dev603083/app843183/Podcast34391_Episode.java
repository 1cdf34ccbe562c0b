/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. It
 * binds to AudioService for playback and to AudioCacheService for downloads, saved positions and
 * per-item cache status. Both bindings are made in onStart and released in onStop. Three local
 * broadcast receivers, registered over the same span, keep the seek bar, status text, play/pause
 * buttons and download menu items in step with what the services report. showTrack draws the item
 * at trackIndex and is the refresh path most events lead to. The playlist, trackIndex and the two
 * service references are shared by every handler, and startPlayback chooses between local, cached,
 * streamed or download-first playback.
 */
package com.mivorio.dev603083.app843183;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

import java.util.Date;

public class Podcast34391_Episode extends MivorioActivity {

	/**
	 * The receivers below match broadcasts only by these exact action strings, and the extras are
	 * read back under these keys, so each value has to equal what the services send and expect.
	 * Several keys share one value: the cache service and file downloader FROM_URI keys both
	 * resolve to PACKAGE_NAME + ".extra.FROM_URI", and their ERROR_MESSAGE keys also coincide.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev603083.app843183";
	private static final String AUDIO_SERVICE_ACTION_START = PACKAGE_NAME + ".audio.action.START";
	private static final String AUDIO_SERVICE_ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
	private static final String AUDIO_SERVICE_ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
	private static final String AUDIO_SERVICE_ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
	private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	private static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
	private static final String AUDIO_SERVICE_EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
	private static final String AUDIO_SERVICE_EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
	private static final String AUDIO_SERVICE_EXTRA_CURRENT_ITEM = PACKAGE_NAME + ".extra.CURRENT_ITEM";
	private static final String AUDIO_SERVICE_EXTRA_SEEK_TO = PACKAGE_NAME + ".extra.SEEK_TO";
	private static final String AUDIO_SERVICE_EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
	private static final String AUDIO_SERVICE_EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
	private static final String AUDIO_CACHE_SERVICE_ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
	private static final String AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_SERVICE_ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
	private static final String AUDIO_CACHE_SERVICE_BROADCAST_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
	private static final String AUDIO_CACHE_SERVICE_EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
	private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
	private static final String FILE_DOWNLOADER_BROADCAST_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
	private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
	private static final String FILE_DOWNLOADER_EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	private static final String FILE_DOWNLOADER_EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
	private static final String FILE_DOWNLOADER_EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
	private static final String FILE_DOWNLOADER_EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
	/**
	 * Shared by every instance. It gates the download entries in both the context menu and the
	 * options menu; when false, onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper that answers isParentReachable for this screen under the "material" key.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	/**
	 * Cache index files. Each time the cache service connects, and on each onStart while it is
	 * still bound, the service switches to CACHE_FILE_NAME and then merges
	 * PODCAST34391_CACHE_FILE_NAME into it. The LOADED broadcast is handled only for these two
	 * names.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String PODCAST34391_CACHE_FILE_NAME = "Podcast34391_cache.dat";
	// Player type used by the audio service for this kind of activity
	private static final int PLAYER_TYPE_EPISODE = 2;
	/**
	 * Context menu item ids, kept apart from the options menu resource ids. addMenuItemIfMissing
	 * adds each one only when the menu does not already hold that id.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * Each receiver field is non-null only between onStart and onStop. A null field means the
	 * receiver is not registered, which lets onStart avoid registering it twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * The bound flags turn true in onServiceConnected. The requested flags turn true as soon as
	 * bindService is called. onStop unbinds when either flag is set, so a bind that has not
	 * connected yet is still released.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * ARGB tint for the toolbar icons and header text. It is replaced whenever applyToolbarColor
	 * resolves a color, and kept when a theme lookup fails.
	 */
	private int iconColor = 0xDFFFFFFF;
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private Podcast34391_Episode.AudioServiceReceiver audioServiceReceiver;
	/**
	 * -1 means not resolved yet. onCreate fills it once from the activity id table.
	 */
	int sourceId = -1;
	/**
	 * -1 means no episode is shown. Only showTrack changes it, and only when the playlist has an
	 * item at the new index. It is saved under "Track" so the shown episode survives recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Used by the play button and the Play context item. It is overwritten from the podcast
	 * preferences on every onStart. The Stream item always passes STREAM instead.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	// True while the current time is hidden by the blink timer
	private boolean timeHidden;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu has been built. Visibility
	 * updates skip any null item.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	/**
	 * Runs the delayed status restore that follows a cache delete broadcast.
	 */
	private final Handler handler = new Handler();
	private int toolbarSwatchColor;
	/**
	* Called when the activity is first created.
	*/
	@Override()
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast34391_activity_title);
		// Swaps the stub's layout for the episode controls before inflating it. With the inflated
		// id set to NO_ID, the inflated root keeps whatever id its own layout gives it. The stub
		// is hidden only if inflation returns no view.
		final android.view.ViewStub viewStub = ((android.view.ViewStub)(this.findViewById(R.id.music_controls)));
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up lazily here and again in updatePlayPauseButtons. Registering play,
		// pause and their container for a context menu makes a long press on any of them open the
		// menu built in onCreateContextMenu.
		if (this.playButton == null) {
			this.playButton = ((android.widget.ImageButton)(this.findViewById(R.id.play)));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((android.widget.ImageButton)(this.findViewById(R.id.pause)));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}
		if (this.sourceId == -1) {
			this.sourceId = ActivityIds.getId(this, "com.mivorio.dev603083.app843183.Podcast34391");
		}
		// On recreation the saved index is restored first. The launch intent is consulted below
		// only when no track index is set yet.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if ((this.playlist != null) && (this.trackIndex != -1)) {
				this.showTrack(this.trackIndex);
			}
		}
		// Reads TRACK_INDEX (default -1) from the launching intent and reloads the playlist from
		// the playlist manager before showing it. showTrack does nothing when getItem returns null
		// for the index.
		if (this.playlist != null && this.trackIndex == -1) {
			final android.content.Intent startingIntent = this.getIntent();
			if (startingIntent != null) {
				final int startTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast34391_PlaylistManager.getCurrentPlaylist();
				this.showTrack(startTrackIndex);
			}
		}
		final android.widget.LinearLayout uiLayout = ((android.widget.LinearLayout)(this.findViewById(R.id.contentAdLayout)));
		AdLoader.loadBanner(this, uiLayout);
		// Volume keys adjust the music stream while this screen is in front, including when
		// nothing is playing.
		this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to derive the icon color from the toolbar theme.
		this.applyToolbarColor(-1);
	}
	
	/**
	 * -1 derives a contrasting color from the toolbar theme's primary color. If the theme
	 * attribute does not resolve, the previous iconColor is kept. Any other value is used as the
	 * foreground color directly.
	 */
	private void applyToolbarColor(int textColor) {
		int fgColor = iconColor;
		if (textColor == -1) {
			final int toolbarThemeId = ThemeResolver.getAttributeResourceId(this, com.mivorio.dev603083.app843183.R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				fgColor = ThemeResolver.toIconColor(ThemeResolver.getTextColor(this, toolbarThemeId));
			}
		}
		else{
			fgColor = textColor;
		}
		// Stored so that a later call with -1 whose theme lookup fails reuses the last color
		// rather than reverting to the default.
		iconColor = fgColor;
		final android.widget.ImageView playView = ((android.widget.ImageView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.play)));
		if (playView != null) {
			// SRC_IN replaces the icon's visible pixels with the color and keeps its transparent
			// shape.
			playView.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		}
		final android.widget.ImageView pauseView = ((android.widget.ImageView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.pause)));
		if (pauseView != null) {
			pauseView.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		}
		final android.widget.TextView timeCurrentView = ((android.widget.TextView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.time_current)));
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(fgColor);
		}
		final android.widget.TextView statusView = ((android.widget.TextView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.status_text)));
		if (statusView != null) {
			statusView.setTextColor(fgColor);
		}
		final android.widget.TextView timeTotalView = ((android.widget.TextView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.time_total)));
		if (timeTotalView != null) {
			timeTotalView.setTextColor(fgColor);
		}
		final android.widget.TextView trackView = ((android.widget.TextView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.track_text)));
		if (trackView != null) {
			trackView.setTextColor(fgColor);
		}
		final android.widget.TextView dateView = ((android.widget.TextView)(this.findViewById(com.mivorio.dev603083.app843183.R.id.date_text)));
		if (dateView != null) {
			dateView.setTextColor(fgColor);
		}
	}
	
	@Override()
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast34391_activity_title);
	}
	
	@Override()
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override()
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override()
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override()
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override()
	protected void setContentView() {
		// The layout must contain the music_controls stub, the seek bar, the time and status texts
		// and the ad container that the code below looks up by id.
		this.setContentView(R.layout.audio_episode_main);
	}
	
	@Override()
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again when the base class signals a delayed ad load.
		AdLoader.loadBanner(this, (android.widget.LinearLayout)(this.findViewById(R.id.contentAdLayout)));
	}
	
	/**
	 * Refreshes the seek bar, time labels and play/pause buttons, and attaches the drag listener.
	 * It does nothing until audioService is connected, so onStart's call is repeated from
	 * onServiceConnected. When the service is prepared on this playlist at this track, live
	 * position and duration are used. Otherwise the position saved in the cache service for the
	 * item is shown.
	 */
	private void setupSeekBar() {
		this.seekBar = ((android.widget.SeekBar)(this.findViewById(R.id.seekbar)));
		if ((this.seekBar != null) && (this.audioService != null)) {
			// The service can hold another playlist or another track, so both the playlist and the
			// index must match before its position belongs to this screen.
			final boolean hasTrack = ((this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) == true;
			boolean isCurrentTrack = false;
			if ((this.audioService.trackIndex == this.trackIndex) && (hasTrack == true)) {
				isCurrentTrack = true;
			}
			if (this.audioService.isPrepared() && isCurrentTrack) {
				this.seekBar.setMax(this.audioService.getDuration());
				final int position = this.audioService.getPosition();
				// Non-positive positions are shown as 0:00. For example, a position of 0 right
				// after prepare gives progress 0 and the text "0:00".
				if (position > 0) {
					this.seekBar.setProgress(position);
					this.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
				final int duration = this.audioService.getDuration();
				String duration_string;
				if (duration > 0) {
					duration_string = TimeFormatter.formatMillis(duration);
				}
				else {
					duration_string = "0:00";
				}
				this.setTotalTime(duration_string);
				if (this.audioService.isPlaying()) {
					// Starts the once-per-second refresh only while playing. progressUpdater
					// re-posts itself only while the service keeps playing, so pausing ends the
					// loop.
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else {
				// The bar's maximum is not touched here. For a track that is not live, showTrack
				// sets it from the item's durationSeconds.
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.trackIndex);
				}
				if ((this.audioCacheService != null) && (item != null)) {
					final int lastPosition = this.audioCacheService.getProgress(item.uri);
					if (lastPosition > 0) {
						this.seekBar.setProgress(lastPosition);
						this.setCurrentTime(TimeFormatter.formatMillis(lastPosition));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or item, only the bar is zeroed and the time text
					// keeps its value.
					this.seekBar.setProgress(0);
				}
			}
			this.seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				
				@Override()
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags act. The service seeks only if it is on this exact track.
					// The position is saved in the cache either way, and because startPlayback
					// takes its start offset from the bar's progress, dragging an idle track
					// chooses where playback will begin.
					if ((fromUser) && (audioService != null)) {
						boolean hasPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) == true;
						if ((audioService.trackIndex == trackIndex) && (hasPlaylist == true)) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentItemUri(), progress);
						}
					}
				}
				
				@Override()
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override()
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service is playing this very track. For a different
			// track, the play button is shown.
			this.updatePlayPauseButtons(audioService.isPlaying() == true && isCurrentTrack == true);
		}
	}
	
	/**
	 * Zeroes the bar and shows 0:00. The bar's maximum stays as it was.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = ((android.widget.SeekBar)(this.findViewById(R.id.seekbar)));
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	
	/**
	 * Pulls the playback state straight from the service and applies the same UI rules as the
	 * STATE_CHANGED broadcast handler. showTrack calls it so a newly shown track reflects the
	 * service at once rather than waiting for the next broadcast.
	 */
	private void syncPlaybackState() {
		if (this.audioService != null) {
			this.updatePlayPauseButtons(this.audioService.isPlaying() == true);
			final AudioService.PlaybackState state = this.audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				this.setupSeekBar();
				this.stopBlinking();
				// The cache status wins over PLAYING when the cache knows the item. For example, a
				// DOWNLOADED item shows the DOWNLOADED label while it plays.
				this.setStatusState(resolveCacheStatus(this.getCurrentItemUri(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				this.startBlinking();
				this.setStatusState(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				this.resetSeekBar();
				this.stopBlinking();
				this.setStatusState(resolveCacheStatus(this.getCurrentItemUri(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				this.stopBlinking();
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.trackIndex);
					if (item != null) {
						// "Buffering" is shown only for a downloadable item that the cache does
						// not hold. Local, asset and cached items prepare without it.
						if (item.isDownloadable() && ((this.audioCacheService == null) || (this.audioCacheService.isDownloaded(item.uri) != true))) {
							this.setStatusMessage(this.getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cache service's status for the file unless that status is NONE or the service is
	 * absent, in which case defaultState is used. For example, with no cache service and
	 * defaultState STOPPED, the result is STOPPED, and setStatusState then clears the text.
	 */
	private CacheItem.CacheState resolveCacheStatus(final String file, final CacheItem.CacheState defaultState) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (this.audioCacheService != null) {
			status = this.audioCacheService.getStatus(file);
		}
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultState;
	}
	
	@Override()
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key. -1 is saved when no track was shown.
		savedInstanceState.putInt("Track", this.trackIndex);
	}
	
	@Override()
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override()
	public String[] getParentClassNamesArray() {
		final android.content.res.Resources resources = this.getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override()
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
	
	/**
	 * Shows the playlist item at trackIndex. An index with no item leaves every field and view
	 * unchanged, trackIndex included. The texts come first, then cache status, download progress,
	 * saved position and duration, then menus, and last the live playback state. Because of that
	 * order, syncPlaybackState can overwrite the status that updateStatusForFile set just before.
	 */
	private void showTrack(final int trackIndex) {
		if (this.playlist != null) {
			final AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				final String title = item.title;
				final String description = item.description;
				String date = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					final Date parsedDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (parsedDate != null) {
						// Relative date with minute resolution; an unparsable date is
						// shown as its raw string.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}
				final android.widget.TextView title_view = ((android.widget.TextView)(this.findViewById(R.id.title_text)));
				if (title_view != null) {
					title_view.setText(title);
				}
				final android.widget.TextView track_view = ((android.widget.TextView)(this.findViewById(R.id.track_text)));
				if ((this.trackIndex != -1) && (this.playlist != null)) {
					// The shown number is 1-based. For example, trackIndex 0 in a 12-item playlist
					// passes 1 and 12 to the x_of_y string.
					final String track_text = this.getString(R.string.x_of_y, (this.trackIndex + 1), this.playlist.size());
					if (track_view != null) {
						track_view.setText(track_text);
						track_view.setVisibility(View.VISIBLE);
					}
				}
				else if (track_view != null) {
					track_view.setVisibility(View.GONE);
				}
				final android.widget.TextView date_view = ((android.widget.TextView)(this.findViewById(R.id.date_text)));
				if ((date != null) && (date.length() > 0)) {
					if (date_view != null) {
						date_view.setText(date);
						date_view.setVisibility(View.VISIBLE);
					}
				}
				else if (date_view != null) {
					date_view.setVisibility(View.GONE);
				}
				final android.widget.TextView description_view = ((android.widget.TextView)(this.findViewById(R.id.description_text)));
				if (description_view != null) {
					// A null description shows the no_description string. An empty one is shown as
					// an empty text.
					description_view.setText(description != null ? description : this.getString(R.string.no_description));
				}
				android.widget.TextView artist_heading = ((android.widget.TextView)(this.findViewById(R.id.artist_heading)));
				View artist_line = this.findViewById(R.id.artist_line);
				android.widget.TextView artist_view = ((android.widget.TextView)(this.findViewById(R.id.artist_text)));
				// A null artist counts as empty. The artist heading, divider line and text are
				// then all hidden together.
				final String artistText = (item.artist != null) ? item.artist : "";
				if (artistText.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_view != null) {
						artist_view.setText(artistText);
						artist_view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_view != null) {
						artist_view.setVisibility(View.GONE);
					}
				}
				this.updateStatusForFile(item.uri);
				// The progress bar stays only while the cache reports DOWNLOADING. Later
				// downloader progress broadcasts make it visible again.
				final CacheItem.CacheState state = this.getDownloadStatus(item.uri);
				if (state != CacheItem.CacheState.DOWNLOADING) {
					this.hideDownloadProgress();
				}
				// Restores the item's saved position from the cache service, or 0 when it has none.
				this.restoreProgress(item.uri);
				// Seconds are turned into milliseconds to match the service's positions. For
				// example, 1800 s gives a bar maximum of 1,800,000. With no duration, the maximum
				// and total text are left as they were.
				if (item.durationSeconds > 0) {
					this.setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				// The menus depend on the new trackIndex, so they are refreshed only after it has
				// been set above.
				this.updateGotoTrackMenu();
				this.updateDownloadMenuItems();
				this.syncPlaybackState();
				this.getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.sourceId)).append(")");
			}
		}
	}
	
	/**
	 * Lazy lookup. onStop clears the field, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = ((android.widget.SeekBar)(this.findViewById(R.id.seekbar)));
		}
		return this.seekBar;
	}
	
	/**
	 * Stops the pause blink and forces the time visible, so it is never left hidden on an
	 * invisible phase. Without a known time view, the timer keeps running.
	 */
	private void stopBlinking() {
		if ((this.blinkTimer != null) && (this.timeCurrent != null)) {
			this.blinkTimer.stop();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	
	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = ((android.widget.ProgressBar)(this.findViewById(R.id.download_progress)));
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False without a cache service. A new download is allowed unless the item is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE, CANCELLED or ERROR allow it.
	 */
	private boolean canDownload(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = this.audioCacheService.getStatus(file);
		return ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING));
	}
	
	private boolean isDownloading(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = this.audioCacheService.getStatus(file);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Covers the queued case as well as an active transfer. The context menu and
	 * onPrepareOptionsMenu use it to offer cancel.
	 */
	private boolean isQueuedOrDownloading(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = this.audioCacheService.getStatus(file);
		return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
	}
	
	/**
	 * True when the service holds this playlist and its track index is the one shown, whether it
	 * is playing, paused or idle.
	 */
	private boolean isCurrentTrackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
	}
	
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Compares against the playlist's own current index, which is the track the service last
	 * worked on when the playlist instance is shared with it.
	 */
	private boolean isCurrentPlaylistTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}
	
	/**
	 * Brings the download, cancel and delete menu items in line with the cache state of the shown
	 * item. Visibility is written only for items that change, and the menu is invalidated once if
	 * any changed, so frequent progress broadcasts do not rebuild it each time. Download needs a
	 * downloadable, not yet cached item that canDownload accepts. Delete needs a cached item.
	 * Without a cache service or playlist, all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		if ((this.audioCacheService != null) && (this.playlist != null)) {
			final String uri = this.getCurrentItemUri();
			boolean downloadable = false;
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if ((item != null) && (item.isDownloadable()) && (this.audioCacheService.isDownloaded(uri) != true)) {
				downloadable = true;
			}
			boolean recreate = false;
			if (this.downloadItem != null) {
				boolean downloadVisible = this.downloadItem.isVisible();
				boolean visible = (downloadable == true) && (this.canDownload(uri) == true);
				if (downloadVisible != visible) {
					recreate = true;
					this.downloadItem.setVisible(visible);
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean cancelDownloadVisible = this.cancelDownloadItem.isVisible();
				boolean visible = (downloadable == true) && (this.isDownloading(uri) == true);
				if (cancelDownloadVisible != visible) {
					recreate = true;
					this.cancelDownloadItem.setVisible(visible);
				}
			}
			if (this.deleteItem != null) {
				boolean deleteVisible = this.deleteItem.isVisible();
				boolean visible = (item != null) && (item.isDownloadable()) && (this.audioCacheService.isDownloaded(this.getCurrentItemUri()) == true);
				if (deleteVisible != visible) {
					recreate = true;
					this.deleteItem.setVisible(visible);
				}
			}
			if (recreate == true) {
				this.supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean recreate = false;
			if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
				recreate = true;
				this.downloadItem.setVisible(false);
			}
			if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
				recreate = true;
				this.cancelDownloadItem.setVisible(false);
			}
			if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
				recreate = true;
				this.deleteItem.setVisible(false);
			}
			if (recreate == true) {
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Starting the service lets it keep playing after this activity unbinds. Binding follows only
	 * when it is not yet bound, and onServiceConnected then refreshes the seek bar. When it is
	 * already bound, the refresh happens here.
	 */
	private void startPlaybackService(final Intent start_service_intent) {
		this.startService(start_service_intent);
		if (this.audioServiceBound != true) {
			this.audioBindRequested = true;
			this.bindService(start_service_intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			this.setupSeekBar();
		}
	}
	
	/**
	 * Does nothing unless the playlist has a valid index at trackIndex. The service receives this
	 * playlist and the episode player type before the PLAY intent is sent, so the intent's track
	 * index is read against this playlist.
	 */
	private void startPlayback(final PlayMode playbackMode) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(this.trackIndex)) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = PLAYER_TYPE_EPISODE;
					this.audioService.setPlayWhenReady(true);
				}
				final AudioItem item = this.playlist.getItem(this.trackIndex);
				if (item != null) {
					// Branches in priority order. Local files and bundled assets play directly.
					// Downloaded items play from the cache. STREAM mode streams. Otherwise a
					// download is queued, which is silently skipped when canDownload rejects the
					// current cache state.
					if ((item.isLocalFile()) || (item.isAsset())) {
						final Intent start_service_intent = new Intent(AUDIO_SERVICE_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
						start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, this.trackIndex);
						start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_EPISODE);
						// Playback starts from wherever the bar stands, which is the saved or
						// dragged position. The same offset is written to the cache so it is kept
						// with the item.
						final int seekPosition = this.getSeekPosition();
						start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_SEEK_TO, seekPosition);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(item.uri, seekPosition);
						}
						this.setStatusState(CacheItem.CacheState.PLAYING);
						this.startPlaybackService(start_service_intent);
					}
					else if (!item.isLiveStream() && item.isDownloadable()) {
						if (this.audioCacheService != null) {
							if (this.audioCacheService.isDownloaded(item.uri) == true) {
								final Intent start_service_intent = new Intent(AUDIO_SERVICE_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, this.trackIndex);
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_EPISODE);
								final int seekPosition = this.getSeekPosition();
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_SEEK_TO, seekPosition);
								this.audioCacheService.setProgress(item.uri, seekPosition);
								// Shows STREAMING only when the service is already on this item
								// and reports streaming. Otherwise it shows PLAYING, since the
								// file comes from the cache.
								this.setStatusState(this.audioService != null && this.isNowPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								this.startPlaybackService(start_service_intent);
							}
							else if (playbackMode == PlayMode.STREAM) {
								final Intent start_service_intent = new Intent(AUDIO_SERVICE_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, this.trackIndex);
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_EPISODE);
								final int seekPosition = this.getSeekPosition();
								start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_SEEK_TO, seekPosition);
								this.audioCacheService.setProgress(item.uri, seekPosition);
								// The reverse of the cached case: PLAYING when the service is on
								// this item and reading from the cache, otherwise STREAMING.
								this.setStatusState(this.audioService != null && this.isNowPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								this.startPlaybackService(start_service_intent);
							}
							else if (this.canDownload(item.uri) == true) {
								final String uri = item.uri;
								// An empty uri gives no request and no message. A live stream that
								// is neither a local file nor an asset matches no branch at all.
								if (uri != null && uri.length() > 0) {
									if (StorageUtils.isExternalStorageMounted()) {
										// The position is saved before the download is queued, so
										// it is already attached to the item when the download
										// finishes.
										this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
										final boolean queued = this.audioCacheService.download(uri, true);
										if (!queued) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the bar's progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (this.getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache status is set to PAUSED
	 * before the PAUSE intent is sent, and the state broadcast that follows updates the buttons
	 * and blink.
	 */
	private void pausePlayback() {
		if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) == true) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(this.getCurrentItemUri(), CacheItem.CacheState.PAUSED);
			}
			final android.content.Intent pause_service_intent = new Intent(AUDIO_SERVICE_ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
			this.startService(pause_service_intent);
		}
	}
	
	private void updateStatusForFile(final String file) {
		if (this.audioCacheService != null) {
			this.setStatusState(this.audioCacheService.getStatus(file));
		}
	}
	
	/**
	 * Returns NONE without a cache service. showTrack then treats the item as not downloading and
	 * hides the progress bar.
	 */
	private CacheItem.CacheState getDownloadStatus(final String file) {
		if (this.audioCacheService != null) {
			return this.audioCacheService.getStatus(file);
		}
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Compares against the uri of the item shown here, not the service's item. Null or empty names
	 * never match, so the empty uri returned when no item is shown never counts as playing.
	 */
	private boolean isNowPlayingFile(final String file) {
		return ((file != null) && (file.length() > 0) && file.equals(this.getCurrentItemUri()));
	}
	
	private void restoreProgress(final String uri) {
		if (this.audioCacheService != null) {
			final int lastPosition = this.audioCacheService.getProgress(uri);
			if ((lastPosition > 0) && (this.getSeekBar() != null)) {
				this.seekBar.setProgress(lastPosition);
				this.setCurrentTime(TimeFormatter.formatMillis(lastPosition));
			}
			else if (lastPosition <= 0) {
				// A track with no saved position starts at 0:00, not where the bar stood for
				// the track shown before.
				this.resetSeekBar();
			}
		}
	}
	
	/**
	 * Goto is offered when the service holds this playlist and the playlist's current track is not
	 * the one shown. The menu is invalidated only when the visibility flips.
	 */
	private void updateGotoTrackMenu() {
		if (this.gotoCurrentTrackItem != null) {
			boolean menuVisible = this.gotoCurrentTrackItem.isVisible();
			final boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentPlaylistTrack();
			if (menuVisible != visible) {
				this.gotoCurrentTrackItem.setVisible(visible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTime(String current_time) {
		if (this.timeCurrent == null) {
			this.timeCurrent = ((android.widget.TextView)(this.findViewById(R.id.time_current)));
		}
		if (this.timeCurrent != null) {
			this.timeCurrent.setText(current_time);
		}
	}
	
	private void setTotalTime(String total_time) {
		if (this.timeTotal == null) {
			this.timeTotal = ((android.widget.TextView)(this.findViewById(R.id.time_total)));
		}
		if (this.timeTotal != null) {
			this.timeTotal.setText(total_time);
		}
	}
	
	private void setStatusMessage(final String text) {
		if (this.statusText == null) {
			this.statusText = ((android.widget.TextView)(this.findViewById(R.id.status_text)));
		}
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text. Every other state shows its label. For example,
	 * PAUSED shows the paused label and READY shows nothing.
	 */
	private void setStatusState(final CacheItem.CacheState state) {
		if (this.statusText == null) {
			this.statusText = ((android.widget.TextView)(this.findViewById(R.id.status_text)));
		}
		if (this.statusText != null) {
			if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY)) {
				this.statusText.setText(state.getLabel(this));
			}
			else {
				this.statusText.setText("");
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every caller that compares it
	 * with a broadcast name first requires a non-empty name, so "" never matches.
	 */
	private String getCurrentItemUri() {
		if (this.playlist != null) {
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Exactly one of play and pause is visible. The container's click follows the same state, so
	 * tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = ((android.widget.ImageButton)(this.findViewById(R.id.play)));
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((android.widget.ImageButton)(this.findViewById(R.id.pause)));
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			if (isPlaying) {
				this.buttonsView.setOnClickListener(this.pauseClickListener);
			}
			else {
				this.buttonsView.setOnClickListener(this.playClickListener);
			}
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Skips ids that are already present, so the same item is never added twice when the menu is
	 * built again.
	 */
	private static void addMenuItemIfMissing(final android.view.ContextMenu menu, final int id, final int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}
	
	@Override()
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built only when both the cache service and a playlist are present. Otherwise
		// it shows just the header and whatever the base class added.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (this.audioCacheService != null && this.playlist != null) {
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			// Downloadable items that are not cached get download, cancel and stream choices
			// instead of Play. Pause and stop appear only while the service is on this track.
			if (item != null && item.isDownloadable() && !this.audioCacheService.isDownloaded(this.getCurrentItemUri())) {
				if (downloadEnabled && this.canDownload(this.getCurrentItemUri())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (this.isQueuedOrDownloading(this.getCurrentItemUri())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				final CacheItem.CacheState status = this.audioCacheService != null ? this.audioCacheService.getStatus(this.getCurrentItemUri()) : CacheItem.CacheState.NONE;
				// Stream is offered unless the item is already streaming, downloading, cached,
				// playing or paused. For example, NONE, QUEUED, CANCELLED or ERROR allow it.
				final boolean streamable = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
				if (streamable) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if ((this.isCurrentTrackActive()) && (this.audioService.isPlaying())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if ((this.isCurrentTrackActive()) && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (this.audioService == null) {
				// With no audio service, isCurrentTrackActive is false, so the first test is true
				// and Play is added without calling the service.
				if (!(this.isCurrentTrackActive()) || !this.audioService.isPlaying()) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!(this.isCurrentTrackActive()) || !this.audioService.isPlaying()) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_PLAY, R.string.audio_context_menu_play);
				}
				if ((this.isCurrentTrackActive()) && (this.audioService.isPlaying())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if ((this.isCurrentTrackActive()) && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar stands past zero.
			if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
				Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (this.audioCacheService.isDownloaded(this.getCurrentItemUri())) {
				Podcast34391_Episode.addMenuItemIfMissing(menu, Podcast34391_Episode.MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override()
	public boolean onContextItemSelected(final MenuItem item) {
		int id = item.getItemId();
		boolean menuSelected = true;
		if (id == Podcast34391_Episode.MENU_DOWNLOAD) {
			if (this.audioCacheService != null) {
				this.audioCacheService.download(this.getCurrentItemUri(), false);
			}
			else {
				// Without a bound cache service, the request is sent as a service intent so the
				// download can still be queued.
				final android.content.Intent queue_download_intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
				queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, this.getCurrentItemUri());
				queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, false);
				this.startService(queue_download_intent);
			}
		}
		else if (id == Podcast34391_Episode.MENU_DOWNLOAD_AND_PLAY) {
			if (this.playlist != null) {
				final AudioItem autoplay_item = this.playlist.getItem(this.trackIndex);
				if (autoplay_item != null) {
					// A fresh request code keeps each autoplay PendingIntent distinct, so an
					// earlier one is not reused for this track.
					final int requestCode = RequestCodeGenerator.next();
					final PendingIntent autoplay_intent = Podcast34391.createPlayPendingIntent(this, this.playlist, this.trackIndex, autoplay_item.title, requestCode);
					if (this.audioCacheService != null) {
						this.audioCacheService.downloadFile(this.getCurrentItemUri(), false, true, autoplay_intent);
					}
					else {
						final android.content.Intent queue_download_intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, this.getCurrentItemUri());
						queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, true);
						queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT, autoplay_intent);
						this.startService(queue_download_intent);
					}
					this.getActivityTitleForAnalytics();
				}
			}
		}
		else if (id == Podcast34391_Episode.MENU_CANCEL_DOWNLOAD) {
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this.getCurrentItemUri());
			}
		}
		else if (id == Podcast34391_Episode.MENU_STREAM) {
			this.startPlayback(PlayMode.STREAM);
			this.getActivityTitleForAnalytics();
		}
		else if (id == Podcast34391_Episode.MENU_PLAY) {
			this.startPlayback(this.playbackMode);
			this.getActivityTitleForAnalytics();
		}
		else if (id == Podcast34391_Episode.MENU_PAUSE) {
			// pausePlayback checks the active track again, so this guard only avoids an unneeded
			// call.
			if (this.isCurrentTrackActive()) {
				this.pausePlayback();
			}
		}
		else if (id == Podcast34391_Episode.MENU_STOP) {
			if (this.isPlaylistActive()) {
				final android.content.Intent stop_service_intent = new Intent(AUDIO_SERVICE_ACTION_STOP, null, getApplicationContext(), AudioService.class);
				this.startService(stop_service_intent);
			}
		}
		else if (id == Podcast34391_Episode.MENU_REWIND) {
			if (this.isPlaylistActive()) {
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item, the one the service is on. The bar is reset only when that item is the one
				// shown here.
				this.audioService.seekTo(0);
				if (this.audioCacheService != null && this.playlist != null) {
					final AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if ((this.getSeekBar() != null) && (this.isCurrentTrackActive())) {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
			}
		}
		else if (id == Podcast34391_Episode.MENU_DELETE) {
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCachedFile(this.getCurrentItemUri());
			}
			else {
				final android.content.Intent delete_intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
				delete_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, this.getCurrentItemUri());
				this.startService(delete_intent);
			}
		}
		else {
			menuSelected = super.onContextItemSelected(item);
		}
		return menuSelected;
	}
	
	/**
	* Called after onCreate(Bundle) or after onRestart() when the activity had been stopped, but is now again being displayed to the user. It will be followed by onResume().
	*/
	@Override()
	public void onStart() {
		super.onStart();
		// A playlist already held, for example after an earlier bind adopted the service's
		// instance, is kept. The manager is asked only when there is none.
		if (this.playlist == null) {
			this.playlist = Podcast34391_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			int trackIndex = -1;
			// After a restart the kept index is shown again, so the views pick up changes made
			// while the screen was stopped. Without an index, the intent's TRACK_INDEX is used.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				this.showTrack(trackIndex);
			}
			else {
				final android.content.Intent startingIntent = this.getIntent();
				if (startingIntent != null) {
					trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						this.showTrack(trackIndex);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, with the START action and the episode player type.
		// It is started later by startPlaybackService when playback begins.
		if ((this.audioServiceBound == false) && (this.audioBindRequested == false)) {
			this.audioBindRequested = true;
			final android.content.Intent start_service_intent = new Intent(AUDIO_SERVICE_ACTION_START, null, getApplicationContext(), AudioService.class);
			start_service_intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_EPISODE);
			this.bindService(start_service_intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ((this.cacheServiceBound == false) && (this.cacheBindRequested == false)) {
			this.cacheBindRequested = true;
			final android.content.Intent intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_START, null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, with BIND_IMPORTANT. The files are
			// loaded on connection.
			this.startService(intent);
			this.bindService(intent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((this.cacheServiceBound == true) && (this.audioCacheService != null)) {
			this.audioCacheService.switchFile(CACHE_FILE_NAME);
			this.audioCacheService.mergeFile(PODCAST34391_CACHE_FILE_NAME);
		}
		if (this.audioServiceReceiver == null) {
			final android.content.IntentFilter intentFilter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}
		if (this.fileDownloaderReceiver == null) {
			final android.content.IntentFilter intentFilter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
			intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
			intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
			intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
		}
		if (this.audioCacheServiceReceiver == null) {
			final android.content.IntentFilter intentFilter = new IntentFilter(AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADED);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_ALREADY_IN_CACHE);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_DELETED);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_CANCELLED);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_ERROR);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_LOADED);
			intentFilter.addAction(AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADING);
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
		}
		// Does nothing until audioService has connected; onServiceConnected repeats the call.
		this.setupSeekBar();
	}
	
	/**
	* Called when you are no longer visible to the user. You will next receive either onRestart(), onDestroy(), or nothing, depending on later user activity.
	*/
	@Override()
	public void onStop() {
		super.onStop();
		// The cache is saved while the service reference is still set. It is nulled just below.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if (this.audioServiceBound || this.audioBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheServiceBound || this.cacheBindRequested) {
			this.unbindService(this.audioCacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// The views are dropped so that getSeekBar and the status setters look them up again. The
		// other cached views are kept.
		this.statusText = null;
		this.seekBar = null;
	}
	
	/**
	* Called before the activity is destroyed. This is the final call that the activity will receive.
	*/
	@Override()
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	* Called when the activity will start interacting with the user. At this point the activity is at the top of the activity stack, with user input going to it.
	*/
	@Override()
	public void onResume() {
		super.onResume();
	}
	
	/**
	* Called when the activity loses foreground state, is no longer focusable or before transition to stopped/hidden or destroyed state. The activity is still visible to user, so it's recommended to keep it visually active and continue updating the UI. Implementations must be very quick because the next activity will not be resumed until this method returns. 
	*/
	@Override()
	public void onPause() {
		super.onPause();
	}
	
	@Override()
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	* Called to create a menu instance.
	*/
	@Override()
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		final android.view.MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept so that updateDownloadMenuItems and updateGotoTrackMenu can change
		// their visibility without a Menu.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem menuItem = menu.findItem(com.mivorio.dev603083.app843183.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	* Called right before the menu is shown, every time it is shown. You can use this method to efficiently enable/disable items or otherwise dynamically modify the contents. See onCreateOptionsMenu
	*/
	@Override()
	public boolean onPrepareOptionsMenu(final android.view.Menu menu) {
		// Recomputes visibility each time the menu is shown. Goto needs the service on this
		// playlist, a current index other than -1, and a current track different from the one
		// shown.
		if (this.gotoCurrentTrackItem != null) {
			if ((this.playlist == null) || (this.audioService == null)) {
				this.gotoCurrentTrackItem.setVisible(false);
			}
			else {
				final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				final int currentTrackIndex = this.playlist.getCurrentIndex();
				final boolean visible = (isCurrentPlaylist == true) && (currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex);
				this.gotoCurrentTrackItem.setVisible(visible);
			}
		}
		if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null)) {
			final String uri = this.getCurrentItemUri();
			boolean downloadable = false;
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if ((item != null) && (item.isDownloadable()) && (this.audioCacheService.isDownloaded(uri) != true)) {
				downloadable = true;
			}
			if (this.downloadItem != null) {
				boolean downloadVisible = (downloadable == true) && (this.canDownload(uri) == true);
				this.downloadItem.setVisible(downloadVisible);
			}
			if (this.cancelDownloadItem != null) {
				// Cancel is offered for queued as well as active downloads.
				boolean cancelDownloadVisible = (downloadable == true) && (this.isQueuedOrDownloading(uri) == true);
				this.cancelDownloadItem.setVisible(cancelDownloadVisible);
			}
			if (this.deleteItem != null) {
				boolean deleteVisible = (item != null) && (item.isDownloadable()) && (this.audioCacheService.isDownloaded(this.getCurrentItemUri()) == true);
				this.deleteItem.setVisible(deleteVisible);
			}
		}
		else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	* This hook is called whenever an item in your options menu is selected.
	*/
	@Override()
	public boolean onOptionsItemSelected(final android.view.MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.download:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(this.getCurrentItemUri(), false);
				}
				else {
					final android.content.Intent queue_download_intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, this.getCurrentItemUri());
					queue_download_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, false);
					this.startService(queue_download_intent);
				}
				return true;
			case R.id.cancel_download:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentItemUri());
				}
				return true;
			case R.id.goto_current_track:
				// Shows the playlist's current track. The toast reports no playlist when there is
				// none, and no current track when its index is -1.
				int message = R.string.error_no_playlist;
				if (this.playlist != null) {
					final int track_index = this.playlist.getCurrentIndex();
					if (track_index != -1) {
						this.showTrack(track_index);
						return true;
					}
					message = R.string.no_current_track;
				}
				android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
				return true;
			case R.id.rewind:
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						final AudioItem currentItem = this.playlist.getCurrentItem();
						if (currentItem != null) {
							this.audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((this.getSeekBar() != null) && (this.isCurrentTrackActive())) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (this.isPlaylistActive()) {
					final android.content.Intent stop_service_intent = new Intent(AUDIO_SERVICE_ACTION_STOP, null, getApplicationContext(), AudioService.class);
					this.startService(stop_service_intent);
				}
				return true;
			case R.id.delete:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentItemUri());
				}
				else {
					final android.content.Intent delete_intent = new Intent(AUDIO_CACHE_SERVICE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					delete_intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, this.getCurrentItemUri());
					this.startService(delete_intent);
				}
				return true;
			case R.id.preferences:
				final android.content.Intent preferencesIntent = new Intent(this, com.mivorio.dev603083.app843183.PodcastPreferences.class);
				this.startActivity(preferencesIntent);
				return true;
			case R.id.share:
				// Starts from the window title. With a playlist, that title is replaced by the
				// shown item's text, or by "" when there is no item. The result is wrapped in the
				// listening_to string and sent as plain text.
				String title = "";
				final String fullTitle = this.getTitle().toString();
				title = fullTitle;
				if (this.playlist != null) {
					final AudioItem shareItem = this.playlist.getItem(this.trackIndex);
					if (shareItem != null) {
						final String artist = shareItem.artist;
						final String author = shareItem.author;
						final String dateString = shareItem.date;
						final boolean withArtists = artist != null && artist.length() > 0;
						final boolean withAuthor = author != null && author.length() > 0;
						final boolean withDate = dateString != null && dateString.length() > 0;
						String text = shareItem.title;
						// Example: title "Ep 5", artist "A", author "B" and a parseable date give
						// "Ep 5 (A, B, <date>) " plus the uri. With no artist it becomes "Ep 5 (B,
						// <date>) ". An unparseable date is left out, and its comma with it.
						if (withArtists || withAuthor || withDate) {
							text = text + " (";
							if (withArtists) {
								text = text + artist;
								if (withAuthor) {
									text = text + ", " + author;
								}
								if (withDate) {
									final Date dateObj = DateParser.parse(dateString);
									if (dateObj != null) {
										text = text + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (withAuthor) {
								text = text + author;
								if (withDate) {
									final Date dateObj = DateParser.parse(dateString);
									if (dateObj != null) {
										text = text + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (withDate) {
								final Date dateObj = DateParser.parse(dateString);
								if (dateObj != null) {
									text = text + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							text += ")";
						}
						text += " ";
						title = text + shareItem.uri;
					}
					else {
						title = "";
					}
				}
				final android.content.Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
				this.startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	* Called when the activity is launched again with a new intent while it is already running.
	*/
	@Override()
	public void onNewIntent(final android.content.Intent intent) {
		// The stored intent is replaced so that a later onStart without a track index reads the
		// new TRACK_INDEX. The old playlist is kept if the manager has none.
		if (intent != null) {
			this.setIntent(intent);
			final Playlist currentPlaylist = Podcast34391_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}
			final int track_index = intent.getIntExtra("TRACK_INDEX", -1);
			if (track_index != -1) {
				this.showTrack(track_index);
			}
		}
	}
	
	@Override()
	protected void onToolbarSwatchReady(int backgroundColor, final int textColor) {
		// A background color of -1 leaves the control and header backgrounds unchanged; the text
		// color is still applied.
		if (backgroundColor != -1) {
			this.toolbarSwatchColor = backgroundColor;
			final android.widget.LinearLayout musicControls = ((android.widget.LinearLayout)(this.findViewById(R.id.music_controls)));
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
			final android.widget.LinearLayout headerLayout = ((android.widget.LinearLayout)(this.findViewById(R.id.episode_header)));
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyToolbarColor(textColor);
	}
	
	/**
	 * Set in onStart, onCreate, onNewIntent or by adopting the service's instance on connect.
	 * Sharing the service's instance is what lets getCurrentIndex reflect the service's progress.
	 */
	private Playlist playlist;
	private boolean shareEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private android.view.View buttonsView;
	/**
	 * Built once and reused. updatePlayPauseButtons moves them between the container's click
	 * handler and the buttons' own.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PlayClickListener implements View.OnClickListener {
		
		@Override()
		public final void onClick(final android.view.View view) {
			// Plays in the preferred mode, whether cached, streamed or downloaded first.
			Podcast34391_Episode.this.startPlayback(Podcast34391_Episode.this.playbackMode);
			Podcast34391_Episode.this.getActivityTitleForAnalytics();
		}
		
		
	}
	
	
	final class PauseClickListener implements View.OnClickListener {
		
		@Override()
		public final void onClick(final android.view.View view) {
			// Has an effect only while the service is on this screen's track.
			Podcast34391_Episode.this.pausePlayback();
		}
		
		
	}
	
	
	//Service control
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override()
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the service. If that reference is empty, the bound
			// flag is not set, but the bind request flag stays so onStop still unbinds.
			Podcast34391_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (Podcast34391_Episode.this.audioService == null) {
				return;
			}
			Podcast34391_Episode.this.audioServiceBound = true;
			Podcast34391_Episode.this.setupSeekBar();
			if (Podcast34391_Episode.this.playlist != null) {
				final Playlist service_playlist = audioService.getPlaylist();
				// Playlist reconciliation. An empty service takes this playlist. For the same
				// playlist, this screen adopts the service's instance so both share current index
				// and state. A different playlist replaces the service's only when it is not
				// preparing, playing or paused, so a busy player keeps what it is playing.
				if ((service_playlist == null) || (service_playlist.size() == 0)) {
					Podcast34391_Episode.this.audioService.setPlaylist(playlist);
					Podcast34391_Episode.this.audioService.playerType = PLAYER_TYPE_EPISODE;
				}
				else if (Podcast34391_Episode.this.playlist.isSamePlaylist(service_playlist)) {
					Podcast34391_Episode.this.playlist = service_playlist;
				}
				else if ((service_playlist.playbackState != AudioService.PlaybackState.Preparing) && (service_playlist.playbackState != AudioService.PlaybackState.Playing) && (service_playlist.playbackState != AudioService.PlaybackState.Paused)) {
					Podcast34391_Episode.this.audioService.setPlaylist(playlist);
					Podcast34391_Episode.this.audioService.playerType = PLAYER_TYPE_EPISODE;
				}
				Podcast34391_Episode.this.supportInvalidateOptionsMenu();
				// Resumes the pause blink when the service is paused on this very track, for
				// example after returning to the screen.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (Podcast34391_Episode.this.audioService.state == AudioService.PlaybackState.Paused)) {
					final AudioItem item = playlist.getCurrentItem();
					if ((item != null) && item.isSameAs(Podcast34391_Episode.this.audioService.getCurrentItem())) {
						Podcast34391_Episode.this.startBlinking();
					}
				}
			}
			else {
				// This screen has no playlist of its own. It adopts the service's playlist only if
				// it is non-empty, plays as the episode player type, and names this class as
				// owner, by exact name or by containing the owner hint. Then it shows the
				// playlist's current track.
				final Playlist service_playlist = Podcast34391_Episode.this.audioService.getPlaylist();
				if ((service_playlist != null) && service_playlist.size() > 0 && (Podcast34391_Episode.this.audioService.getPlayerType() == PLAYER_TYPE_EPISODE)) {
					final String activity_class_name = Podcast34391_Episode.this.getClass().getName();
					boolean isOwner = false;
					if ((activity_class_name.equals(service_playlist.ownerClassName)) || (activity_class_name.contains(service_playlist.ownerClassHint))) {
						isOwner = true;
					}
					else {
						isOwner = false;
					}
					if (isOwner) {
						Podcast34391_Episode.this.playlist = service_playlist;
						Podcast34391_Episode.this.showTrack(Podcast34391_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override()
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag and reference are cleared. The bind request flag stays, so
			// onStop still calls unbindService.
			Podcast34391_Episode.this.audioServiceBound = false;
			Podcast34391_Episode.this.audioService = null;
		}
		
		
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override()
		public void onReceive(final Context context, final android.content.Intent intent) {
			final String action = intent.getAction();
			if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
				final String state = intent.getStringExtra(AUDIO_SERVICE_EXTRA_STATE);
				final int player_type = intent.getIntExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
				final AudioItem item = intent.getParcelableExtra(AUDIO_SERVICE_EXTRA_CURRENT_ITEM);
				// State changes are applied only for the episode player when the service's item is
				// this playlist's current item and that is the shown track. The state extra must
				// be a PlaybackState name, since valueOf throws otherwise.
				if ((player_type == PLAYER_TYPE_EPISODE) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState pstate = AudioService.PlaybackState.valueOf(state);
					Podcast34391_Episode.this.updatePlayPauseButtons(pstate == AudioService.PlaybackState.Playing);
					if (pstate == AudioService.PlaybackState.Playing) {
						Podcast34391_Episode.this.setupSeekBar();
						Podcast34391_Episode.this.stopBlinking();
						Podcast34391_Episode.this.setStatusState(Podcast34391_Episode.this.resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
					}
					else if (pstate == AudioService.PlaybackState.Paused) {
						Podcast34391_Episode.this.startBlinking();
						Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
					}
					else if (pstate == AudioService.PlaybackState.Stopped) {
						Podcast34391_Episode.this.resetSeekBar();
						Podcast34391_Episode.this.stopBlinking();
						Podcast34391_Episode.this.setStatusState(Podcast34391_Episode.this.resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
					}
					else if (pstate == AudioService.PlaybackState.Preparing) {
						Podcast34391_Episode.this.stopBlinking();
						if (playlist != null) {
							final AudioItem startingItem = playlist.getItem(trackIndex);
							if (startingItem != null) {
								if (startingItem.isDownloadable() && ((audioCacheService == null) || (audioCacheService.isDownloaded(startingItem.uri) != true))) {
									Podcast34391_Episode.this.setStatusMessage(Podcast34391_Episode.this.getString(R.string.buffering));
								}
							}
						}
					}
					// Playing can make the service's track differ from the shown one, so goto is
					// rechecked.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						Podcast34391_Episode.this.updateGotoTrackMenu();
					}
				}
				else {
					// A broadcast for another player, playlist or track means this episode is not
					// playing. The bar, buttons and blink are returned to idle.
					Podcast34391_Episode.this.resetSeekBar();
					Podcast34391_Episode.this.updatePlayPauseButtons(false);
					Podcast34391_Episode.this.stopBlinking();
				}
			}
			else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
				final String filename = intent.getStringExtra(AUDIO_SERVICE_EXTRA_FILE);
				// Applied only when the reported file is the item shown here. The same position is
				// saved so it can be restored after leaving the screen.
				if (Podcast34391_Episode.this.isNowPlayingFile(filename)) {
					final int position = intent.getIntExtra(AUDIO_SERVICE_EXTRA_SEEK_POSITION, 0);
					if (Podcast34391_Episode.this.getSeekBar() != null) {
						Podcast34391_Episode.this.seekBar.setProgress(position);
						Podcast34391_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (Podcast34391_Episode.this.audioCacheService != null) {
						Podcast34391_Episode.this.audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if (AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
			}
			else if (AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action)) {
				final int current_track_index = intent.getIntExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, -1);
				// Follows the service when it moves to another track of this screen's playlist,
				// such as when one episode ends and the next begins.
				if ((current_track_index != trackIndex) && (audioService != null) && (audioService.getPlayerType() == PLAYER_TYPE_EPISODE) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					Podcast34391_Episode.this.showTrack(current_track_index);
				}
			}
			else if (AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
				// Shown only while the audio service is connected, as the ERROR state label.
				if (Podcast34391_Episode.this.audioService != null) {
					Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
		
		
	}
	
	
	// Toggles the current time on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		// Each tick flips the time label. INVISIBLE keeps its layout space, so neighbouring views
		// do not shift while it blinks. timeHidden tracks the phase.
		@Override()
		public final void run() {
			if (Podcast34391_Episode.this.timeCurrent != null) {
				if (Podcast34391_Episode.this.timeHidden) {
					Podcast34391_Episode.this.timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					Podcast34391_Episode.this.timeCurrent.setVisibility(View.INVISIBLE);
				}
				Podcast34391_Episode.this.timeHidden = !Podcast34391_Episode.this.timeHidden;
			}
		}
		
		
	});
	
	private Runnable progressUpdater = new Runnable() {
		
		@Override()
		public final void run() {
			// Runs while the service is playing or paused, but updates the bar only for this
			// screen's track. It re-posts itself every second only while playing.
			if ((Podcast34391_Episode.this.seekBar != null) && (Podcast34391_Episode.this.audioService != null) && ((Podcast34391_Episode.this.audioService.isPlaying() == true) || (Podcast34391_Episode.this.audioService.isPaused() == true))) {
				boolean hasPlaylist = ((Podcast34391_Episode.this.playlist != null) && Podcast34391_Episode.this.playlist.isSamePlaylist(Podcast34391_Episode.this.audioService.getPlaylist())) == true;
				boolean isCurrentTrack = (Podcast34391_Episode.this.audioService.trackIndex == Podcast34391_Episode.this.trackIndex) && (hasPlaylist == true);
				if (isCurrentTrack) {
					final int position = Podcast34391_Episode.this.audioService.getPosition();
					if (position > 0) {
						Podcast34391_Episode.this.seekBar.setProgress(position);
						Podcast34391_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						Podcast34391_Episode.this.seekBar.setProgress(0);
						Podcast34391_Episode.this.setCurrentTime("0:00");
					}
				}
				if (Podcast34391_Episode.this.audioService.isPlaying()) {
					Podcast34391_Episode.this.seekBar.postDelayed(this, 1000);
				}
			}
		}
		
		
	};
	
	//Cache service control
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		
		@Override()
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The bound flag is set even if the reference is empty. The work below then waits
			// until the service is available.
			Podcast34391_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Podcast34391_Episode.this.cacheServiceBound = true;
			if (Podcast34391_Episode.this.audioCacheService != null) {
				// The switch must come before the merge, so the podcast-specific entries are
				// merged into the shared file.
				Podcast34391_Episode.this.audioCacheService.switchFile(CACHE_FILE_NAME);
				Podcast34391_Episode.this.audioCacheService.mergeFile(PODCAST34391_CACHE_FILE_NAME);
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);
						// While the audio service is on this track, its live position is kept
						// rather than replaced by the saved one.
						final boolean playlistActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (playlistActive != true) {
							restoreProgress(item.uri);
						}
					}
					// Runs whenever a playlist is present, even with no item at trackIndex;
					// updateDownloadMenuItems then hides the download, cancel and delete items
					// because there is no item.
					updateDownloadMenuItems();
				}
			}
		}
		
		@Override()
		public final void onServiceDisconnected(final ComponentName name) {
			Podcast34391_Episode.this.cacheServiceBound = false;
			Podcast34391_Episode.this.audioCacheService = null;
		}
		
		
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override()
		public void onReceive(final Context context, final android.content.Intent intent) {
			final String action = intent.getAction();
			// LOADED is matched by cache file name. Every other branch is matched by the item uri
			// and ignores broadcasts for episodes other than the one shown.
			if (AUDIO_CACHE_SERVICE_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(CACHE_FILE_NAME) || filename.equals(PODCAST34391_CACHE_FILE_NAME))) {
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADING.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADED.equals(action) || AUDIO_CACHE_SERVICE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					Podcast34391_Episode.this.hideDownloadProgress();
					Podcast34391_Episode.this.updateDownloadMenuItems();
					Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
					// On completion the item is marked DOWNLOADED. When the audio service is
					// on this item, its current position is saved in the same call; otherwise only
					// the status is set.
					if ((audioCacheService != null) && (playlist != null)) {
						int position = -1;
						if ((audioService != null) && Podcast34391_Episode.this.isNowPlayingFile(audioService.getCurrentItem().uri)) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressAndStatus(filename, position, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_DELETED.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					// The deleted message stays 4.5 s. The delayed task then restores a status
					// from playback, or from the cache when nothing is playing or paused, and
					// refreshes the download menu items.
					Podcast34391_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
					if (Podcast34391_Episode.this.handler != null) {
						Podcast34391_Episode.this.handler.postDelayed(new Runnable() {
							
							@Override()
							public final void run() {
								CacheItem.CacheState status;
								if ((audioService != null) && (audioService.isPlaying())) {
									status = CacheItem.CacheState.PLAYING;
									Podcast34391_Episode.this.setStatusState(status);
								}
								else if ((audioService != null) && (audioService.isPaused())) {
									status = CacheItem.CacheState.PAUSED;
									Podcast34391_Episode.this.setStatusState(status);
								}
								else if (audioCacheService != null) {
									status = audioCacheService.getStatus(getCurrentItemUri());
									Podcast34391_Episode.this.setStatusState(status);
								}
								Podcast34391_Episode.this.updateDownloadMenuItems();
							}
							
							
						}
						, 4500);
					}
					Toast.makeText(Podcast34391_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					// Cancel only changes the status and menu here. The downloader receiver's
					// cancel branch also hides the progress bar.
					Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					String error_message = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE);
					if ((error_message != null) && (error_message.length() > 0)) {
						Podcast34391_Episode.this.setStatusMessage(context.getString(R.string.error_message, error_message));
					}
					else {
						Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (AUDIO_CACHE_SERVICE_BROADCAST_STATUS_CHANGE.equals(action)) {
				// The file name arrives under the audio service's FILE key. The status must be a
				// CacheState name, since valueOf throws otherwise.
				String filename = intent.getStringExtra(AUDIO_SERVICE_EXTRA_FILE);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					String status_string = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_STATUS);
					if (status_string != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(status_string);
						Podcast34391_Episode.this.setStatusState(status);
						Podcast34391_Episode.this.updateDownloadMenuItems();
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Reports byte-level download progress for the shown item's uri, with status text, progress
	 * bar and refreshed menu items. Broadcasts for other uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override()
		public void onReceive(final Context context, final android.content.Intent intent) {
			final String action = intent.getAction();
			if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String filename = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					final long progress = intent.getLongExtra(FILE_DOWNLOADER_EXTRA_PROGRESS_BYTES, 0);
					final long total = intent.getLongExtra(FILE_DOWNLOADER_EXTRA_TOTAL_BYTES, 0);
					// With a known total, the bar shows progress and is visible only while
					// progress is short of the total. For example, 5 MB of 20 MB keeps it visible,
					// and 20 of 20 hides it. With total 0, only the byte count is shown.
					if (total > 0) {
						String status_message = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						Podcast34391_Episode.this.setStatusMessage(status_message);
						// Both byte counts go through bytesToProgress before reaching the
						// int-based ProgressBar, so max and progress use the same scale.
						int int_progress = TimeFormatter.bytesToProgress(progress);
						int int_total = TimeFormatter.bytesToProgress(total);
						if (Podcast34391_Episode.this.downloadProgress == null) {
							Podcast34391_Episode.this.downloadProgress = ((android.widget.ProgressBar)(Podcast34391_Episode.this.findViewById(R.id.download_progress)));
						}
						if (Podcast34391_Episode.this.downloadProgress != null) {
							Podcast34391_Episode.this.downloadProgress.setMax(int_total);
							Podcast34391_Episode.this.downloadProgress.setProgress(int_progress);
							Podcast34391_Episode.this.downloadProgress.setVisibility(int_progress < int_total ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String status_message = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
						Podcast34391_Episode.this.setStatusMessage(status_message);
					}
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					Podcast34391_Episode.this.hideDownloadProgress();
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
			else if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_FROM_URI);
				if ((filename != null) && (filename.length() > 0) && filename.equals(Podcast34391_Episode.this.getCurrentItemUri())) {
					String error_message = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_ERROR_MESSAGE);
					// A message from the downloader is shown as text. Without one, the generic
					// ERROR label is shown. In both cases the progress bar is hidden and the menus
					// are refreshed.
					if ((error_message != null) && (error_message.length() > 0)) {
						Podcast34391_Episode.this.setStatusMessage(context.getString(R.string.error_message, error_message));
					}
					else {
						Podcast34391_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					Podcast34391_Episode.this.hideDownloadProgress();
					Podcast34391_Episode.this.updateDownloadMenuItems();
				}
			}
		}
		
		
	}
}
