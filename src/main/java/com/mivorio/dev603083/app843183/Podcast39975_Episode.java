/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, download, cancel,
 * delete or share it. onStart binds to AudioService for playback and to AudioCacheService for
 * download state and saved positions, and registers three local broadcast receivers; onStop drops
 * all of them again. trackIndex selects the shown item in playlist, loadTrack fills the views from
 * it, and most later checks compare trackIndex and playlist with the service's playlist and index
 * to decide whether the shown episode is the one playing. Playback starts by sending action
 * intents to AudioService, while the receivers keep buttons, seek bar, status text and menu items
 * in step with the services' broadcasts.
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
 * Playback started here is tagged with player type 2, both in intents and on the service. The
 * STATE_CHANGED and TRACK_CHANGED handlers, and the step that adopts the service's playlist when
 * none was supplied, all require player type 2. That is how this screen tells its own playback
 * apart from other players that share AudioService.
 */
public class Podcast39975_Episode extends MivorioActivity
{
    // The analytics Id for this class. Set in onCreate.
    int analyticsId = -1;

    // The bundle key used to save the current track index.
    private static final String KEY_TRACK_INDEX = "Track";

    // The index of the selected track.
    private int trackIndex = -1;

    // True to show a share button on the actionbar.
    private boolean showShareItem = true;

    // The default play mode to use when starting playback.
    private PlayMode playMode = PlayMode.STREAM;

    // The playlist for the current file. This will be passed to the audio service when playback is initiated.
    private Playlist playlist;

    // Local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // Used to post delayed UI updates.
    private final Handler handler = new Handler();

    // A receiver for AudioService playback status messages.
    private AudioServiceReceiver audioReceiver;

    // Audio service instance.
    private AudioService audioService;

    // Audio service binding state.
    private boolean audioBindRequested, audioBound;

    // A receiver for file download messages.
    private FileDownloaderReceiver downloadReceiver;

    // A receiver for AudioCacheService messages.
    private AudioCacheServiceReceiver cacheReceiver;

    // A reference to the cache service.
    private AudioCacheService cacheService;

    // Cache service binding state.
    private boolean cacheBindRequested, cacheBound;

    // TextView which displays activity and download status.
    private TextView statusText;

    // The total time of the current episode.
    private TextView totalTimeText;

    // The seek bar for moving within the current episode.
    private SeekBar seekBar;

    // The download progress bar.
    private ProgressBar downloadProgress;

    // Overflow menu items for file download.
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    // Visibility state of the current time label while blinking.
    private boolean blinkVisible;

