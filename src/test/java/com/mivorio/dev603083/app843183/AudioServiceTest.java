package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService playing playlists on Robolectric's MediaPlayer; every track lasts 5 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev603083.app843183.";
    private static final String FOLDER = "Podcast34391/podcast_playlist_843183_603083_34391";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The decoder knows every source; the "broken" one fails half a second in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            if (source.equals(DataSource.toDataSource("http://127.0.0.1/broken.mp3")))
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            return info;
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void startService() {
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String... uris) {
        Playlist list = new Playlist(FOLDER, "Podcast34391");
        list.folder = FOLDER;
        list.ownerClassName = P + "Podcast34391_Episode";
        for (String uri : uris) {
            AudioItem.TrackType type = uri.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
            list.addItem(new AudioItem(uri, "Title of " + uri, "", type));
        }
        return list;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Playlist list, int index) {
        service.setPlaylist(list);
        send("PLAY", index);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction()))
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
        }
        return values;
    }

    @Test
    public void playsBundledAssetTrackWithAdvancingPosition() {
        startService();
        Playlist list = playlist("welcome.wav", "http://127.0.0.1/a.mp3");
        play(list, 0);

        assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals("welcome.wav", service.getCurrentItem().uri);
        assertEquals(0, service.trackIndex);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        advance(2500);
        assertTrue(service.getPosition() >= 2000);
        List<String> positions = extras("POSITION_CHANGED", "SEEK_POSITION");
        assertTrue(positions.size() >= 3);
        assertTrue(Integer.parseInt(positions.get(positions.size() - 1)) >= 2000);
        assertEquals("welcome.wav", extras("POSITION_CHANGED", "FILE").get(0));

        // The notification opens the playlist's list screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Podcast34391", open.getComponent().getClassName());
    }

    @Test
    public void pauseThenPlayResumesAndStopDropsNotification() {
        startService();
        Playlist list = playlist("welcome.wav");
        play(list, 0);
        advance(1500);
        send("PAUSE", -1);
        int paused = service.getPosition();
        advance(2000);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(paused, service.getPosition());

        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndCompletionFollowRepeatMode() {
        startService();
        Playlist list = playlist("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3");
        play(list, 0);
        send("NEXT", -1);
        send("PREVIOUS", -1);
        send("PREVIOUS", -1); // first track, OFF: stays
        assertEquals(List.of("0", "1", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(5500);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        advance(5000);
        assertEquals(1, list.getCurrentIndex());
        send("NEXT", -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(5500);
        assertEquals(0, service.trackIndex);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        advance(5500);
        assertTrue(service.isStopped());
        assertEquals(List.of("0", "1", "0", "1", "2", "0", "2"), extras("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void downloadedEpisodePlaysFromItsFileOtherStreams() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFileName("http://127.0.0.1/a.mp3", "a.mp3");
        map.setDownloaded("http://127.0.0.1/a.mp3", true);
        AudioCacheService.registerCache("test_cache.dat", map);
        cache.switchFile("test_cache.dat");
        startService();
        shadowOf(Looper.getMainLooper()).idle();

        Playlist list = playlist("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        play(list, 0);
        assertTrue(sources.contains(DataSource.toDataSource(new File(map.getDirectory(), "a.mp3").getAbsolutePath())));
        assertFalse(sources.contains(DataSource.toDataSource("http://127.0.0.1/a.mp3")));
        assertTrue(service.isPlayingFromCache());

        send("NEXT", -1);
        assertTrue(sources.contains(DataSource.toDataSource("http://127.0.0.1/b.mp3")));
        assertTrue(service.isStreaming());

        // Download then play: the episode starts when the cache reports its download.
        send("STOP", -1);
        map.setFileName("http://127.0.0.1/b.mp3", "b.mp3");
        map.setDownloaded("http://127.0.0.1/b.mp3", true);
        service.setPlayWhenReady(true);
        Intent downloaded = new Intent(P + "AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(P + "extra.FROM_URI", "http://127.0.0.1/b.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void playerErrorBroadcastsErrorMessage() {
        startService();
        play(playlist("http://127.0.0.1/broken.mp3"), 0);
        advance(1000);
        assertEquals(List.of("Unable to play Title of http://127.0.0.1/broken.mp3 (error 1)"),
                extras("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void coldPlayLoadsItsPlaylistAndSameListReplacesKeepingTrack() {
        startService();
        Intent load = new Intent("LOAD", null, app, Podcast34391_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", FOLDER);
        intent.putExtra(P + "extra.TITLE", "Episode B");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("LOAD", started.get(started.size() - 1).getAction());
        assertEquals("Episode B", service.getNowPlayingText());

        Playlist other = new Playlist("Podcast39972/other", "Podcast39972");
        other.addItem(new AudioItem("http://127.0.0.1/other.mp3", "Other", "", AudioItem.TrackType.REMOTE));
        AudioService.onPlaylistLoaded(other);
        AudioService.onPlaylistLoaded(playlist("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/b.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // A reloaded copy with a new first episode takes the place of the list, on the same track.
        Playlist reloaded = playlist("http://127.0.0.1/new.mp3", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, service.trackIndex);
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);
    }
}
