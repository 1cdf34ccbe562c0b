/*
 * Shows one podcast episode taken from a shared playlist and drives its playback and download
 * controls through two bound services and three local broadcast receivers. onStart takes the
 * playlist from Podcast39974_PlaylistManager and shows the track chosen by saved state or the
 * TRACK_INDEX extra. It then binds AudioService and AudioCacheService and registers the receivers,
 * and onStop undoes all of this after asking the cache to save. The connection callbacks and
 * receivers call the same refresh helpers, so most helpers first check that audioService or
 * audioCacheService is non-null. A track counts as this screen's own when the service holds an
 * equal playlist and its trackIndex matches the field trackIndex.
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

import java.util.Date;

/**
 * Detail screen for a single AudioItem. The item is picked by trackIndex inside playlist, and
 * every status, menu and progress update is keyed on that item's uri as returned by getCurrentUri.
 */
public class Podcast39974_Episode extends MivorioActivity {
    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through
     * ActivityIds.getId, and showTrack passes it to ActivityIds.getName.
     */
    int activityId = -1;
    /**
     * -1 means no track is shown. showTrack sets it only when the index yields an item, and
     * onCreate reads it back from the "Track" bundle key.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its share icon; when
     * false it removes the item from the menu.
     */
    private boolean showShare = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Used by the play button and by the context menu's Play entry. onStart replaces the STREAM
     * default with the stored preference each time the screen starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status restore that follows a deletion broadcast.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Static, so every instance of this screen shares it. When false, onPrepareOptionsMenu hides
     * the download group and the context menu offers no download entries.
     */
    private static boolean canDownload = true;
    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private Playlist playlist;

    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
    private TextView statusText, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * Tint for the play and pause icons and for the text views. It holds this value until
     * applyIconColor replaces it with a swatch colour or the theme's text colour.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a background colour other than white; it paints
     * the controls bar and the episode header.
     */
    private int toolbarColor;

    private Podcast39974_Episode.AudioServiceReceiver audioServiceReceiver;
    private Podcast39974_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Podcast39974_Episode.FileDownloaderReceiver fileDownloaderReceiver;