    // Timer that blinks the current time label while the episode is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each timer tick while a track is paused; startBlinking and stopBlinking switch
        // the timer on and off.
        @Override
        public void run() {
            // currentTimeText is looked up lazily in setCurrentTime, so ticks that come before the
            // first time update do nothing at all.
            if (currentTimeText != null)
            {
                // Toggle the visibility of the current time label.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag starts false, so the first tick hides the label and sets the flag to
                // true, the second tick shows it again and so on, giving one on/off cycle per two
                // ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The current track time textview.
    private TextView currentTimeText;

    // The play/pause state buttons.
    private ImageButton playButton, pauseButton;

    // The linear layout containing the play/pause buttons.
    private View buttonsView;

    // A color which can be applied to the controls area.
    private int toolbarColor;

    // Default color used to tint the play/pause state button icons.
    private int iconColor = 0xDFFFFFFF;

    // Set to true to show download and delete items in the overflow menu.
    private static boolean downloadEnabled = true;

    /**
     * One helper is shared by every instance of the activity, since the field is static;
     * isParentReachable asks it about this activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Tells the base activity this is a detail screen; the next three overrides likewise switch on
     * the toolbar and leave window color handling to the base class defaults.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Whether the parent screen can be navigated to is decided by the shared helper for this
     * activity and the given key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The class names returned here come from a string array resource, so the list of parent
     * screens is changed in resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A fixed type label that the base class uses when it reports this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Called by the base class once toolbar swatch colors are known; -1 marks a swatch color that
     * is not available.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch)
    {
        // Update the colors used to color some of the controls.
        if (primarySwatch != -1)
        {
            // The primary color is stored and painted behind both the controls row and the episode
            // header; each view is skipped if the layout lacks it.
            toolbarColor = primarySwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor (toolbarColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor (toolbarColor);
        }

        // The secondary color is passed on even when it is -1, in which case applyToolbarColor
        // falls back to the toolbar theme.
        applyToolbarColor(secondarySwatch);
    }

    // Apply the specified color to the play/pause button icons.
    // A primary or secondary color from the toolbar swatch will work here.
    private void applyToolbarColor(int newColor)
    {
        // color only serves as a step toward iconColor; iconColor is what the tinting below uses.
        int color;
        // With -1 the toolbar theme's text color is turned into an icon color. Any other value is
        // taken as is. When the theme has no toolbar_theme attribute the lookup gives 0, and
        // iconColor keeps its current value, which starts at the field default.
        if (newColor == -1)
        {
            // Get the theme used by the toolbar and see if it has a custom color to set for
            // the music controls.
            int res = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (res != 0)
            {
                int textColor = ThemeResolver.getTextColor(this, res);
                color = ThemeResolver.toIconColor(textColor);
                iconColor = color;
            }
        }
        else
        {
            // Set the specified color.
            color = newColor;
            iconColor = color;
        }

        // Views are looked up on every call instead of being cached, so each call tints whatever
        // controls exist at that moment. Any view missing from the layout is skipped. Play and
        // pause icons are tinted with SRC_IN, so only their shape is kept and every pixel takes
        // iconColor.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(iconColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers with it and
        // before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39975_activity_title);

        // The controls row is a ViewStub that is swapped for the episode_controls layout. Setting
        // the inflated id to NO_ID lets the inflated root keep the id from its own layout instead
        // of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Add listeners to the control buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // registerForContextMenu makes a long press on the play button, the pause button or the
        // whole button row open the menu built in onCreateContextMenu.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Get this activity's ID.
        if (analyticsId == -1)
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev603083.app843183.Podcast39975");

        // Restore the saved track index.
        if (savedInstanceState != null)
        {
            // onSaveInstanceState always writes this key, so a recreated activity gets back the
            // shown index, which may be -1. On a fresh instance playlist is still null here, so
            // the loadTrack calls in this block and the next one are skipped and onStart loads the
            // track after fetching the current playlist.
            trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // If a playlist is present but no track was restored, load the track from the intent.
        if (playlist != null && trackIndex == -1)
        {
            // Get the intent which launched the activity.
            Intent launchIntent = getIntent();
            if (launchIntent != null)
            {
                // Get the index of the selected track.
                int index = launchIntent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist.
                playlist = Podcast39975_PlaylistManager.getCurrentPlaylist();

                // Load the info for the starting track.
                loadTrack(index);
            }
        }

        // The banner is requested again by onDelayedAdLoad, which loads into the same container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Let the volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme-based icon color; onToolbarSwatchReady replaces it once swatch
        // colors arrive.
        applyToolbarColor(-1);
    }

    /**
     * Base classes may already have put items into the same menu, so each id is added at most
     * once. Every item uses group 0 and order 0, so items appear in the order they were added.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int stringId)
    {
        // Only add this item if it isn't already added.
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null)
            menu.add(0, itemId, 0, stringId);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header title below is set before any check on the services, so the menu shows even
        // when no entries can be offered.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Create the context menu entries.
        if (cacheService != null && playlist != null)
        {
            // This branch covers a downloadable item that is not yet in the cache; play is never
            // offered in it, only download, download and play, cancel, stream, pause and stop,
            // depending on state.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentItemUrl()))
            {
                // Download entries (ids 11 and 12) appear only while the file is not QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING. For example a STREAMING file can still be
                // queued for download, while a QUEUED one offers cancel (id 13) instead.
                if (downloadEnabled && canStartDownload(getCurrentItemUrl()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentItemUrl()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String fileUrl = getCurrentItemUrl();
                // Streaming (id 14) is offered only when the cache reports none of the five busy
                // or finished states. A file in NONE, QUEUED or CANCELLED state can therefore
                // still be streamed.
                boolean canStartStreaming = false;
                if (cacheService != null)
                {
                    CacheState state = cacheService.getStatus(fileUrl);
                    canStartStreaming = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING
                            && state != CacheState.PAUSED;
                }

                if (canStartStreaming)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive checks audioService for null first, so isPlaying and
                // isPaused are only called on a bound service; pause needs the shown track
                // playing, stop needs it playing or paused.
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else if (audioService == null)
            {
                // With no audio service bound, isCurrentTrackActive is false, so the condition
                // short-circuits before isPlaying is reached and the play entry is always added
                // here.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Reached for a downloaded or non-downloadable item with the service bound. A
                // paused current track gets play and stop, a playing one pause and stop, and any
                // other track only play.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind (id 18) makes sense only once the bar has moved past position 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete (id 19) is offered for any cached file, whether or not it is playing.
            if (cacheService.isDownloaded(getCurrentItemUrl()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // The ids handled here match those added in onCreateContextMenu; anything else goes to the
        // base class.
        switch (item.getItemId())
        {
            case 15:
                // Id 15 plays with the mode read from preferences in onStart, while id 14 below
                // always streams, even when the preferred mode would download first.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;

            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // pausePlayback checks the same condition again and does nothing for another track
                // of the playlist.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            case 17:
                // The stop intent goes to whatever the service is playing, as long as it holds
                // this playlist, even when that is another episode than the one shown.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistActive())
                {
                    // The service seeks within its own current item, which may differ from the
                    // shown episode. The saved position of the playlist's current item is cleared,
                    // but the shown bar is reset only when the shown track is the active one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 11:
            {
                // Without a playlist or a valid item no download is started, and the event still
                // counts as handled.
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;

                // Get an intent to play the file once it has been downloaded.
                int requestCode = RequestCodeGenerator.next();
                // A new request code for each pending intent keeps it from matching earlier ones,
                // since pending intents with equal intents and request codes are treated as the
                // same one.
                PendingIntent autoplayIntent = Podcast39975.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                // With the cache service bound it is called directly; otherwise the request is
                // sent as a DOWNLOAD intent carrying the autoplay flag and the pending intent, so
                // the service can start playback once the file is ready.
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentItemUrl(), false, true, autoplayIntent);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            }

            case 12:
                // Plain download: the direct call passes false and the fallback intent sets
                // AUTOPLAY to false, so no playback follows the download.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancelling has no intent fallback, so it does nothing while the cache service is
                // not bound.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentItemUrl());
                return true;

            case 19:
                // Delete follows the same pattern as download: a direct call when bound, otherwise
                // a DELETE intent naming the file.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the trackIndex so that it can be restored if the activity is
        // recreated.
        outState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is restored here; onCreate has already read the saved track index.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // If no playlist has been supplied, use the current playlist.
        if (playlist == null)
        {
            // A playlist set earlier by onNewIntent or by the audio service connection is kept;
            // the manager is asked only when none is held.
            playlist = Podcast39975_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // An index restored from saved state or loaded before wins over the launch intent, so
            // coming back to the screen keeps the episode that was shown.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else
            {
                // Get the intent which launched the activity.
                Intent launchIntent = getIntent();
                if (launchIntent != null)
                {
                    // Get the index of the selected track.
                    int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    // A missing TRACK_INDEX extra gives -1 and leaves the screen empty until the
                    // service connection may supply a track.
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // Get the playback mode to use when starting playback.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Attach to the audio service if it is not already bound.
        if (!audioBound && !audioBindRequested)
        {
            // The requested flag is set before bindService, so a second onStart before the
            // connection callback does not bind twice; onStop clears both flags.
            audioBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioService.class);

            // Tell AudioService which player type is binding.
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);

            // Bind to the service, creating it if needed.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Start the service if not already running, then bind to it.
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            // The service is started as well as bound, so it keeps running after onStop unbinds.
            // BIND_IMPORTANT raises the priority of the bound service.
            startService(cacheIntent);
            bindService (cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Reloads the same pair of cache files that cacheConnection loads on first connection,
            // in the same order.
            if (cacheService != null)
            {
                // Reload the cache files.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeFile("Podcast39975_cache.dat");
            }
        }

        // Register audio service notification receivers.
        if (audioReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and clears the field, so every start registers exactly one of each.
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev603083.app843183.broadcast.ERROR");
            // Only broadcasts carrying the default category match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Receive download progress notifications from FileDownloader.
        if (downloadReceiver == null)
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Returns at once until the audio service has connected; audioConnection calls it again
        // after binding.
        syncSeekBar();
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
    public void onNewIntent(Intent intent)
    {
        // A null intent leaves the current intent, playlist and track untouched.
        if (intent == null)
            return;

        // Set the intent for this activity to be the new intent.
        setIntent(intent);

        // Maybe the playlist was changed.
        Playlist currentPlaylist = Podcast39975_PlaylistManager.getCurrentPlaylist();
        // If the manager has no current playlist the old one is kept, so an index from the new
        // intent is looked up in the previous playlist.
        if (currentPlaylist != null)
            playlist = currentPlaylist;

        // Get information from the intent, if possible.
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        // Without an index in the intent the shown episode stays as it is.
        if (index != -1)
            loadTrack(index);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before cacheService is cleared below, so a bound cache service is still passed
        // along when the save is requested.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Detach from the audio service.
        if (audioBound || audioBindRequested)
        {
            // Unbinds when a bind was only requested and not yet connected too. All flags and the
            // service reference are reset, so the next onStart binds again and every later null
            // check treats the service as gone.
            unbindService (audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister audio service receivers.
        if (audioReceiver != null)
        {
            // Unregistering stops broadcasts from touching the views while the screen is stopped;
            // clearing the field lets onStart register a new receiver.
            localBroadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }

        // Unregister download receiver.
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (downloadReceiver);
            downloadReceiver = null;
        }

        // Unregister cache receiver.
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }

        // Clear cached views.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the layout; the views looked up in onCreate come
        // from this layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the menu inflater.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache a reference to the important menu items.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShareItem is true in all the code here, so the share item is always forced onto the
        // action bar with its own icon.
        if (showShareItem)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        {
            menu.removeItem(R.id.share);
        }

        // Let the base class finish creating the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Everything in this method runs again on every invalidate, which is how
        // updateGotoTrackItem and updateCacheMenuItems get their changes drawn.
        if (gotoTrackItem != null)
        {
            // Only enable the goto current track item when it will do something.
            if (playlist != null && audioService != null)
            {
                // Goto is shown only when the service plays this playlist and its current index
                // differs from the shown one. For example with the service on index 3 and index 1
                // on screen, the item shows; with index 3 on screen, it hides.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isServicePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Show the cache items only when downloads are enabled and the cache is available.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            final String fileUrl = getCurrentItemUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            // downloadable requires a downloadable item not yet in the cache; the download item
            // also needs a free state, and cancel shows while QUEUED or DOWNLOADING.
            final boolean downloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(fileUrl);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canStartDownload(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentItemUrl()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // The ids handled here mirror the context menu; preferences opens a separate screen whose
        // default play mode is read back in onStart.
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // Goto the currently playing track.
                if (playlist != null)
                {
                    // Jumps to the playlist's own current index; -1 means nothing is current,
                    // which is reported with a toast.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Same steps as the context menu rewind: seek the service's item to 0, clear its
                // saved position, and reset the shown bar only when the shown track is active.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                // Sent only while the service holds this playlist, to stop whatever it plays from
                // it.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null,
                            this.getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Same plain download as context menu id 12: no autoplay in either path.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // Same delete path as context menu id 19.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Without a bound cache service the cancel does nothing.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentItemUrl());
                return true;

            case R.id.share:
                // The share text starts from the activity title and is replaced by the episode
                // text when a playlist is present.
                String content = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    // Get the current audio item.
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        content = shareItem.title;
                        final String artist = shareItem.artist;
                        final String album = shareItem.album;
                        final String date = shareItem.date;
                        boolean artistSet = artist != null && artist.length() > 0;
                        boolean albumSet = album != null && album.length() > 0;
                        boolean dateSet = date != null && date.length() > 0;
                        // Builds a parenthesized suffix. For title T, artist A, no album and a
                        // parsable date D the text is "T (A, D) " followed by the item uri. With
                        // only a date that fails to parse, the text is "T () " and then the uri.
                        if (artistSet || albumSet || dateSet)
                        {
                            content += " (";
                            Date parsed;
                            if (artistSet)
                            {
                                content += artist;
                                if (albumSet)
                                    content += ", " + album;
                                if (dateSet)
                                {
                                    parsed = DateParser.parse(date);
                                    if (parsed != null)
                                        content += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (albumSet)
                            {
                                content += album;
                                if (dateSet)
                                {
                                    parsed = DateParser.parse(date);
                                    if (parsed != null)
                                        content += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (dateSet)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    content += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            content += ")";
                        }
                        content += " ";
                        content += shareItem.uri;
                    }
                    // With a playlist but no item at trackIndex, content is still empty here and
                    // the shared title becomes empty too.
                    title = content;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is placed into the listening_to string resource before it goes
                // out as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Uses the same container as onCreate, so a delayed load targets the same banner area.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reports the same resource string that onCreate sets as the toolbar title.
        return getString(R.string.Podcast39975_activity_title);
    }


    private String getCurrentItemUrl()
    {
        // Returns the uri of the shown item, or an empty string when there is no playlist or no
        // item at trackIndex, so callers never get null from here.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private boolean isCurrentFile(String fileUrl)
    {
        // Empty and null urls never match, so broadcasts about files with no name are ignored even
        // when no track is shown.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl());
    }

    private boolean isCurrentTrack()
    {
        // Uses the playlist's own current index rather than the service's. When both are -1 it
        // returns true.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        // Only the DOWNLOADING state counts; QUEUED does not, which is what makes
        // updateCacheMenuItems hide cancel for a queued file.
        return cacheService.getStatus(fileUrl) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getStatus(fileUrl);
        // With no bound cache service this is false, which hides cancel entries.
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean canStartDownload(String fileUrl)
    {
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getStatus(fileUrl);
        // PAUSED, STREAMING, CANCELLED and ERROR all still allow a new download; without a bound
        // cache service nothing can start.
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    private boolean isCurrentTrackActive()
    {
        // The track counts as active only when the service holds the same playlist and is on the
        // same index. This screen may show another episode of the playing playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistActive()
    {
        // True for any track of the service's playlist, unlike isCurrentTrackActive, which also
        // needs the same index; stop and rewind use this wider test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SeekBar getSeekBar()
    {
        // onStop clears the cached field, so the first call after a restart looks the view up
        // again.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    // Returns the seek bar position, or 0 if there is no seek bar.
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    private void loadTrack(int index)
    {
        // With no playlist, or no item at index, nothing changes: trackIndex and all views keep
        // their previous values.
        if (playlist != null)
        {
            // Get the track info.
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Success.
                trackIndex = index;

                // Show the track info.
                final String fileUrl = item.uri;
                final String title = item.title;
                final String description = item.description;
                final String artist = item.artist != null ? item.artist : "";
                // date stays empty when the item has no date, and the date row is then hidden
                // below.
                String date = "";
                if (item.date != null && item.date.length() > 0)
                {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    // Minute resolution means nothing finer than minutes is shown.
                    // For example, 30 seconds ago is shown in minutes. A date that cannot be
                    // parsed is shown as the raw feed text.
                    if (d != null)
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);

                tv = (TextView) findViewById (R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is shown one-based: index 2 of a 10-item playlist gives the
                    // arguments 3 and 10 for the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                    tv.setVisibility(View.GONE);

                tv = (TextView) findViewById (R.id.date_text);
                // A parsed date gives relative text, and an unparsable one keeps the raw text, so
                // the row hides only when the item has no date.
                if (date != null && date.length() > 0)
                {
                    if (tv != null)
                    {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById (R.id.description_text);
                if (tv != null)
                {
                    // Only null falls back to the no_description text; an empty description is
                    // shown as an empty view.
                    if (description == null)
                        tv.setText(getString(R.string.no_description));
                    else
                        tv.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById (R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artist was turned from null into an empty string above, so this length check
                // also covers a missing artist.
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Update the cache status of this file.
                updateCacheStatus(fileUrl);

                // Hide the download progress bar unless this file is downloading.
                if (getCacheStatus(fileUrl) != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Restore the saved playback position of the track.
                restoreProgress(fileUrl);

                // Update the total time.
                if (item.durationSeconds > 0)
                {
                    // Seek bar values are in milliseconds, matching service positions and saved
                    // cache progress: 95 seconds gives a max of 95000. A duration of 0 or less
                    // leaves the previous total text and max in place.
                    final String totalTime = TimeFormatter.formatSeconds(item.durationSeconds);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null)
                        seekBar.setMax(item.durationSeconds * 1000);
                }

                // Both menu helpers call supportInvalidateOptionsMenu only when a visibility
                // actually changes.
                updateGotoTrackItem();
                updateCacheMenuItems();

                // Show the playback state of the track.
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, analyticsId)).append(")");
            }
        }
    }

    private void setCurrentTime(String time)
    {
        // The label is looked up once and cached; the blink timer uses the same field.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time)
    {
        // Cached like currentTimeText and kept across onStop.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    private void showStatusMessage(String statusMessage)
    {
        // onStop clears statusText, so after a restart the view is found again here.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            // Unlike onPrepareOptionsMenu this checks the playlist's own current index through
            // isCurrentTrack and also needs a shown track. The item is shown when a bound service
            // plays this playlist and the current index differs from trackIndex.
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheMenuItems()
    {
        boolean isVisible;
        boolean shouldBeVisible;
        boolean invalidateMenu = false;

        // Without the cache service or a playlist, all three cache items are hidden, and the menu
        // is redrawn only if one was visible.
        if (cacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        else
        {
            final String fileUrl = getCurrentItemUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(fileUrl);

            if (downloadItem != null)
            {
                isVisible = downloadItem.isVisible();
                shouldBeVisible = downloadable && canStartDownload(fileUrl);
                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                isVisible = cancelDownloadItem.isVisible();
                // Cancel shows only while DOWNLOADING here, so a QUEUED file keeps it hidden until
                // onPrepareOptionsMenu runs again with its wider queued-or-downloading check.
                shouldBeVisible = downloadable && isDownloading(fileUrl);
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null)
            {
                isVisible = deleteItem.isVisible();
                shouldBeVisible = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentItemUrl());
                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        }
        // A single redraw covers all item changes made above.
        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    private void stopBlinking()
    {
        // The label is made visible after stopping, since the timer may have stopped it while
        // hidden.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        // Called on every paused state report; the timer handles repeated starts on its own.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void updatePlayButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // The row's click listener follows the state, so a tap anywhere on the row pauses while
        // playing and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        // Exactly one of the two buttons is visible at any time once both are found.
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void resetSeekBar()
    {
        // Used when the shown track is stopped or another track plays, so the bar and label both
        // show 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void syncSeekBar()
    {
        // The bar is always looked up again, replacing any cached reference, and the method
        // returns early until the audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Determine if the current track is playing.
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = samePlaylist && audioService.trackIndex == trackIndex;

        // Get the current position and duration.
        int duration;
        int position;

        // The saved cache position is shown when the service has not prepared anything or is on
        // another track. Live values are read from the service only when it has prepared the shown
        // track.
        if (!audioService.isPrepared() || !isCurrentTrack)
        {
            // Show the saved position of the selected track.
            String filePath = null;
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                    filePath = item.uri;
            }
            // With a bound cache service a positive saved position, say 61000 ms, puts the bar
            // there and shows its formatted time; 0 resets to 0:00.
            if (cacheService != null && filePath != null)
            {
                int progress = cacheService.getProgress(filePath);
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime ("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }
        else
        {
            // Update the seekbar.
            int max = audioService.getDuration();
            seekBar.setMax(max);
            position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime ("0:00");
            }
            duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTime(TimeFormatter.formatMillis (duration));
            }
            else
            {
                setTotalTime("0:00");
            }

            // Starts the one-second update loop; progressUpdater keeps posting itself only while
            // playback continues.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }

        // The listener is installed again on every sync so it belongs to the bar just looked up.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null)
                {
                    // Inform the audio service that it should seek to the selected position.
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist && audioService.trackIndex == trackIndex;
                    // Dragging seeks the player only when the shown track is the one playing; for
                    // another track only the saved position moves.
                    if (isCurrentTrack)
                        audioService.seekTo(progress);

                    // Show the selected position.
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    // Save the selected position in the cache.
                    if (cacheService != null)
                        cacheService.setProgress(getCurrentItemUrl(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update the play/pause state icons.
        updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
    }

    private void restoreProgress(String fileUrl)
    {
        // Without a bound cache service nothing is restored; cacheConnection calls this again once
        // the service connects.
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(fileUrl);
            // A track with no saved position starts at 0:00, not where the bar stood for the
            // track shown before.
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
            else
                resetSeekBar();
        }
    }

    private void hideDownloadProgress()
    {
        // Looked up once and cached; the download progress receiver shows it again.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void showCacheStatus(CacheState status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the text rather than showing a label; every other state
            // shows its own label.
            if (status == CacheState.STOPPED || status == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    private CacheState getCacheStatus(String fileUrl)
    {
        // NONE stands for an unbound cache service, which loadTrack treats as not downloading.
        if (cacheService != null)
            return cacheService.getStatus(fileUrl);
        return CacheState.NONE;
    }

    private void updateCacheStatus (String fileUrl)
    {
        // Without a bound cache service the status text keeps whatever it showed before.
        if (cacheService != null)
        {
            CacheState status = cacheService.getStatus(fileUrl);
            showCacheStatus(status);
        }
    }

    /**
     * Keeps the bar in step with the player once a second. It stops posting itself once playback
     * is no longer playing, and syncSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop nulls seekBar and audioService, so a pending run after stopping does nothing
            // and is not reposted.
            if (seekBar != null && audioService != null)
            {
                // Only process when anything is playing or paused.
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist && audioService.trackIndex == trackIndex;
                    // Position updates apply only when the service is on the shown track; on
                    // another track the loop keeps running without touching the bar.
                    if (isCurrentTrack)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime ("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // set again after a delay
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; if it yields null the connection is
            // ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
                return;

            // Inform the activity that audio service has been connected to.
            audioBound = true;

            // Show the playback progress, if any.
            syncSeekBar();

            // Decides which playlist the service and the screen use. An empty service gets this
            // playlist; a matching one is adopted so current track data is right; an idle service
            // with another playlist also gets this one. A playlist that is preparing, playing or
            // paused is left alone.
            if (playlist != null)
            {
                // Make sure the audio service uses this activity's playlist where possible.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The audio service has no playlist - use this activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Setting the player type marks the playback as the podcast player's, which
                    // the receivers check.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The audio service is already controlling this activity's playlist.
                    // Switch to that playlist to make sure the current track is correct.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // The audio service's playlist is idle, so hand it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update the options menu to show current track menu item properly.
                supportInvalidateOptionsMenu();

                // Update the blinking on/off state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    // Blinking starts only when the shown track is current, the service is paused
                    // and the playlist's current item matches the service's item.
                    AudioItem playingItem = playlist.getCurrentItem();
                    if (playingItem != null && playingItem.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            }
            else
            {
                // No playlist was specified when this activity was launched.
                // Check if the AudioService is controlling a podcast. If so, use its playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's one only when it
                // holds items for player type 2. The owner must then be this class, by exact name
                // or by containing the hint.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast39975_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerClassHint))
                    {
                        playlist = servicePlaylist;
                        // Shows the episode the service is on instead of leaving the screen empty.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Leaves audioBindRequested set, so onStart does not bind again while the system may
            // reconnect.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set even if the reference yields null, and onStop still unbinds in
            // that case.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            if (cacheService != null)
            {
                // Selects the shared audio_cache.dat and then merges this podcast's own file into
                // it; onStart repeats the same pair when already bound.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeFile("Podcast39975_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        final String fileUrl = item.uri;
                        updateCacheStatus(fileUrl);

                        // Restore the saved position unless the audio service is playing this track.
                        boolean isAudioServiceControllingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // A track the service is playing keeps the live position from syncSeekBar;
                        // any other track gets its saved position.
                        if (!isAudioServiceControllingThis)
                            restoreProgress(item.uri);
                    }

                    // Download, cancel and delete items can only be worked out now that the cache
                    // service is known.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Plays with the preferred mode, the same as context menu id 15.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Does nothing unless the shown track is the one the service plays.
            pausePlayback();
        }
    }

    // Starts the audio service with the given intent and binds to it if needed.
    private void startAudioService(Intent audioIntent)
    {
        // The service is started so it outlives the binding. When not yet bound it is bound, and
        // the connection callback runs syncSeekBar; otherwise the bar is synced at once.
        startService(audioIntent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        syncSeekBar();
    }

    private void playTrack (PlayMode mode)
    {
        // An invalid or -1 trackIndex starts nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // The playlist is handed over before the PLAY intent so the intent's TRACK_INDEX
            // refers to this playlist. Without a bound service only the intent is sent, and
            // startAudioService binds afterwards.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files and assets need no cache, so they play straight away from the seek bar
        // position, which is also stored as saved progress.
        if (item.isLocalFile() || item.isAsset())
        {
            // The file is available locally, so play it directly.
            Intent audioIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", position);
            if (cacheService != null)
                cacheService.setProgress(item.uri, position);
            showCacheStatus(CacheState.PLAYING);
            startAudioService(audioIntent);
            return;
        }

        // Live streams and non-downloadable remote items are not played from this screen.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached file plays from the cache. The status shows STREAMING only if the service is
        // already on this file and reports streaming.
        if (cacheService.isDownloaded(item.uri))
        {
            // Play the downloaded file.
            Intent audioIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", position);
            cacheService.setProgress(item.uri, position);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioService(audioIntent);
            return;
        }

        // In stream mode a file not yet cached plays over the network. PLAYING is shown if the
        // service is already on this file from the cache, STREAMING otherwise.
        if (mode == PlayMode.STREAM)
        {
            // Stream the file.
            Intent audioIntent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", position);
            cacheService.setProgress(item.uri, position);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioService(audioIntent);
            return;
        }

        // In any other mode the file is downloaded first. Nothing happens if it is already QUEUED,
        // DOWNLOADING or PLAYING.
        if (canStartDownload(item.uri))
        {
            // Download the file and play it when ready.
            String fileUrl = item.uri;
            if (fileUrl != null && fileUrl.length() > 0)
            {
                // The seek position is saved before the download so playback can resume there.
                // download gets true here, where a plain download gets false, and a false return
                // is reported with a toast.
                if (StorageUtils.isExternalStorageMounted())
                {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.download(fileUrl, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling for the state the service holds when a track is loaded;
     * without a bound service nothing changes.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null)
        {
            // Update the play/pause buttons.
            updatePlayButtons(audioService.isPlaying());

            // Update the activity and download status.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                syncSeekBar();
                stopBlinking();
                // resolveCacheStatus prefers any known cache state, so a downloaded file that is
                // playing shows DOWNLOADED.
                showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                showCacheStatus(CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // While preparing, a downloadable file not yet in the cache shows the buffering
                // text. Any other item keeps its previous status text.
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (item.isDownloadable())
                        {
                            if (cacheService == null || !cacheService.isDownloaded(item.uri))
                            {
                                showStatusMessage(getString(R.string.buffering));
                                return;
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    private CacheState resolveCacheStatus(String fileUrl, CacheState defaultValue)
    {
        // Example: the cache reports NONE for an unknown file, so the given default, say PLAYING,
        // is shown; a cached file returns DOWNLOADED whatever the default.
        CacheState status = CacheState.NONE;
        if (cacheService != null)
            status = cacheService.getStatus(fileUrl);
        if (status != CacheState.NONE)
            return status;
        return defaultValue;
    }

    private void pausePlayback()
    {
        // Only pause when the audio service is playing this track.
        boolean isAudioServiceControllingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (!isAudioServiceControllingThis)
            return;

        // Pause the playback.
        if (cacheService != null)
            cacheService.setStatus(getCurrentItemUrl(), CacheState.PAUSED);

        // The cache is marked PAUSED before the intent goes out, so the status reads paused even
        // before the service reports back.
        startService(new Intent("com.mivorio.dev603083.app843183.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }

    // Receiver for local audio service changes.
    // Updates the playback controls if the audio service is playing this activity's track.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action))
            {
                final String playbackState = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra ("com.mivorio.dev603083.app843183.extra.CURRENT_ITEM");
                // The broadcast applies to this screen only for player type 2, when the playlist's
                // current index equals the shown index and the broadcast item matches the
                // playlist's current item.
                boolean isTheRightTrack = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());

                if (isTheRightTrack)
                {
                    // The state arrives as the name of a PlaybackState constant and is turned back
                    // into the enum.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                    // Update the play/pause buttons.
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // Update the activity and download status.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        syncSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isDownloadable())
                                {
                                    if (cacheService == null || !cacheService.isDownloaded(item.uri))
                                    {
                                        showStatusMessage(getString(R.string.buffering));
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED));
                    }
                    else
                    {
                        // Any other state returns here, so the goto item is refreshed only after a
                        // Playing report.
                        return;
                    }

                    // Update the goto current track item.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // When playback concerns another track, this screen shows its episode as not
                    // playing: bar at 0:00, play button visible, no blinking.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress bar.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
                // Positions for other files are ignored; a matching one moves the bar and is saved
                // as progress in the cache.
                if (isCurrentFile(fileUrl))
                {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    // Save the position in the cache.
                    if (cacheService != null)
                        cacheService.setProgress(fileUrl, position);
                }
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now playing text is not shown here.
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local hides the field of the same name, so the field is reached through the
                // outer class. A missing extra gives -1; loadTrack ignores indexes without an
                // item, so nothing changes then.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", -1);
                // A missing extra gives -1. loadTrack ignores indexes that have no item, so
                // nothing changes in that case. An index of another playlist is not loaded.
                if (trackIndex != Podcast39975_Episode.this.trackIndex && audioService != null
                        && audioService.getPlayerType() == 2 && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    loadTrack(trackIndex);
            }
            else if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action))
            {
                // The error is shown as the cache ERROR label, and only while the audio service is
                // bound.
                if (audioService != null)
                    showCacheStatus(CacheState.ERROR);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action applies only when its file extra matches the shown episode, except
            // LOADED, which matches cache file names.
            final String action = intent.getAction();

            // A file is downloading.
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Get the name of the downloading file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, update the menu items.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                    updateCacheMenuItems();
            }

            // File has completed downloading.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                // Get the name of the downloaded file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, show it as downloaded.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    // The bar is hidden, menu items recomputed, and DOWNLOADED shown before the
                    // state is written to the cache.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        // -1 marks that no audio service is bound on this item. Only the DOWNLOADED
                        // status is stored then, and the saved position is left alone.
                        int position = -1;
                        // When the service is on this file its live position is stored together
                        // with the new state, so playback from the cache can resume there.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                            position = audioService.getPosition();
                        if (position != -1)
                            cacheService.setProgressAndStatus(fileUrl, position, CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(fileUrl, CacheState.DOWNLOADED);
                    }
                }
            }

            // File was already in cache.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Get the name of the downloaded file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, show it as downloaded.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    // Handled the same way as DOWNLOADED, since the file is usable from the cache.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        int position = -1;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                            position = audioService.getPosition();
                        if (position != -1)
                            cacheService.setProgressAndStatus(fileUrl, position, CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(fileUrl, CacheState.DOWNLOADED);
                    }
                }
            }

            // File was deleted.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action))
            {
                // Get the name of the deleted file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, show it as deleted.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    // The deleted text is shown at once and replaced after 4500 ms by the current
                    // playing, paused or cache status, when menu items are also refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        // Restore the normal status text after a delay.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheState.PAUSED);
                                    else if (cacheService != null)
                                        showCacheStatus(cacheService.getStatus(getCurrentItemUrl()));
                                }
                                else if (cacheService != null)
                                {
                                    showCacheStatus(cacheService.getStatus(getCurrentItemUrl()));
                                }
                                updateCacheMenuItems();
                            }
                        };

                        // The handler belongs to the activity and the delayed runnable is never
                        // removed, so it also runs after onStop; with services null by then it
                        // only refreshes menu items.
                        handler.postDelayed(runnable, 4500);
                    }

                    // Compute the message to display.
                    String text = context.getString(R.string.downloaded_file_deleted);

                    // Create and display the toast notification.
                    Toast toast = Toast.makeText(Podcast39975_Episode.this, text, Toast.LENGTH_LONG);
                    // The toast gives a second notice beside the status text, which the delayed
                    // runnable overwrites.
                    toast.show();
                }
            }

            // File download was cancelled.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Get the name of the cancelled file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, show it as cancelled.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }

            // The cache status of a file changed.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Get the name of the changed file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");

                // If this is the right file, update the current status.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    // Get the new status and change the UI accordingly.
                    String newStatus = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATUS");
                    if (newStatus != null)
                    {
                        // The status arrives as a CacheState constant name; only a non-null value
                        // is turned back into the enum and shown.
                        CacheState status = CacheState.valueOf(newStatus);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }

            // There was an error downloading the file.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action))
            {
                // Get the name of the file where the error occurred.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, update the current status.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentItemUrl()))
                {
                    // Get the error message.
                    String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");

                    // Display the error message.
                    if (message != null && message.length() > 0)
                    {
                        // A service message is wrapped in the error_message string; without one
                        // the generic ERROR label is shown.
                        showStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        // Show a standard error message for the status.
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }

            // A cache file has been loaded.
            else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action))
            {
                // Get the name of the loaded cache file.
                String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");

                // The filename extra here names a cache file, not an episode, so it is matched
                // against the two files loaded in cacheConnection.
                if (fileUrl != null)
                {
                    // If one of this activity's cache files was loaded, update the menu.
                    if (fileUrl.equals("audio_cache.dat") || fileUrl.equals("Podcast39975_cache.dat"))
                        updateCacheMenuItems();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // File download progress has been reported.
            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Get the name of the downloaded file.
                String filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, update the download progress display.
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentItemUrl()))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only a byte count is shown and
                    // the progress bar keeps its previous state.
                    if (total > 0)
                    {
                        String text = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(text);

                        // Both byte counts go through the same conversion before being set as max
                        // and progress, so the bar keeps their ratio.
                        int nprogress = TimeFormatter.bytesToProgress(progress);
                        int ntotal = TimeFormatter.bytesToProgress(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(ntotal);
                            downloadProgress.setProgress(nprogress);
                            // The bar is hidden once the converted progress reaches the converted
                            // total.
                            downloadProgress.setVisibility(nprogress < ntotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String text = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(text);
                    }
                    updateCacheMenuItems();
                }
            }

            // File download was cancelled.
            else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get the name of the cancelled file.
                String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, show it as cancelled.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl()))
                {
                    // Cancel through the downloader hides the progress bar, unlike the cache
                    // service's CANCELLED handler.
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }

            // There was an error downloading the file.
            else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get the name of the file where the error occurred.
                String filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // If this is the right file, update the current status.
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentItemUrl()))
                {
                    // Get the error message.
                    String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");

                    // Display the error message.
                    if (message != null && message.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, message));
                    else
                        showCacheStatus(CacheState.ERROR);

                    // Hide the progress bar.
                    hideDownloadProgress();
                    // Menu items are recomputed so download becomes available again after the
                    // error.
                    updateCacheMenuItems();
                }
            }
        }
    }
}
