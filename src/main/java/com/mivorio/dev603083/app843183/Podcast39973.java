/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing, ringtone
 * setting and track-info dialogs for them. The playlist is either built straight from resource
 * arrays or loaded or expanded by the Podcast39973_PlaylistManager service, which answers with
 * local broadcasts handled by PlaylistManagerReceiver; the activity then hands that same Playlist
 * object to the bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * four local receivers, and onStop undoes each of these. The playlist, service and cache
 * references are shared by the click handlers, the context menu, the receivers and
 * PlaylistCacheSyncTask, which reconciles cache states in the background. Context menu entries
 * carry the list position as item id and an action code as group id, and onContextItemSelected
 * dispatches on that group id.
 */
package com.mivorio.dev603083.app843183;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app843183.CacheItem.CacheState;
import com.mivorio.dev603083.app843183.Playlist.ExpandMode;
import com.mivorio.dev603083.app843183.Playlist.PlayOrder;
import com.mivorio.dev603083.app843183.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39973 extends MivorioActivity
	implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener,
		EpisodeListAdapter.ContextMenuListener {

	/**
	 * Static, so it holds for every instance; when false, the context menu leaves out both
	 * download entries (groups 11 and 12).
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is set once the connection arrives, and cacheBinding from bindService until
	 * onStop. Checking both stops onStart from binding twice while a bind is still in flight, and
	 * lets onStop unbind in either state.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task runs at a time, because startCacheSync cancels the previous one before
	 * making a new one.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's ScrollView. It is captured in onSaveInstanceState
	 * only while the dialog shows, and it is reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed the rows of dialog 2. applyTrackData fills them, onPrepareDialog
	 * reads them, and they are carried through onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Context group 6 sets it before showDialog(3),
	 * onPrepareDialog(3) reads it, and showTrackInfo or a cancel clears it. It is saved as a
	 * Parcelable so a recreated screen can resume the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared against a stream url by isNewLastBad. It is saved and restored under
	 * "LastBad7Html", and its volatile modifier makes writes from other threads visible to the
	 * main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track types make the playlist expandable. Only then does the screen
	 * load, expand and save the playlist through the manager service.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the audio connection starts track 0 once both the playlist and the
	 * service are present, and then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean returningFromConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, held only while needRefreshAction kept it in the menu.
	 * showRefreshAction and hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner request made before the menu existed. onCreateOptionsMenu
	 * applies it, and it survives recreation under "StartProgressWhenActionReady".
	 */
	private boolean refreshActionPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. Both of the dialog's OK and cancel paths clear
	 * it, and onCreate passes a maximum age of 0 to loadPlaylist when it was restored as true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusProvider cacheStatusProvider;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Stays -1 until onCreate asks ActivityIds for it; it is used to name the activity in share
	 * text.
	 */
	int activityId = -1;
	/**
	 * Holds a ringtone request (1 ringtone, 2 notification, 3 alarm) and its track across a
	 * permission round trip; -1 in both means no request is pending. Every dialog cancel, refusal
	 * and permission result resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast is reused, so repeated repeat-mode taps replace the text on screen instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private int lastSeekOrLastPosition = -536870913;
	private int lastPosition = -536870913;
	/**
	 * audioBound follows the connection callbacks, and audioBinding is set before each bindService
	 * call. onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blink runnable; it flips on each run.
	 */
	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed by the first path that finds both the playlist and the service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Fetches the AudioService from the binder's serviceRef, then lines up the service's playlist
	 * with this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() { 
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Podcast39973.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Podcast39973.this.audioBound = true;
			if(Podcast39973.this.playlist != null && Podcast39973.this.audioService != null) {
				Playlist compareWith = Podcast39973.this.audioService.getPlaylist();
				// A service without a playlist, or with an empty one, takes this screen's list
				// outright. A service holding a different playlist is left alone, although cache
				// sync and autoplay below still run.
				if(compareWith == null || compareWith.size() == 0) {
					Podcast39973.this.audioService.setPlaylist(Podcast39973.this.playlist);
					Podcast39973.this.audioService.playerType = 2;
					Podcast39973.this.audioService.setPlaylistChanged(true);
				} else if(Podcast39973.this.playlist.isSamePlaylist(compareWith)) {
					// For the same playlist, the service's instance is adopted, so its current
					// index and playback state become the screen's and the adapter draws from that
					// shared object.
					Podcast39973.this.playlist = compareWith;
					Podcast39973.this.audioService.playerType = 2;
					Podcast39973.this.audioService.setPlaylistChanged(true);
					EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast39973.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(compareWith);
					}
				}
				// Restarted here because the sync task snapshots audioService when it is made, and
				// the service was not known before this point.
				Podcast39973.this.startCacheSync();
				// Autoplay waits for the binding. A specific index wins over the generic pending
				// flag, and both are consumed so the track starts only once.
				if(Podcast39973.this.autoPlayTrackIndex >= 0) {
					Podcast39973.this.playTrack(Podcast39973.this.autoPlayTrackIndex);
					Podcast39973.this.autoPlayTrackIndex = -1;
					Podcast39973.this.autoPlayPending = false;
				} else if(Podcast39973.this.autoPlayPending) {
					Podcast39973.this.playTrack(0);
					Podcast39973.this.autoPlayPending = false;
				}
			}
			// The "go to current track" item depends on audioService and the playlist, so the menu
			// is rebuilt.
			Podcast39973.this.supportInvalidateOptionsMenu();
		}
		// Only the flag is cleared; the audioService reference stays until onDestroy.
		public final void onServiceDisconnected(ComponentName componentName) {
			Podcast39973.this.audioBound = false;
		}
	};
	/**
	 * Same binder pattern as the audio connection, for the download cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() { 
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Podcast39973.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			Podcast39973.this.cacheBound = true;
			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it. onStart repeats the same pair when the service is already bound.
			Podcast39973.this.cacheService.switchFile("audio_cache.dat");
			Podcast39973.this.cacheService.mergeFile("Podcast39973_cache.dat");
			// When the service already plays this playlist, it is told to re-read the list so
			// cache-dependent state is picked up.
			if(Podcast39973.this.audioService != null && Podcast39973.this.playlist != null &&
				Podcast39973.this.playlist.isSamePlaylist(Podcast39973.this.audioService.getPlaylist())) {
				Podcast39973.this.audioService.setPlaylistChanged(true);
			}
			// The adapter reads download states from the service directly through the
			// CacheStatusProvider interface.
			EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast39973.this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusProvider(Podcast39973.this.cacheService);
			}
			Podcast39973.this.startCacheSync();
		}
		// The adapter stops asking the service for states once the connection drops.
		public final void onServiceDisconnected(ComponentName componentName) {
			Podcast39973.this.cacheBound = false;
			Podcast39973.this.cacheStatusProvider = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast39973.this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusProvider(null);
			}
		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible. Because blinkOn starts false,
	 * the first run hides the time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { 
		public final void run() {
			if(Podcast39973.this.currentTimeView != null) {
				if(Podcast39973.this.blinkOn) {
					Podcast39973.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Podcast39973.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Podcast39973.this.blinkOn = !Podcast39973.this.blinkOn;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and the time label, then reposts itself
	 * every 1000 ms while the service reports playing. On pause or stop it ends by itself after
	 * one more update.
	 */
	private Runnable seekBarUpdater = new Runnable() { 
		public final void run() {
			if(Podcast39973.this.audioService != null && Podcast39973.this.seekBar != null) {
				int position = Podcast39973.this.audioService.getPosition();
				// A position of -1 shows the label as "0:00".
				if(position != -1) {
					Podcast39973.this.seekBar.setProgress(position);
					Podcast39973.this.showCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					Podcast39973.this.seekBar.setProgress(position);
					Podcast39973.this.showCurrentTime("0:00");
				}
				if(Podcast39973.this.audioService.isPlaying()) {
					Podcast39973.this.seekBar.postDelayed(Podcast39973.this.seekBarUpdater, 1000);
				}
			}
		}
	};
	
	public Podcast39973() { }
	
	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
	 * are treated as the same, so callers pass a fresh request code from RequestCodeGenerator to
	 * keep each track's extras apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent playIntent = Podcast39973.createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}
	
	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * and the manager's action prefix. It also carries a nested PendingIntent that loads
	 * "Podcast39973_playlist.json", so the service can rebuild the playlist from the file if it is
	 * started without one.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent audioIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY",
			null, context, AudioService.class);
		audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
		audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
		// The playlist id is left out when no playlist is given; the title is added only when it
		// is non-empty.
		if(playlist != null) {
			audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_ID",
				playlist.id);
		}
		audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast39973_PlaylistManager.getActionPrefix());
		if(trackTitle != null && !trackTitle.isEmpty()) {
			audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.TITLE", trackTitle);
		}
		// The nested PendingIntent gets its own fresh request code, for the same reason as in
		// createPlayPendingIntent.
		Intent loadIntent = Podcast39973_PlaylistManager.createLoadIntent(context, "Podcast39973_playlist.json");
		audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
		return audioIntent;
	}
	
	/**
	 * Builds the share line "listening to ...". An untitled item yields only its uri. A titled
	 * item with metadata yields the title, then artist, album and an abbreviated date in
	 * parentheses, then a space and the uri; for example title "Ep 1", artist "A", no album, with
	 * a date gives "Ep 1 (A, <date>) <uri>". A null item leaves the description empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String urlPlusDescr;
		String descr = "";
		if(audioItem != null) {
			String itemTitle = audioItem.title;
			// Without a title the uri is the whole description, and it stays empty when the uri is
			// empty too.
			if(itemTitle == null || itemTitle.length() <= 0) {
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0) {
					descr = audioItem.uri;
				}
			} else {
				String title = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String dateTimeStr = audioItem.date;
				boolean hasArtist = false;
				if(artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if(album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasDateTime = false;
				if(dateTimeStr != null && dateTimeStr.length() > 0) {
					hasDateTime = true;
				}
				// Comma separators go only between parts that are present; with neither artist nor
				// album the date follows "(" directly.
				if(hasArtist || hasAlbum || hasDateTime) {
					String descrName = title + " (";
					if(hasArtist) {
						descrName = descrName + artist;
						if(hasAlbum) {
							descrName = descrName + ", " + album;
						}
						if(hasDateTime) {
							// DateParser turns the stored date string into a Date, and DateUtils
							// formats it as an abbreviated date without a time.
							Date dateTimeVal = DateParser.parse(dateTimeStr);
							descrName = descrName + ", " + DateUtils.formatDateTime(this, dateTimeVal.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if(hasAlbum) {
							descrName = descrName + album;
							if(hasDateTime) {
								Date dateTimeVal = DateParser.parse(dateTimeStr);
								descrName = descrName + ", " + DateUtils.formatDateTime(this, dateTimeVal.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else {
							if(hasDateTime) {
								Date dateTimeVal = DateParser.parse(dateTimeStr);
								descrName = descrName + DateUtils.formatDateTime(this, dateTimeVal.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					title = descrName + ")";
				}
				urlPlusDescr = "";
				if(title.length() > 0) {
					urlPlusDescr = title + " ";
				}
				descr = urlPlusDescr + audioItem.uri;
			}
		}
		// The description is passed as the format argument of the listening_to string resource.
		return getString(R.string.listening_to, descr);
	}
	
	/**
	 * Stores the request as pending before checking the storage permission, so
	 * onRequestPermissionsResult can resume it. Request types 1, 2 and 3 map to ringtone types 1,
	 * 2 and 4, the codes that getRingtoneTypeName accepts.
	 */
	private void setRingtoneWithPermission(int type, int track) {
		this.pendingRequestCode = type;
		pendingTrackIndex = track;
		// Write access to external storage is checked first; with it granted, the ringtone is set
		// at once.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permission != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a confirm dialog explains it first; otherwise the
			// permission request goes out directly, with the type as request code.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(showRationale) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton) {
						case Dialog.BUTTON_POSITIVE:
							// The pending code doubles as the permission request code, which
							// onRequestPermissionsResult maps back to a ringtone type.
							ActivityCompat.requestPermissions(Podcast39973.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast39973.this.pendingRequestCode);
							break;
						// The negative button also arrives here, so any answer but OK drops the
						// pending request.
						default:
							Podcast39973.this.pendingRequestCode = -1;
							Podcast39973.this.pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { 
					public final void onCancel(DialogInterface dialog) {
						Podcast39973.this.pendingRequestCode = -1;
						Podcast39973.this.pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(rationale, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Pending state is cleared after a direct call, because no permission result will
			// follow to clear it.
			switch(type) {
			case 1:
				setRingtone(track, 1);
				break;
			case 2:
				setRingtone(track, 2);
				break;
			case 3:
				setRingtone(track, 4);
				break;
			}
			this.pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist JSON, passing the maximum age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long ms) {
		Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.action.LOAD",
			null, this, Podcast39973_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
			"Podcast39973_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS",
			ms);
		startService(intent);
	}
	
	/**
	 * Called with the fetched data for an item. The pending item and task are dropped at once, and
	 * the dialog switch is posted to mainHandler so the dialogs change on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData) {
		this.pendingTrackInfoItem = null;
		this.trackInfoTask = null;
		if(this.mainHandler != null) {
			this.mainHandler.post(new Runnable() { 
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a new one and runs onPrepareDialog again.
					Podcast39973.this.removeDialog(3);
					Podcast39973.this.applyTrackData(item, trackData);
					Podcast39973.this.trackInfoScrollY = 0;
					Podcast39973.this.showingTrackInfo = true;
					Podcast39973.this.showDialog(2);
					Podcast39973.this.isNewLastBad(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies a repeat mode to the service, the playlist and the shared "REPEAT_MODE" preference.
	 * PlaylistManagerReceiver reads that preference back onto every newly loaded or expanded
	 * playlist, so the choice outlives the current list.
	 */
	private void setRepeatMode(RepeatMode repeat, String toastMsg) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
		// The mode is stored under its enum name so RepeatMode.valueOf can restore it.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		// A null or empty message sets the mode silently; the menu items pass null.
		if(toastMsg != null && toastMsg.length() > 0) {
			if(toastMsg != null && toastMsg.length() > 0) {
				if(this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(this.toast != null) {
					this.toast.setText(toastMsg);
					this.toast.show();
				}
			}
		}
	}
	
	/**
	 * Fills the dialog fields for an item. Without stream data, or when trackData is the
	 * TrackData.empty() instance (compared by reference), only the title is shown. Otherwise the
	 * song title is appended below two line breaks and a status block is built from the listener
	 * counts and bitrate.
	 */
	private void applyTrackData(AudioItem audioItem, TrackData trackData) {
		String descr;
		if(trackData == null || trackData == TrackData.empty()) {
			this.trackInfoTitle = audioItem.title;
			descr = "";
		} else {
			// The platform line separator joins the title and stats lines.
			String lineSeparator = System.getProperty("line.separator");
			String name = trackData.getSongTitle();
			// An empty song title leaves the plain item title.
			if(name.length() <= 0) {
				this.trackInfoTitle = audioItem.title;
			} else {
				String title = audioItem.title;
				this.trackInfoTitle = title + lineSeparator + lineSeparator + trackData.getSongTitle();
			}
			// A non-zero status picks the online text; each following line formats one counter
			// through its string resource.
			String text = getString(trackData.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners,
						new Object[] { Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners) }) +
					lineSeparator + getString(R.string.metadata_peak_listeners,
						new Object[] { Integer.valueOf(trackData.peakListeners) }) +
					lineSeparator + getString(R.string.metadata_max_listeners,
						new Object[] { Integer.valueOf(trackData.maxListeners) }) +
					lineSeparator + getString(R.string.metadata_bitrate,
						new Object[] { Integer.valueOf(trackData.bitrate) });
			descr = text;
		}
		// Artist, album and year are set to empty on every call, so onPrepareDialog hides those
		// three rows for data set here.
		this.trackInfoArtist = "";
		this.trackInfoShoutcast = descr;
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by whichButton; back or outside taps
	 * go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		(builder.create()).show();
	}
	
	/**
	 * Returns false without a cache service or when the url is empty.
	 */
	private boolean isFileInCache(AudioCacheService cacheService, String url) {
		// cacheService.getFilePath maps the name to a path and File.exists checks the disk; this
		// runs on the sync task's background thread.
		boolean success = false;
		if(cacheService != null && url != null && url.length() > 0) {
			String filePath = cacheService.getFilePath(url);
			File file = new File(filePath);
			if(file.exists()) {
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * True only for a non-null url that differs from lastBadHtml. A null url yields false, which
	 * makes onPrepareDialog(3) show empty data instead of fetching.
	 */
	private boolean isNewLastBad(String newUrl) {
		boolean different = false;
		if(newUrl != null) {
			different = !newUrl.equals(this.lastBadHtml);
		}
		return different;
	}
	
	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * with request code 50, and onActivityResult(50) then retries setRingtoneWithPermission with
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch(whichButton) {
				case Dialog.BUTTON_POSITIVE:
					// The package uri makes the settings screen open on this app's own entry.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev603083.app843183"));
					Podcast39973.this.startActivityForResult(intent, 50);
					break;
				default:
					Podcast39973.this.pendingRequestCode = -1;
					Podcast39973.this.pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { 
			public final void onCancel(DialogInterface dialog) {
				Podcast39973.this.pendingRequestCode = -1;
				Podcast39973.this.pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(rationale, listener, cancelListener);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track and state.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Without a service or a new list nothing happens.
		if(this.audioService != null && newPlaylist != null) {
			// A service without a playlist skips the index carry-over and simply receives the new
			// list below.
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				// Playlist.checkThread is called before the two playlists are compared.
				Playlist.checkThread();
				// At both call sites this.playlist has already been replaced by newPlaylist, so
				// this asks whether the service holds a different instance than the new list.
				boolean isOtherInstance = servicePlaylist.isEqualTo(this.playlist) == false;
				if(isOtherInstance == true) {
					// A different instance of another playlist stays in the service, and the
					// method returns without handing over the new list.
					boolean isOldPlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
					if(isOldPlaylist == false) {
						return;
					}
					// The service's own index is kept when it still points at the item the service
					// plays. Otherwise the playing item is looked up in the new list, first as an
					// item and then by uri; for example, if one episode was inserted at the top,
					// index 3 becomes 4.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if(currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem returnedServiceItem = this.audioService.getCurrentItem();
						if(returnedServiceItem != null) {
							currentIndex = newPlaylist.indexOfItem(returnedServiceItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(returnedServiceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not valid in the new list, -1 included, leaves the new list's own
					// current index as it was.
					if(newPlaylist.isValidIndex(currentIndex) == true) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the playback state keeps the list's view of playing or paused in line
				// with the service before the swap.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}
	
	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
	 * up lazily and may be absent.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Plays one list position. The item comes from the adapter, so the index is an adapter
	 * position. Nothing plays until an adapter item exists and the service is bound; the autoplay
	 * paths call this again after binding.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate before any caller can reach this.
		EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if(adapter != null) {
			selectedItem = adapter.getItem(index);
		}
		// The service gets this screen's Playlist object and a changed flag before the PLAY
		// intent, so it starts from the current list.
		if(selectedItem != null && this.audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
			// The intent is built from the service's own play action and class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", index);
			// A saved position of 0 or more is passed as SEEK_TO, so a partly heard episode
			// resumes where it stopped.
			if(this.cacheService != null) {
				int savedProgress = this.cacheService.getProgress(selectedItem.uri);
				if(savedProgress >= 0) {
					intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", savedProgress);
				}
			}
			// Started as well as bound, so playback does not end when the activity unbinds in
			// onStop.
			startService(intent);
			// Dropped so the next setStatusText looks the view up again.
			this.trackTitleView = null;
			// Binds again if the bound flag was cleared, for example by onStop, while a service
			// reference is still held.
			if(!this.audioBound) {
				this.audioBinding = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks, in order, external storage, the playlist, the index and the item type, and toasts
	 * the first failure. On success it hands the item and folder to SetRingtoneService, whose
	 * broadcasts SetRingtoneReceiver receives.
	 */
	private void setRingtone(int trackIndex, int type) {
		boolean externalStorageMounted = isExternalStorageMounted();
		// Storage is checked first, so even a bad index reports missing storage when nothing is
		// mounted.
		if(externalStorageMounted) {
			String ringtoneName = null;
			if(this.playlist != null) {
				AudioItem selectedItem = null;
				// An invalid index leaves selectedItem null, which gives the "could not get
				// selected item" toast.
				if(this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				}
				if(selectedItem != null) {
					// Live streams are refused with a message naming the ringtone type.
					if(selectedItem.type.isLiveStream() == false) {
						boolean hasTelephony = this.hasTelephony();
						// Only type 1, the phone ringtone, needs a telephony device; notification
						// and alarm sounds are allowed on devices without one.
						if(hasTelephony == true || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
							intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE",
								type);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						ringtoneName = getRingtoneTypeName(type);
						String cannotSetRingtoneWithMode = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this, cannotSetRingtoneWithMode, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneName = getRingtoneTypeName(type);
			String cannotSetRingtoneWithMode = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, cannotSetRingtoneWithMode, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneName = null;
		switch(type) {
		case 1:
			ringtoneName = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneName;
	}
	
	/**
	 * Yields "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Asks the manager service to expand the playlist from the resource arrays and save it to the
	 * JSON file. The result comes back as PLAYLIST_EXPANDED or a manager ERROR broadcast, and both
	 * paths hide the refresh spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Podcast39973_PlaylistManager.class);
		// The expander carries the list's settings but no tracks; the manager gets the track data
		// from the array resource ids below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39973/podcast_playlist_843183_603083_39973";
		expander.expandMode = ExpandMode.MANUAL;
		expander.playOrder = this.getPlaybackOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39973_Episode";
		// The list travels through the manager's static current playlist, not through the intent.
		Podcast39973_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast39973_track_files);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast39973_track_titles);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast39973_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast39973_track_types);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
			"Podcast39973_playlist.json");
		// Saving after expanding lets the next start load the JSON instead of expanding again.
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		this.startService(intent);
		// Shows the spinner now, or marks it pending until the menu exists.
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and updates it afterwards, then restores the scroll
	 * position. It returns early while recyclerView is null.
	 */
	private void refreshList() {
		if(this.recyclerView == null) {
			return;
		}
		// The first adapter takes the current playlist and cache service as they are; either may
		// still be null.
		if(this.recyclerView.getAdapter() == null) {
			EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, this.playlist,
				this.cacheService, R.layout.podcast_list_row_podcast39973);
			this.recyclerView.setAdapter(adapter);
		} else {
			// A null cacheService keeps the provider the adapter already has.
			EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCacheStatusProvider(this.cacheService);
				}
			}
		}
		// The saved scroll index is reapplied every time the list is refreshed.
		restoreScrollPosition();
		// Start a requested track once both the playlist and the service are available.
		if(playlist != null && audioService != null) {
			// Playback starts only when the service is stopped, or paused on another playlist, so
			// playback already running is not interrupted. The track index is consumed either way.
			if(this.autoPlayTrackIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else if(this.autoPlayPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			} else {
				// With nothing requested, the method returns here and autoPlayPending is not
				// touched.
				return;
			}
			// Reached only after one of the two autoplay branches, so the pending flag is consumed
			// once.
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Takes the play order from the playlist, else from the service, else SEQUENTIAL.
	 */
	private PlayOrder getPlaybackOrder() {
		PlayOrder order = null;
		if(order == null) {
			if(this.playlist != null) {
				order = this.playlist.playOrder;
			} else if(this.audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Scrolls to the "listIndex" that savePlaybackState stored, or to the top (0) when none is
	 * stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * The view is looked up lazily and kept; nothing happens if the layout lacks it.
	 */
	private void showCurrentTime(String timeStr) {
		if(this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(timeStr);
		}
	}
	
	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's preferences. It needs a layout manager and writes nothing without one.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so 0 is stored
			// instead.
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						// The state is stored by enum name, and the index may be -1 when no track
						// is current.
						editor.putString("playerState", this.playlist.playbackState.name());
						int index = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whether or not it is playing. It gates the
	 * service broadcasts and the prev/next routing.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M (API 23) write access to system settings needs no runtime grant, so the
	 * answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Each call cancels the task before it and makes a new one, which onStop cancels.
	 */
	private void startCacheSync() {
		// cancel(true) also interrupts the running background work. The new task snapshots the
		// playlist and both services when constructed, so it must be made after those fields are
		// set.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		if(cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * True when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state counts as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		mounted = "mounted".equals(state);
		return mounted;
	}
	
	/**
	 * Expands the refresh item's action view as a progress sign. Without a menu item yet, the
	 * request is kept in refreshActionPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshActionPending = false;
		} else {
			this.refreshActionPending = true;
		}
	}
	
	/**
	 * Clears the pending request too, so a later menu creation does not show the spinner again.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshActionPending = false;
	}
	
	/**
	 * The intent carries only the file name; the playlist itself travels through the manager's
	 * static current playlist, which is set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.action.SAVE",
			null, this, Podcast39973_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
			"Podcast39973_playlist.json");
		Podcast39973_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Opens the episode detail screen for a row. Negative positions are ignored. The detail screen
	 * gets the index as "TRACK_INDEX" and the playlist through the manager's static current
	 * playlist, and the launch is handed to AdLoader.showInterstitial as an ActivityLaunchTask.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if(position >= 0){
			Intent intent = new Intent(this, Podcast39973_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// CLEAR_TOP reuses an existing detail screen on the back stack instead of stacking
			// another.
			intent.putExtra("TRACK_INDEX", position);
			Podcast39973_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdLoader.showInterstitial(this, new ActivityLaunchTask(this, intent));
		}
	}
	
	/**
	 * Builds the long-press menu for a row. Each entry's item id is the list position and its
	 * group id names the action that onContextItemSelected handles. Without a cache service only
	 * share is offered.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int listItem) {
		// Positions outside the playlist get no menu entries.
		if(this.playlist != null && this.playlist.isValidIndex(listItem)) {
			String menuHeader = null;
			int menuHeaderRes = R.string.audio_context_menu_title;
			AudioItem selectedItem = this.playlist.getItem(listItem);
			// The header is the item's title, or a generic title string when the item is null.
			if(selectedItem != null) {
				menuHeader = selectedItem.title;
				menu.setHeaderTitle(menuHeader);
			} else {
				menu.setHeaderTitle(menuHeaderRes);
			}
			if(this.cacheService != null) {
				boolean isCurrent = false;
				// First branch: a remote downloadable episode not yet downloaded. For example,
				// status NONE while another track plays gives download and play (11), download
				// (12), stream (14), and rewind (18) when a saved position above 0 exists.
				if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.isLocalFile() &&
					this.cacheService.isDownloaded(selectedItem.uri) == false) {
					if(showDownloadOptions) {
						boolean needDownload = false;
						String url = selectedItem.uri;
						if(this.cacheService != null) {
							CacheState status = this.cacheService.getStatus(url);
							// Download entries are offered only when the item is not queued,
							// downloading, downloaded or playing.
							if(status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
								status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
								needDownload = true;
							}
						}
						if(needDownload == true) {
							// Download-and-play is left out while the item streams; plain download
							// is still offered.
							if(this.cacheService.getStatus(selectedItem.uri) != CacheState.STREAMING) {
								menu.add(11, listItem, 0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, listItem, 0,
								R.string.audio_context_menu_download);
						}
					}
					String url = selectedItem.uri;
					boolean isDownloading = false;
					if(this.cacheService != null) {
						CacheState status = this.cacheService.getStatus(url);
						isDownloading = status == CacheState.DOWNLOADING;
					}
					// Cancel appears only during an active download.
					if(isDownloading) {
						menu.add(13, listItem, 0,
							R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded or playing.
					String streamUrl = selectedItem.uri;
					boolean needStream = false;
					if(this.cacheService != null) {
						CacheState status = this.cacheService.getStatus(streamUrl);
						if(status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
							status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
							needStream = true;
						}
					}
					if(needStream == true) {
						menu.add(14, listItem, 0,
							R.string.audio_context_menu_stream);
					}
					// isCurrent can be true only when the service holds this playlist and this row
					// is its current index.
					boolean isCurrentPlaylistCurrent = false;
					if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
						isCurrentPlaylistCurrent = true;
					}
					if(isCurrentPlaylistCurrent == true) {
						isCurrent = this.playlist.isCurrentIndex(listItem);
					}
					// Pause and stop follow the service's live state here, while the second branch
					// reads the playlist's stored playbackState.
					if(isCurrent == true && this.audioService.isPlaying() == true) {
						menu.add(16, listItem, 0,
							R.string.audio_context_menu_pause);
					}
					if(isCurrent == true && (this.audioService.isPlaying() == true ||
						this.audioService.isPaused() == true)) {
						menu.add(17, listItem, 0,
							R.string.audio_context_menu_stop);
						if(this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, listItem, 0,
								R.string.audio_context_menu_rewind);
						}
					} else {
						// For rows other than the current track, rewind depends on a saved cache
						// progress above 0.
						int lastPos = this.cacheService.getProgress(selectedItem.uri);
						if(lastPos > 0) {
							menu.add(18, listItem, 0,
								R.string.audio_context_menu_rewind);
						}
					}
				} else {
					AudioService.PlaybackState state = null;
					if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
						isCurrent = this.playlist.isCurrentIndex(listItem);
					}
					if(isCurrent == true) {
						state = this.playlist.playbackState;
					}
					// Second branch: local, asset or already downloaded items. Play is offered
					// unless this row is current and Playing.
					if(isCurrent == false || state != AudioService.PlaybackState.Playing) {
						menu.add(15, listItem, 0,
							R.string.audio_context_menu_play);
					}
					// For the current row, pause shows while Playing or Preparing, and stop shows
					// in every state but Stopped.
					if(isCurrent == true) {
						if(state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
							menu.add(16, listItem, 0,
								R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped) {
							menu.add(17, listItem, 0,
								R.string.audio_context_menu_stop);
						}
						// Rewind is offered when the service position is past 0, otherwise when a
						// saved progress above 0 exists.
						if(this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, listItem, 0,
								R.string.audio_context_menu_rewind);
						}
					} else {
						int lastPos = this.cacheService.getProgress(selectedItem.uri);
						if(lastPos > 0) {
							menu.add(18, listItem, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for files the cache reports as downloaded.
					if(selectedItem != null && this.cacheService.isDownloaded(selectedItem.uri)) {
						menu.add(19, listItem, 0,
							R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added in every case once the position is valid.
			if(this.shareEnabled == true) {
				menu.add(4, listItem, 0,
					R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Uses the localized activity title as the analytics screen title.
	 */
	protected String getActivityTitleForAnalytics() {
		String text = getString(R.string.Podcast39973_activity_title);
		return text;
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Parent screens are listed in the activity_000_classes array.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Reachability is decided by the shared static helper for the "material" parent.
	 */
	protected boolean isParentReachable() {
		MivorioActivity.NavigationHelper helper = Podcast39973.navigationHelper;
		boolean isReachable = helper.isReachable(this, "material");
		return isReachable;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes back from the system write-settings screen. If writing is now allowed,
	 * the stored ringtone request is replayed, which may still ask for the storage permission; if
	 * not, the request is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if(canWrite == true) {
				// Both pending values must be set, since a dialog cancel may have cleared them in
				// the meantime.
				if(this.pendingRequestCode != -1) {
					if(this.pendingTrackIndex != -1) {
						setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
					}
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		// Every result is passed on to the superclass, code 50 included.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes the player controls. Play hands this playlist to the service and starts it at the
	 * playlist's current index, or at 0 without a playlist. Prev and next go to the service only
	 * when it holds this playlist; otherwise they move the local index so the next play starts
	 * there.
	 */
	public void onClick(View v) {
		if(v != null) {
			int viewId = v.getId();
			if(viewId == R.id.play) {
				// Without a bound service, play does nothing.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index can be -1 when no track was picked yet; it is passed on as
					// it is.
					int selectedTrack = 0;
					if(this.playlist != null) {
						selectedTrack = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", selectedTrack);
					intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					this.getActivityTitleForAnalytics();
					return;
				}
			} else if(viewId == R.id.pause) {
				if(this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
				}
			} else if(viewId == R.id.stop) {
				if(this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
				}
			} else if(viewId == R.id.prev) {
				// The service moves its own list when it holds this playlist, and its broadcasts
				// then redraw the list.
				boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
				if(isPlayingThisPlaylist) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(this.playlist != null) {
					// Otherwise only the local index moves, and the rows are redrawn to show the
					// new current track.
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
				if(isPlayingThisPlaylist) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(this.playlist != null) {
					// MANUAL marks a step the user asked for, as opposed to one taken at the end
					// of a track.
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and stores the result only on the
				// playlist; the service's order is not changed here.
				PlayOrder currentOrder = getPlaybackOrder();
				if(currentOrder == PlayOrder.SEQUENTIAL) {
					currentOrder = PlayOrder.SHUFFLE;
					String toastMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					currentOrder = PlayOrder.SEQUENTIAL;
					String toastMsg = getString(R.string.audio_shuffle_is_off);
				}
				// Without a playlist the toggle is dropped.
				if(this.playlist != null) {
					this.playlist.playOrder = currentOrder;
				}
			} else if(viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts
				// from OFF, so the first tap sets ONE_TRACK on the service and in preferences.
				RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					String toastMsg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toastMsg);
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					toastMsg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toastMsg);
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					toastMsg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toastMsg);
					break;
				}
			}
		}
	}
	
	/**
	 * Handles context menu choices. The item id is the track index and the group id picks the
	 * action; an item id of -1 or an unknown group goes to the superclass. Groups 1, 2, 3 and 6
	 * are handled here as well as those added by onCreateEpisodeContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int selectedTrackIdx = item.getItemId();
		if(selectedTrackIdx != -1) {
			int menuItemGroupId = item.getGroupId();
			switch(menuItemGroupId) {
			// Share sends describeTrack's text with an ACTION_SEND chooser, or toasts an error
			// when there is no playlist or no item.
			case 4:
				if(shareEnabled) {
					Intent intent = null;
					int errorMessage = R.string.error_could_not_get_selected_item;
					if(this.playlist != null) {
						errorMessage = R.string.error_could_not_get_selected_item;
						AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
						if(selectedItem != null) {
							// When the description is empty, "listening to" plus the activity name
							// is used instead.
							String trackInfo = describeTrack(selectedItem);
							if(trackInfo.length() == 0) {
								String activityName = ActivityIds.getName(this, activityId);
								String activityTitle = getString(R.string.listening_to, activityName);
								trackInfo += activityTitle;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", trackInfo);
						}
					} else {
						errorMessage = R.string.error_no_playlist;
					}
					if(intent != null) {
						startActivity(intent);
					} else {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Ringtone groups 1 to 3 act only when their permitted flag is set. Write-settings
			// access comes first, then the storage permission inside setRingtoneWithPermission.
			case 1:
				if(this.ringtonePermitted) {
					boolean canWrite = this.canWriteSettings();
					if(canWrite == true) {
						this.setRingtoneWithPermission(1, selectedTrackIdx);
					} else {
						this.requestWriteSettingsPermission(1, selectedTrackIdx);
					}
				}
				break;
			case 2:
				if(this.notificationPermitted) {
					boolean canWrite = this.canWriteSettings();
					if(canWrite == true) {
						this.setRingtoneWithPermission(2, selectedTrackIdx);
					} else {
						this.requestWriteSettingsPermission(2, selectedTrackIdx);
					}
				}
				break;
			case 3:
				if(this.alarmPermitted) {
					boolean canWrite = this.canWriteSettings();
					if(canWrite == true) {
						this.setRingtoneWithPermission(3, selectedTrackIdx);
					} else {
						this.requestWriteSettingsPermission(3, selectedTrackIdx);
					}
				}
				break;
			// Play starts the chosen track through playTrack, which also resumes from any saved
			// position.
			case 15:
				this.playTrack(selectedTrackIdx);
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds; other rows are ignored.
			case 16:
				if(this.audioService != null && this.playlist != null) {
					boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isTrackPlaying = false;
					if(isPlaylistPlaying == true) {
						isTrackPlaying = this.playlist.isCurrentIndex(selectedTrackIdx);
					}
					if(isTrackPlaying == true) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isTrackPlaying = false;
					if(isPlaylistPlaying == true) {
						isTrackPlaying = this.playlist.isCurrentIndex(selectedTrackIdx);
					}
					if(isTrackPlaying == true) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewind seeks the live track to 0 and resets its saved progress. For any other row
			// only the saved progress is reset, so the next play starts from the beginning.
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
					boolean didRewind = false;
					boolean isTrackPlaying = false;
					if(isPlaylistPlaying == true) {
						isTrackPlaying = this.playlist.isCurrentIndex(selectedTrackIdx);
					}
					if(isTrackPlaying == true) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						audioService.seekTo(0);
						if(this.cacheService != null) {
							String audioFile = this.playlist.getUri(selectedTrackIdx);
							this.cacheService.setProgress(audioFile, 0);
						}
						didRewind = true;
					} else {
						// Without a cache service a non-current row cannot be rewound, and the
						// list is not redrawn.
						if(this.cacheService != null) {
							String audioFile = this.playlist.getUri(selectedTrackIdx);
							this.cacheService.setProgress(audioFile, 0);
							didRewind = true;
						}
					}
					// A redraw lets the rows update their progress display.
					if(didRewind == true) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Plain download. With the cache service bound, it is called directly; otherwise a
			// DOWNLOAD intent starts the service with autoplay off.
			case 12:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
					boolean isDownloadable = selectedItem != null && selectedItem.isDownloadable();
					Intent intent = null;
					if(isDownloadable == true && selectedItem.type.isLiveStream() == false) {
						if(this.cacheService == null) {
							intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
						} else {
							this.cacheService.download(selectedItem.uri, false);
						}
					}
					if(intent != null) {
						startService(intent);
					}
				}
				break;
			// Download and play. A PendingIntent wrapping the play intent for this track, with a
			// fresh request code, is passed as the autoplay intent, either straight to the bound
			// cache service or inside a DOWNLOAD intent.
			case 11:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
					boolean isDownloadable = selectedItem != null && selectedItem.isDownloadable();
					if(isDownloadable == true && selectedItem.type.isLiveStream() == false) {
						// A new request code per request keeps several queued download-and-play
						// entries from sharing one PendingIntent.
						int requestCode = RequestCodeGenerator.next();
						PendingIntent autoPlayIntent = Podcast39973.createPlayPendingIntent(this, this.playlist,
							selectedTrackIdx, selectedItem.title, requestCode);
						if(autoPlayIntent != null) {
							if(this.cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							} else {
								this.cacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
							}
							analyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Cancel needs the bound cache service; without it the choice is ignored.
			case 13:
				if(this.playlist != null && this.cacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
					if(selectedItem != null) {
						this.cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Delete goes to the bound service directly or, when unbound, as a DELETE intent that
			// starts it.
			case 19:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
					if(selectedItem != null) {
						Intent intent = null;
						if(this.cacheService == null) {
							intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", selectedItem.uri);
						} else {
							this.cacheService.deleteCachedFile(selectedItem.uri);
						}
						if(intent != null) {
							startService(intent);
						}
					}
				}
				break;
			// Stream starts the track the same way as play; the cache service records the
			// streaming state.
			case 14:
				this.playTrack(selectedTrackIdx);
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Track info remembers the item and opens the progress dialog 3, whose onPrepareDialog
			// starts the fetch.
			case 6:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedTrackIdx);
					if(selectedItem != null) {
						this.pendingTrackInfoItem = selectedItem;
						this.showDialog(3);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			// Entries with item id -1 come from elsewhere and go to the superclass.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Sets up the list, restores saved fields and chooses where the playlist comes from. When the
	 * manager is idle, an expandable list is loaded from JSON, and otherwise one is built at once
	 * from the resource arrays. While the manager is busy, its current list is shown and the
	 * broadcast later replaces it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager is kept for onStart and onStop to register and unregister
		// the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		int title = R.string.Podcast39973_activity_title;
		this.setToolbarTitle(title);
		recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The id is fetched once, so a value set earlier is kept.
		if(activityId == -1) {
			activityId = ActivityIds.getId(this);
		}
		boolean showingTrackInfoSaved = false;
		// The keys here must match those written in onSaveInstanceState.
		if(savedInstanceState != null) {
			Bundle state = savedInstanceState;
			boolean showingTrackInfoSaved_ = state.getBoolean("ShowingTrackInfo", false);
			showingTrackInfo = showingTrackInfoSaved_;
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
			// A fetch that was running when the screen was torn down counts as showing track info
			// for the load age below.
			if(pendingTrackInfoItem != null) {
				showingTrackInfoSaved = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if(statusText != null) {
				this.setStatusText(statusText);
			}
			refreshActionPending = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			// -1 means no track was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// The list is loaded or built only when the manager is neither loading nor expanding.
		if(Podcast39973_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39973_track_types,
				R.array.Podcast39973_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed instead while the track-info dialog is
				// shown or being fetched.
				long maxAge = 86400000;
				if(showingTrackInfo || showingTrackInfoSaved) {
					maxAge = 0;
				}
				this.loadPlaylist(maxAge);
			} else {
				// The non-expandable list is built synchronously from the four resource arrays and
				// shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast39973/podcast_playlist_843183_603083_39973";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
					R.array.Podcast39973_track_files,
					R.array.Podcast39973_track_titles,
					R.array.Podcast39973_track_descriptions,
					R.array.Podcast39973_track_types);
				filledExpander.expandMode = ExpandMode.MANUAL;
				filledExpander.playOrder = this.getPlaybackOrder();
				filledExpander.repeatMode = RepeatMode.OFF;
				filledExpander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39973_Episode";
				playlist = filledExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start these flags come from the resources; after recreation the restored
			// values are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39973_track_types,
					R.array.Podcast39973_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running keeps the spinner visible.
			if(Podcast39973_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
			// The list the manager holds is shown until its broadcast brings the one it is loading.
			playlist = Podcast39973_PlaylistManager.getCurrentPlaylist();
			// When the manager has no list yet, the screen stays empty until the broadcast
			// arrives.
			if(playlist != null) {
				refreshList();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		// The display rotation at creation is recorded in lastRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
	}
	
	/**
	 * Creates two managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown
	 * while info is fetched. Both are filled or started in onPrepareDialog; any other id goes to
	 * the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progDial = null;
		Dialog dialog = null;
		switch(id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			int title = R.string.track_info_dialog_title;
			Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				// OK and cancel both clear showingTrackInfo, so the dialog is not reopened or
				// saved as shown.
				public final void onClick(DialogInterface dialog, int whichButton) {
					Podcast39973.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public final void onCancel(DialogInterface dialog) {
					Podcast39973.this.showingTrackInfo = false;
				}
			}).create();
			dialog = trackInfoDialog;
			break;
		// The progress dialog is indeterminate because the fetch reports no progress.
		case 3:
			progDial = new ProgressDialog(this);
			String message = getString(R.string.getting_track_info);
			progDial.setMessage(message);
			progDial.setIndeterminate(true);
			// Cancelling stops the running fetch task and removes the dialog, so the next request
			// creates a fresh one.
			progDial.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public final void onCancel(DialogInterface dialog) {
					if(Podcast39973.this.trackInfoTask != null) {
						Podcast39973.this.trackInfoTask.cancel(true);
						Podcast39973.this.trackInfoTask = null;
						Podcast39973.this.pendingTrackInfoItem = null;
						Podcast39973.this.removeDialog(3);
					}
				}
			});
			dialog = progDial;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Inflates the options menu. Share is shown as an action when showShareAction is set, and the
	 * refresh item is kept only when needRefreshAction is set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				item.setShowAsAction(2);
			}
			if(item != null) {
				item.setShowAsAction(2);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// With the refresh item present, a spinner requested before the menu existed is started
		// now.
		if(this.needRefreshAction == true) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshActionPending) {
				this.showRefreshAction();
			}
		} else {
			// Without the refresh action the item is removed and no reference to it is kept.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass's three-argument variant finishes the menu with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Loads the banner into the same layout as in onCreate once the delayed ad load fires.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	/**
	 * Cancels any running track-info fetch and drops the pending item, so no callback reaches a
	 * destroyed screen.
	 */
	public void onDestroy() {
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		// The connection was already unbound in onStop; only the reference is dropped here.
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu. Items that set handled return true; the shuffle items leave it
	 * false, so the superclass also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch(itemId) {
		// Opening the current track needs a service that holds this playlist and a valid current
		// index; otherwise a toast says there is none.
		case R.id.goto_current_track:
			if(this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				if(!isCurrentPlaylist || index == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, Podcast39973_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast39973_PlaylistManager.setCurrentPlaylist(this.playlist);
					startActivity(intent);
				}
				handled = true;
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		// The scroll position and state are saved before expanding, since the new list replaces
		// the adapter's data.
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			analyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items set the mode without a toast and only when a playlist exists.
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Share prefers the service's now-playing text, unless it is empty or the no_track string,
		// formatted through listening_to and followed by a space and the playing item's uri.
		case R.id.share:
			String trackInfo;
			Intent shareIntent;
			trackInfo = "";
			// hasCurrentTrack must be true, or the service's text is not used.
			if(this.audioService != null && this.audioService.hasCurrentTrack() == true) {
				String currentTitle = this.audioService.getNowPlayingText();
				if(currentTitle != null && currentTitle.length() > 0 &&
					!currentTitle.equals(getString(R.string.no_track))) {
					currentTitle = getString(R.string.listening_to, new Object[] { currentTitle });
					trackInfo += currentTitle;
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null) {
					if(trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Without a current service track, the playlist's current item is described; with
				// no current index the text stays empty.
				trackInfo = describeTrack(playlist.getCurrentItem());
			}
			// An empty text falls back to "listening to" plus the activity name.
			if(trackInfo.length() == 0) {
				String activityName = ActivityIds.getName(this, activityId);
				String activityTitle = getString(R.string.listening_to, activityName);
				trackInfo += activityTitle;
			}
			shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
			this.startActivity(shareIntent);
			handled = true;
			break;
		// Shuffle choices change only the playlist's order; with no playlist they are dropped.
		case R.id.shuffle_mode_off:
			PlayOrder playOrder = PlayOrder.SEQUENTIAL;
			if(this.playlist != null) {
				this.playlist.playOrder = playOrder;
			}
			break;
		case R.id.shuffle_mode_on:
			playOrder = PlayOrder.SHUFFLE;
			if(this.playlist != null) {
				this.playlist.playOrder = playOrder;
			}
			break;
		// Stop is marked handled even when no service is bound.
		case R.id.stop:
			if(this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		if(handled == true) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Saving on pause keeps the scroll row and track for the next restoreScrollPosition.
	 */
	public void onPause() {
		super.onPause();
		this.savePlaybackState();
		// onPause clears returningFromConfig.
		this.returningFromConfig = false;
	}
	
	/**
	 * Fills a managed dialog before it shows. For id 2 each row is shown or hidden by whether its
	 * text is empty. For id 3 the fetch task that suits the pending item is chosen and started.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set and the view exists.
		if(id == 2) {
			if(this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					String trackInfoTitle = this.trackInfoTitle;
					// An empty title shows the track_has_no_title string.
					if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						trackInfoTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each row group (heading, divider line, text) is hidden as a whole when its value
				// is null or empty.
				if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() <= 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll offset is restored only when a description row is shown.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling before layout would have no range.
							scrollView.post(new Runnable() { 
								public final void run() {
									scrollView.scrollTo(0, Podcast39973.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if(id == 3) {
			// A local copy is kept because the catch block below nulls the field before posting.
			AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			if(pendingTrackInfoItem != null) {
				// Live streams fetch metadata over the network with StreamMetadataTask.
				if(pendingTrackInfoItem.type.isLiveStream() == true) {
					// A url equal to lastBadHtml, or a null url, is not fetched again; empty data
					// is shown at once.
					if(this.isNewLastBad(pendingTrackInfoItem.uri) == true) {
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						Podcast39973_TrackDownloadListener listener = new Podcast39973_TrackDownloadListener(this, pendingTrackInfoItem);
						StreamMetadataTask downloader = new StreamMetadataTask(listener);
						this.trackInfoTask = downloader;
						String[] params = new String[] { pendingTrackInfoItem.uri };
						downloader.execute(params);
					} else {
						// showTrackInfo removes this progress dialog and opens dialog 2 with only
						// the title.
						this.showTrackInfo(pendingTrackInfoItem, TrackData.empty());
					}
				} else {
					this.pendingTrackInfoItem = pendingTrackInfoItem;
					TrackInfoListener listener = new Podcast39973_TrackInfoCallback(this, pendingTrackInfoItem);
					// Assets are opened from the APK through an AssetFileDescriptor; everything
					// else goes to LocalTrackInfoTask by uri.
					if(pendingTrackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String assetFile = pendingTrackInfoItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// A non-empty playlist folder is prefixed, so folder "audio" and uri
							// "ep1.mp3" open "audio/ep1.mp3".
							if(folder != null && "".equals(folder) == false) {
								assetFile = folder + "/" + assetFile;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch(IOException e) {
							// When the asset cannot be opened, the fetch is dropped and the info
							// dialog is posted for the item anyway, using the local copy.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if(this.mainHandler != null) {
								this.mainHandler.post(new Podcast39973_ShowTrackInfoTask(this, pendingTrackInfoItem));
							}
						}
					} else {
						// The task is kept in trackInfoTask so cancel and onDestroy can stop it.
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { pendingTrackInfoItem.uri });
					}
				}
			} else if(this.mainHandler != null) {
				// With no pending item, for example after it was cleared, an error task is posted
				// instead.
				this.mainHandler.post(new Podcast39973_TrackInfoErrorTask(this));
			}
		}
	}
	
	/**
	 * Shows "go to current track" only when the service holds this playlist and it has a current
	 * index. It is re-evaluated after each supportInvalidateOptionsMenu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
		if(currentTrack != null) {
			boolean visible = false;
			if(this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				if(isCurrentPlaylist && index != -1) {
					visible = true;
				}
			}
			currentTrack.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone types 1, 2
	 * and 4. An empty result array, as when the request is interrupted, counts as a refusal.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, 1);
				}
			}
			break;
		case 2:
			if(grantResults.length > 0) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, 2);
				}
			}
			break;
		case 3:
			if(grantResults.length > 0) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, 4);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * When coming back to an expandable list, the interstitial state is reset and the manager's
	 * last status decides: EXPANDED expands again, and SAVED reloads with the 24-hour maximum age.
	 */
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdLoader.resetInterstitial();
			PlaylistStatus status = Podcast39973_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED){
				this.loadPlaylist(86400000);
			}
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a configuration change in progress; onPause clears it.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.returningFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back. The dialog scroll offset is written only while the
	 * info dialog shows, so otherwise onCreate restores its default 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when a fetch is running, which lets onCreate tell a
		// running fetch apart.
		if(this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// The refresh spinner flags and the expandable flag are kept so the restored screen does
		// not recompute them.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshActionPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service without starting it, then starts and binds the cache service, and
	 * registers the four receivers. Each guard makes a repeated onStart without onStop do nothing
	 * twice.
	 */
	public void onStart() {
		super.onStart();
		// The preferred play mode is read again on every start, since the preference screen can
		// change it.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding alone creates the service with BIND_AUTO_CREATE but does not start playback.
		if(this.audioBound == false && this.audioBinding == false) {
			this.audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if(this.cacheBound == false && this.cacheBinding == false) {
			this.cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START",
				null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(this.cacheBound == true && this.cacheService != null) {
			// When already bound, the cache files are switched and merged again in the same order
			// as on connection.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Podcast39973_cache.dat");
		}
		// Each receiver is registered once and set to null in onStop, which lets the next onStart
		// register it again.
		if(this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Player broadcasts: state, now-playing text, position, track and error.
		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// The ringtone service reports success or error through this receiver.
		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Manager broadcasts report loaded, not loaded, saved, expanded or error.
		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	/**
	 * Undoes onStart in reverse dependency order: saves the playlist, stops cache sync, unbinds
	 * both services and unregisters the receivers. The audioService reference is kept, but its
	 * bound flags are cleared.
	 */
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes do not overlap.
		if(this.playlistExpandable) {
			if(Podcast39973_PlaylistManager.isSavingOrExpanding(this) == false) {
				this.savePlaylist();
			}
		}
		// The sync task holds service references, so it is cancelled before they are unbound.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if(this.audioBound || this.audioBinding) {
			this.unbindService(this.audioServiceConnection);
			this.audioBound = false;
			this.audioBinding = false;
		}
		// The adapter lets go of the cache service before the reference is nulled below.
		EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheStatusProvider(null);
		}
		// The save request gets the live cache service reference, so it must come before the
		// unbind.
		AudioCacheService.requestSaveCache(this, this.cacheService);
		if(this.cacheBound || this.cacheBinding) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.cacheService = null;
		}
		if(this.audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if(this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped and looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		// A spinner left running is collapsed; the next expansion shows it again.
		this.hideRefreshAction();
	}
	
	/**
	 * Keeps the toolbar background colour unless it is -1.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			this.toolbarSwatch = backgroundColor;
		}
	}
	
	protected void onUserLeaveHint() {
	}
	
	/**
	 * The screen uses the shared audio_main layout.
	 */
	protected void setContentView() {
		int contentId = R.layout.audio_main;
		this.setContentView(contentId);
	}
	
	/**
	 * Reacts to cache service broadcasts by redrawing rows, showing toasts or restarting the sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() { }
		
		public void onReceive(Context context, Intent intent) {
			String fromUri;
			String filePath;
			String action = intent.getAction();
			// Any status change can alter a row's icon, so the whole list is redrawn.
			if("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast39973.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && Podcast39973.this.playlist != null) {
					Podcast39973.this.playlist.indexOfUri(fromUri);
				}
			} else if("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion is toasted only when the deleted uri belongs to this playlist.
				filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if(filePath != null && filePath.length() > 0 && Podcast39973.this.playlist != null) {
					int index = Podcast39973.this.playlist.indexOfUri(filePath);
					if(index != -1) {
						Toast.makeText(Podcast39973.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen uses trigger a new sync and a redraw once
				// loaded.
				filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
				if(filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast39973_cache.dat"))) {
					Podcast39973.this.startCacheSync();
					RecyclerView.Adapter adapter = Podcast39973.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action)) {
				// The error message is shown as a long toast when it is non-empty.
				filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
				if(filePath != null && filePath.length() > 0) {
					Toast.makeText(Podcast39973.this, filePath, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Reacts to player broadcasts, but only while the service holds this playlist; broadcasts for
	 * another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() { }
		
		/**
		 * The isPlayingThisPlaylist check comes first, so every action below is skipped for other
		 * lists.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isMyAction = Podcast39973.this.isPlayingThisPlaylist();
			if(isMyAction == false) {
				
			} else if("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast39973.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and time label only while a seek bar is held.
				if(Podcast39973.this.seekBar != null) {
					String currentTimeStr;
					int newPosition = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
					Podcast39973.this.seekBar.setProgress(newPosition);
					currentTimeStr = TimeFormatter.formatMillis(newPosition);
					Podcast39973.this.showCurrentTime(currentTimeStr);
				}
			} else if("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action)) {
				// Player errors are shown as the status text and kept for state saving.
				String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Podcast39973.this.setStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receives the ringtone service's result and error broadcasts; neither action changes anything
	 * on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() { }
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET".equals(action))  {
				
			} else if("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Takes playlists from the manager service. A loaded or expanded list replaces the screen's
	 * list, gets the saved repeat mode and the current play order, is synced with the service and
	 * shown. A list that cannot be loaded triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() { }
		
		public void onReceive(Context context, Intent intent) {
			// startPlaying is decided against the old list, before it is replaced: the service has
			// no list, or holds the same list as this screen.
			boolean startPlaying = false;
			// The mode stored by setRepeatMode under its enum name is restored here, with OFF when
			// none is stored; an unknown name would make valueOf throw.
			RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			// The play order is read before the list is replaced, so the old list's order carries
			// over.
			PlayOrder playOrder = Podcast39973.this.getPlaybackOrder();
			String action = intent.getAction();
			boolean isPlaylistLoaded = "com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if(isPlaylistLoaded) {
				if(Podcast39973.this.audioService != null && (Podcast39973.this.audioService.getPlaylist() == null ||
					Podcast39973.this.audioService.getPlaylist().isSamePlaylist(Podcast39973.this.playlist) == true)) {
					startPlaying = true;
				}
				// The manager publishes the result through its static current playlist; when that
				// is null the broadcast changes nothing but the spinner.
				Playlist newPlaylist = Podcast39973_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Podcast39973.this.playlist = newPlaylist;
					Podcast39973.this.playlist.repeatMode = repeatMode;
					Podcast39973.this.playlist.playOrder = playOrder;
					// The service sync runs before the redraw so the new list already carries the
					// service's current index and state.
					Podcast39973.this.syncPlaylistWithService(Podcast39973.this.playlist);
					Podcast39973.this.refreshList();
					// A loaded list is written back to the JSON file; an expanded one was saved by
					// the manager itself.
					Podcast39973.this.savePlaylist();
					if(startPlaying == true) {
						Podcast39973.this.audioService.setPlaylist(Podcast39973.this.playlist);
						Podcast39973.this.audioService.playerType = 2;
					}
					Podcast39973.this.supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, which then saves
				// a new file.
				Podcast39973.this.expandPlaylist();
			} else if("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Podcast39973.this.audioService != null && (Podcast39973.this.audioService.getPlaylist() == null ||
					Podcast39973.this.audioService.getPlaylist().isSamePlaylist(Podcast39973.this.playlist) == true)) {
					startPlaying = true;
				}
				// Handled like a load, except that it is not saved again and the spinner is hidden
				// afterwards.
				Playlist newPlaylist = Podcast39973_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Podcast39973.this.playlist = newPlaylist;
					Podcast39973.this.playlist.repeatMode = repeatMode;
					Podcast39973.this.playlist.playOrder = playOrder;
					Podcast39973.this.syncPlaylistWithService(Podcast39973.this.playlist);
					Podcast39973.this.refreshList();
					if(startPlaying == true) {
						Podcast39973.this.audioService.setPlaylist(Podcast39973.this.playlist);
						Podcast39973.this.audioService.playerType = 2;
					}
					Podcast39973.this.supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when no list arrived.
				Podcast39973.this.hideRefreshAction();
			} else if("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: the spinner is hidden. valueOf throws on a
				// status name it does not know.
				String statusStr = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
					case ERROR_EXPANDING:
						Podcast39973.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		// Taken on the main thread when the task is made, because onStop and a new playlist null or
		// replace the screen's fields while doInBackground still runs.
		private final Playlist playlist = Podcast39973.this.playlist;
		private final AudioCacheService cacheService = Podcast39973.this.cacheService;
		private final AudioService audioService = Podcast39973.this.audioService;
		
		public PlaylistCacheSyncTask() { }
		
		/**
		 * Reconciles each playlist item's cache entry with the disk and the player. A downloaded
		 * entry whose file is gone is taken out of the cache; a DOWNLOADED state with the file
		 * present is marked in cache, and without it reset to NONE. For example, an episode file
		 * deleted outside the app gets setInCache(false) and a true result, which redraws the
		 * list.
		 */
		protected final Boolean doInBackground(Void[] voidArr) {
			Boolean changed = Boolean.valueOf(false);
			if(this.playlist != null && this.cacheService != null) {
				// When storage is unavailable, no file counts as present, so every downloaded
				// entry is reset.
				boolean useExternal = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.canDownload();
				// With a service known, the player state is applied as well; without one only the
				// files are checked.
				if(this.audioService != null) {
					boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					AudioItem currentItem = null;
					// When the service plays another list, AudioItem.empty() is used as the
					// current item and isPlayingThisPlaylist is false, so no row is treated as
					// current.
					if(isPlayingThisPlaylist == true) {
						currentItem = this.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = this.playlist.size();
					for(int i = 0; i < trackCount; i++) {
						// Checked per item, so a cancel from onStop or a newer sync ends the loop
						// early.
						if(this.isCancelled()) {
							break;
						}
						AudioItem item = this.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Items without a cache entry skip the file checks but can still get
							// the current-track state below.
							if(this.cacheService.hasItem(url) == true) {
								CacheItem cacheItem = this.cacheService.getItem(url);
								if(cacheItem.downloaded == true) {
									boolean fileIsPresent = useExternal && Podcast39973.this.isFileInCache(this.cacheService, cacheItem.fileName);
									if(fileIsPresent == false) {
										this.cacheService.setInCache(url, false);
										changed = Boolean.valueOf(true);
									}
								} else if(cacheItem.state == CacheState.DOWNLOADED) {
									// The state says DOWNLOADED while the flag says not
									// downloaded; the file on disk decides which of the two is
									// true.
									boolean fileIsPresent = useExternal && Podcast39973.this.isFileInCache(this.cacheService, cacheItem.fileName);
									if(fileIsPresent == true) {
										this.cacheService.setInCache(url, true);
									} else {
										this.cacheService.setStatus(url, CacheState.NONE);
									}
									changed = Boolean.valueOf(true);
								}
								CacheState cacheItemState = cacheItem.state;
								// Queued items start downloading only when StorageUtils allows
								// downloads and the item is a downloadable non-live track.
								if(autoDownload == true && cacheItemState == CacheState.QUEUED) {
									if(item.isDownloadable() == true && item.type.isLiveStream() == false) {
										this.cacheService.download(item.uri, false);
									}
								} else if((cacheItemState == CacheState.PLAYING ||
									cacheItemState == CacheState.STREAMING) &&
									(isPlayingThisPlaylist == false || isCurrentItem == false)) {
									// A playing or streaming state left on a row that is no longer
									// current is set to STOPPED.
									this.cacheService.setStatus(url, CacheState.STOPPED);
									changed = Boolean.valueOf(true);
								}
							}
							// The current track's state is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if(isPlayingThisPlaylist == true && isCurrentItem == true) {
								CacheState cacheState;
								if(this.audioService.isPlaying() == true) {
									if(this.audioService.isStreaming() == true) {
										cacheState = CacheState.STREAMING;
									} else {
										cacheState = CacheState.PLAYING;
									}
								} else {
									if(this.audioService.isPaused() == false) {
										// A stopped or preparing service sets no state for the
										// current track.
										continue;
									}
									cacheState = CacheState.PAUSED;
								}
								this.cacheService.setStatus(url, cacheState);
								changed = Boolean.valueOf(true);
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs, with the same rules as
					// above.
					int trackCount = this.playlist.size();
					for(int i = 0; i < trackCount; i++) {
						if(this.isCancelled()) {
							break;
						}
						AudioItem item = this.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(this.cacheService.hasItem(url) == true) {
								CacheItem cacheItem = this.cacheService.getItem(url);
								if(cacheItem.downloaded == true) {
									if(useExternal && Podcast39973.this.isFileInCache(this.cacheService, cacheItem.fileName)) {
										continue;
									}
									this.cacheService.setInCache(url, false);
								} else {
									// Entries neither flagged downloaded nor in DOWNLOADED state
									// are left untouched.
									if(cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if(useExternal && Podcast39973.this.isFileInCache(this.cacheService, cacheItem.fileName)) {
										this.cacheService.setInCache(url, true);
									} else {
										this.cacheService.setStatus(url, CacheState.NONE);
									}
								}
								// Reached only when an entry's flag or state was changed above.
								changed = Boolean.valueOf(true);
							}
						}
					}
				}
			}
			// True when any entry was changed; onPostExecute then redraws the list.
			return changed;
		}
		
		protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread. A cancelled task or a run with no changes leaves the list as it
		 * is.
		 */
		protected final void onPostExecute(Boolean changed) {
			if(!this.isCancelled() && changed.booleanValue() == true) {
				if(Podcast39973.this.recyclerView != null) {
					RecyclerView.Adapter adapter = Podcast39973.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