    private Podcast39974_Episode.PlayClickListener playClickListener = new Podcast39974_Episode.PlayClickListener();
    private Podcast39974_Episode.PauseClickListener pauseClickListener = new Podcast39974_Episode.PauseClickListener();

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceStartRequested marks an audio bind still in flight, so a second onStart does not bind
     * again before onServiceConnected runs. onStop unbinds when either flag of a pair is set and
     * then clears both flags of that pair.
     */
    private boolean serviceBound, serviceStartRequested, cacheServiceBound, cacheServiceStarted;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reads the service from the binder's reference and ignores the connection if the
        // reference is empty, leaving serviceBound false. When this screen has a playlist, it
        // gives that playlist to the service only if the service has none, or has a different one
        // that is not preparing, playing or paused. A foreign playlist that is in use is therefore
        // never replaced.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;
            serviceBound = true;
            // Runs before the playlists are reconciled. If the service does not yet hold this
            // playlist, isOurTrack is false and the bar shows saved cache progress instead of live
            // position.
            updateProgressUi();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Marks the service's playlist as set by this kind of screen. The no-playlist
                    // branch below and the TRACK_CHANGED and STATE_CHANGED handlers look for
                    // player type 2.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's own instance means getCurrentIndex and
                        // playbackState, read here and later, reflect the live player rather than
                        // a stale copy.
                        playlist = currentPlaylist;
                    } else {
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilding the menu makes onPrepareOptionsMenu recompute the go-to-track item
                // now that audioService is known.
                supportInvalidateOptionsMenu();

                // When the shown track is the playlist's current track and the service is paused
                // on that same item, the elapsed-time text starts blinking to mark the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes over the service's non-empty
                // playlist only if player type 2 set it and the owner class name equals this
                // class's name or contains the owner hint. It then shows that playlist's current
                // track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast39974_Episode.this.getClass().getName();
                        if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.ownerClassHint)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        // Clears only the bound flag and the reference. serviceStartRequested stays set, so
        // onStart does not rebind until onStop resets it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheServiceBound becomes true even when the reference is empty; every later use
            // checks audioCacheService itself.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // switchFile is called with the shared cache name before mergeFile with this
                // podcast's file. onStart repeats the same pair when the connection already
                // exists, and the LOADED broadcast handler reacts to either of the two names.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast39974_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // Saved progress is restored only when the service is not on this track.
                        // Otherwise updateProgressUi and seekBarUpdater drive the bar, and writing
                        // the cached value would overwrite the live position.
                        boolean onThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!onThisTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Inflates the controls into their stub and wires the play and pause buttons and their
     * container to click listeners and the context menu. It also restores trackIndex and loads the
     * banner. Services are not touched here; onStart binds them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39974_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode controls layout, which supplies the play, pause,
            // buttons, seekbar and time views looked up below.
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps its own root id rather than
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each view is looked up only while its field is still null. updatePlayPauseButtons does
        // the same lazy lookup, so whichever runs first caches the views.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the container opens the menu that onCreateContextMenu
            // builds from the current download and playback state.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (activityId == -1) {
            activityId = ActivityIds.getId(this, "com.mivorio.dev603083.app843183.Podcast39974");
        }

        // onSaveInstanceState always writes "Track", so a screen saved with no track comes back
        // with -1 and shows nothing here.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Reached only when a playlist is already set and no track was restored. The playlist is
        // reread from the manager before the intent's TRACK_INDEX is shown; an index that gives no
        // item leaves trackIndex at -1.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39974_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // onDelayedAdLoad repeats this banner load into the same layout.
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing white sends applyIconColor down its theme path, so icons get the toolbar theme's
        // text colour until a swatch arrives.
        applyIconColor(Color.WHITE);
    }

    /**
     * Supplies the layout that holds the music_controls stub, the seekbar, the text views and the
     * ad layout used by onCreate.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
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
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String name = getString(R.string.Podcast39974_activity_title);
        return name;
    }

    /**
     * Receives a background and a text colour for the toolbar. The text colour always goes to
     * applyIconColor, where white again falls back to the toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A white background colour leaves the controls' and header's backgrounds unchanged.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(textColor);
    }

    // apply detected or fallback icon colours to the player buttons, text, and icons
    private void applyIconColor(int swatchColor) {
        // When the theme attribute does not resolve, so its id is 0, iconColor keeps its previous
        // value; for the first call that is the field's initial tint.
        if (swatchColor == Color.WHITE) {
            // try to get the theme text color
            int textColorThemeResId = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textColorThemeResId != 0) {
                int textColor = ThemeResolver.getTextColor(this, textColorThemeResId);
                iconColor = ThemeResolver.toIconColor(textColor);
            }
        } else {
            iconColor = swatchColor;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces every visible pixel's colour
            // with iconColor.
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(iconColor);
        }

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(iconColor);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(iconColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(iconColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(iconColor);
        }
    }

    /**
     * Closes this screen before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateDownloadMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu change visibility later. They stay null until the menu is first
        // created, and those methods skip null items.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cases that build an intent, share and preferences, break out to the shared startActivity at
     * the end. Every other handled case returns true directly, and unknown ids go to the base
     * class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current. If the playlist has none (-1), or
            // there is no playlist, a long toast explains why and the shown track is kept.
            case R.id.goto_current_track:
                int message;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            // With a bound cache service the download is requested directly. Otherwise a DOWNLOAD
            // action intent carrying FROM_URI and AUTOPLAY false is started on AudioCacheService,
            // which also creates the service if it is not running.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Builds the share text as the title, an optional parenthesised part and the uri. For
            // example, artist "Ann" with no album and a date that parses gives "Title (Ann, <short
            // date>) <uri>"; with no artist, album or date it is "Title <uri>". Without a playlist
            // the activity title is shared instead.
            case R.id.share:
                String text = "";
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String t = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAl = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAl || hasDate) {
                            t += " (";
                            if (hasArtist) {
                                t += artist;
                                if (hasAl) {
                                    t += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is included only when DateParser can read it. It is
                                    // formatted as an abbreviated date with no time part.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAl) {
                                t += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    t += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            t += ")";
                        }
                        text = t + " ";
                        text += shareItem.uri;
                    }
                }
                else
                    text = title;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text through
                // the startActivity after the switch.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            // Stop is sent only while the service holds this screen's playlist, and it goes as a
            // STOP action intent to the service rather than as a direct call.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to the start and clears the saved progress of the playlist's
            // current item, which can differ from the shown track. The bar and time text are reset
            // only when the service is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Deletes the downloaded copy of the shown track, falling back to a DELETE action
            // intent when the cache service is not bound. The DELETED broadcast then updates the
            // status.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound service; when it is not bound the request is silently
            // ignored.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    /**
     * Looks the bar up lazily. onStop clears seekBar, so the first use after a restart looks it up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Only the header is set when the cache service is unbound or there is no playlist.
     * addMenuItem skips ids already present, so branches that both test the same state cannot add
     * an entry twice.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        // Items that need no download, or are already downloaded, get play, pause and stop
        // entries. Downloadable items not yet cached get download, cancel, stream, pause and stop
        // entries.
        boolean isDownloadable = item != null && item.isDownloadable();
        boolean isDownloaded = isDownloadable && audioCacheService.isDownloaded(getCurrentUri());
        if (!isDownloadable || isDownloaded) {
            // With no audio service only Play can be added: isActiveTrack is false then, so the
            // test ends before audioService is dereferenced.
            if (audioService == null) {
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isActiveTrack() && (audioService.isPlaying())) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Both download entries need the static canDownload gate and a cache state that
            // canStartDownload accepts.
            if (canDownload) {
                if (canStartDownload(getCurrentUri())) {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, MENU_ITEM_CANCEL, R.string.audio_context_menu_cancel_download);
            String uri = getCurrentUri();
            // Stream is offered only when the uri is not already streaming, downloading,
            // downloaded, playing or paused.
            CacheItem.CacheState state = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(uri);
            boolean canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
            if (canStream) {
                addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }
            // isActiveTrack implies audioService is non-null, so these calls on it are reached
            // only with a bound service.
            if (isActiveTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind uses the field without a lookup, so it stays hidden until the bar has been found
        // and moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete is offered in either branch whenever the shown uri is already downloaded.
        if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Play, stream and a download-and-play that finds its item break out to the shared tail that
     * returns true. The other entries return true directly, and unknown ids go to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_ITEM_PLAY:
                // Play follows the preferred playMode, whereas the Stream entry forces STREAM
                // whatever the preference is.
                playCurrentTrack(playMode);
                break;
            case MENU_ITEM_PAUSE:
                if (isActiveTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app843183.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case MENU_ITEM_CANCEL:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Android matches PendingIntents by intent and request code and ignores extras. The
            // code from RequestCodeGenerator.next is therefore what keeps this autoplay intent
            // apart from others built by createPlayPendingIntent.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoplayIntent = Podcast39974.createPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            // The intent fallback carries AUTOPLAY true together with the pending
                            // intent, so the started service can fire it once the download
                            // completes.
                            intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // With no playlist or no item at trackIndex nothing is requested, but the
                // selection still counts as handled.
                return true;
            case MENU_ITEM_STREAM:
                playCurrentTrack(PlayMode.STREAM);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Local files and assets play at once. Remote downloadable items play from the cache when
     * downloaded, otherwise they stream or download according to playMode; live streams and
     * non-downloadable remote items are ignored. Every play path sends the bar position as SEEK_TO
     * and saves it as progress, so the service and the cache agree on the start point.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;

        Intent intent;
        // The playlist is handed to a bound service first so that the PLAY intent's TRACK_INDEX
        // indexes into it. When the service is unbound the intent alone carries the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        String uri = item.uri;
        if (item.isLocalFile() || item.isAsset()) {
            intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            // The bar works in milliseconds (its max is durationSeconds times 1000), so the
            // position goes to SEEK_TO and to the cache unchanged.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        // Past this point the item is remote and downloadable, and a bound cache service is
        // required.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        if (audioCacheService != null) {
            if (audioCacheService.isDownloaded(uri)) {
                intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
                int seek = getSeekPosition();
                intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seek);
                audioCacheService.setProgress(item.uri, seek);

                // A downloaded file shows PLAYING, unless the service is already streaming this
                // same file, in which case it shows STREAMING.
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                if (audioService != null) {
                    boolean isCurrent = isCurrentFile(audioService.getCurrentItem().uri);
                    if (isCurrent && audioService.isStreaming())
                        status = CacheItem.CacheState.STREAMING;
                }
                setStatusText(status);
                startAudioService(intent);
            } else {
                // In STREAM mode an uncached file plays from the network and shows STREAMING. It
                // shows PLAYING instead when the service is already playing this file from the
                // cache.
                if (playMode == PlayMode.STREAM) {
                    intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", seek);
                    audioCacheService.setProgress(item.uri, seek);

                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    if (audioService != null) {
                        boolean isCurrent = isCurrentFile(audioService.getCurrentItem().uri);
                        if (isCurrent && audioService.isPlayingFromCache())
                            status = CacheItem.CacheState.PLAYING;
                    }
                    setStatusText(status);
                    startAudioService(intent);
                } else {
                    // canStartDownload rejects a uri that is already queued, downloading,
                    // downloaded or playing, so a repeated request is dropped without a message.
                    if (!canStartDownload(uri))
                        return;

                    if (uri == null || uri.length() == 0)
                        return;

                    if (!StorageUtils.isExternalStorageMounted()) {
                        int message = R.string.error_external_storage_not_available;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Progress is saved before the download starts, so later playback can begin at
                    // the position the bar showed.
                    audioCacheService.setProgress(item.uri, getSeekPosition());

                    // A false return from download is reported with a toast, and nothing plays.
                    if (!audioCacheService.download(uri, true)) {
                        int message = R.string.error_unable_to_start_download;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            int message = R.string.error_unable_to_access_cache;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set on the play button and, while nothing is playing, on the buttons container. The
     * analytics title call follows every play request.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View v) {
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set on the pause button and, while playing, on the container; pausePlayback ignores the tap
     * unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Adds the entry only when its id is absent. All entries share group 0 and order 0, so they
     * appear in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
            menu.add(0, id, 0, title);
    }

    /**
     * Returns 0 when no bar is found. Otherwise it returns the bar's progress in milliseconds, the
     * scale SEEK_TO and setProgress expect.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Exactly one of the play and pause buttons is visible. The container's click listener matches
     * the visible button, so a tap anywhere in it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An index that gives no item changes nothing, and the previous trackIndex remains. Otherwise
     * it fills the title, position, date, description and artist views, then recomputes status,
     * progress and menus for the new uri.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;
            String title = item.title;
            String description = item.description;
            String date = "";
            // A parsable date is shown as an abbreviated span relative to now at minute
            // resolution; a date that fails to parse is shown as its raw text.
            if (item.date != null && item.date.length() > 0) {
                Date d = DateParser.parse(item.date);
                Date now = new Date();
                if (d != null) {
                    date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    date = item.date;
                }
            }

            TextView textView = (TextView)findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }

            String trackText;
            textView = (TextView)findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // x_of_y takes a 1-based position; trackIndex 2 in a 10-item playlist gives the
                // arguments 3 and 10.
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            } else {
                trackText = null;
            }
            if (textView != null) {
                if (trackText != null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                } else
                    textView.setVisibility(View.GONE);
            }

            textView = (TextView)findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (textView != null) {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = (TextView)findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description string; an empty description shows
                // as empty text.
                if (description == null)
                    description = getString(R.string.no_description);
                textView.setText(description);
            }

            String artist = item.artist != null ? item.artist : "";
            textView = (TextView)findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            TextView artistView = (TextView)findViewById(R.id.artist_text);
            // The artist heading, divider line and text are shown or hidden together, so no
            // heading appears without an artist.
            if (artist.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(artist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            refreshStatus(item.uri);

            // The download bar stays visible only while this uri is downloading;
            // FileDownloaderReceiver shows it again on the next progress broadcast.
            CacheItem.CacheState state = getCacheState(item.uri);
            if (state != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Cached progress is restored before the seek bar's maximum is reset below, and
            // updateControlsForState then applies the live state when the service is bound.
            restoreProgress(item.uri);

            if (item.durationSeconds > 0) {
                String durationText = TimeFormatter.formatSeconds(item.durationSeconds);
                setTotalTimeText(durationText);

                if (getSeekBar() != null) {
                    // Seek bar positions go to audioService.seekTo and to cache progress without
                    // conversion, so the maximum must be on that scale. item.durationSeconds is scaled by
                    // 1000: a duration of 90 gives a maximum of 90000.
                    seekBar.setMax(item.durationSeconds * 1000);
                }
            }

            // Menu visibility is recomputed for the new track before the controls follow the
            // service's playback state.
            updateGotoTrackItem();
            updateDownloadMenuItems();
            updateControlsForState();

            String label = getActivityTitleForAnalytics();
            label = "Podcast (" + ActivityIds.getName(this, activityId) + ")";
        }
    }

    /**
     * Ids for the context menu entries that addMenuItem adds and onContextItemSelected matches;
     * each value is distinct within this menu.
     */
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_DELETE = 19;
    private static final int MENU_ITEM_CANCEL = 13;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_STREAM = 14;

    /**
     * True only when the service is bound, holds an equal playlist and sits on the shown index.
     * updateProgressUi, seekBarUpdater and pausePlayback repeat the same test inline.
     */
    private boolean isActiveTrack() {
        return audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * False when unbound; otherwise true for QUEUED or DOWNLOADING, the states in which a cancel
     * entry is meaningful.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False when unbound. Any other state, such as NONE, CANCELLED or ERROR, allows a new
     * download.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Compares with the playlist's own current index, not the service's trackIndex.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Each item's visibility is changed only when it differs from the computed value, and the menu
     * is invalidated once at the end if anything changed. With no cache service or no playlist,
     * all three download items are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean visible = hasDownloadable && canStartDownload(uri);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = hasDownloadable && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                // Delete is visible only for a downloadable item already in the cache, the
                // complement of the download item's hasDownloadable test.
                boolean visible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service holds this playlist, a track is shown and the playlist's current
     * track is a different one. The menu is invalidated only when visibility actually flips.
     */
    private void updateGotoTrackItem() {
        if (goToTrackItem != null) {
            boolean oldVisible = goToTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (!isPlaylistCurrentTrack()) {
                    newVisible = true;
                }
            }
            if (oldVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE action intent is sent, so status reads agree with the pause.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex) {
                if (audioCacheService != null) {
                    String uri = getCurrentUri();
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * True when the service is bound and holds an equal playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starting the service keeps it running after this screen unbinds. On first use it is also
     * bound with BIND_AUTO_CREATE, and onServiceConnected refreshes the progress; an existing
     * binding refreshes it here at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * Progress of 0 or less puts the bar and time text back to 0.
     */
    private void restoreProgress(String uri) {
        // A positive progress with no bar found changes nothing. Negative or zero progress resets
        // both the bar and the time text.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String positionText = TimeFormatter.formatMillis(progress);
                setCurrentTimeText(positionText);
            } else if (progress <= 0) {
                resetSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Flipped on each tick, so the elapsed-time view alternates between visible and invisible.
     */
    private boolean blinkOn;

    /**
     * Each tick does nothing while currentTimeView is null. startBlink requires that view, so the
     * cycle starts only after setCurrentTimeText has looked it up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            // The view is forced visible as the cycle starts, so the first blink begins from a
            // shown state.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Mirrors the STATE_CHANGED handler using the service's current state rather than a broadcast
     * one. Preparing and unlisted states return without calling setStatusText, apart from the
     * buffering message for a downloadable file not yet cached.
     */
    private void updateControlsForState() {
        if (audioService == null) {
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == null) {
            return;
        }
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        switch (state) {
            case Playing: {
                updateProgressUi();
                stopBlink();
                // The cache status wins unless it is NONE; a downloaded file, for example, shows
                // its DOWNLOADED label rather than PLAYING.
                status = getStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
                break;
            }
            case Paused: {
                startBlink();
                status = CacheItem.CacheState.PAUSED;
                break;
            }
            case Stopped: {
                resetSeekBar();

                status = CacheItem.CacheState.STOPPED;
                stopBlink();
                status = getStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
                break;
            }
            case Preparing: {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
                        if (!isDownloaded) {
                            status = CacheItem.CacheState.NONE;
                            setStatusMessage(getString(R.string.buffering));
                            return;
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
        setStatusText(status);
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label from
     * getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String statusDescription;
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusDescription = status.getLabel(this);
            } else {
                statusDescription = "";
            }
            statusText.setText(statusDescription);
        }
    }

    /**
     * With no cache service the status is NONE, so the default is returned.
     */
    private CacheItem.CacheState getStatusOr(String uri, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE)
            status = defaultValue;
        return status;
    }

    /**
     * The time text is set to "0:00" even when no bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up afresh. For the service's prepared track it shows live duration and
     * position and starts the one-second updater while playing; otherwise it shows saved cache
     * progress. Afterwards it reinstalls the drag listener and syncs the play and pause buttons.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isOurTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isOurTrack) {
                // While the service holds this track, its reported duration replaces the maximum
                // set from item.durationSeconds in showTrack.
                seekBar.setMax(audioService.getDuration());

                int seekPos = audioService.getPosition();
                String text;
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    text = TimeFormatter.formatMillis(seekPos);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int duration = audioService.getDuration();
                if (duration > 0) {
                    text = TimeFormatter.formatMillis(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    // The update is posted on the bar itself; seekBarUpdater keeps reposting only
                    // while the service plays.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    // Saved progress is in milliseconds, like the live position, so it fits the
                    // bar's millisecond scale directly.
                    int position = audioCacheService.getProgress(item.uri);
                    String text;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A drag seeks the service only when it is on this track. The time text and saved
                // progress update either way, so the next play starts from the dragged point
                // through getSeekPosition. With no service bound a drag only moves the bar.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser == true) {
                        if (audioService != null) {
                            boolean isOurTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    audioService.trackIndex == trackIndex;
                            if (isOurTrack) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.formatMillis(progress);
                            setCurrentTimeText(text);
                            if (audioCacheService != null) {
                                String uri = getCurrentUri();
                                audioCacheService.setProgress(uri, progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service plays this screen's track.
            boolean playing = audioService.isPlaying() && isOurTrack;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Shows the cache status of the given uri, or leaves the text as it is when the cache service
     * is unbound.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers reject
     * empty uris before comparing, so "" never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * A null or empty uri is never the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private CacheItem.CacheState getCacheState(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Shows free text such as buffering, deletion or download progress messages, whereas
     * setStatusText shows a state label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when no track is shown; onCreate reads the same key back.
        outState.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops when the bar or the service is gone, or when the service is neither playing nor
     * paused. The position is applied only while the service is on the shown track, and the
     * runnable reposts every second only while playing, so a pause ends the cycle after one
     * refresh.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (seekBar == null)
                return;
            if (audioService == null)
                return;
            if (!audioService.isPlaying() && !audioService.isPaused())
                return;

            boolean isActiveTrack = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.trackIndex == trackIndex)
                    isActiveTrack = true;
            }
            if (isActiveTrack) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.formatMillis(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A new request for this screen replaces the playlist only when the manager has one. A missing
     * TRACK_INDEX (-1) keeps the current track shown.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            Playlist newPlaylist = Podcast39974_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Recomputes the go-to-track and download items each time the menu is prepared, so
     * invalidations elsewhere end here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, with an equal playlist, current index 4 and trackIndex 2 the item
                // is shown; a current index of -1 or 2 hides it.
                boolean isHidden = !isSamePlaylist || currentTrack == -1 || currentTrack == trackIndex;
                goToTrackItem.setVisible(!isHidden);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // cancelDownloadItem is visible while the uri is queued or downloading; the download item
        // needs canStartDownload, so at most one of the two shows.
        if (canDownload && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean visible = hasDownloadable && canStartDownload(uri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = hasDownloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
                deleteItem.setVisible(visible);
            }
        } else {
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

    /**
     * The track is shown before the services are bound, so showTrack runs with both references
     * null and the connection callbacks refresh status, progress and menus later. Each receiver is
     * registered only when its field is null, and onStop clears the fields, so each start
     * registers once.
     */
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast39974_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", index);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Reread on every start so a play mode changed in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting the service; it is started only when playback is requested
        // through startAudioService.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is both started and bound. BIND_IMPORTANT asks the system to give
            // it this screen's own priority while bound.
            bindService(intent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast39974_cache.dat");
            }
        }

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

        // Does nothing until audioService is set; onServiceConnected calls it again once the
        // service arrives.
        updateProgressUi();
    }

    /**
     * Loads the banner again into the same layout as onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    public void onStop() {
        super.onStop();
        // The cache is asked to save while the reference is still set, before it is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // A bind still in flight is undone as well, since serviceStartRequested alone is enough to
        // unbind.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Receivers are removed so broadcasts do not update a stopped screen; nulling them lets
        // the next onStart register new ones.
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

        // Cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles playback broadcasts from AudioService through the local broadcast manager;
     * NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app843183.extra.CURRENT_ITEM");
                // The state applies only for player type 2, when this screen's track is the
                // playlist's current track and the broadcast item is that same item. Any other
                // state change resets the controls to the idle look.
                boolean forShownTrack = playerType == 2 &&
                        playlist != null && item != null && playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem());
                if (forShownTrack) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Uses the same branch structure as updateControlsForState. Preparing and
                    // unlisted states return before the status line and the go-to-track item are
                    // updated.
                    CacheItem.CacheState status = CacheItem.CacheState.NONE;
                    switch (state) {
                        case Playing: {
                            updateProgressUi();
                            stopBlink();
                            status = getStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
                            break;
                        }
                        case Paused: {
                            startBlink();
                            status = CacheItem.CacheState.PAUSED;
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();

                            status = CacheItem.CacheState.STOPPED;
                            stopBlink();
                            status = getStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
                            break;
                        }
                        case Preparing: {
                            stopBlink();

                            if (playlist != null) {
                                AudioItem shownItem = playlist.getItem(trackIndex);
                                if (shownItem != null && shownItem.isDownloadable()) {
                                    boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(shownItem.uri);
                                    if (!isDownloaded) {
                                        status = CacheItem.CacheState.NONE;
                                        setStatusMessage(getString(R.string.buffering));
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                    setStatusText(status);

                    // The go-to-track item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
                return;
            }
            // Only the shown uri updates the bar, and the position is saved to the cache so it
            // survives leaving this screen.
            if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
                boolean isCurrent = isCurrentFile(filePath);
                if (isCurrent) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        String positionText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(positionText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, seekPos);
                    }
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // The screen follows the service to the new track of its playlist, redrawing only
            // when the index differs from the one shown.
            if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action)) {
                // An index of -1 differs from any shown track, so the remaining checks on the
                // service's player type and playlist decide whether showTrack is called.
                int navCurrentTrack = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", -1);
                if (navCurrentTrack != trackIndex && audioService != null && audioService.getPlayerType() == 2
                        && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    showTrack(navCurrentTrack);
                }
                return;
            }
            // A service error shows the generic ERROR label whenever a service is bound, whichever
            // uri failed.
            if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
                return;
            }
        }
    }

    /**
     * Handles cache broadcasts. Each one applies only when its uri matches the shown one, except
     * LOADED, which is filtered by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast39974_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means no position is known, so only the status is stored. The
                        // service's position on this item is saved together with DOWNLOADED.
                        int seekPos = -1;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                            seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            audioCacheService.setProgressAndStatus(uri, seekPos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deletion message shows at once. 4500 ms later the line shows PLAYING or
                    // PAUSED from the service, or else the cache status, and the menus are
                    // refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast confirms the deletion while the status line shows the shorter
                    // message.
                    Toast.makeText(Podcast39974_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The status and menus refresh so download entries become available again
                    // after a cancel.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra rather than FROM_URI, and its
                // STATUS must be a CacheState name.
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles byte-level download progress from the file downloader for the shown uri only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", 0);
                    // With a known total, both counts go through bytesToProgress before becoming
                    // the bar's max and progress. Max is set before progress so the value is not
                    // clamped to an old max, and the bar hides once progress reaches total.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);

                        int progress = TimeFormatter.bytesToProgress(progressBytes);
                        int total = TimeFormatter.bytesToProgress(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total only the downloaded byte count is shown, and the
                        // bar is left unchanged.
                        String text = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(text);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Cancelling clears the status, hides the bar and refreshes the download menu
                    // items.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Same handling as the cache error, and the progress bar is also hidden.
                    String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
        }
    }
}
