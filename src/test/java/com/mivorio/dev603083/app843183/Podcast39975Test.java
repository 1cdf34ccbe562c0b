/*
 * Tests the Podcast39975 list screen and its episode screen by tapping views, picking menu items
 * and reading back text, adapter items, player state and cache state. Each test runs against a
 * local HTTP server that serves an RSS feed built from the mutable episodes string, plus
 * fixed-size audio bodies. Paths containing "slow" hold back most of their body until a latch
 * opens. AppHost launches screens, binds the app's services, chooses context-menu entries and
 * settles work until a condition holds. setUp starts the server, resets the static playlist and
 * points the feed address at the server before any screen opens.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Podcast 39975's list and episode screens, driven as a user would, with the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39975Test {

    /**
     * Prefix for the app's SharedPreferences file names and intent extra keys, used for the
     * repeat-mode preferences and the player's track-index extra.
     */
    private static final String X = "com.mivorio.dev603083.app843183.";
    /**
     * Feed address handed to host.redirect in setUp, paired with the local server's feed URL, so
     * the list screen's feed request reaches this test's server.
     */
    private static final String FEED_IN_RESOURCES = "http://127.0.0.1:8765/Podcast39975/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owns the launched activities and bound services, and is closed in tearDown.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads it while test methods replace it before a
     * refresh.
     */
    private volatile String episodes;
    /**
     * Holds back the rest of a "slow" response until a test or tearDown counts it down.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A slow response announces 40000 bytes and sends only 100, so a download of it stays
            // in progress until the latch opens. It then sends the other 39900. If the 10 s wait
            // times out, the rest is still sent.
            if (exchange.getRequestURI().getPath().contains("slow")) {
                exchange.sendResponseHeaders(200, 40000);
                exchange.getResponseBody().write(new byte[100]);
                exchange.getResponseBody().flush();
                try {
                    slowBody.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the handler returns without sending the rest or closing the
                    // exchange.
                    return;
                }
                exchange.getResponseBody().write(new byte[39900]);
                exchange.close();
                return;
            }
            // Paths ending in .xml get an RSS channel titled "Show" that holds the current
            // episodes. Every other path gets 40000 zero bytes as audio.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".xml")
                    ? ("<rss version=\"2.0\"><channel><title>Show</title>" + episodes + "</channel></rss>").getBytes("UTF-8")
                    : new byte[40000];
            // The header is chosen by length, so only the 40000-byte audio body is labelled
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", body.length == 40000 ? "audio/mpeg" : "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange. The length announced above must match the
            // bytes written here.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Runs after base is set, because each enclosure URL is built from base.
        episodes = item("One", "one.mp3");
        // The playlist is held statically, so a list loaded by an earlier test would otherwise
        // show up in this one.
        Podcast39975_PlaylistManager.setCurrentPlaylist(null);
        host.redirect(FEED_IN_RESOURCES, base + "feed.xml");
    }

    @After
    public void tearDown() {
        // Releases any handler thread still blocked on a slow body, so it does not wait out its 10
        // s while the server stops.
        slowBody.countDown();
        host.close();
        server.stop(0);
    }

    @Test
    public void stoppingTheScreenMidCacheSyncLeavesTheSyncItsServices() throws Exception {
        ActivityController<Podcast39975> list = openList();
        AudioService player = host.service(AudioService.class);
        // Position 0 is the bundled item, so the item playing comes from the app's assets rather
        // than the server.
        host.choose(list.get(), 0, R.string.audio_context_menu_play);
        host.settle(player::isPlaying);
        // Passes the playing item's URI; the test requires host.stopDuringCacheSync to report true
        // for it.
        assertTrue(host.stopDuringCacheSync(list, player.getCurrentItem().uri));
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        ActivityController<Podcast39975> list = openList();
        // The manager reports a load still running when the screen is recreated.
        app.getSharedPreferences("com.mivorio.dev603083.app843183.Podcast39975.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        list.recreate();
        // Two items means the bundled Welcome entry plus the feed's One, even though the stored
        // status says a load is still running.
        host.settle(() -> adapter(list.get()) != null && adapter(list.get()).getItemCount() == 2);
    }

    /**
     * Builds one RSS item whose enclosure points at base + file. The 1:00 duration is what the
     * episode screen shows as its total time.
     */
    private String item(String title, String file) {
        return "<item><title>" + title + "</title><description>About " + title + "</description>"
                + "<pubDate>Mon, 06 Jan 2025 08:00:00 +0000</pubDate><itunes:duration>1:00</itunes:duration>"
                + "<enclosure url=\"" + base + file + "\" type=\"audio/mpeg\"/></item>";
    }

    @Test
    public void listOpensWithTitleAndBundledAndFeedEpisodes() throws Exception {
        Podcast39975 list = openList().get();
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        assertEquals("Podcast 39975", toolbar.getTitle().toString());
        EpisodeListAdapter adapter = adapter(list);
        // The bundled asset always comes first, ahead of the feed items, so feed items start at
        // position 1.
        assertEquals("Welcome", adapter.getItem(0).title);
        assertTrue(adapter.getItem(0).isAsset());
        assertEquals("One", adapter.getItem(1).title);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAndTheListIsSavedAndComesBack() throws Exception {
        ActivityController<Podcast39975> controller = openList();
        final Podcast39975 list = controller.get();
        // The feed is changed before the refresh, so the refreshed list must come from a new
        // fetch: 1 bundled item + 2 feed items = 3.
        episodes = item("One", "one.mp3") + item("Two", "two.mp3");
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.settle(() -> adapter(list).getItemCount() == 3);
        assertEquals("Two", adapter(list).getItem(2).title);
        controller.pause().stop().destroy();
        // Lets the work queued by destroy run before the saved playlist file is checked.
        host.settle(() -> true);
        assertTrue(new java.io.File(app.getFilesDir(), "Podcast39975_playlist.json").exists());

        // With the server stopped and the static playlist cleared, the second screen can only get
        // its three items from the saved file.
        server.stop(0);
        Podcast39975_PlaylistManager.setCurrentPlaylist(null);
        Podcast39975 again = openList().get();
        assertEquals(3, adapter(again).getItemCount());
        assertEquals("Two", adapter(again).getItem(2).title);
        assertEquals(base + "two.mp3", adapter(again).getItem(2).uri);
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithItsDetails() throws Exception {
        Podcast39975 list = openList().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Position 1 is the feed's One. The started intent is captured rather than run, so
        // openEpisode builds the episode screen from it.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle(() -> true);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39975_Episode.class.getName(), open.getComponent().getClassName());
        Podcast39975_Episode episode = openEpisode(open);
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals("About One", text(episode, R.id.description_text));
        // "2 of 2" because One follows the bundled item in a two-item list.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        assertEquals("Podcast 39975", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void contextMenuDownloadsPlaysPausesRewindsStopsAndDeletes() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService player = host.service(AudioService.class);
        final String one = base + "one.mp3";
        host.choose(list, 1, R.string.audio_context_menu_download);
        host.settle(() -> cache.isDownloaded(one));
        host.choose(list, 1, R.string.audio_context_menu_play);
        host.settle(() -> player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        // After a finished download, playback uses the cached copy rather than streaming.
        assertFalse(player.isStreaming());
        host.choose(list, 1, R.string.audio_context_menu_pause);
        host.settle(() -> player.isPaused());
        // Moves to 30 s so the rewind below has a nonzero position to reset. The check follows the
        // rewind with no settle, so the rewind must take effect before choose returns.
        player.seekTo(30000);
        host.choose(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getPosition());
        host.choose(list, 1, R.string.audio_context_menu_stop);
        host.settle(() -> player.isStopped());
        host.choose(list, 1, R.string.audio_context_menu_delete);
        host.settle(() -> !cache.isDownloaded(one));
    }

    @Test
    public void contextMenuStreamsDownloadsAndPlaysCancelsAndShares() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService player = host.service(AudioService.class);
        final String one = base + "one.mp3";
        host.choose(list, 1, R.string.audio_context_menu_stream);
        host.settle(() -> player.isPlaying());
        assertTrue(player.isStreaming());
        host.choose(list, 1, R.string.audio_context_menu_stop);
        host.settle(() -> player.isStopped());
        host.choose(list, 1, R.string.audio_context_menu_download_and_play);
        host.settle(() -> cache.isDownloaded(one) && player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        // Adds a slow episode at position 2, whose download stays DOWNLOADING while the server
        // holds back its body.
        episodes = item("One", "one.mp3") + item("Slow", "slow.mp3");
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.settle(() -> adapter(list).getItemCount() == 3);
        final String slow = base + "slow.mp3";
        host.choose(list, 2, R.string.audio_context_menu_download);
        host.settle(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        host.choose(list, 2, R.string.audio_context_menu_cancel_download);
        // The cancel is sent before the body is released, so the transfer ends in CANCELLED rather
        // than completing.
        slowBody.countDown();
        host.settle(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(slow));

        host.choose(list, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // "Show" is the channel title from the served feed, so the share text joins episode title,
        // show title and episode URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Slow (Show, ") && share.getStringExtra(Intent.EXTRA_TEXT).contains(slow));
    }

    @Test
    public void optionsMenuRepeatsGoesToCurrentTrackSharesStopsAndOpensPreferences() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioService player = host.service(AudioService.class);
        host.choose(list, 1, R.string.audio_context_menu_stream);
        host.settle(() -> player.isPlaying());

        // Each repeat-menu id is paired with the mode the player's playlist should take. That
        // mode's name is also stored under REPEAT_MODE. OFF comes last, so repeat is off for the
        // rest of the test.
        for (Object[] mode : new Object[][] {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
                {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}}) {
            shadowOf(list).clickMenuItem((Integer) mode[0]);
            assertEquals(mode[1], player.getPlaylist().repeatMode);
            assertEquals(mode[1].toString(), app.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39975_Episode.class.getName(), open.getComponent().getClassName());
        // The stream started at list position 1, so going to the current track opens the episode
        // screen with index 1.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.share);
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(base + "one.mp3"));
        shadowOf(list).clickMenuItem(R.id.stop);
        host.settle(() -> player.isStopped());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedDownloadKeepsTheResumePointWhileAnotherEpisodePlays() throws Exception {
        Podcast39975 list = openList().get();
        final AudioService player = host.service(AudioService.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String one = base + "one.mp3";
        host.choose(list, 0, R.string.audio_context_menu_play);
        host.settle(() -> player.isPlaying());
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle(() -> true);
        final Podcast39975_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity());
        // Stores a resume point of 30 s for One while the bundled item plays. The download below
        // must leave it unchanged.
        cache.setProgress(one, 30000);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle(() -> cache.isDownloaded(one) && "Downloaded".equals(text(episode, R.id.status_text)));
        assertEquals(30000, cache.getProgress(one));
    }

    @Test
    public void trackChangeOfAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
        Podcast39975 list = openList().get();
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle(() -> true);
        final Podcast39975_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity());
        final AudioService player = host.service(AudioService.class);
        // A playlist under a different podcast id. Starting it must not change which episode the
        // open One screen shows.
        Playlist other = new Playlist("Podcast34391/other", "Podcast34391");
        other.addItem(new AudioItem(base + "other.mp3", "Other", "", AudioItem.TrackType.REMOTE));
        player.setPlaylist(other);
        // Starts playback through the service's own play action with track index 0 of the other
        // playlist. This is the same path a notification or another screen would use.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 0));
        host.settle(() -> player.isPlaying());
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsDownloadsDeletesAndShares() throws Exception {
        Podcast39975 list = openList().get();
        final AudioService player = host.service(AudioService.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String one = base + "one.mp3";
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle(() -> true);
        final Podcast39975_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        // Waits for the pause button too, because the screen swaps play and pause only after the
        // player reports playing.
        host.settle(() -> player.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(one, player.getCurrentItem().uri);
        assertEquals("Playing", text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        host.settle(() -> player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so the screen seeks the
        // paused player to 20 s, shown as "0:20".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.settle(() -> player.getPosition() == 20000);
        assertEquals("0:20", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle(() -> player.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle(() -> player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle(() -> cache.isDownloaded(one));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        android.widget.ProgressBar bar = (android.widget.ProgressBar) episode.findViewById(R.id.download_progress);
        // Read after the whole 40000-byte body has arrived, so a finished download shows a full
        // bar with equal max and progress.
        assertEquals(39, bar.getMax());
        assertEquals(39, bar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.delete);
        host.settle(() -> !cache.isDownloaded(one));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(one));
        // One is still the current track after the stop and delete, so going to it leaves the same
        // episode shown.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("One", text(episode, R.id.title_text));
    }

    @Test
    public void controlBarMovesPlaysPausesStopsAndRepeats() throws Exception {
        Podcast39975 list = openList().get();
        // Waits for the bundled item and the feed item before the host works the control bar.
        host.settle(() -> adapter(list).getItemCount() == 2);
        host.useControlBar(list);
    }

    // ---- the test's share of Android ----

    @SuppressWarnings("unchecked")
    private ActivityController<Podcast39975> openList() throws Exception {
        // The cast is unchecked because host.launch takes a screen name. The controller is
        // returned so tests can drive pause, stop, destroy and recreate.
        ActivityController<Podcast39975> controller = (ActivityController<Podcast39975>) host.launch("Podcast39975");
        final Podcast39975 list = controller.get();
        // The adapter is null until the screen sets it, so null is checked before counting items.
        host.settle(() -> adapter(list) != null && adapter(list).getItemCount() > 0);
        return controller;
    }

    private Podcast39975_Episode openEpisode(Intent intent) throws Exception {
        // host.open takes the built controller, so the episode screen's services and teardown go
        // through the host like the list's.
        Podcast39975_Episode episode = host.open(Robolectric.buildActivity(Podcast39975_Episode.class, intent)).get();
        host.settle(() -> true);
        return episode;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private static EpisodeListAdapter adapter(Activity list) {
        return (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void episodeScreenStartsATrackWithNoSavedPositionAtZero() throws Exception {
        Podcast39975 list = openList().get();
        final AudioService player = host.service(AudioService.class);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(() -> true);
        final Podcast39975_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        host.settle(() -> player.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        host.settle(() -> player.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Gives the bar its own value of 20000, so the later 0 shows the screen really reset it
        // rather than leaving it untouched.
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        // Switches the open screen to track 1, One, which has no saved position, so the bar and
        // current time must return to zero.
        episode.onNewIntent(new Intent(episode, Podcast39975_Episode.class).putExtra("TRACK_INDEX", 1));
        host.settle(() -> true);
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
    }
}
