/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through several app services. On start the activity binds to the audio service
 * and the audio cache service, and registers local broadcast receivers for the cache, the player,
 * the ringtone service and the playlist manager. On stop it unbinds them all and unregisters the
 * receivers. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by the playlist manager service, whose broadcast hands back the manager's static
 * current playlist. Each time a playlist or service arrives, a background CacheSyncTask reconciles
 * every item's cache state with the files on storage and with the player, and the list rows are
 * refreshed. Row context menus encode the action in the group id and the track index in the item
 * id, and ringtone actions pass through a write-settings step and a storage-permission step, kept
 * in pendingRingtoneType and pendingTrackIndex.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Episode list screen; it is also the click and context-menu listener handed to its own
 * EpisodeListAdapter, so row taps and long presses come back into this class.
 */
public class Podcast39975 extends MivorioActivity implements View.OnClickListener,
		EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; when false, the context menu leaves out the download and
	 * download-and-play entries but still offers stream, play and the other actions.
	 */
	private static boolean allowDownloads = true;

	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy, so after a disconnect
	 * it can still point at the old service while serviceBound is false.
	 */
	private AudioService audioService;
	/**
	 * The list shown by the adapter; replaced by playlist manager broadcasts, and the same
	 * instance is handed to the audio service and to the manager's static current playlist.
	 */
	private Playlist playlist;

	/**
	 * Read again from PodcastPreferences each time the activity starts.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	private Toast toast = null;

	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	private boolean retainingInstance;

	/**
	 * serviceBound is true once audioConnection reports a connection; serviceStartRequested is
	 * true from the bind call onward. onStart binds only when both are false, and onStop unbinds
	 * when either is true, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Each receiver is registered in onStart only when its field is null, and onStop unregisters
	 * it and nulls the field, so a start after a stop registers it again exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Gate context-menu groups 1, 2 and 3; when a flag is false that selection is consumed and
	 * nothing happens.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	/**
	 * shareInMenu adds the share row action and allows group 4; shareAsAction pins the
	 * options-menu share item to the toolbar, otherwise the item is removed.
	 */
	private boolean shareInMenu = true;
	private boolean shareAsAction = true;

	/**
	 * Looked up lazily from R.id.time_current by whichever updater first needs it; blinkVisible is
	 * the phase flipped by blinkTimer.
	 */
	private TextView currentTimeView;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the main thread; used to defer dialog
	 * changes out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Captured in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Track to play once both the list and the service are ready, read from the "AutoPlayTrack"
	 * extra; -1 means none. onServiceConnected or refreshAdapter, whichever gets there first with
	 * both present, consumes it.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * playlistExpandable marks a list that the manager loads or expands rather than one built from
	 * the arrays; pendingAutoPlay asks for track 0 when no explicit track is pending.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * cacheBound and cacheBindRequested mirror serviceBound and serviceStartRequested for the
	 * cache service; cacheTask holds the one CacheSyncTask that may run, and it is cancelled
	 * before a new one starts.
	 */
	private CacheStatusProvider cacheStatusProvider;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheTask;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item;
	 * progressWhenReady records a spinner request made before that; needRefreshAction decides
	 * whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Last text shown in the track title view, kept so it survives a recreate through the saved
	 * state.
	 */
	private String statusText;

	/**
	 * A ringtone request waiting on a permission step: type 1 ringtone, 2 notification, 3 alarm,
	 * together with the row index; -1 in both means nothing is pending. The type also serves as
	 * the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();


	/**
	 * Resource id for the app name used in share text; -1 until onCreate asks ActivityIds for it.
	 */
	int appNameResId = -1;

	/**
	 * The request code has to differ between calls, because PendingIntents that differ only in
	 * extras are treated as the same one and the second would reuse the first one's extras;
	 * callers pass RequestCodeGenerator.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
												 int trackIndex, String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds the PLAY command for AudioService: the track index, player type 2, the playlist id
	 * when a list is given, the manager action prefix, a non-empty title, and a PendingIntent that
	 * asks the manager to load this podcast's JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent result = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, context, AudioService.class);

		result.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
		// The same player type 2 that each other path in this activity assigns to
		// audioService.playerType.
		int playerType = 2;
		result.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", playerType);

		if (playlist != null) {
			result.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_ID", playlist.id);
		}

		result.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_MANAGER_PREFIX", Podcast39975_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			result.putExtra("com.mivorio.dev603083.app843183.extra.TITLE", trackTitle);
		}

		// The load request is wrapped in its own service PendingIntent with a fresh request code,
		// so it stays distinct from any earlier one and can be carried inside the play intent.
		Intent loadIntent = Podcast39975_PlaylistManager.createLoadIntent(context, "Podcast39975_playlist.json");
		PendingIntent loadPI = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
		result.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_LOAD_INTENT", loadPI);
		return result;
	}

	/**
	 * Builds "title (album, artist, date) uri" and passes it through the listening_to format
	 * string. Each part inside the parentheses appears only when it is non-empty, and the date is
	 * parsed and shown abbreviated. For title "Intro", no album, artist "Host" and no date, the
	 * text is "Intro (Host) " followed by the uri. With an empty title the uri alone is used, or
	 * "" when the uri is empty too; a null item also yields "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or date is
				// present; with none of them the title is followed directly by a space and the
				// uri.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", "
									+ DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (haveArtist) {
							title += artist;
							if (haveYear) {
								Date date = DateParser.parse(year);
								title += ", "
										+ DateUtils.formatDateTime(this,
										date.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (haveYear) {
							Date date = DateParser.parse(year);
							title += DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				// The title is non-empty on this branch, so a space always separates it from the
				// uri.
				title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				title = audioItem.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of a ringtone request, run once system settings can be written. It records the
	 * request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, showing an explanation first
	 * when the system says a rationale is due. When the permission is already held it sets the
	 * sound at once and clears the pending request.
	 */
	private void setRingtoneAfterPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type, 1 to 3, which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type together with pendingTrackIndex.
										ActivityCompat
												.requestPermissions(
														Podcast39975.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any button other than OK, drops the pending
										// request so a later settings result cannot resume it.
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Maps the menu's 1, 2 and 3 onto RingtoneManager types; any other value sets nothing,
			// but the pending request is still cleared below.
			switch (ringtoneType) {
				case 1:
					setRingtoneForItem(trackIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load this podcast's JSON file if it is no older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes PlaylistManagerReceiver expand the list from the resource arrays instead.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.action.LOAD",
				null, this, Podcast39975_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
				"Podcast39975_playlist.json");
		loadIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * On connection it adopts the service. A service with no list, or an empty one, is given this
	 * activity's playlist. A service already holding the same playlist keeps its own instance,
	 * which this activity and the adapter then share, so the current track and state match. A
	 * service playing some other list is left alone. It then restarts the cache sync, handles any
	 * pending auto-play, and rebuilds the options menu so goto_current_track is shown or hidden
	 * correctly.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				} else {
					if(playlist.isSamePlaylist(servicePlaylist)){
						// From here on the activity and the service share one Playlist object, so
						// index changes made by either are seen by both.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
								.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Any earlier sync is cancelled before a new one starts, so a single task writes
				// cache states at a time; the new task snapshots the service that has just
				// connected.
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// An explicit track from the launch intent wins over pendingAutoPlay; both are
				// cleared so a reconnect will not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file "audio_cache.dat" first and then merges this
	 * podcast's own file into it; the order matters because the merge goes into whichever file is
	 * current. It then flags the service's list as changed if it is this activity's list, hands
	 * the adapter the cache as its status provider, and starts a fresh sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Podcast39975_cache.dat");

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistChanged(true);
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
					.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusProvider(cacheService);
			}

			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rows stop asking the cache for status until a new connection hands it back.
			cacheBound = false;
			cacheStatusProvider = null;

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
					.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusProvider(null);
			}
		}
	};

	/**
	 * State of track-info dialog 2 and its loading dialog 3. onCreate restores these fields from
	 * the saved state and onSaveInstanceState writes them back, so the dialog contents survive a
	 * recreate. lastBadHtml holds a stream uri for which no metadata is fetched again; it is
	 * volatile because it may be read off the main thread.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Each tick applies the current phase and then flips it, so the time view alternates between
	 * visible and invisible on every run.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position onto the seek bar and the time text, then reposts itself after
	 * 1000 ms, but only while the service reports playing, so the loop ends by itself when
	 * playback stops. A position of -1 means there is none; the bar gets -1 and the text reads
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);

						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}

						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter
									.formatMillis(progress));
						}
					} else {
						seekBar.setProgress(progress);

						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Hands a reloaded playlist to the audio service while keeping the track the service is on. If
	 * the service's list is a different object with different content and is the same playlist as
	 * the new one, the current index is carried over. The service's own index is used when its
	 * item matches the service's current item; otherwise the new list is searched by item and then
	 * by uri. For example, service index 3 holding the current item sets index 3 in the new list.
	 * The playback state is always copied, and the new list replaces the service's.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkThread();
				// carry the service's current track over to the reloaded list
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is playing an unrelated list, so it is left untouched and
						// keeps its own list.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// With no current item the index stays -1, which isValidIndex rejects,
							// so the new list keeps its own current index.
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays one row. The current index is set on the local list first, but the item itself is
	 * taken from the adapter, so nothing is played unless the adapter has that row and the service
	 * is connected. The service receives the whole list and a PLAY command with the index, plus a
	 * SEEK_TO when the cache holds saved progress, so playback resumes where it stopped.
	 */
	private void playTrackAt(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null
				? adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setPlaylistChanged(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int startPos = cacheService.getProgress(audioItem.uri);
				// A negative progress adds no SEEK_TO, so the service chooses the start position
				// itself.
				if (startPos >= 0) {
					playIntent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", startPos);
				}
			}
			startService(playIntent);

			// Dropping the cached view makes the next setStatusText look the track title view up
			// again.
			trackTitleView = null;

			// Starting the service works without a binding, but the activity still binds so it can
			// read state and receive the reference through audioConnection.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * Final step of a ringtone request. Each check fails with a toast: storage must be mounted,
	 * there must be a list and an item at a valid index, the item must not be a live stream, and a
	 * ringtone needs a phone radio. The work itself is done by SetRingtoneService, which receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtoneForItem(int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Devices with no phone radio may still set notification and alarm sounds;
					// only the ringtone type is refused.
					if (!hasCellularRadio()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent setIntent = new Intent(this,
							SetRingtoneService.class);
					setIntent
							.putExtra(
									"com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM",
									item);
					setIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setIntent);

				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its label for the toasts. Only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws, so callers pass these
	 * constants and not the menu's 1 to 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return getString(resId);
	}

	private static String getAnalyticsEvent() {
		// Lowercases the type name, producing "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh build of the list from the resource arrays. A bare playlist with the same
	 * path, mode, order and detail class is first published as the manager's current playlist,
	 * then the manager is asked to expand it from the files, titles, descriptions and types arrays
	 * and save the result to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast39975_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39975/podcast_playlist_843183_603083_39975";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.playOrder = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39975_Episode";
		// A local variable that shadows the field, so the screen keeps showing the old list until
		// the manager's broadcast delivers the expanded one.
		Playlist playlist = expander.build();
		Podcast39975_PlaylistManager.setCurrentPlaylist(playlist);

		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39975_track_files);
		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39975_track_titles);
		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39975_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39975_track_types);
		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
				"Podcast39975_playlist.json");
		expandIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Puts the current playlist on screen: it creates the adapter on first use, otherwise swaps
	 * the list and cache provider into the existing one, and then restores the saved scroll
	 * position. Auto-play fires only when the service is stopped, or paused on a different list,
	 * so a session in progress is not interrupted. For example, with autoPlayTrack 2 and the
	 * service paused on this same list, nothing plays and the request is still reset to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			EpisodeListAdapter adapter = new EpisodeListAdapter(
					this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39975);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
					.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCacheStatusProvider(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Neither auto-play request is pending, so there is nothing to clear.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Order comes from the current list first, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder playOrder = null;
		if (playOrder == null) {
			if(playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Scrolls to the row saved by saveListState under "listIndex", or to row 0 when none was
	 * saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * list's playback state and current index when a list exists. commit writes synchronously, so
	 * the values are stored before onPause returns.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it if the title view can be found; the
	 * view is cached after the first lookup.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onEpisodeClick(int trackIndex) {
		// A negative index, such as a row without a position, opens nothing.
		if (trackIndex < 0)
			return;

		Intent launchIntent = new Intent(this, Podcast39975_Episode.class);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("TRACK_INDEX", trackIndex);

		// The detail screen only receives an index, so the list is published through the manager
		// beforehand so that the index refers to this same list.
		Podcast39975_PlaylistManager.setCurrentPlaylist(playlist);
		// The detail activity starts through ActivityLaunchTask, which runs after the interstitial
		// step.
		AdLoader.showInterstitial(this, new ActivityLaunchTask(this, launchIntent));
	}

	/**
	 * Builds a row's menu. Group 4 is share; groups 3+8 to 11+8 are download-and-play, download,
	 * cancel, stream, play, pause, stop, rewind and delete, and each item id is the row index.
	 * Remote downloadable items not yet downloaded get download and stream choices; other items
	 * get play controls based on the list's playback state and a delete entry when their file is
	 * cached. Without a cache service only the header and share are added.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean isPlaying;
			CacheItem.CacheState cacheState;
			boolean isStreamable;
			if (cacheService != null) {
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
						&& !cacheService.isDownloaded(audioItem.uri)) {
					if (allowDownloads) {
						cacheState = cacheService
								.getStatus(audioItem.uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; NONE or STOPPED, for example, allow it.
						boolean canDownload = (cacheState == CacheItem.CacheState.QUEUED
								|| cacheState == CacheItem.CacheState.DOWNLOADING
								|| cacheState == CacheItem.CacheState.DOWNLOADED
								|| cacheState == CacheItem.CacheState.PLAYING)
								? false : true;
						if (canDownload) {
							CacheItem.CacheState currentState = cacheService
									.getStatus(audioItem.uri);
							// Download-and-play is also hidden while the item is streaming,
							// leaving only the plain download.
							if (currentState != CacheItem.CacheState.STREAMING) {
								menu.add(
										3 + 8,
										trackIndex,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(4 + 8, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = cacheService
							.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(5 + 8, trackIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}
					cacheState = cacheService
							.getStatus(audioItem.uri);
					// Stream is offered under the same rule as download, with STREAMING also
					// excluded, so an item already streaming does not offer it twice.
					isStreamable = (cacheState == CacheItem.CacheState.STREAMING
							|| cacheState == CacheItem.CacheState.DOWNLOADING
							|| cacheState == CacheItem.CacheState.DOWNLOADED
							|| cacheState == CacheItem.CacheState.PLAYING)
							? false : true;
					if (isStreamable) {
						menu.add(6 + 8, trackIndex, 0,
								R.string.audio_context_menu_stream);
					}
					boolean hasCurrent = false;
					if (audioService != null && playlist != null) {
						hasCurrent = true;
					}
					if (!hasCurrent) {
						isPlaying = false;
					} else {
						// True only when the service holds this same playlist and this row is its
						// current index.
						isPlaying = playlist.isSamePlaylist(audioService
														   .getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					}
					if (isPlaying && audioService.isPlaying()) {
						menu.add(8 + 8, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (isPlaying
							&& (audioService.isPlaying() || audioService
							.isPaused())) {
						menu.add(9 + 8, trackIndex, 0,
								R.string.audio_context_menu_stop);
						// Rewind is offered only once playback has moved past position 0.
						boolean hasPosition = false;
						int position = -1;
						if (audioService != null) {
							position = audioService.getPosition();
							hasPosition = position > 0;
						}
						if (hasPosition) {
							menu.add(10 + 8, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For a row that is not playing, rewind is offered when the cache holds
						// saved progress greater than 0, which is what playTrackAt would seek to.
						int savedPosition = cacheService
								.getProgress(audioItem.uri);
						if (savedPosition > 0) {
							menu.add(10 + 8, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isPlayable;
					boolean hasCurrent = false;
					if (audioService != null && playlist != null) {
						hasCurrent = true;
					}
					if (!hasCurrent) {
						isPlayable = false;
					} else {
						isPlayable = playlist.isSamePlaylist(audioService
														.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					}
					// This branch reads the list's own playbackState, not the service, so
					// Preparing also counts for pause.
					AudioService.PlaybackState playerState = playlist.playbackState;
					// Play is hidden only when this row is current and its list is in the Playing
					// state.
					if (!isPlayable
							|| playerState != AudioService.PlaybackState.Playing) {
						menu.add(7 + 8, trackIndex, 0,
								R.string.audio_context_menu_play);
					}
					if (isPlayable) {
						if (playerState == AudioService.PlaybackState.Playing
								|| playerState == AudioService.PlaybackState.Preparing) {
							menu.add(8 + 8, trackIndex, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop is offered for any state but Stopped, which includes Paused and
						// Preparing.
						if (playerState != AudioService.PlaybackState.Stopped ) {
							menu.add(9 + 8, trackIndex, 0,
									R.string.audio_context_menu_stop);
						}
						boolean hasPosition = false;
						int position = -1;
						if (audioService != null) {
							position = audioService.getPosition();
							hasPosition = position > 0;
						}
						if (hasPosition) {
							menu.add(10 + 8, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int savedPosition = cacheService
								.getProgress(audioItem.uri);
						if (savedPosition > 0) {
							menu.add(10 + 8, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if (audioItem != null
							&& cacheService.isDownloaded(audioItem.uri)) {
						menu.add(11 + 8, trackIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid row, even with no cache service.
			if (shareInMenu) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it moves
	 * on to the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands the list to the service and plays its current index, or 0
	 * without a list. Prev and next go to the service only while it plays this list; otherwise
	 * they just move the local current index and redraw the rows. The shuffle button toggles the
	 * local list between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra(
							"com.mivorio.dev603083.app843183.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					playIntent
							.putExtra(
									"com.mivorio.dev603083.app843183.extra.PLAYER_TYPE",
									2);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent skipIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(skipIntent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist.PlayOrder newOrder = null;
				int label = -1;
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
					newOrder = Playlist.PlayOrder.SHUFFLE;
					label = R.string.audio_shuffle_is_on;
				} else {
					newOrder = Playlist.PlayOrder.SEQUENTIAL;
					label = R.string.audio_shuffle_is_off;
				}
				getString(label);
				if (playlist != null) {
					// The new order is stored only on the local list; the service keeps its own
					// until it receives this list again.
					playlist.playOrder = newOrder;
				}

			} else if (viewId == R.id.indicator_repeat) {
				// With no list the cycle starts from OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the track index and the group id carries the action, so every entry
		// added in onCreateEpisodeContextMenu must pass the row's index as its id. An id of -1 is left to
		// the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Group 6 stores the item and opens loading dialog 3, whose onPrepareDialog starts the
		// metadata fetch.
		if (group == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		boolean logEvent = false;
		switch (group) {
			// Groups 1 to 3 begin a ringtone request: with write-settings access it goes straight
			// to the storage step, otherwise the user is sent to the write-settings screen first.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareInMenu) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// When the text is empty the app's name is shared in its place.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ActivityIds.getName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							int resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						int resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 3 + 8: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds the intent that plays this row once the download finishes; a
						// fresh request code keeps it separate from other rows' intents.
						PendingIntent contentIntent = createPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title,
								RequestCodeGenerator.next());
						if (contentIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that also starts the service, with the
							// play intent as AUTOPLAY_INTENT.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, contentIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", contentIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 4 + 8: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams and non-downloadable items are skipped with no message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 5 + 8: // cancel download
				// Cancelling needs the bound service; unlike download and delete it has no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {

						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play share playTrackAt; the service decides whether to stream or to use
			// the cached file.
			case 6 + 8: // stream
			case 7 + 8: // play
				playTrackAt(trackIndex);
				logEvent = true;
				break;
			case 8 + 8: // pause
				// Pause and stop apply only when this row is the service's current track on this
				// same list, the same test used when the menu was built.
				if (audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService
													.getPlaylist()) && playlist
							.isCurrentIndex(trackIndex);
					if (isPlayable) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 9 + 8: // stop
				if (audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService
													.getPlaylist()) && playlist
							.isCurrentIndex(trackIndex);
					if (isPlayable) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// On the current track it seeks the service to 0 and clears the saved progress; on
			// another row it only clears the saved progress, so the next play starts at 0. Rows
			// are then redrawn so their progress display updates.
			case 10 + 8: // rewind
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					boolean isPlayable = playlist.isSamePlaylist(audioService
													.getPlaylist()) && playlist
							.isCurrentIndex(trackIndex);
					if (isPlayable) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						rewound = true;

					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting uses the bound service, or otherwise a DELETE intent that starts it; the
			// DELETED broadcast then shows the toast.
			case 11 + 8: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Only download-and-play, stream and play set this flag.
		if (logEvent) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39975_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ActivityIds.getId(this);
		}

		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;

			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A track-info fetch that was under way counts as showing, so the load below asks for
			// a file of any age; 0 instead of 24 hours.
			if (trackInfoItem != null) {
				savedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack can ask for playback from the launch intent; track 0 is never started
		// from here.
		pendingAutoPlay = false;

		if (!Podcast39975_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast39975_track_types,
					R.array.Podcast39975_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The non-zero maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, that is a saved
				// list up to one day old.
				requestPlaylistLoad(savedShowingTrackInfo || showingTrackInfo
						? 0L : 24L * 60L * 60L * 1000L);
			} else {
				// A list that cannot be expanded is built fully in memory from the four resource
				// arrays and never goes through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast39975/podcast_playlist_843183_603083_39975";
				expander = expander.addTracks(this, R.array.Podcast39975_track_files,
						R.array.Podcast39975_track_titles,
						R.array.Podcast39975_track_descriptions,
						R.array.Podcast39975_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.playOrder = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39975_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// Only on a fresh create; a recreate has already restored both flags from the saved
			// state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39975_track_types,
						R.array.Podcast39975_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast39975_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
			// The list the manager holds is shown until its broadcast brings the one it is loading.
			playlist = Podcast39975_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		LayoutInflater factory = null;
		switch (id) {
			case 2:
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(
								R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;

									removeDialog(3);
								}
							}
						});
				result = progressDlg;
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Share is pinned to the toolbar with its icon or removed, and refresh is kept only for
	 * expandable lists. A spinner requested before the menu existed is started now that the item
	 * can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem menuItem = item;

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// startRefreshProgress is called after refreshMenuItem is set, since with no item it would
		// only record the request again.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the banner into the same layout as onCreate once the base class signals that the
	 * delayed ad load may run.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

	}

	/**
	 * Stops any metadata fetch so it cannot post into this activity after it is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track opens the detail screen on the service's current track when the service
	 * holds this list. Repeat items apply without a toast. Shuffle items change only the local
	 * list, and since handled stays false the base class also sees them. Share prefers the
	 * service's now-playing text and uri, then the list's current item, and falls back to the app
	 * name. Refresh saves the scroll position and re-expands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(
							audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					// Same test as onPrepareOptionsMenu, repeated because the list or the service
					// may have changed since the menu was built.
					if (!sameList || index == -1) {
						Toast toast = Toast.makeText(this,
								R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent launchIntent = new Intent(this, Podcast39975_Episode.class);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						launchIntent.putExtra("TRACK_INDEX", index);

						Podcast39975_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(launchIntent);
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG);
					toast.show();
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				Playlist.PlayOrder shuffleOn = Playlist.PlayOrder.SHUFFLE;
				if (playlist != null) {
					playlist.playOrder = shuffleOn;
				}
				break;

			case R.id.shuffle_mode_off:
				Playlist.PlayOrder shuffleOff = Playlist.PlayOrder.SEQUENTIAL;
				if (playlist != null) {
					playlist.playOrder = shuffleOff;
				}
				break;

			case R.id.share:
				Intent shareIntent = null;
				String message = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String playerTitle = audioService.getNowPlayingText();
					// The service's placeholder text for "no track" counts as no title, so only
					// the uri is shared.
					if (playerTitle != null && playerTitle.length() > 0
							&& !playerTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, playerTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						message = buildNowPlayingText(audioItem);
					} else {
						message = "";
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ActivityIds.getName(this, appNameResId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.preferences:
				Intent launchIntent = new Intent(this, PodcastPreferences.class);
				startActivity(launchIntent);
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved each time the activity leaves the foreground, and
		// refreshAdapter restores it later.
		saveListState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a retain call and the next pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});

						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem theItem = trackInfoItem;
			if (theItem != null) {
				if (!theItem.type.isLiveStream()) {
					trackInfoItem = theItem;

					TrackInfoCallback listener = new TrackInfoCallback(this, theItem);

					// Assets are opened as file descriptors relative to the playlist folder when
					// it is set; folder "audio" and uri "a.mp3", for example, give "audio/a.mp3".
					if (theItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;

						try {
							String path = theItem.uri;
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							assetTask
									.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(
												theItem,
												TrackData.empty());

									}
								});
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(
								listener);
						trackInfoTask = localTask;
						String path = theItem.uri;
						localTask.execute(path);
					}

				} else {
					// A stream whose uri equals lastBadHtml is not fetched again; its dialog opens
					// at once with empty data.
					if (isDifferentFromLastBad(theItem.uri)) {
						trackInfoItem = theItem;
						TrackDownloadListener listener = new TrackDownloadListener(this, theItem);
						StreamMetadataTask downloader = new StreamMetadataTask(listener);
						trackInfoTask = downloader;
						downloader.execute(theItem.uri);
					} else {
						showTrackInfo(theItem,
								TrackData.empty());
					}
				}
			} else {
				// With no item to fetch, the loading dialog is removed in a posted task that runs
				// after showDialog has finished preparing it.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);

						}
					});
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this same list and the list has a
	 * current index; supportInvalidateOptionsMenu calls elsewhere make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean sameList = (playlist == null || audioService == null) ? false
																		  : playlist.isSamePlaylist(audioService
																										   .getPlaylist());
			int index = (playlist == null) ? -1 : playlist.getCurrentIndex();
			boolean visible = sameList && index != -1;
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by setRingtoneAfterPermission. A cancelled
	 * request arrives with empty arrays and sets nothing. The pending request is cleared after
	 * every result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable lists it resets the interstitial and refreshes the list from the
		// manager's stored status: EXPANDED starts a new expansion, SAVED loads the file if it is
		// at most a day old, and any other status leaves the list as it is.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resetInterstitial();

			PlaylistStatus playlistStatus = Podcast39975_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads. The dialog scroll offset is read from the live view
		// only while the track-info dialog is showing; otherwise the stored trackInfoScrollY is
		// kept.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev603083.app843183.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(startIntent, cacheConnection, flags);
		} else {
			// Still bound from an earlier start, so the connection callback will not fire again;
			// the file selection it would do is repeated here in the same order.
			if (cacheBound && cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeFile("Podcast39975_cache.dat");
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
			// Intents sent through LocalBroadcastManager must match this category as well as an
			// action to reach the receivers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(
						cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast39975_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusProvider(null);
		}

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int themeColor) {
		// A value of -1 means no swatch colour was found, and the previous colour is kept.
		if(rgb != -1) {
			this.toolbarColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	void showTrackInfo(final AudioItem trackItem, final TrackData trackData) {
		// Clears the fetch state at once, then on the main thread replaces loading dialog 2 with
		// track-info dialog 2. Stream data adds the current song title below the item title after
		// a blank line, plus online or offline status, listener counts and bitrate. Without data
		// only the item title and description are shown. Artist, album and year are always cleared
		// here, so those sections are hidden.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					// TrackData.empty() is compared by reference, so only the instance returned by
					// that call counts as no data.
					if (trackData != null
							&& trackData != TrackData.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						trackInfoTitle = trackData.getSongTitle().length() > 0 ? trackItem.title
								+ lineSeparator + lineSeparator
								+ trackData.getSongTitle() : trackItem.title;

						// A non-zero status is shown as online.
						trackInfoShoutcast = getString(trackData.status != 0 ? R.string.metadata_status_online
																		: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								trackData.currentListeners,
								trackData.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
											trackData.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
											trackData.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
											trackData.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the service and the list, and stores its name under "REPEAT_MODE",
	 * which PlaylistManagerReceiver reads back after each load or expansion. A single toast is
	 * reused so rapid taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null url is never treated as different, so nothing is fetched for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isPlayingPlaylist() {
		// True only when the service holds the same playlist as this activity; prev, next and the
		// player broadcasts depend on it.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no separate write-settings permission, so this is true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasCellularRadio() {
		// Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// none.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Needs a cache service and a non-empty file name. Otherwise the file is treated as missing.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * First step of a ringtone request when system settings cannot be written. It records the
	 * request and, after the user confirms, opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles. Cancel or dismiss drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeIntent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								writeIntent.setData(Uri.parse("package:com.mivorio.dev603083.app843183"));
								startActivityForResult(
										writeIntent,
										50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Expands the refresh item's action view as the spinner. Before the menu exists it only
	 * records the request, which onCreateOptionsMenu carries out.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later does not start a spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Publishes the list as the manager's current playlist before sending SAVE with this podcast's
	 * file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.action.SAVE", null, this,
				Podcast39975_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME",
				"Podcast39975_playlist.json");
		Podcast39975_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected boolean isParentReachable() {
		// Passes "material" as the argument to the shared NavigationHelper check.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39975_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		// Taken on the main thread when the task is made, because onStop and a new playlist null or
		// replace the screen's fields while doInBackground still runs.
		private final Playlist playlist = Podcast39975.this.playlist;
		private final AudioCacheService cacheService = Podcast39975.this.cacheService;
		private final AudioService audioService = Podcast39975.this.audioService;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean doSave = false;

			Playlist localPlaylist = playlist;
			if (localPlaylist != null && cacheService != null) {
				boolean haveSD = StorageUtils.isStorageAvailable();
				boolean downloadsPermitted = StorageUtils.canDownload();

				if (audioService != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService
							.getPlaylist());
					// When the service plays another list, rows are compared against a placeholder
					// item instead of the service's current one.
					AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each item, so cancel(true) from the main
						// thread stops the walk between items.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String from = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (cacheService.hasItem(from)) {
								CacheItem cacheItem = cacheService
										.getItem(from);
								if (cacheItem.downloaded) {
									// Example: downloaded is true but the file was removed, so the
									// item is marked not in cache and saving is requested.
									if (!(haveSD && cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setInCache(from,
												false);
										doSave = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveSD && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setInCache(from,
												true);
									} else {
										cacheService
												.setStatus(from,
														CacheItem.CacheState.NONE);
									}
									doSave = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadsPermitted
										&& state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()) {
										cacheService
												.download(
														audioItem.uri,
														false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingList || !isCurrent)) {
									cacheService.setStatus(
											from,
											CacheItem.CacheState.STOPPED);
									doSave = true;
								}
							}
							// The current item's state is set from the service even when it had no
							// cache entry before.
							if (isPlayingList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(
												from,
												CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(
												from,
												CacheItem.CacheState.PLAYING);
									}
									doSave = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(
											from,
											CacheItem.CacheState.PAUSED);
									doSave = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; an item whose flag already
					// matches its file is skipped with continue and does not request a save.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String from = audioItem.uri;
							if (cacheService.hasItem(from)) {
								CacheItem cacheItem = cacheService
										.getItem(from);
								if (cacheItem.downloaded) {
									if (haveSD && cachedFileExists(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setInCache(from, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (haveSD && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setInCache(from, true);
									} else {
										cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
								}
								doSave = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(doSave);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean doSave = (Boolean) result;
			if (!isCancelled() && doSave.booleanValue()
					&& recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this list.
	 * LOADED for either the shared or this podcast's cache file restarts the sync, since the cache
	 * entries may have changed. ERROR shows the service's message when there is one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE"
					.equals(intentName)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED"
						.equals(intentName)
						|| "com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentName)) {
					String fromUri = intent
							.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0) {
						if (playlist != null) {
							playlist.indexOfUri(fromUri);
						}
					}
				} else {
					if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED"
							.equals(intentName)) {
						String fromUri = intent
								.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0) {
							if (playlist != null) {
								int index = playlist.indexOfUri(fromUri);
								if (index != -1) {
									int resId = R.string.downloaded_file_deleted;

									Toast.makeText(Podcast39975.this, resId,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED"
								.equals(intentName)) {
							String filename = intent
									.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
							if (filename != null
									&& (filename
									.equals("audio_cache.dat")
									|| filename
									.equals("Podcast39975_cache.dat"))) {

								if (cacheTask != null) {
									cacheTask.cancel(true);
								}
								cacheTask = new CacheSyncTask();
								if (cacheTask != null) {
									cacheTask.execute();
								}

								RecyclerView.Adapter adapter = recyclerView
										.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						} else {
							if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED"
									.equals(intentName)) {
							} else {
								if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR"
										.equals(intentName)) {
									String message = intent
											.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
									if (message != null && message.length() > 0) {
										Toast.makeText(
												Podcast39975.this,
												message,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Player broadcasts are ignored unless the service plays this same list. STATE_CHANGED redraws
	 * the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message in
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED"
					.equals(intentName)) {
				String newState = intent
						.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev603083.app843183.extra.PLAYER_TYPE",
						0);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(intentName)) {
					if (seekBar != null) {
						// The position defaults to 0 when the extra is missing.
						int position = intent.getIntExtra(
								"com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter
									.formatMillis(position));
						}
					}
				} else {
					if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(intentName)) {
					} else {
						if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED"
								.equals(intentName)) {
						} else {
							if ("com.mivorio.dev603083.app843183.broadcast.ERROR"
									.equals(intentName)) {
								String message = intent
										.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
								if (message != null) {
									setStatusText(message);
								}
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET"
					.equals(intentName)) {
			} else if ("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR"
					.equals(intentName)) {
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
	 * stored repeat mode and the current play order, sync it into the service, and show it; only
	 * the loaded case also saves it back. PLAYLIST_NOT_LOADED falls back to expanding, and the
	 * expanded or failed expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentName)) {
				// Tested against the old list before it is replaced; the service also counts as on
				// the same list when it holds no list at all.
				boolean sameList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(
						playlist));
				// The name was stored by setRepeatMode; valueOf throws for any string that is not
				// a RepeatMode constant, and a missing key gives OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity",
						Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// Read while the old list is still current, so the new list keeps the order that
				// was in effect before the reload.
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist servicePlaylist = Podcast39975_PlaylistManager
						.getCurrentPlaylist();
				if (servicePlaylist != null) {
					// The manager's static current playlist becomes this activity's list. The
					// repeat mode is the one setRepeatMode stored (OFF when none) and the play order
					// comes from getPlayOrder.
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else {
				if ("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(intentName)) {
					expandPlaylist();
				} else {
					if ("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(intentName)) {
						boolean sameList = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(
								playlist));
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity",
								Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
						Playlist.PlayOrder playOrder = getPlayOrder();
						Playlist servicePlaylist = Podcast39975_PlaylistManager
								.getCurrentPlaylist();
						if (servicePlaylist != null) {
							playlist = servicePlaylist;
							playlist.repeatMode = repeatMode;
							playlist.playOrder = playOrder;

							syncWithServicePlaylist(playlist);

							refreshAdapter();

							if (sameList) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}

							supportInvalidateOptionsMenu();
						}

						stopRefreshProgress();
					} else {
						if ("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(intentName)) {
						} else {
							if ("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager.broadcast.ERROR"
									.equals(intentName)) {
								String statusString = intent
										.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS");
								if (statusString != null) {
									// valueOf throws if the manager sends a name that is not a
									// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
									PlaylistStatus status = PlaylistStatus
											.valueOf(statusString);
									switch (status) {
										case ERROR_EXPANDING:
											stopRefreshProgress();

											break;

										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}

	}


}
