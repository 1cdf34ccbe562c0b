/*
 * Shows a podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * rewind, delete or share each episode. Playback goes through a bound AudioService and download
 * state through a bound AudioCacheService, and local broadcasts from both, from
 * Podcast39972_PlaylistManager and from SetRingtoneService arrive at inner receivers. The playlist
 * is either built here from resource arrays or loaded or expanded by the playlist manager, which
 * hands it back through its static getCurrentPlaylist. onStart binds the services and registers
 * the receivers, and onStop saves, cancels the sync task, unbinds and unregisters in a fixed
 * order. Track info dialogs run a metadata task and return through showTrackInfo on the handler.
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
 * Serves as its own click listener for the player buttons and as the adapter's listener for
 * episode taps and episode context menus, so EpisodeListAdapter is always built with this activity
 * passed for both listener roles.
 */
public class Podcast39972 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Joined with PLAYLIST_SLUG to give PLAYLIST_SUBFOLDER,
     * "Podcast39972/podcast_playlist_843183_603083_39972", the path set on every PlaylistExpander
     * this screen builds.
     */
    private static final String AUDIO_SUBFOLDER = "Podcast39972";
    private static final String DEFAULT_ACTIVITY_TITLE = "Podcast";
    /**
     * These three actions are registered for AudioServiceReceiver in onStart and matched there by
     * equals, so a renamed action here must also match what the audio service broadcasts.
     */
    private static final String STATE_CHANGED_INTENT = "com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_INTENT = "com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_INTENT = "com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED";
    private static final String OBJECT_PREFIX = "com.mivorio.dev603083.app843183.";
    /**
     * Prefix for the detail class name given to the expander; onCreate and refreshPlaylist both
     * append "Episode" to it.
     */
    private static final String ITEM_PREFIX = OBJECT_PREFIX + "Podcast39972_";
    private static final String PLAYLIST_SLUG = "podcast_playlist_843183_603083_39972";
    private static final String PLAYLIST_SUBFOLDER = AUDIO_SUBFOLDER + "/" + PLAYLIST_SLUG;
    /**
     * The one file name used for LOAD, SAVE and EXPAND requests to the playlist manager and inside
     * the play intent's nested load PendingIntent, so every path reads and writes the same saved
     * list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast39972_playlist.json";
    /**
     * The cache service first switches to this shared file and then merges AUDIO_CACHE_FILENAME
     * into it. A LOADED broadcast naming either file restarts the cache sync.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "Podcast39972_cache.dat";

    // Context menu groups
    private static final int GROUP_RINGTONE_TYPE = 1;
    /**
     * Groups 1 to 3 also serve as permission request codes: requestRingtoneSet passes them to
     * requestPermissions and onRequestPermissionsResult switches on them, so their values must not
     * clash with request codes the superclass handles.
     */
    private static final int GROUP_NOTIFICATION_SOUND_TYPE = 2;
    private static final int GROUP_ALARM_SOUND_TYPE = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    /**
     * Picked in onContextItemSelected, which stores the item as pendingTrackInfoItem and shows
     * dialog 3; onPrepareDialog then starts the metadata load.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Group ids are passed to menu.add in onCreateEpisodeContextMenu and matched in
     * onContextItemSelected, so each must stay distinct.
     */
    private static final int GROUP_DOWNLOAD_PLAY_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CANCEL_TRACK = 13;
    private static final int GROUP_STREAM_TRACK = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Values handed to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getRingtoneTypeLabel, which throws for any other value. The alarm type is 4 while its menu
     * group is 3, so the switch in requestRingtoneSet maps between them.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Static, so it applies to every instance; when false the context menu leaves out the download
     * and download-and-play items but still offers stream and cancel.
     */
    private static boolean offlineCacheEnabled = true;
    /**
     * One helper shared by all instances, asked by isParentReachable whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBindRequested is set before bindService returns and cacheServiceBound only in
     * onServiceConnected; onStart checks both so a second onStart does not bind twice, and onStop
     * unbinds when either is set, then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Holds the uri of the live stream whose metadata last came back null (set by
     * DownloadCallback), not message text; isNewError compares against it, resetObjects clears it,
     * and it is saved under the key "LastBad7Html".
     */
    volatile String lastErrorMessage;
    /**
     * Read from the track type and file arrays; when true the playlist comes from the manager,
     * onStop saves it to PLAYLIST_FILENAME, and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once both the playlist and
     * audioService exist; onServiceConnected and refreshAdapter clear it after acting so it fires
     * once.
     */
    private boolean autoStartPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar menu items
    private MenuItem refreshMenuItem;

    /**
     * refreshInProgress records that the refresh progress view should be expanded as soon as the
     * menu item exists; refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item
     * at all. Both survive recreation through the saved state.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Set when dialog 2 is filled in showTrackInfo and cleared by that dialog's OK or cancel; it
     * is saved across recreation and makes onCreate request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusProvider cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Filled from ActivityIds in onCreate when still -1; its name is the fallback share text when
     * no track text could be built.
     */
    int activityId = -1;

    /**
     * While a permission request is outstanding, pendingRequestCode holds the ringtone request
     * code (1 to 3) and pendingTrackIndex holds the selected track index. -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int highlightColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private boolean audioConnected = false;
    private boolean audioBindRequested = false;
    /**
     * These three flags guard the ringtone, notification and alarm groups in
     * onContextItemSelected; while false those items do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareEnabled controls the per-episode share item and its handler; shareOptionVisible
     * controls whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Flipped on each blinkTimer tick; its value picks the visibility applied on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables (showTrackInfo's UI work,
     * ResetRunnable, ClearRunnable) run there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // Option to auto-play a specific track when the activity starts
    private int autoPlayTrack = -1;

    /**
     * On connect the service's playlist and the activity's are reconciled, the cache sync is
     * restarted with the service known, any requested auto-play runs, and the options menu is
     * rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef. A null result skips the
            // playlist setup below, but the menu is still rebuilt.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioConnected = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is not this one,
                // neither list is changed, so the service keeps its own playlist and this screen
                // shows its own.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Use the matching playlist from the service
                        playlist = currentPlaylist;
                        // The same value 2 goes out as the PLAYER_TYPE extra in createPlayIntent
                        // and onStart, and is set on every hand-over in this class.
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist yet; hand over the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                }
                // Also called from the cache connection; the task snapshots both service fields at
                // construction and startCacheSync cancels the previous one, so whichever
                // connection arrives second runs a sync that sees both services.
                startCacheSync();

                // Check if the activity was launched with an intent requesting specific track
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // Makes onPrepareOptionsMenu run again, so the goto_current_track item's visibility is
            // recomputed now that audioService is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioConnected = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared and screen cache files, the adapter
     * starts reading cache state from it and a new sync is started; on disconnect the adapter
     * stops reading from it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // onStart repeats this switchFile then mergeFile pair when the service is already
            // bound.
            audioCacheService.switchFile(SHARED_CACHE_FILENAME);
            audioCacheService.mergeFile(AUDIO_CACHE_FILENAME);

            // Marks the service's playlist as changed only when the service is playing this
            // screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistChanged(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusProvider(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself is cleared only in onStop, after the cache is asked to
            // save.
            cacheServiceBound = false;
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusProvider(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible and shows or hides the time to match, so the text
            // alternates between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reschedules itself through seekBar.postDelayed only while the service
            // is playing, so the loop stops on its own after pause or stop; it does nothing when
            // audioService or seekBar is null, and onStop sets seekBar to null.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast39972.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The caller passes a request code from RequestCodeGenerator.next(); PendingIntent.getService
     * with flags 0 returns an existing PendingIntent when code and intent match, keeping its old
     * extras, so a fresh code keeps this track's index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, episodeTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix, the title only when non-empty, and
     * under PLAYLIST_LOAD_INTENT a PendingIntent for the manager's load intent for
     * PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
        Intent playIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_MANAGER_PREFIX", Podcast39972_PlaylistManager.getActionPrefix());
        if (episodeTitle != null && !episodeTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev603083.app843183.extra.TITLE", episodeTitle);
        }
        Intent loadIntent = Podcast39972_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this nested load PendingIntent from matching one created
        // earlier.
        int intentCode = RequestCodeGenerator.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, intentCode, loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" from the parts present, or the uri alone when the
     * title is empty, then wraps it in R.string.listening_to. For title "Intro", empty artist,
     * album "Live" and empty date the inner text becomes "Intro (Live) " followed by the uri; a
     * null track wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        if (currentTrack != null) {
             String title = currentTrack.title;
             if (title != null && title.length() > 0) {
                  // Track has a title
                  String artist = currentTrack.artist;
                  String album = currentTrack.album;
                  String year = currentTrack.date;
                  boolean hasArtist = artist != null && artist.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasYear = year != null && year.length() > 0;
                  if (hasArtist || hasAlbum || hasYear) {
                       String infoText = title + " (";
                       if (hasArtist) {
                            infoText += artist;
                            if (hasAlbum) {
                                 infoText += ", " + album;
                            }
                            if (hasYear) {
                                 // The date string is parsed by DateParser and formatted with
                                 // abbreviated month and weekday names, showing the date only.
                                 Date yearDate = DateParser.parse(year);
                                 infoText += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                       }
                       else if (hasAlbum) {
                            infoText += album;
                            if (hasYear) {
                                 Date yearDate = DateParser.parse(year);
                                 infoText += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                       }
                       else if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            infoText += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                       }
                       title = infoText + ")";
                  }
                  // title is non-empty in this branch, so the uri is always preceded by a single
                  // space.
                  nowPlayingText = (title.length() > 0 ? title + " " : title) + currentTrack.uri;
             }
             else {
                  String url = currentTrack.uri;
                  if (url != null && url.length() > 0) {
                       // Track has no title; use URL
                       nowPlayingText = currentTrack.uri;
                  }
             }
        }
        return getString(R.string.listening_to, nowPlayingText);
   }

    /**
     * Checks every playlist entry's cache record against the files on storage and, when
     * audioService is set, against what the service is playing, fixing stale states; the Boolean
     * result tells onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        // Taken on the main thread when the task is made, because onStop and a new playlist null
        // or replace the screen's fields while doInBackground still runs.
        private final Playlist playlist = Podcast39972.this.playlist;
        private final AudioCacheService audioCacheService = Podcast39972.this.audioCacheService;
        private final AudioService audioService = Podcast39972.this.audioService;

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Both storage checks are read once per run and used for every track.
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean isPlaylistBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the current track is
                    // AudioItem.empty(); each use of isCurrentTrack below is also guarded by
                    // isPlaylistBeingPlayed.
                    AudioItem currentTrack = isPlaylistBeingPlayed ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Check for stopped task
                        if (isCancelled()) break;
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String trackId = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (audioCacheService.hasItem(trackId)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackId);
                                // A track flagged downloaded whose file is missing, or whose
                                // storage is not mounted, loses its in-cache flag.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageMounted && isCachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setInCache(trackId, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && isCachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setInCache(trackId, true);
                                    }
                                    else {
                                        // Status is downloaded but file does not exist; reset to none so user can play and possibly download
                                        audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are started only when downloads are allowed, the
                                // track is downloadable and it is not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlaylistBeingPlayed && isCurrentTrack)) {
                                        audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's state is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other service
                            // state it is left as the checks above set it.
                            if (isPlaylistBeingPlayed && isCurrentTrack) {
                                // Current track; it may have been marked stopped when
                                // activity previously stopped.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without audioService only the file checks run; no playback state is changed.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Check for stopped task
                        if (isCancelled()) break;
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String trackId = track.uri;
                            if (audioCacheService.hasItem(trackId)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackId);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageMounted && isCachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setInCache(trackId, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && isCachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setInCache(trackId, true);
                                    }
                                    else {
                                        // Status is downloaded but file does not exist; reset to none so user can play and possibly download
                                        audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // The adapter is redrawn only when at least one record changed.
            if (!isCancelled()) {
                if (cacheChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a null service or a null or empty path; otherwise it checks for the file at the
     * full path the service builds from the relative name.
     */
    private boolean isCachedFileExists(AudioCacheService audioCacheService, String relativePath) {
        return audioCacheService != null && relativePath != null && relativePath.length() > 0
                && new File(audioCacheService.getFilePath(relativePath)).exists();
    }

    /**
     * True only when error is non-null and differs from lastErrorMessage; with lastErrorMessage
     * "a", error "a" gives false, "b" gives true, null gives false.
     */
    private boolean isNewError(String error) {
        boolean newError = false;
        if (error != null && !error.equals(lastErrorMessage)) {
            newError = true;
        }
        return newError;
    }

    /**
     * statusText is stored before the view is touched so onSaveInstanceState keeps it even when
     * the view is missing; the view is looked up once and cached, and playTrackAt and onStop clear
     * the cache so the next call finds it again.
     */
    private void setTitleText(String msgText) {
        statusText = msgText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msgText);
        }
    }

    /**
     * The view is looked up on first use and cached for the seek updater and position broadcasts.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The old task is cancelled before a new one is made, so only the latest task can redraw the
     * list, and the new task snapshots the current playlist and service fields.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Sets the playlist's current index, then, only if the adapter returns an item and
     * audioService is set, hands the playlist to the service and starts a PLAY intent for that
     * index; with no service only the index moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentTrack = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentTrack = adapter.getItem(trackIndex);
        }
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // The saved playback progress from the cache is sent as SEEK_TO when it is 0 or
                // more, so a track resumes where it was left; a negative value sends no seek.
                int seekPosition = audioCacheService.getProgress(currentTrack.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);

            // Cleared so the next setTitleText looks the view up again.
            trackTitleView = null;

            // Binds with the same PLAY intent when no connection exists yet; audioBindRequested
            // lets onStop unbind it.
            if (!audioConnected) {
                audioBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return DEFAULT_ACTIVITY_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39972_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, which keeps the previous toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the request in pendingRequestCode and pendingTrackIndex, then needs storage write
     * permission: when granted it sets the sound at once and clears the pending values, otherwise
     * it asks, after a rationale dialog when the platform wants one, and the answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void requestRingtoneSet(int requestCode, final int selectedItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedItem;
        // Check for the storage permission so we can copy the file to external storage.
        int storagePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // Check if we should explain why we need that permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission using the stored pendingRequestCode rather
                        // than the parameter; Cancel and any other button clear both pending
                        // values.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast39972.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog with back or outside touch also clears the
                // pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }};
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The result will come back via onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Storage permission granted; proceed with saving the ringtone.
            switch (requestCode) {
                // Group codes map to ringtone types: 1 to RINGTONE_TYPE_RINGTONE, 2 to
                // RINGTONE_TYPE_NOTIFICATION and 3 to RINGTONE_TYPE_ALARM, whose value is 4; any
                // other code sets nothing but still clears the pending values.
                case GROUP_RINGTONE_TYPE:
                    setAsRingtone(selectedItem, RINGTONE_TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION_SOUND_TYPE:
                    setAsRingtone(selectedItem, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM_SOUND_TYPE:
                    setAsRingtone(selectedItem, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to LOAD PLAYLIST_FILENAME, passing the given max age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.action.LOAD", null, this, Podcast39972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write settings
     * screen; the result code is ignored and canWrite is checked again. When allowed and a request
     * is pending, the flow goes on to the storage permission step; otherwise the pending values
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean granted = canWriteSystemSettings();
                if (granted) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener is used for both buttons and tells them apart by the which value; the
     * cancel listener covers dismissals without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Restores dialog and refresh state, reads an AutoPlayTrack index from the intent, and then
     * takes the playlist from one of three sources: the manager's current list while it is loading
     * or expanding, a LOAD request when the list is expandable, or a list built here from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39972_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIds.getId(this);
        }

        boolean reopenTrack = false;
        if (savedInstanceState != null) {
            // Each key read here is written under the same name in onSaveInstanceState, so a
            // rename must change both places.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request that was in progress when the activity was destroyed makes
            // reopenTrack true, which forces a max age of 0 for the playlist load below.
            if (pendingTrackInfoItem != null) {
                reopenTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; the index is used by whichever of refreshAdapter or
            // onServiceConnected first has both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // While the manager is busy no new request is made; refreshNeeded is recomputed only on a
        // fresh start, and the saved value is kept otherwise.
        if (Podcast39972_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39972_track_types, R.array.Podcast39972_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast39972_PlaylistManager.isExpanding(this)) {
                // If list is currently being expanded, restore the refresh progress
                showRefreshItem();
            }

            // The list the manager holds is shown until its broadcast brings the one it is loading.
            playlist = Podcast39972_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        }
        else {
            // Without a running manager job the track type and file arrays decide whether the list
            // is loaded by the manager or built locally.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39972_track_types, R.array.Podcast39972_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // With track info showing or about to reopen the max age is 0; otherwise
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAgeMillis = showingTrackInfo || reopenTrack ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromService(maxAgeMillis);
            }
            else {
                // The local build uses the same path, expand mode, repeat mode and detail class as
                // refreshPlaylist, plus the tracks from the four resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_SUBFOLDER;
                expander = expander.addTracks(this,
                        R.array.Podcast39972_track_files, R.array.Podcast39972_track_titles,
                        R.array.Podcast39972_track_descriptions, R.array.Podcast39972_track_types);

                expander.expandMode = Playlist.ExpandMode.MANUAL;
                // On a fresh instance playlist and audioService are both still null here, since
                // binding starts in onStart, so this yields SEQUENTIAL.
                expander.playOrder = getPlayOrderMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // ITEM_PREFIX + "Episode" gives
                // com.mivorio.dev603083.app843183.Podcast39972_Episode.
                expander.detailClassName = ITEM_PREFIX + "Episode";

                playlist = expander.build();

                // Playlist loading disabled; build adapter here, display list
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here; later rotations recreate the activity.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Initialize with current rotation of the default display.
            displayRotation = display.getRotation();
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list to save is published through
     * setCurrentPlaylist before the service is started; the PLAYLIST_SAVED broadcast that follows
     * takes no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.action.SAVE", null, this, Podcast39972_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast39972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored. The episode screen gets the index as TRACK_INDEX and the
     * playlist through the manager's static field, and the launch is handed to
     * AdLoader.showInterstitial wrapped in an ActivityLaunchTask.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast39972_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast39972_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchTask(this, intent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid index; every item uses the position as its id, which
        // onContextItemSelected reads back as the track index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem mediaItem = playlist.getItem(position);

            if (mediaItem != null) {
                String menuTitle;
                menuTitle = mediaItem.title;
                menu.setHeaderTitle(menuTitle);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This branch covers remote downloadable tracks not yet downloaded; local files,
                // downloaded tracks and non-downloadable items fall to the else branch. Without a
                // bound cache service only the share item can be added.
                if (mediaItem != null && ( mediaItem.isDownloadable() && !mediaItem.isLocalFile() && !audioCacheService.isDownloaded(mediaItem.uri) ) ) {
                    if (offlineCacheEnabled) {
                        CacheItem.CacheState status = audioCacheService.getStatus(mediaItem.uri);
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also left out while it streams.
                        boolean downloadable = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getStatus(mediaItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(mediaItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus = audioCacheService.getStatus(mediaItem.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(GROUP_STREAM_TRACK, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind for the live position apply only to the current index
                    // of the playlist the service is playing.
                    boolean suspendEnabled = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        suspendEnabled = playlist.isCurrentIndex(position);
                    }

                    // These checks use the service's live state; audioService is non-null whenever
                    // suspendEnabled is true.
                    if (suspendEnabled && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (suspendEnabled && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(mediaItem.uri) > 0 ) {
                        menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean suspendEnabled = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        suspendEnabled = playlist.isCurrentIndex(position);
                    }
                    // This branch reads the playlist's stored playbackState instead of the
                    // service. For the current track while Paused this gives Play and Stop, plus
                    // Rewind when the service position is above 0.
                    AudioService.PlaybackState currentState = playlist.playbackState;
                    if (!suspendEnabled || currentState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                    }

                    if (suspendEnabled) {
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (currentState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(mediaItem.uri) > 0 ) {
                        menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for downloaded tracks.
                    if (mediaItem != null && audioCacheService.isDownloaded(mediaItem.uri)) {
                        menu.add(GROUP_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whenever shareEnabled holds, even without a cache service.
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Pins or removes the share item, keeps the refresh item only when refreshNeeded, and stores
     * it in refreshMenuItem so showRefreshItem and hideRefreshItem can expand or collapse it; a
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlaying && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean isHandled = false;
        Intent i;

        switch (menuItem.getItemId()) {
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                isHandled = true;
                break;

            // The break inside the if ends the case after launching; when the test fails control
            // reaches the toast instead.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentTrackIndex != -1) {
                        Intent playbackIntent = new Intent(this, Podcast39972_Episode.class);
                        playbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playbackIntent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast39972_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playbackIntent);
                        isHandled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            // The list position is saved before the EXPAND request is sent.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            // While the service has a track, its now-playing text (unless it is the no-track
            // string) is wrapped in listening_to and the track uri appended; otherwise the text is
            // built from the playlist's current item; an empty result falls back to the activity
            // name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String msgTitle = audioService.getNowPlayingText();
                    boolean hasTitle = msgTitle != null && msgTitle.length() > 0 && !msgTitle.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        msg = getString(R.string.listening_to, msgTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            msg = buildNowPlayingText(item);
                        }
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityIds.getName(this, activityId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                isHandled = true;
                break;

            // The shuffle items change only the local play order and leave isHandled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
                }
                break;

            // The repeat items pass a null description, so setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            // Sends the service a STOP intent; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Priority is the playlist's order, then the service's order, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.PlayOrder getPlayOrderMode() {
        Playlist.PlayOrder playOrderMode = null;
        if (playOrderMode == null) {
            if (playlist != null) {
                playOrderMode = playlist.playOrder;
            }
            else if (audioService != null)  {
                playOrderMode = audioService.getPlayOrder();
            }
            else {
                playOrderMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrderMode;
    }

    /**
     * The list position and playback state are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Scrolls to the "listIndex" saved by savePlaybackState, or 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // "playerState" and "currentTrack" are written alongside "listIndex";
                        // restoreListPosition reads back only "listIndex".
                        editor.putString("playerState", playlist.playbackState.name());
                    }
                    if (playlist != null) {
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * configurationChanging is set here before a configuration change and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the same 1 to 3 code that was passed to requestPermissions. The track
        // index comes from pendingTrackIndex, stored before the request. An empty grantResults
        // array counts as denied.
        switch (requestCode) {
            case GROUP_RINGTONE_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status on disk starts a new expansion,
     * a SAVED one asks for a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus playlistStatus = Podcast39972_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load playlist but only if older than a day
                loadPlaylistFromService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Each key written here is read in onCreate. The scroll offset is written only while the info
     * dialog is showing, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is taken from the dialog's scroll view at save time and later restored by
        // onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Collapses the progress view when the item exists and drops any pending request to show it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Expands the progress view at once when the menu item exists; otherwise refreshInProgress
     * makes onCreateOptionsMenu expand it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // Menu not created yet; show progress once it is
            refreshInProgress = true;
        }
    }

    /**
     * Binds the audio and cache services once each and registers the four broadcast receivers.
     * Every step is guarded, so a repeated onStart neither binds nor registers twice; onStop
     * undoes each step and clears the flags and fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred play mode is re-read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with PLAYER_TYPE 2 is used only to bind; the connection callback does
        // the playlist set-up.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // startService before bindService keeps the cache service running after onStop unbinds,
        // and BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;

            Intent cacheServiceIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);

            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // When already bound, the shared cache file is selected and merged again on each
            // start.
            audioCacheService.switchFile(SHARED_CACHE_FILENAME);
            audioCacheService.mergeFile(AUDIO_CACHE_FILENAME);
        }

        // Cache broadcasts cover download completion, status changes, deletion, cache file
        // loading, cancellation and errors; all go through the local broadcast manager.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // This receiver drops every broadcast unless the service is playing this screen's
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_INTENT);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_INTENT);
            filter.addAction(POSITION_CHANGED_INTENT);
            filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The two ringtone result actions are registered here.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Order matters: the playlist is saved while still set, the sync task is cancelled before the
     * services go, the adapter stops reading cache state, the cache save is requested before
     * audioCacheService is cleared, and receivers and cached views are released last.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast39972_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either connected or merely requested, so a bind still in flight is also
        // released.
        if (audioConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusProvider(null);
        }
        // Must run before audioCacheService is set to null below, since it is given the current
        // reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so later calls look them up again; hideRefreshItem drops any
        // pending progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A running metadata task is cancelled so its listener does not post dialog work after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * With DEFAULT_ACTIVITY_TITLE "Podcast" this returns "podcast_event".
     */
    private static String getEventName() {
        return DEFAULT_ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the whole playlist to the service and starts PLAY at the playlist's
                // current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local index moves and the list is redrawn, and with no playlist a toast is
                // shown.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode; with no playlist the mode counts as OFF, so the first tap
                // sets ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only; the
                // service's play order is not changed here.
                case R.id.indicator_shuffle:
                    Playlist.PlayOrder playOrderMode = getPlayOrderMode();
                    if (playOrderMode == Playlist.PlayOrder.SEQUENTIAL) {
                        playOrderMode = Playlist.PlayOrder.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        playOrderMode = Playlist.PlayOrder.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.playOrder = playOrderMode;
                    }
                    break;
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(currentPlaylist);
        }
        return isPlaying;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
     * where PlaylistManagerReceiver reads it back after each load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preferences file name is shared with that reader, so both must change together.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    // Hands a reloaded playlist to the audio service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers set playlist to newPlaylist first. If the service's list differs from it
        // and is not the same playlist, the method returns without touching the service; otherwise
        // the current track index is carried over, the service's playback state copied and the new
        // list handed over. A service without a playlist gets the new list directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but the item there no longer matches its
                    // current item; the new list is searched by item, then by uri, and -1 leaves
                    // the index unset.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so the context menu reads the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with the stored repeat mode and
     * current play order; LOADED also saves it, EXPANDED also ends the refresh progress.
     * NOT_LOADED starts a fresh expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was
                // playing the old list; when the service has no playlist it stays true and the new
                // list is handed over below.
                boolean containsFullPlaylist = true;
                if (audioService == null) {
                    // If audioService is null, a playlist is not playing.
                    containsFullPlaylist = false;
                }
                else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        containsFullPlaylist = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                // Every load applies the repeat mode setRepeatMode stored (OFF when none) and the play
                // order again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlayOrderMode runs while playlist still holds the old list, so the old order
                // carries over.
                Playlist.PlayOrder playOrderMode = getPlayOrderMode();
                Playlist newPlaylist = Podcast39972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrderMode;

                    // Runs before refreshAdapter so the service's track position is already set
                    // when the list is redrawn.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the LOADED path saves the list; an expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    if (containsFullPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            }
            else if ("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch, without the save.
                boolean containsFullPlaylist = true;
                if (audioService == null) {
                    // If audioService is null, a playlist is not playing.
                    containsFullPlaylist = false;
                }
                else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        containsFullPlaylist = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlayOrder playOrderMode = getPlayOrderMode();
                Playlist newPlaylist = Podcast39972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrderMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (containsFullPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything, by hiding the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into list redraws, a resync when one of this screen's cache
     * files loads, and toasts for deletions and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A status change for any track redraws the whole list.
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast39972.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED broadcasts for other cache files are ignored; for this screen's files the
                // sync restarts and the list is redrawn.
                String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (filename != null && (filename.equals(SHARED_CACHE_FILENAME) || filename.equals(AUDIO_CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages show no toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39972.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to this screen: state changes redraw the list, position changes
     * move the seek bar and time text, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Runs before the action is read, so broadcasts about another playlist are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (STATE_CHANGED_INTENT.equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED_INTENT.equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_INTENT.equals(action)) {
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action)) {
                // An empty error message still replaces the title; only null is skipped.
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
                if (errorMessage != null ) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Before Android M no special permission exists, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for the ringtone type; each failure shows a toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and answers with a
     * broadcast.
     */
    private void setAsRingtone(final int selectedItem, final int ringtoneType) {
        final String error;
        if (!isExternalStorageMounted()) {
            error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
            if (item != null) {
                boolean invalidItem = item.type.isLiveStream();

                if (invalidItem) {
                    error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds pass this check on devices without telephony.
                boolean hasPhoneService = hasPhoneService();
                if (!hasPhoneService && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    // no ringtone allowed on WiFi only devices
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setIntent);
            }
            else {
                error = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            error = getString(R.string.error_no_playlist);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Only 1, 2 and 4 have labels; any other value, 3 included, throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch(ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return label;
    }

    /**
     * Stores the pending request, then explains the need for system settings access; OK opens the
     * system write settings screen with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedItem;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's own entry.
                        Intent allowSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        allowSettingsIntent.setData(Uri.parse("package:com.mivorio.dev603083.app843183"));
                        startActivityForResult(allowSettingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }};
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position that onCreateEpisodeContextMenu set as the id, so every
        // group uses it as the track index. A value of -1 falls through to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            // Each group defines a range of item ID's that should be handled differently
            switch (menuItem.getGroupId()) {
                // The item is stored for onPrepareDialog, which starts the metadata load when
                // dialog 3 is shown.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Write settings access is checked first; requestRingtoneSet then handles the
                // storage permission.
                case GROUP_RINGTONE_TYPE:
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            requestRingtoneSet(GROUP_RINGTONE_TYPE, index);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_RINGTONE_TYPE, index);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND_TYPE:
                    if (notificationSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            requestRingtoneSet(GROUP_NOTIFICATION_SOUND_TYPE, index);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND_TYPE, index);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND_TYPE:
                    if (alarmSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            requestRingtoneSet(GROUP_ALARM_SOUND_TYPE, index);
                        }
                        else {
                            requestWriteSettingsPermission(GROUP_ALARM_SOUND_TYPE, index);
                        }
                    }
                    break;

                // Shares the chosen episode as text; the send intent is started only when the item
                // was found.
                case GROUP_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        String msg = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                msg = buildNowPlayingText(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ActivityIds.getName(this, activityId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The play PendingIntent gets its own request code; the cache service receives it
                // directly when bound, or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent when
                // not.
                case GROUP_DOWNLOAD_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent intent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, intent);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", item.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same conditions as download-and-play, but with no play intent and AUTOPLAY
                // false.
                case GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent cacheServiceIntent;
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            }
                            else {
                                cacheServiceIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent fallback.
                case GROUP_CANCEL_TRACK:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Play and stream share one path; playTrackAt starts the service for the index
                // either way.
                case GROUP_PLAY_TRACK:
                case GROUP_STREAM_TRACK:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the current track of the playlist the service is
                // playing; for any other track the item does nothing.
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the service's current track the player seeks to 0 and the stored progress is
                // zeroed; for any other track only the stored progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                case GROUP_REWIND_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound service or, when unbound, through a DELETE intent to
                // the cache service.
                case GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group returns true; unknown groups went to the superclass in the
            // default case.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Listener that, on a null result, records the stream uri in lastErrorMessage before showing
     * the info, so a later isNewError on the same uri is false and onPrepareDialog shows empty
     * info instead of querying again.
     */
    class DownloadCallback implements MetadataTask.Listener {
        private Podcast39972 owner;
        AudioItem item;

        DownloadCallback(Podcast39972 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackData trackData) {
            if (trackData == null) {
                // Remember the failing stream so it is not queried again
                owner.lastErrorMessage = item.uri;
            }
            owner.showTrackInfo(item, trackData);
        }
    }

    /**
     * Forwards the metadata result to showTrackInfo unchanged, without recording failures.
     */
    class TrackInfoCallback implements MetadataTask.Listener {
        private Podcast39972 owner;
        AudioItem item;

        TrackInfoCallback(Podcast39972 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackData trackData) {
            owner.showTrackInfo(item, trackData);
        }
    }

    /**
     * Clears the task and pending item at once in the calling thread, then posts the dialog work
     * to the handler: the progress dialog is removed, the info fields are filled and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null or the shared empty TrackData shows only the item title and no stream
                    // statistics.
                    if (trackData == null || trackData == TrackData.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // For item title "Radio" and song title "Tune" the title becomes "Radio",
                        // two line separators, then "Tune"; an empty song title leaves just
                        // "Radio".
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = trackData.getSongTitle().length() > 0 ? item.title + sep + sep + trackData.getSongTitle() : item.title;

                        // A non-zero status selects the online text, 0 the offline text.
                        String status = getString(trackData.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline );
                        String currentListeners = getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackData.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackData.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackData.bitrate);

                        // Status, listener counts and bitrate are joined one per line.
                        trackInfoShoutcast = status + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the scroll offset starts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Publishes a playlist built without tracks as the manager's current list, then asks the
     * manager to EXPAND from the four resource arrays and save to PLAYLIST_FILENAME afterwards;
     * PLAYLIST_EXPANDED or an ERROR broadcast ends the progress shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39972_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_SUBFOLDER;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.playOrder = getPlayOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailClassName = ITEM_PREFIX + "Episode";

        Podcast39972_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39972_track_files);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39972_track_titles);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39972_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39972_track_types);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now, or once the menu item exists.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or hands the current playlist and cache service to the
     * existing one, restores the scroll position, then runs any pending auto-play. Without a
     * RecyclerView nothing happens.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The new adapter gets the cache service as it is now, possibly null; the cache connection
        // attaches it later.
        if (recyclerView.getAdapter() == null) {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                                                                R.layout.podcast_list_row_podcast39972);
            recyclerView.setAdapter(adapter);
        }
        else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusProvider(audioCacheService);
                }
            }
        }

        // The saved list position is applied after the adapter has the list.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another playlist.
            // Example: the service paused on this same list skips playing, yet autoPlayTrack is
            // still reset to -1.
            if (autoPlayTrack >= 0) {
                // Only auto-play if the service is not already playing this playlist
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method returns before clearing the flag.
                if (!autoStartPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Uses the managed dialog API: onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs on each showDialog, so code that calls removeDialog makes the next
     * showDialog build a new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog info = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

                dialog = info;
                break;
            }

            // An indeterminate progress dialog shown while metadata loads.
            case 3: {
                final ProgressDialog popup = new ProgressDialog(this);
                dialog = popup;
                String popupMessage = getString(R.string.getting_track_info);
                popup.setMessage(popupMessage);
                popup.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog so the next request
                // builds a new one; with no task running the cancel does nothing here.
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * metadata load each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2: {
                // Only filled while showingTrackInfo is set, since the fields belong to the last
                // shown track.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are hidden together when the
                    // value is null or empty and shown together otherwise; album, year, stream
                    // statistics and description follow the same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the description
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY comes from saved state or is 0 for a new
                            // dialog.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams use StreamMetadataTask unless the uri already failed; assets use
                // AssetInfoTask on an asset file descriptor; other tracks use LocalTrackInfoTask
                // on the uri. Each result reaches showTrackInfo through its listener.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri equal to lastErrorMessage is not queried again and gets
                        // empty info at once.
                        if (isNewError(item.uri)) {
                            pendingTrackInfoItem = item;
                            Podcast39972_TrackDownloadListener listener = new Podcast39972_TrackDownloadListener(this, item);
                            StreamMetadataTask downloader = new StreamMetadataTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackData.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        Podcast39972_TrackInfoCallback callback = new Podcast39972_TrackInfoCallback(this, item);
                        // Assets are opened through AssetManager.openFd, which needs a file name
                        // relative to the assets folder.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder opens the uri alone.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException io) {
                                // A failed open clears the task and pending item; ResetRunnable
                                // then shows the plain title and description state and removes
                                // both dialogs.
                                io.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Posting defers the dialog removal until onPrepareDialog has
                                    // returned.
                                    handler.post(new ResetRunnable(this, item));
                                }
                            }
                        }
                        else {
                            LocalTrackInfoTask metadataTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item both dialogs are removed by ClearRunnable on the
                    // handler.
                    handler.post(new ClearRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Static holder for the activity and item so the posted work calls resetObjects on that
     * instance.
     */
    private static class ResetRunnable implements Runnable {
        private Podcast39972 activity;
        private AudioItem item;

        public ResetRunnable(Podcast39972 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.resetObjects(item);
        }

    }

    /**
     * Static holder that calls clearInfo on the activity when run.
     */
    private static class ClearRunnable implements Runnable {
        private Podcast39972 activity;

        public ClearRunnable(Podcast39972 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.clearInfo();
        }

    }

    /**
     * Clears the pending request, resets the info fields to the item's title and description, and
     * removes both dialogs.
     */
    void resetObjects(AudioItem item) {
        pendingTrackInfoItem = null;
        // Clearing lastErrorMessage lets the next request for the same live stream query it again.
        lastErrorMessage = null;
        trackInfoTitle = item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        showingTrackInfo = false;

        removeDialog(3);
        removeDialog(2);
    }

    /**
     * Clears only the pending item and both dialogs; the info fields keep their values.
     */
    void clearInfo() {
        pendingTrackInfoItem = null;
        removeDialog(2);
        removeDialog(3);
    }

}
