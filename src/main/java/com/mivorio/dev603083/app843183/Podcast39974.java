/*
 * Shows one podcast playlist as a list of episodes and drives playback, downloading, sharing and
 * ringtone setting for its tracks through a bound AudioService and AudioCacheService. onCreate
 * either builds the playlist at once from resource arrays or asks Podcast39974_PlaylistManager to
 * load or expand it; the manager's broadcasts later install the result through
 * mergePlaylistIntoService and setupAdapter. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, so the two callbacks must stay paired. The
 * service connections, the receivers and CacheSyncTask all read and replace the shared playlist,
 * audioService and audioCacheService fields, which are null until the connections arrive and again
 * after onStop. Context menu groups and permission request codes route each track action to the
 * play, download, delete, share and ringtone helpers.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The two adapter listener interfaces are met by onEpisodeClick and onCreateEpisodeContextMenu,
 * and setupAdapter passes this activity into the EpisodeListAdapter constructor, which is how the
 * list can reach those callbacks.
 */
public class Podcast39974 extends MivorioActivity
    implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuListener {
	
	/** Whether the download options are offered in the track context menu. */
  	private static boolean showCacheDetails = true;

	/**
	 * Static, so one helper is shared by every instance of this screen; only isParentReachable
	 * queries it, always with the "material" key.
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; any other id
	 * falls through to the base class in both methods.
	 */
	static final int DIALOG_RADIO_TRACK_INFO_ID = 2;
	static final int DIALOG_PLEASE_WAIT_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this code
	 * and then passes every result on to the base class.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * These groups double as the permission request codes given to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult switches on the same three
	 * values to choose the RingtoneManager type.
	 */
	private static final int RINGTONE_REQUEST_GROUP = 1;
	private static final int NOTIFICATION_SOUND_REQUEST_GROUP = 2;
	private static final int ALARM_SOUND_REQUEST_GROUP = 3;

	/**
	 * Menu group ids given to ContextMenu.add, where the item id is always the track position;
	 * onContextItemSelected dispatches on the group, and GROUP_GET_INFO is handled apart from the
	 * switch to open the track info dialogs.
	 */
	private static final int GROUP_SET_SELECTION_RINGTONE = 1;
	private static final int GROUP_SET_SELECTION_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_SELECTION_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_GET_INFO = 6;
	private static final int GROUP_PREPARE_REMOTE_TRACK = 11;
	private static final int GROUP_CLICK_REMOTE_TRACK = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM_REMOTE_TRACK = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE = 19;

	/** Player type passed to the AudioService by this activity. */
	private static final int PLAYER_TYPE = 2;


	// -------------------------------------------------
	// Implementation of methods required by the MivorioActivity base class.
	// -------------------------------------------------

	/**
	 * Returns the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets the content view of this activity.
	 */
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}

	/** Returns a short name which represents the kind of content on this Activity, for use in analytics. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/** Returns a short name which represents this Activity, for use in analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39974_activity_title);
	}

	/** Indicates whether the toolbar is used. */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reports false to the base class, so this screen does not take part in custom window color
	 * handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Indicates whether the parent activity can be reached. */
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided entirely by the shared NavigationHelper for the "material" key,
		// not by any state of this activity.
		return themeHelper.isReachable(this, "material");
	}

	/** Indicates whether this is a detail activity. */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}


    // -----------------------
    //  Persistent Variables
    // -----------------------

    /** Index used to look up the application label for sharing. */
    int activityId = -1;

	/**
	 * Keys written in onSaveInstanceState and read back in onCreate; renaming one on either side
	 * silently loses that value after rotation or process death.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * Refresh and status keys, saved together and restored at the end of the saved-state block in
	 * onCreate, where the status text is also shown again.
	 */
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/** Display rotation recorded when the activity was created. */
    private int displayRotation = -1;

    /** True while the activity is being retained for a configuration change. */
    private boolean configChanging;


	// -----------------------
	//  Work Variables
	// -----------------------

	/** Reference to the currently-active AudioService */
	private AudioService audioService;

	/** Reference to the currently-active AudioCacheService */
	private AudioCacheService audioCacheService;

	/** RecyclerView to display list of tracks */
	protected RecyclerView recyclerView;

	/** LinearLayoutManager to manage the RecyclerView layout */
	protected LinearLayoutManager layoutManager;

	/**
	 * Object that receives interesting Intents sent by the service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Object that receives interesting Intents sent by the service.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Object that receives interesting Intents sent by the service.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Object that receives interesting Intents sent by the playlist manager.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown by this activity.
     */
	private Playlist playlist;

	private CacheStatusProvider cacheStatusProvider;

    /**
     * Whether the activity is bound to the audio service.
     */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called so onStart does not bind a second time while the
	 * connection is still pending; onStop unbinds when either this or serviceBound is set, then
	 * clears both.
	 */
	private boolean serviceStartRequested = false;

	/** Whether the activity is bound to the audio cache service. */
	private boolean cacheServiceBound;

	/**
	 * The same guard for the cache service: set when onStart starts and binds it, and cleared in
	 * onStop after unbinding.
	 */
	private boolean cacheServiceStarted;

    /**
     * Whether setting a track as ringtone, notification sound or alarm sound is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * Controls both whether the share entry is added to the track context menu and whether a
     * GROUP_SHARE_TRACK selection is acted on.
     */
    private boolean showShareInMenu = true;
    /**
     * Controls whether onCreateOptionsMenu pins the toolbar share action with its icon or removes
     * the item from the menu.
     */
    private boolean showShareOption = true;

    /** Request group and item waiting for a permission answer. */
	private int pendingRequestGroup = -1;
	/**
	 * Both pending fields are reset to -1 whenever a dialog is refused or cancelled and after
	 * every permission result, so -1 in either means no ringtone request is waiting.
	 */
	private int pendingRequestItem = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once by setRepeatMode and then reused, with its text changed before each show.
	 */
	private Toast toast = null;

    private int unsetPosition = 0xDFFFFFFF;
    private int unsetSeekPosition = unsetPosition;

    /**
     * Updated by onToolbarSwatchReady, which ignores the value -1 and keeps the previous color.
     */
    private int toolbarColor;

    /** True if the track info dialog is showing. */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog: reset to zero in showTrackInfo for each new dialog,
	 * captured in onSaveInstanceState while the dialog shows, and applied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the info dialog: setTrackInfo fills them, onSaveInstanceState
	 * persists them, and onPrepareDialog hides every section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set before the please-wait dialog is shown and cleared when the fetch finishes, fails or is
	 * cancelled; onCreate reads its saved copy to know a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the wait dialog's cancel listener and onDestroy can cancel the running metadata
	 * task.
	 */
	MetadataTask trackInfoTask;

	/** Stream URL compared against in isNewBadHtml(). */
	volatile String lastBadHtml;

	/** True if the refresh progress should start as soon as the refresh action is ready. */
	private boolean progressWhenReady;

	/** True if we are currently supposed to show refresh action. */
	private boolean needRefresh;

	/** True if the playlist should auto-expand itself from the web. */
	private boolean playlistExpandable;

    /** True if the first track should start once the player is ready. */
    private boolean pendingAutoPlay;

    /** The refresh button in the toolbar. */
	private MenuItem refreshMenuItem;
	/**
	 * Last text given to setStatusText, saved so onCreate can show it again after a restart.
	 */
	private String statusText;
	/**
	 * Inflated whenever the info dialog is created; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/** Current time for the track. */
	private TextView currentTimeView;

	/** SeekBar to manipulate the seek position. */
	private SeekBar seekBar;

	/** TextView to show the current track. */
	private TextView trackTitleView;

    /**
     * Track index to start playing, passed in the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates an intent that makes the AudioService play a track of the playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds a PLAY request aimed at AudioService; the playlist id is left out when playlist
        // is null and the title when it is null or empty, so either extra may be absent.
        Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39974_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev603083.app843183.extra.TITLE", title);
        }
        // A service PendingIntent that asks the playlist manager to load the saved JSON playlist
        // travels with the play request; RequestCodeGenerator.next gives it its own request code,
        // so a PendingIntent made earlier with the same intent shape is not reused with its old
        // extras.
        Intent playlistIntent = Podcast39974_PlaylistManager.createLoadIntent(context, "Podcast39974_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), playlistIntent, 0));
        return intent;
    }

    /**
     * Creates a PendingIntent that makes the AudioService play a track of the playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The caller chooses the request code; GROUP_PREPARE_REMOTE_TRACK takes a fresh one from
        // RequestCodeGenerator for each download, for the same reason as the load intent above.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

	/**
	 * Returns a description of an audio item. Used for share.
	 *
	 * @param item The audio item to describe.
	 * @return the item description
	 */
	private String describeTrack(AudioItem item) {
	    // Builds "title (album, artist, date) uri": for example title Talk, album Show, no artist
	    // and a date gives "Talk (Show, <formatted date>) " followed by the uri. With no title the
	    // bare uri is used, with neither the name stays empty, and the result is always wrapped in
	    // the listening_to string.
	    String trackName = "";
	    if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	        	// have a valid title
	        	String album = item.album;
	        	String artist = item.artist;
	        	String dateText = item.date;
	        	boolean hasAlbum = (album != null && album.length() > 0);
	        	boolean hasArtist = (artist != null && artist.length() > 0);
	        	boolean hasDate = (dateText != null && dateText.length() > 0);
	        	// The parenthesis is opened only when at least one of album, artist or date is
	        	// present, so a bare title gets no empty brackets.
	        	if (hasAlbum || hasArtist || hasDate) {
	            	title += " (";
	        		if (hasAlbum) {
	        			// include album in title
	            		title += album;
	        			if (hasArtist) {
	        				// include artist in title
	        				title += ", " + artist;
	        			}
	        			if (hasDate) {
	        				// include date in title
                            Date date = DateParser.parse(dateText);
                            // The date text is parsed by DateParser and shown as a date only, with
                            // abbreviated names, through DateUtils in the device's locale.
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        			}
	        		} else if (hasArtist) {
	        			// include artist in title
	        			title += artist;
	        			if (hasDate) {
	        				// include date in title
                            Date date = DateParser.parse(dateText);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        			}
        			} else if (hasDate) {
	        			// include date in title
                        Date date = DateParser.parse(dateText);
                        // With neither album nor artist the date follows the opening parenthesis
                        // directly, with no leading comma.
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        		}
	            	title += ")";
	        	}
	            // The title is non-empty on this branch, so a space always separates the
	            // description from the uri.
	            if (title.length() > 0) {
	            	title += " ";
	            }
	            trackName = title + item.uri;
	        } else {
	        	String uri = item.uri;
	            if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}
	    return getString(R.string.listening_to, trackName);
	}

	/** Thread handler */
	private final Handler mainHandler = new Handler();

	/** Runnable that toggles the visibility of the current track time. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate the
            // time between visible and invisible; nothing happens before the time view has been
            // looked up.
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
	
	/** Runnable that moves the seek bar to the current playback position. */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Polls the service position and reposts itself every second only while the service
        	// reports playing, so after a pause or stop it ends until posted again.
        	if (audioService != null) {
        		if (seekBar != null) {
    				int position = audioService.getPosition();
    				// -1 is treated as no position: the label then shows 0:00 instead of a
    				// formatted time.
    				if (position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTimeText(formatTime(position));
    				} else {
	    				seekBar.setProgress(position);
	    				setCurrentTimeText("0:00");
    				}
	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	    			return;
    			}
    			refreshSeekBar();
    		}
        }
	};

	/** Boolean telling the blink task whether the time should be visible. */
	private boolean blinkVisible = false;

	/**
	 * Opens the episode screen for a track.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position < 0) return;

		Intent intent = new Intent(this, Podcast39974_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets only a track index in its extras, so the playlist is published
		// as the manager's current playlist before the launch.
		Podcast39974_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial as an ActivityLaunchTask instead of
        // calling startActivity directly.
        AdLoader.showInterstitial(this, new ActivityLaunchTask(this, intent));
	}

	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent;
		boolean retrieveTrackInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39974_activity_title);

		recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the size of the list view itself,
        // which lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// activityId starts at -1, so the lookup runs on first creation; it later supplies the app
		// name for the fallback share text.
		if (activityId == -1) activityId = ActivityIds.getId(this);

		// Restores the dialog text, scroll offset and refresh flags; a saved trackInfoItem means a
		// metadata fetch was under way, which retrieveTrackInfo records for the playlist load
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(BAD_7_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			retrieveTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		intent = this.getIntent();
		if (intent != null) {
            // AutoPlayTrack is a track index, -1 meaning none; it is consumed by
            // onServiceConnected or setupAdapter, whichever first finds both the playlist and the
            // service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, no new request is sent; the manager's
		// current list is shown and its broadcast delivers the result. Otherwise the list kind is
		// worked out from the track type and file arrays.
		if (!Podcast39974_PlaylistManager.isLoadingOrExpanding(this)) {
			//find out if playlist data is dynamic
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast39974_track_types,
					R.array.Podcast39974_track_files
			);
			// For an expandable list needRefresh keeps the refresh action in the menu, and
			// loadPlaylist is called with a maxAge of 0 instead of one day when the info dialog
			// was open or being fetched.
			if (playlistExpandable) {
				needRefresh = true;
				if (showingTrackInfo || retrieveTrackInfo) {
					loadPlaylist(0L);
				} else {
					//accept a saved playlist up to one day old
					loadPlaylist(86400000L);
				}
			} else {
				//the playlist is static, build it from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A static list is built here synchronously with manual expansion and repeat OFF;
				// getPlaybackOrder yields SEQUENTIAL at this point because a new instance has
				// neither a playlist nor a service yet.
				expander.path = "Podcast39974/podcast_playlist_843183_603083_39974";
				expander = expander.addTracks(
						this,
						R.array.Podcast39974_track_files,
						R.array.Podcast39974_track_titles,
						R.array.Podcast39974_track_descriptions,
						R.array.Podcast39974_track_types
				);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.playOrder = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39974_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// On a cold start while the manager is busy the expandable flag is recomputed; after a
			// restart the restored flags are kept as they were.
			if (savedInstanceState == null) {
				//no saved instance state so we have a cold boot
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast39974_track_types,
						R.array.Podcast39974_track_files
				);
				needRefresh = playlistExpandable;
			}
			// The menu does not exist yet in onCreate, so showRefreshProgress only sets
			// progressWhenReady and onCreateOptionsMenu starts the spinner later.
			if (Podcast39974_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// The list the manager holds is shown until its broadcast brings the one it is loading.
			playlist = Podcast39974_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				setupAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

        // The rotation stays -1 when no default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	/** Checks whether a URL differs from the last bad stream URL.
	 *
	 * @param url the stream URL
	 * @return true if the URL is not null and not the last bad one
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/** Sets the main visible status display.
	 *
	 * @param text the status text to show  */
	private void setStatusText(String text) {
		// The text is stored even when no title view is found, so onSaveInstanceState still saves
		// it.
		statusText = text;
		// The view is looked up lazily and cached; onStop and playTrack null the cache so the next
		// call finds it again.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Shows the current playback time. */
	private void setCurrentTimeText(String text) {
		// Looked up lazily and cached like the title view; this field is only assigned here.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int position) {
		// The position is treated as milliseconds and formatted by TimeFormatter.
		return TimeFormatter.formatMillis(position);
	}

	/** Seek bar refresh hook; this activity has nothing to refresh. */
	private static boolean refreshSeekBar() {
		return false;
	}

	/** Now playing text refresh hook; this activity has nothing to refresh. */
	private static boolean refreshNowPlayingText() {
		return false;
	}

	/** Playlist info refresh hook; this activity has nothing to refresh. */
	private static boolean refreshPlaylistInfo() {
		return false;
	}

	/** Controls refresh hook; always reports the player as active. */
	private static boolean refreshControls() {
		// Its result is passed to setPlaylistChanged in the player connection, so the service is
		// always told there that its playlist changed.
		return true;
	}

	/**
	 * The mode setRepeatMode last stored under REPEAT_MODE, or OFF when none is stored. Every loaded
	 * or expanded playlist is given this mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the same preferences file and key that setRepeatMode writes; the stored string
		// goes through RepeatMode.valueOf, which throws IllegalArgumentException for a name that
		// matches no constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** Checks whether a cached file exists on storage. */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String filePath) {
		// This returns false without a cache service or when the path is null or empty. The stored
		// path is resolved through the given service before the existence check.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/** Starts synchronizing the file cache with the playlist. */
	private void startCacheSync() {
		// Each call cancels the task before it and creates a new one, which onStop cancels.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			// execute runs doInBackground off the main thread; the task took its snapshot of the
			// playlist and both services when it was constructed just above.
			cacheSyncTask.execute();
		}
	}

	/** Displays the permission request dialog that triggers the ACTION_MANAGE_WRITE_SETTINGS Activity.
	 *
	 * @param group the ringtone group
	 * @param item the item to save as ringtone */
	private void handleWriteSettingsThenSetRingtone(final int group, final int item) {
		// The group and item are stored before the dialog so onActivityResult can resume the
		// request once the settings screen returns.
		pendingRequestGroup = group;
		pendingRequestItem = item;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonNumber) {
				switch (buttonNumber) {
					case DialogInterface.BUTTON_POSITIVE:
						//user has consented to requesting permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev603083.app843183"));
						// The answer comes back through onActivityResult under
						// WRITE_SETTINGS_PERMISSION_REQUEST_CODE, where canWriteSettings is
						// checked again.
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					// The negative button and any other button both drop the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						//user has refused permission, go no further
						pendingRequestGroup = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back presses and outside taps cancel the dialog, which also drops the pending
				// request.
				pendingRequestGroup = -1;
				pendingRequestItem = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/** Displays the permission request dialog that invokes the system's permission requestor.
	 *
	 * @param group the ringtone group
	 * @param item the item to save as ringtone */
	private void handlePermissionThenSetRingtone(final int group, final int item) {
		// Recorded before any branch, since the asynchronous permission answer reads
		// pendingRequestItem in onRequestPermissionsResult.
		pendingRequestGroup = group;
		pendingRequestItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the confirm dialog explains first and only its
			// positive button sends the request, using pendingRequestGroup as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonNumber) {
						switch (buttonNumber) {
							case DialogInterface.BUTTON_POSITIVE:
								//user has consented to requesting permission
								ActivityCompat.requestPermissions(
										Podcast39974.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								//user has refused permission, go no further
								pendingRequestGroup = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestGroup = -1;
						pendingRequestItem = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				// Without a rationale the system prompt is shown directly, with the group itself
				// as the request code.
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						group
				);
			}
		} else {
			//permission is already granted
			switch (group) {
				// With storage permission already held, the group maps straight to a
				// RingtoneManager type and the pending state is cleared at once; a group outside
				// the three sets nothing.
				case RINGTONE_REQUEST_GROUP:
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST_GROUP:
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST_GROUP:
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestGroup = -1;
			pendingRequestItem = -1;
		}
	}

	/** Queries if a telephony subsystem is installed.
	 *
	 * @return true if phone service present; false otherwise  */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so only a reported
		// PHONE_TYPE_NONE blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Loads the playlist.
     *
     * @param maxAge maximum age of saved playlist (in milliseconds)
     */
	private void loadPlaylist(long maxAge) {
		// The LOAD request names the JSON file and the maximum age; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls back to expandPlaylist on
		// the latter.
		Intent loadFinalPlaylistIntent = new Intent("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.action.LOAD", null,
				this, Podcast39974_PlaylistManager.class);
		loadFinalPlaylistIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast39974_playlist.json");
		loadFinalPlaylistIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadFinalPlaylistIntent);
	}

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
       	Intent savePlaylistIntent = new Intent("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.action.SAVE", null,
				this, Podcast39974_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast39974_playlist.json");
        // The manager saves its static current playlist, so that is set before the service starts;
        // the PLAYLIST_SAVED answer is ignored by the receiver.
        Podcast39974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
	}

	/**
	 * Called with the fetched data, or TrackData.empty, when a metadata lookup ends; the task
	 * fields are cleared at once, while the dialog work is posted to the main handler so it runs
	 * on the UI thread whichever thread calls in.
	 */
	void showTrackInfo(final AudioItem item, final TrackData data) {
		// Clean up after the task
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			// Inside the post, the wait dialog is removed rather than dismissed, so the next
			// showDialog for it builds a new one, and the info dialog then opens scrolled to the
			// top.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Hide please wait dialog
					removeDialog(DIALOG_PLEASE_WAIT_ID);
					setTrackInfo(item, data);
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_RADIO_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Fills the track info fields from an item and its stream data. */
	private void setTrackInfo(AudioItem item, TrackData data) {
		String message;
		// The empty case is detected by reference against TrackData.empty() and, like null, shows
		// only the item title with no status block.
		if (data != null && data != TrackData.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title from the stream is added after a blank line, for example item
			// Radio and song Song give "Radio", an empty line, then "Song".
			if (data.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Status reads online when data.status is non-zero; the listener, peak, maximum and
			// bitrate lines follow, each on its own line.
			message = getString((data.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, data.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, data.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, data.bitrate);
		} else {
			trackInfoTitle = item.title;
			message = "";
		}
		// Artist, album and year are always blank for these items, so onPrepareDialog always hides
		// those three sections.
		trackInfoShoutcast = message;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sets the repeat mode, stores it and optionally shows a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the shown list and preferences, so getRepeatMode can
		// reapply it when a list is later loaded or expanded.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}
		// A null or empty message, as the options menu passes, changes the mode without a toast.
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

	/**
	 * Creates and shows a confirmation dialog. Cancel and OK buttons call the specified
	 * listener when tapped.
	 *
	 * @param message the message to display
	 * @param listener the new handler for the buttons
	 * @param cancelListener the new handler for cancel events
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

    /**
     * Service connection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
			// The service instance is taken from the reference held by the ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			// When the service already holds a non-empty list that is the same playlist, its
			// instance replaces the local one so both share one current index and state; otherwise
			// the service is given this screen's list.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = PLAYER_TYPE;
						audioService.setPlaylistChanged(refreshControls());
						refreshControls();
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Give the service the playlist of this activity.
                    audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setPlaylistChanged(refreshControls());
				}
				refreshControls();
				// Cache sync runs after the list is settled, so it compares the service's current
				// item against the list now shown.
				startCacheSync();

                // A track requested by the launching intent takes precedence over pendingAutoPlay,
                // and both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Service connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected and this podcast's own cache file merged in;
			// onStart repeats both calls when the service is already bound.
			audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast39974_cache.dat");
            refreshControls();
            // A service already playing this same list is flagged as having a changed playlist.
            if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistChanged(true);
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads download state through this provider, so the rows now show
				// cache status.
				adapter.setCacheStatusProvider(audioCacheService);
			}
			startCacheSync();
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheStatusProvider = null;
			refreshControls();
			// Rows lose their provider along with the connection.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusProvider(null);
			}
		}
	};
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one and onStop cancels
	 * and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

    @Override
	public void onStart() {
    	super.onStart();
		
	    // The default play mode from preferences is read again on every start.
	    playerType = PodcastPreferences.getDefaultPlayMode(this);
	    
		// Bind to the audio service
		if (!serviceBound && !serviceStartRequested) {
			// The audio service is only bound here, with BIND_AUTO_CREATE; setting the flag first
			// stops a second bind before the connection arrives.
			serviceStartRequested = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", PLAYER_TYPE);
	        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the audio cache service
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's
			// visibility.
			cacheServiceStarted = true;
	        Intent cacheServiceIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(cacheServiceIntent);
	        bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheServiceBound && audioCacheService != null) {
            // Already bound from an earlier start: the shared cache file is selected and this
            // podcast's file merged again, as the connection callback does.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast39974_cache.dat");
        }

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations never pile up across start and stop cycles.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter so broadcasts carrying the default
			// category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		// Audio service events; the receiver ignores all of them unless the service plays this
		// screen's list.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager results drive loading: LOADED and EXPANDED install the new list,
		// NOT_LOADED starts an expansion, and ERROR stops the spinner after a failed expansion.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    	
   	    // An expandable list is saved on leaving, unless the manager is already saving or
   	    // expanding.
   	    if (playlistExpandable && !Podcast39974_PlaylistManager.isSavingOrExpanding(this)) {
   	    	savePlaylist();
		}
    	
    	// The sync task holds the references it captured at creation, so it is cancelled before
    	// the services are released below.
    	if (cacheSyncTask != null) {
        		cacheSyncTask.cancel(true);
        		cacheSyncTask = null;
		}

		// serviceStartRequested also covers a bind that has not connected yet, which still needs
		// unbindService.
		if (serviceBound || serviceStartRequested) {
			// Leave the service running but unbind from it
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Rows stop reading cache state before the cache service reference is dropped below.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusProvider(null);
		}

		// Asks the cache to persist before the reference is released; the reference is passed as
		// it is, null included.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			//Leave the cache service running but unbind from it
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so lookups after a restart find current views.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action and clears progressWhenReady, so a pending spinner start is
		// dropped too.
		hideRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: the manager's last status decides between a new expansion
		// and reloading the saved copy, and any other status leaves the shown list as it is.
		if (playlistExpandable) {
		    AdLoader.resetInterstitial();
			PlaylistStatus playlistStatus = Podcast39974_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				//accept a saved playlist up to one day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // trackInfoItem is written only while a fetch is pending, and its presence on restore is
	    // what sets retrieveTrackInfo in onCreate.
	    if (trackInfoItem != null) {
	    	outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
	    }
		outState.putString(BAD_7_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The dialog's live scroll offset is read only while it shows; otherwise the key is not
		// written and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(PROGRESS_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Handles taps on the playback controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intentToStartService;
			// Play hands the shown list to the service and plays its current index, or index 0
			// when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					intentToStartService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intentToStartService);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intentToStartService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intentToStartService);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intentToStartService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentToStartService);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service when it plays this list; otherwise only
				// the list's current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					intentToStartService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intentToStartService);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intentToStartService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intentToStartService);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlayOrder order;
				String message;
				// Shuffle toggles the shown list between SEQUENTIAL and SHUFFLE; nothing changes
				// when there is no list.
				if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) {
					order = Playlist.PlayOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.PlayOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.playOrder = order;
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the
				// cycle starts from OFF, and setRepeatMode still stores the new mode.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause, so they are kept if the
		// process is killed in the background.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDestroy() {
		// A pending metadata task is cancelled and all references are dropped before the base
		// class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater actionInflater = getMenuInflater();
	    actionInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for refreshable lists; if a refresh began before the menu
		// was built, progressWhenReady carries it over and the spinner starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(actionInflater, menu, true);
	}
	
	/**
	 * Handler when a new ad has been loaded.
	 */
	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
	}
	
    /**
     * Attaches the playlist to the list adapter and starts a requested track.
     */
    private void setupAdapter() {
		// Called whenever a list arrives: the adapter is created on first use and otherwise given
		// the new list, then the saved scroll position is restored.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			//The adapter has not been created yet, so do it now.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast39974));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// The cache provider is set only when the cache service is bound; otherwise the
				// cache connection sets it later.
				if (audioCacheService != null) {
					adapter.setCacheStatusProvider(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		// Auto-play needs both the list and the service; while the service is not bound,
		// autoPlayTrack stays set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// A requested track starts only if the service is stopped, or paused on another
	        	// list, so playback already running is not restarted; the request is consumed
	        	// either way.
	        	if (audioService.isStopped()
	        		|| (audioService.isPaused() && !isSameAsService)) {
	                playTrack(autoPlayTrack);
	        	}
	        	autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped()
	        		|| (audioService.isPaused() && !isSameAsService)) {
	                playTrack(0);
	        	}
			}
			pendingAutoPlay = false;
		}
    }

    /**
     * Returns the play order, shuffled or ordered.
     *
     * @return the play order
     */
    private Playlist.PlayOrder getPlaybackOrder() {
        Playlist.PlayOrder order = null;
        if (order == null) {
        	// Prefers the shown list's order, then the service's, then SEQUENTIAL.
        	if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null)  {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Restores the list scroll location from the preferences.
     */
    private void restoreScrollPosition() {
		// getPreferences is this activity's private file, the one savePlaybackState writes
		// listIndex to; with nothing saved the list starts at row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
		}
    }

    /**
     * Saves the list scroll location and the playback state into the preferences.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
	    	// Only a fully visible row counts; when none is, NO_POSITION is replaced by 0 so
	    	// restoring goes to the top.
	    	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
	        	SharedPreferences.Editor ed = prefs.edit();
	        	if (ed != null) {
	               	ed.putInt("listIndex", firstVisible);
	         		if (playlist != null) {
			         	// The playback state name and current index of the list are stored next to
			         	// the scroll index.
			         	ed.putString("playerState", playlist.playbackState.name());
		        		ed.putInt("currentTrack", playlist.getCurrentIndex());
	         		}
	         		ed.commit();
	        	}
	        }
		}
    }

    /**
     * Returns true if we are playing from this playlist
     * @return true if we are playing
     */
	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing, so callers can rely on it as a null guard before
		// calling into audioService.
		return (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /** Starts the selected track playing.
     *
     * @param index track index to play */
	private void playTrack(int index) {
		if (playlist != null) {
			// The current index moves first, even when the play request below is skipped for lack
			// of an item or a service.
			playlist.setCurrentIndex(index);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before setupAdapter has attached a
		// list.
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setPlaylistChanged(true);
			Intent intentToStartService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", index);
			// A stored progress from the cache is passed as SEEK_TO so playback resumes there; a
			// negative value is not passed on.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", progress);
				}
			}
			startService(intentToStartService);
			// The title view cache is dropped so the next status update looks it up again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, so
			// onServiceConnected follows.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intentToStartService, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/** Sets an indicated audio file as the system ringtone, alarm sound, or notification sound.
     *
	 * @param position the selected file
	 * @param type the ringtone content type */
	private void setAsRingtone(int position, int type) {
		// Checks run in order: storage mounted, a list present, a valid item, not a live stream,
		// then telephony for the ringtone type; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}				
	    		if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed without telephony; only
						// TYPE_RINGTONE needs a phone.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the list folder and the type,
							// and reports through the actions SetRingtoneReceiver listens for.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						} else {
							//can't set ringtone on a device without telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
						}
					} else {
						//can't set ringtone for live stream
						String typeName = ringtoneTypeName(type);
						Toast.makeText(this
								, getString(R.string.unable_to_set_live_stream, typeName)
								, Toast.LENGTH_LONG)
						.show();
					}
	    		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			//can't set ringtone without external storage
			String typeName = ringtoneTypeName(type);
			Toast.makeText(this
					, getString(R.string.unable_to_set_no_external_storage, typeName)
					, Toast.LENGTH_LONG)
			.show();
		}
	}

    /** Details a ringtone type in human-readable form.
     *
     * @param type the ringtone type
     * @return the ringtone type name */
    private String ringtoneTypeName(int type) {
        String name;
        // Only the three RingtoneManager types are named and any other value throws
        // IllegalArgumentException; setAsRingtone is only ever called with those three.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

	/**
	 * Checks if the external storage is available.
	 *
	 * @return true if external storage is mounted; false otherwise.
	 */
	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means read-write access, so a read-only mount reports another state and
		// counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// -1 is treated as no color and keeps the previous value.
		if (color != -1) {
			toolbarColor = color;
		}
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Create a dialog based upon an indicated identifier.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
	        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each
	        // time it is shown; both the OK button and cancelling clear showingTrackInfo.
	        case DIALOG_RADIO_TRACK_INFO_ID:
	       	 	//Track info dialog
	            LayoutInflater infoInflater = LayoutInflater.from(this);
	            trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
	            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)

				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	       	    	@Override
	                public void onClick(DialogInterface dialog, int which) {
	       	    	    showingTrackInfo = false;
	            	}
	            })

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
	                public void onCancel(DialogInterface dialog) {
	       	    	    showingTrackInfo = false;
	                }
	            });
				dialog = builder.create();
	            break;

			case DIALOG_PLEASE_WAIT_ID :
				// The wait dialog is indeterminate; cancelling it stops the running fetch and
				// removes the dialog so it is rebuilt next time.
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PLEASE_WAIT_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Sets up the track info dialog or starts retrieving the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_RADIO_TRACK_INFO_ID :
				// The dialog is filled only while showingTrackInfo is set; each section below
				// shows its heading, rule and text when its string is non-empty and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title falls back to the track_has_no_title string.
						titleText.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll offset is applied in a post so it runs after layout,
								// once the scroll view has its content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Showing the wait dialog is what starts the fetch, so trackInfoItem must be set
			// before showDialog; with no item the dialog just removes itself.
			case DIALOG_PLEASE_WAIT_ID : {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams are queried for stream metadata unless isNewBadHtml rejects the
					// uri, in which case the info dialog opens at once with empty data.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Podcast39974_TrackDownloadListener streamCallback = new Podcast39974_TrackDownloadListener(this, item);
							StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						} else {
				       	    showTrackInfo(item, TrackData.empty());
						}
						return;
					}
					trackInfoItem = item;
					Podcast39974_TrackInfoCallback metadataTaskCallback = new Podcast39974_TrackInfoCallback(this, item);
					// Asset items are opened from the app assets, under the playlist folder when
					// one is set: folder pod and uri a.mp3 give pod/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataTaskCallback);
	                    trackInfoTask = assetTask;
						try {
							// assets may be stored in the playlist folder
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened the info dialog still appears, with
							// empty data, from a posted runnable.
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackData.empty());
									}
								});
							}
						}
						return;
					}
                	// Remaining items are read by LocalTrackInfoTask from their uri.
                	LocalTrackInfoTask localTask = new LocalTrackInfoTask(metadataTaskCallback);
					trackInfoTask = localTask;
					localTask.execute(new String[] { item.uri });
					return;
				}
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Podcast39974.this.removeDialog(DIALOG_PLEASE_WAIT_ID);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position or with no list; the playback and download
		// entries also need the cache service bound.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote downloadable tracks not yet downloaded get the download, cancel, stream,
				// pause, stop and rewind entries, each gated by the cache state of the uri.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					//This item is remote and hasn't been downloaded.
					if (showCacheDetails) {
						CacheItem.CacheState state;
						// Download is offered only when the uri is not queued, downloading,
						// downloaded or playing; download-and-play is also withheld while it
						// streams.
						boolean downloadable = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (downloadable) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
						    	menu.add(GROUP_PREPARE_REMOTE_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_CLICK_REMOTE_TRACK, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancel = audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel) {
				    	menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the uri is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (streamable) {
						menu.add(GROUP_STREAM_REMOTE_TRACK, position, 0, R.string.audio_context_menu_stream);
					}
					// nowPlaying means the service plays this list and position is its current
					// index.
					boolean nowPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (nowPlaying && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (nowPlaying
					&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// For any other track, rewind appears when the cache holds a positive
						// saved progress.
						menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or downloaded tracks use the list's playbackState instead of the
					// service's playing and paused flags.
					boolean nowPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is shown unless this very track is current and its state is Playing.
					if (!nowPlaying || state != AudioService.PlaybackState.Playing) {
				    	menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
					}
					if (nowPlaying) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks with a downloaded copy.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added last and does not depend on either service.
			if (showShareInMenu) {
		    	menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Every entry was added with the track position as its item id, so the id is read back as
	    // the position; -1 goes straight to the base class.
	    int position = item.getItemId();
	    Intent intentToStartService;
	    if (position != -1) {
		    int selectedItemGroup = item.getGroupId();
		    // GROUP_GET_INFO is handled after the switch; every other known group is dispatched
		    // here, and unknown groups go to the base class.
		    if (selectedItemGroup != GROUP_GET_INFO) {
			    switch (selectedItemGroup) {
			    	case GROUP_SET_SELECTION_RINGTONE :
			    		// The ringtone options are disabled, so this code is not reached
		    	    	if (canSetRingtone) {
		    	    		// When settings may already be written, only the storage permission
		    	    		// step remains; otherwise the write-settings screen is asked for
		    	    		// first.
		    	    		if (canWriteSettings()) {
								handlePermissionThenSetRingtone(RINGTONE_REQUEST_GROUP, position);
		    	    		} else {
		    	    			handleWriteSettingsThenSetRingtone(RINGTONE_REQUEST_GROUP, position);
		    	    		}
						}
			    		break;
			    		
			    	case GROUP_SET_SELECTION_NOTIFICATION_SOUND :
			    		// The notification sound options are disabled, so this code is not reached
		    	    	if (canSetNotificationSound) {
		    	    		if (canWriteSettings()) {
								handlePermissionThenSetRingtone(NOTIFICATION_SOUND_REQUEST_GROUP, position);
		    	    		} else {
		    	    			handleWriteSettingsThenSetRingtone(NOTIFICATION_SOUND_REQUEST_GROUP, position);
		    	    		}
						}
			    		break;
			    		
			    	case GROUP_SET_SELECTION_ALARM_SOUND :
			    		// The alarm sound options are disabled, so this code is not reached
		    	    	if (canSetAlarmSound) {
		    	    		if (canWriteSettings()) {
								handlePermissionThenSetRingtone(ALARM_SOUND_REQUEST_GROUP, position);
		    	    		} else {
		    	    			handleWriteSettingsThenSetRingtone(ALARM_SOUND_REQUEST_GROUP, position);
		    	    		}
						}
			    		break;

			    	case GROUP_SHARE_TRACK :
			    		if (showShareInMenu) {
			    			Intent sendIntent = null;
			    			if (playlist != null) {
			    				AudioItem audioItem = playlist.getItem(position);
			    				if (audioItem != null) {
			    					String trackName = describeTrack(audioItem);
			    					// The described track is shared; the app-name text is used
			    					// only when that description is empty.
			    					String shareText = trackName.length() == 0
			    							? getString(R.string.listening_to, ActivityIds.getName(this, activityId))
			    							: trackName;
			    					sendIntent = new Intent(Intent.ACTION_SEND);
			    					sendIntent.setType("text/plain");
			    					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			    				} else {
			    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    				}
			    			} else {
			    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    			}
			    			if (sendIntent != null) {
			    				startActivity(sendIntent);
			    			}
			    		}
			    		break;

			    	case GROUP_PREPARE_REMOTE_TRACK :
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							// Download-and-play needs a downloadable, non-live item; the play
							// PendingIntent is handed to the cache service as the autoplay intent
							// for that download.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodeGenerator.next();
								PendingIntent intent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
								if (intent != null) {
					    			if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri, false, true, intent);
									} else {
										// Without a bound cache service the same request goes out
										// as a DOWNLOAD intent carrying AUTOPLAY and the pending
										// play intent.
										intentToStartService = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
										intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
										intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", intent);
										startService(intentToStartService);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
								}
							}
						}
			    		break;
			    		
			    	case GROUP_CLICK_REMOTE_TRACK :
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				    			if (audioCacheService != null) {
									// A plain download passes autoplay as false and no play
									// intent.
									audioCacheService.download(audioItem.uri, false);
								} else {
									intentToStartService = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
									intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
									startService(intentToStartService);
								}
							}
						}
			    		break;

			    	case GROUP_CANCEL_DOWNLOAD :
			    		if (playlist != null && audioCacheService != null) {
			    			AudioItem audioItem = playlist.getItem(position);
			    			if (audioItem != null) {
			    				audioCacheService.cancelDownload(audioItem.uri);
			    			}
			    		}
			    		break;

			    	// Streaming and playing share playTrack, which passes any saved progress as
			    	// the seek position.
			    	case GROUP_STREAM_REMOTE_TRACK :
			    	case GROUP_PLAY_TRACK :
						playTrack(position);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;

			    	case GROUP_PAUSE :
			    		// Pause and stop act only on the track the service is currently playing
			    		// from this list; other positions are ignored.
			    		if (audioService != null && playlist != null
			    				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    				audioService.playerType = PLAYER_TYPE;
		    				audioService.setPlaylistChanged(true);
							intentToStartService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intentToStartService);
			    		}
			    		break;

			    	case GROUP_STOP :
			    		if (audioService != null && playlist != null
			    				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    				audioService.playerType = PLAYER_TYPE;
		    				audioService.setPlaylistChanged(true);
							intentToStartService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intentToStartService);
			    		}
			    		break;

			    	case GROUP_RESTART :
			    		// Rewinding the current track seeks the service to 0 and clears the stored
			    		// progress; for any other track only the stored progress is reset, which
			    		// needs the cache service.
			    		if (audioService != null && playlist != null) {
			    			boolean isCurrent = false;
			    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			    				audioService.playerType = PLAYER_TYPE;
			    				audioService.setPlaylistChanged(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
								isCurrent = true;
			    			} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								isCurrent = true;
			    			}
			    			// Rows are redrawn only when something was actually reset.
			    			if (isCurrent) {
						    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    	if (adapter != null) {
						    		adapter.notifyDataSetChanged();
						    	}
					    	}
	    				}
			    		break;

			    	case GROUP_DELETE :
			    		// Deletion goes to the bound cache service directly, or to a DELETE intent
			    		// when it is not bound.
			    		if (playlist != null) {
			    			AudioItem audioItem = playlist.getItem(position);
			    			if (audioItem != null) {
				    			if (audioCacheService != null) {
				    				audioCacheService.deleteCachedFile(audioItem.uri);
				    			} else {
									intentToStartService = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intentToStartService.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
									startService(intentToStartService);
								}
			    			}
				        }
			    		break;

			    	default:
			    		return super.onContextItemSelected(item);
			    }
			} else if (playlist != null) {
				// The item is stored before showDialog because preparing the wait dialog reads it
				// to start the fetch.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_PLEASE_WAIT_ID);
				}
			}
			// Each known group returns true, even when a guard above skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent;
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.goto_current_track:
	    	// The episode screen opens only when the service plays this list and has a current
	    	// index; in every other case a toast says there is no current track.
	    	if (playlist != null && audioService != null) {
	    		boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int current = playlist.getCurrentIndex();
	    		if (isSameAsService && current != -1) {
	                intent = new Intent(this, Podcast39974_Episode.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.putExtra("TRACK_INDEX", current);
					Podcast39974_PlaylistManager.setCurrentPlaylist(playlist);
	                startActivity(intent);
			    	handled = true;
			    	break;
	    		}
	    	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
	    case R.id.preferences:
	    	intent = new Intent(this, PodcastPreferences.class);
	    	startActivity(intent);
	    	handled = true;
	    	break;
	    case R.id.refresh:
	    	// The scroll position is saved before expanding, so setupAdapter returns the refreshed
	    	// list to the same row.
	    	savePlaybackState();
	    	expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
	    	handled = true;
	    	break;
	    case R.id.repeat_mode_all:
	    	// Repeat entries count as handled only when a list exists; otherwise the base class
	    	// also gets the item.
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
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
	    case R.id.share : {
	    	String shareText = "";
			// Sharing prefers the service's now-playing text plus the current item uri, skipping
			// the no_track text; without a current track it describes the list's current item, and
			// otherwise falls back to the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
				   && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareText.length() > 0) {
	                    shareText = shareText + " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			String text = shareText.length() == 0
					? getString(R.string.listening_to, ActivityIds.getName(this, activityId))
					: shareText;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	        startActivity(sendIntent);
	        handled = true;
	    	break;
	    }
		case R.id.shuffle_mode_off: {
			// Shuffle entries change only the shown list's order and leave handled false, so the
			// base class also sees them.
			Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
			if (playlist != null) {
				playlist.playOrder = order;
			}
			break;
		}
	    case R.id.shuffle_mode_on: {
	    	Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
	    	if (playlist != null) {
	    		playlist.playOrder = order;
	    	}
	    	break;
	    }
        case R.id.stop:
			// Stop counts as handled even when no service is bound.
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Podcast39974.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
	    }
    	return (handled || super.onOptionsItemSelected(item));
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem playTrackItem = menu.findItem(R.id.goto_current_track);
		if (playTrackItem != null) {
			boolean enabled = false;
			// The item shows only while the service plays this list with a current index; the
			// service connection and playlist receiver re-run this check through
			// supportInvalidateOptionsMenu.
			boolean hasCurrentIndex = playlist != null && audioService != null;
			if (hasCurrentIndex && playlist.isSamePlaylist(audioService.getPlaylist())
        		&& playlist.getCurrentIndex() != -1) {
            	enabled = true;
            }
			playTrackItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // The grant is read through canWriteSettings rather than from resultCode; on success
            // the storage step follows with the saved group and item.
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                    handlePermissionThenSetRingtone(pendingRequestGroup, pendingRequestItem);
                }
            } else {
                //user has refused permission, go no further
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone group given to requestPermissions, and
        // pendingRequestItem still holds the track; an empty grantResults, as Android returns for
        // an interrupted request, counts as a refusal.
        switch (requestCode) {
            case RINGTONE_REQUEST_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every code, including those passed to the base class.
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
		Intent playlistExpanderIntent = new Intent("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast39974_PlaylistManager.class);
		// A new expander with no tracks added, manual expansion and repeat OFF is published as the
		// manager's current playlist before the service starts; the manager then expands it from
		// the resource arrays given by id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39974/podcast_playlist_843183_603083_39974";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.playOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast39974_Episode";

		Podcast39974_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39974_track_files);
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39974_track_titles);
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39974_track_descriptions);
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39974_track_types);
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast39974_playlist.json");
		// Asks the manager to save the expanded list to the same JSON file that loadPlaylist
		// reads.
		playlistExpanderIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpanderIntent);
		// The spinner starts now or, before the menu exists, once onCreateOptionsMenu runs.
		showRefreshProgress();
	}

	/**
	 * Starts the refresh progress, or marks it to start once the refresh action is ready.
	 */
	private void showRefreshProgress() {
		// Expanding the refresh action view shows progress; without the item the request is
		// remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when no item exists, so a spinner start that was waiting for the menu is
		// dropped.
		progressWhenReady = false;
	}

	private static String analyticsEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

    /**
	 * Handles messages from {@link AudioService}
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless the service plays this screen's list, so broadcasts
			// about other lists leave this screen alone.
			if (!isPlayingThisPlaylist()) return;
			// A state change redraws every row.
			if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
				int eventPlayerType = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action)) {
    			// Position updates move the seek bar and the time label when the bar exists.
    			if (seekBar != null) {
    				int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setCurrentTimeText(formatTime(seekPosition));
	    		} else {
	    			refreshSeekBar();
	    		}
            } else if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlayingText();
			} else if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action)) {
				// Service errors replace the status line, which is then also saved for
				// restoration.
				String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles messages from {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshControls();
			String action = intent.getAction();
			String message;
			// A cache status change redraws every row.
			if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
				// A toast appears only when the deleted uri belongs to this list.
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast39974.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
					.show();
				}
			} else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
				// A LOADED broadcast matters only for the two cache files this screen uses; it
				// reruns the sync and redraws the rows.
				if (filename != null
						&& (filename.equals("audio_cache.dat")
				        || filename.equals("Podcast39974_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action)) {
    			
			} else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors with a non-empty message are shown as a long toast.
				message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast39974.this, message, Toast.LENGTH_LONG)
					.show();
				}
			}
		}
	}

	/**
	 * Synchronizes the file cache with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		// Taken on the main thread when the task is made, because onStop and a new playlist null or
		// replace the screen's fields while doInBackground still runs.
		private final Playlist playlist = Podcast39974.this.playlist;
		private final AudioCacheService audioCacheService = Podcast39974.this.audioCacheService;
		private final AudioService audioService = Podcast39974.this.audioService;

		/**
		 * Check all the files in the playlist against the file cache.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			// Returns true when any cache entry changed, which onPostExecute turns into a full
			// redraw; each loop ends early once the task is cancelled.
			boolean updated = false;
			if (playlist != null && audioCacheService != null) {
				// wifi holds StorageUtils.isStorageAvailable and decides whether cached files
				// count as present; network holds canDownload and decides whether queued downloads
				// resume.
				boolean wifi = StorageUtils.isStorageAvailable();
				boolean network = StorageUtils.canDownload();

				if (audioService != null) {
					// Merge the playback status of the service into the cache.
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against,
					// so no track here matches as current.
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
							boolean currentTrack = playlistItem.isSameAs(currentItem);
							if (audioCacheService.hasItem(trackUri)) {
								CacheItem item = audioCacheService.getItem(trackUri);
								// A downloaded entry whose file is missing, or checked while
								// storage is unavailable, is marked as not in the cache.
								if (item.downloaded) {
									if (!(wifi && isCachedFileAvailable(audioCacheService, item.fileName))) {
										audioCacheService.setInCache(trackUri, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state but not flagged downloaded is
									// reconciled: flagged in cache if its file exists, otherwise
									// reset to NONE.
									if (wifi && isCachedFileAvailable(audioCacheService, item.fileName)) {
										audioCacheService.setInCache(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued downloads resume when downloading is possible; PLAYING or
								// STREAMING left on a track other than the current one becomes
								// STOPPED.
								if (network && status == CacheItem.CacheState.QUEUED) {
									// resume queued downloads
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										audioCacheService.download(playlistItem.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameList || !currentTrack)) {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged when
							// stopped.
							if (sameList && currentTrack) {
								//this is the current track
								CacheItem.CacheState status;
								if (audioService.isPlaying()) {
									status = audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(trackUri, status);
								updated = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are reconciled; playback
					// states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
							if (audioCacheService.hasItem(trackUri)) {
								CacheItem item = audioCacheService.getItem(trackUri);
								if (item.downloaded) {
									if (wifi && isCachedFileAvailable(audioCacheService, item.fileName)) {
										continue;
									}
									audioCacheService.setInCache(trackUri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && isCachedFileAvailable(audioCacheService, item.fileName)) {
										audioCacheService.setInCache(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return updated;
		}

		/**
		 * Notify the adapter.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache skips the redraw; recyclerView is read from
			// the activity at this point.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Receives messages from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev603083.app843183.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives messages from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service has no list, or holds the one
				// being shown.
				boolean isCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode comes from preferences and play order from the outgoing list, and
                // both are then applied to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist restoredPlaylist = Podcast39974_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
					// The service's current index and state are carried onto the new list before
					// setupAdapter, which may start auto-play.
					mergePlaylistIntoService(playlist);
					setupAdapter();
                    // The loaded list is handed straight back to the manager to be saved.
                    savePlaylist();
					if (isCurrent) {
						// Pass the current playlist to the audio service.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					refreshPlaylistInfo();
					refreshSeekBar();
					refreshControls();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list is usable, the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    boolean isCurrent = audioService != null
			    		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			    Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist retrievedPlaylist = Podcast39974_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					mergePlaylistIntoService(playlist);
					setupAdapter();
					if (isCurrent) {
						// Pass the current playlist to the audio service.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					refreshControls();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a list arrived.
				hideRefreshProgress();
			} else if ("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
			    	// STATUS holds a PlaylistStatus name, and only ERROR_EXPANDING needs handling
			    	// here; valueOf throws for a name outside the enum.
			    	PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
			    	switch (status) {
				    	case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
				    	default:
				    		break;
			    	}
				}
			}
		}
	}

	/**
	 * Carries the current track and playback state of the service playlist over to a newly loaded
	 * playlist and hands the new playlist to the service.
	 */
	private void mergePlaylistIntoService(Playlist retrievedPlaylist) {
		// Keeps playback continuous across a reload: the new list gets the service's current track
		// and playback state, then replaces the service's list.
		if (audioService != null && retrievedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkThread();
				// When the service list equals this screen's list no index is copied; a service
				// list that is not the same playlist leaves the service untouched.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(retrievedPlaylist)) {
						return;
					}
					// The service list's index is kept only if it still points at the item the
					// service is playing; otherwise that item is looked up in the new list by
					// item, then by uri.
					int newIndex = currentPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = retrievedPlaylist.indexOfItem(currentItem);
							if (newIndex == -1) {
								newIndex = retrievedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// New playlist may not have the same number of rows as the old one.
					if (retrievedPlaylist.isValidIndex(newIndex)) {
						retrievedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied even when no index was.
				retrievedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, so the new list is handed over in that
			// case too.
			audioService.setPlaylist(retrievedPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/** Checks whether the app may write the system settings.
	 *
	 * @return true if writing settings is allowed */
	private boolean canWriteSettings() {
		boolean canWriteSettings  = true;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
		return canWriteSettings;
	}
}
