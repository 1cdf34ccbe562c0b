/*
 * Drives podcast 39974's list screen and episode screen under Robolectric, through AppHost, with a
 * loopback HttpServer serving the feed and two audio files. setUp registers handlers for
 * /feed.xml, /one.wav and /two.wav and routes FEED_ENTRY to the live feed URL. It counts feed
 * requests, so a test can tell a fetch from a load of the saved list. Tests launch the list and
 * wait with host.settle until the visible text shows the episodes. They then pick context-menu
 * entries by string resource through host.choose, click options-menu items or work the episode
 * screen, and wait on AudioService and AudioCacheService. The gate latch stalls /one.wav after its
 * first 1000 bytes, so download progress and cancelling can be watched; tearDown closes the host,
 * stops the server and clears the manager's static playlist.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Podcast 39974's list and episode screens as a user drives them. The test plays Android's part:
 * started services get their intents, bound ones their binders, and the feed entry is served by a
 * loopback server started here.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39974Test {

    /**
     * Fixed feed address that setUp routes to the live server's /feed.xml.
     */
    private static final String FEED_ENTRY = "http://127.0.0.1:8765/Podcast39974/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Hits on /feed.xml; atomic because the handler runs on the server's thread while the test
     * thread reads the count.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    /**
     * Root URL without a trailing slash, so every path is joined with a leading "/".
     */
    private String base;
    /**
     * If set when a request for /one.wav begins, that response pauses after its first 1000 bytes
     * until counted down or for 10 seconds; volatile because the handler thread reads it.
     */
    private volatile java.util.concurrent.CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The bound port is known right after create, so base is set before any handler runs, and
        // the feed text that embeds it is built per request.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            // Episode one carries a description, a date, a "1:05" duration and one.wav; Episode
            // two has only a title and two.wav. With Welcome first, the rows are 0 Welcome, 1
            // Episode one and 2 Episode two.
            String feed = "<rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode one</title><description>The first one</description>"
                    + "<pubDate>Mon, 06 Jan 2025 08:00:00 +0000</pubDate><itunes:duration>1:05</itunes:duration>"
                    + "<enclosure url=\"" + base + "/one.wav\" type=\"audio/wav\"/></item>"
                    + "<item><title>Episode two</title><enclosure url=\"" + base + "/two.wav\" type=\"audio/wav\"/></item>"
                    + "</channel></rss>";
            reply(exchange, 200, "application/rss+xml", feed.getBytes("UTF-8"));
        });
        server.createContext("/one.wav", exchange -> {
            // Read once when the request begins, so setting gate to null later neither releases
            // nor blocks a request already running.
            java.util.concurrent.CountDownLatch wait = gate;
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // Announces 300000 bytes; 1000 are sent and flushed at once, and the other 299000 only
            // after the gate, so a client sees a partial download with a known total.
            exchange.sendResponseHeaders(200, 300000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (wait != null)
                    wait.await(10, java.util.concurrent.TimeUnit.SECONDS);
                out.write(new byte[299000]);
            } catch (InterruptedException | java.io.IOException e) {
                // a cancelled download closes the connection
            }
        });
        // two.wav is 1000 bytes and never gated, so its download completes at once.
        server.createContext("/two.wav", exchange -> reply(exchange, 200, "audio/wav", new byte[1000]));
        server.start();
        host.redirect(FEED_ENTRY, base + "/feed.xml");
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        // The manager's list outlives the test's application too.
        Podcast39974_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void stoppingTheScreenMidCacheSyncLeavesTheSyncItsServices() throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<Podcast39974> controller = (ActivityController<Podcast39974>) host.launch("Podcast39974");
        // "Episode two" is the last feed item, so seeing it means the whole list is shown.
        host.settle(() -> AppHost.visibleText(controller.get()).contains("Episode two"));
        AudioService player = host.service(AudioService.class);
        host.choose(controller.get(), 0, R.string.audio_context_menu_play);
        host.settle(player::isPlaying);
        assertTrue(host.stopDuringCacheSync(controller, player.getCurrentItem().uri));
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<Podcast39974> controller = (ActivityController<Podcast39974>) host.launch("Podcast39974");
        host.settle(() -> AppHost.visibleText(controller.get()).contains("Episode two"));
        // The manager reports a load still running when the screen is recreated.
        app.getSharedPreferences("com.mivorio.dev603083.app843183.Podcast39974.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        host.settle(() -> AppHost.visibleText(controller.get()).contains("Episode two"));
    }

    @Test
    public void listOpensExpandsRefreshesAndComesBackSaved() throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<Podcast39974> controller = (ActivityController<Podcast39974>) host.launch("Podcast39974");
        Podcast39974 list = controller.get();
        assertEquals("Podcast 39974", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        host.settle(() -> AppHost.visibleText(list).contains("Episode two"));
        String shown = AppHost.visibleText(list);
        assertTrue(shown, shown.contains("Welcome") && shown.contains("Episode one"));
        // The first launch fetched the feed exactly once.
        assertEquals(1, feedRequests.get());

        // Refresh from the options menu fetches the feed again.
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refresh is done once a second fetch has happened, the list shows again and the
        // manager's status reads SAVED.
        host.settle(() -> feedRequests.get() == 2 && AppHost.visibleText(list).contains("Episode two")
                && Podcast39974_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);

        // Leaving saves the list; a new screen loads it back without asking the feed.
        controller.pause().stop().destroy();
        host.settle(() -> new File(app.getFilesDir(), "Podcast39974_playlist.json").exists());
        Podcast39974_PlaylistManager.setCurrentPlaylist(null);
        // After the in-memory list is cleared, this launch must show Episode two while the count
        // stays at 2, so the rows come from the saved file.
        Podcast39974 again = (Podcast39974) host.launch("Podcast39974").get();
        host.settle(() -> AppHost.visibleText(again).contains("Episode two"));
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithDetails() throws Exception {
        Podcast39974 list = openList();
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39974_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39974_Episode episode = host.open(Robolectric.buildActivity(Podcast39974_Episode.class, intent)).get();
        host.settle(() -> AppHost.visibleText(episode).contains("The first one"));
        String shown = AppHost.visibleText(episode);
        // "1:05" comes from the feed's itunes:duration for Episode one.
        assertTrue(shown, shown.contains("Episode one") && shown.contains("1:05"));
        assertEquals("Podcast 39974", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void contextMenuPlaysStreamsDownloadsDeletesAndShares() throws Exception {
        Podcast39974 list = openList();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/one.wav", two = base + "/two.wav";

        host.choose(list, 0, R.string.audio_context_menu_play);
        // trackIndex 0 is the Welcome row.
        host.settle(() -> player.isPlaying() && player.trackIndex == 0);
        // Advances the main looper clock three seconds, so the position is above zero at the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        host.choose(list, 0, R.string.audio_context_menu_pause);
        host.settle(() -> player.isPaused());
        assertTrue(player.getPosition() > 0);
        host.choose(list, 0, R.string.audio_context_menu_rewind);
        // Checked right after the rewind with no settle, so the position must already read 0.
        assertEquals(0, player.getPosition());
        host.choose(list, 0, R.string.audio_context_menu_stop);
        host.settle(() -> player.isStopped());

        // Row 1 is Episode one; streaming plays one.wav straight from the server.
        host.choose(list, 1, R.string.audio_context_menu_stream);
        host.settle(() -> player.isPlaying() && one.equals(player.getCurrentItem().uri) && player.isStreaming());
        host.choose(list, 1, R.string.audio_context_menu_stop);
        host.settle(() -> player.isStopped());

        // Row 2's two.wav is never gated, so the download finishes without help.
        host.choose(list, 2, R.string.audio_context_menu_download);
        host.settle(() -> cache.isDownloaded(two));
        host.choose(list, 2, R.string.audio_context_menu_delete);
        host.settle(() -> !cache.isDownloaded(two));

        // Set before the download starts, so one.wav stalls after 1000 bytes and the status stays
        // DOWNLOADING while cancel is chosen.
        gate = new java.util.concurrent.CountDownLatch(1);
        host.choose(list, 1, R.string.audio_context_menu_download);
        host.settle(() -> cache.getStatus(one) == CacheItem.CacheState.DOWNLOADING);
        host.choose(list, 1, R.string.audio_context_menu_cancel_download);
        // Released only after the cancel; the status must then leave DOWNLOADING without the file
        // counting as downloaded.
        gate.countDown();
        host.settle(() -> cache.getStatus(one) != CacheItem.CacheState.DOWNLOADING);
        assertTrue(!cache.isDownloaded(one));
        // Cleared so the next download of one.wav gets its whole body at once.
        gate = null;

        host.choose(list, 1, R.string.audio_context_menu_download_and_play);
        // The download-and-play entry must leave one.wav cached and playing as track 1 from the
        // cached copy, hence not streaming.
        host.settle(() -> cache.isDownloaded(one) && player.isPlaying() && player.trackIndex == 1 && !player.isStreaming());

        host.choose(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode one"));
    }

    @Test
    public void optionsMenuStopsRepeatsGoesToTrackSharesAndOpensPreferences() throws Exception {
        Podcast39974 list = openList();
        AudioService player = host.service(AudioService.class);
        host.choose(list, 0, R.string.audio_context_menu_play);
        host.settle(() -> player.isPlaying());

        // Each repeat item must set the live playlist's mode at once, with no settle between the
        // click and the check.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39974_Episode.class.getName(), current.getComponent().getClassName());
        // Goto current track opens the episode screen for the playing Welcome row, track 0.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the playing item, welcome.wav.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("welcome.wav"));

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.stop);
        host.settle(() -> player.isStopped());
    }

    @Test
    public void finishedDownloadKeepsTheResumePointWhileAnotherEpisodePlays() throws Exception {
        Podcast39974 list = openList();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/one.wav";
        host.choose(list, 0, R.string.audio_context_menu_play);
        host.settle(player::isPlaying);
        row(list, 1).performClick();
        Podcast39974_Episode episode = host.open(Robolectric.buildActivity(Podcast39974_Episode.class,
                shadowOf(list).getNextStartedActivity())).get();
        host.settle(() -> AppHost.visibleText(episode).contains("Episode one"));
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        // Seeds a progress of 30000 for one.wav while Welcome plays; after the download finishes,
        // the progress must still read 30000.
        cache.setProgress(one, 30000);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle(() -> cache.isDownloaded(one) && status.getText().toString().equals("Downloaded"));
        assertEquals(30000, cache.getProgress(one));
    }

    @Test
    public void trackChangeOfAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
        Podcast39974 list = openList();
        row(list, 1).performClick();
        Podcast39974_Episode episode = host.open(Robolectric.buildActivity(Podcast39974_Episode.class,
                shadowOf(list).getNextStartedActivity())).get();
        host.settle(() -> AppHost.visibleText(episode).contains("Episode one"));
        AudioService player = host.service(AudioService.class);
        // A single-item playlist of another podcast; playing it must leave the episode screen on
        // Episode one and its description.
        Playlist other = new Playlist("Podcast34391/other", "Podcast34391");
        other.addItem(new AudioItem(base + "/two.wav", "Other", "", AudioItem.TrackType.REMOTE));
        player.setPlaylist(other);
        // The play intent goes straight to the service, with the track index as an extra.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", 0));
        host.settle(player::isPlaying);
        String shown = AppHost.visibleText(episode);
        assertTrue(shown, shown.contains("Episode one") && shown.contains("The first one"));
    }

    @Test
    public void episodeScreenPlaysSeeksDownloadsDeletesSharesAndShowsStatus() throws Exception {
        Podcast39974 list = openList();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/one.wav";
        row(list, 1).performClick();
        Podcast39974_Episode episode = host.open(Robolectric.buildActivity(Podcast39974_Episode.class,
                shadowOf(list).getNextStartedActivity())).get();
        host.settle(() -> AppHost.visibleText(episode).contains("Episode one"));
        TextView status = (TextView) episode.findViewById(R.id.status_text);

        episode.findViewById(R.id.play).performClick();
        // one.wav is not cached yet, so playing from the screen streams it and the status reads
        // "Playing".
        host.settle(() -> player.isPlaying() && player.trackIndex == 1 && player.isStreaming()
                && status.getText().toString().equals("Playing"));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Fires the listener as a user drag at 20000; the position reaches 20000 and the current
        // time reads "0:20".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.settle(() -> player.getPosition() >= 20000);
        assertEquals("0:20", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        // The rewind need only bring the position back below the seek point.
        host.settle(() -> player.getPosition() < 20000);
        episode.findViewById(R.id.pause).performClick();
        host.settle(() -> player.isPaused() && status.getText().toString().equals("Paused"));
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle(() -> player.isStopped());

        // Download with progress: the server holds the file back after its first bytes.
        gate = new java.util.concurrent.CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        // The status starts with "Downloading" while the server holds the body after 1000 of its
        // 300000 bytes.
        host.settle(() -> status.getText().toString().startsWith("Downloading"));
        gate.countDown();
        host.settle(() -> cache.isDownloaded(one) && status.getText().toString().equals("Downloaded"));
        // After the download, the toolbar menu must offer delete.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        gate = null;
        // With one.wav cached, play must use the cached copy.
        episode.findViewById(R.id.play).performClick();
        host.settle(() -> player.isPlaying() && player.isPlayingFromCache());

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode one"));

        shadowOf(episode).clickMenuItem(R.id.delete);
        host.settle(() -> !cache.isDownloaded(one));

        // Go to current track: the list's current track (1) is shown again after moving away.
        episode.onNewIntent(new Intent(episode, Podcast39974_Episode.class).putExtra("TRACK_INDEX", 2));
        host.settle(() -> AppHost.visibleText(episode).contains("Episode two"));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        host.settle(() -> AppHost.visibleText(episode).contains("Episode one"));
    }

    @Test
    public void controlBarMovesPlaysPausesStopsAndRepeats() throws Exception {
        host.useControlBar(openList());
    }

    // ---- the test's share of Android ----

    private Podcast39974 openList() throws Exception {
        Podcast39974 list = (Podcast39974) host.launch("Podcast39974").get();
        host.settle(() -> AppHost.visibleText(list).contains("Episode two"));
        return list;
    }

    /**
     * Item view of the holder bound at position; findViewHolderForAdapterPosition returns null for
     * an unbound row, so the row must already be shown.
     */
    private static View row(Podcast39974 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends a complete response of the given status, type and body; closing the body stream ends
     * the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void episodeScreenStartsATrackWithNoSavedPositionAtZero() throws Exception {
        Podcast39974 list = openList();
        AudioService player = host.service(AudioService.class);
        // Row 0 opens the Welcome episode.
        row(list, 0).performClick();
        Podcast39974_Episode episode = host.open(Robolectric.buildActivity(Podcast39974_Episode.class,
                shadowOf(list).getNextStartedActivity())).get();
        host.settle(() -> AppHost.visibleText(episode).contains("Welcome"));
        episode.findViewById(R.id.play).performClick();
        host.settle(() -> player.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        host.settle(() -> player.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Sets the bar and fires the listener at 20000 on the paused Welcome track, as a user drag
        // would.
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        // Episode one has no saved position, so moving to it must reset the bar to 0 and the
        // current time to "0:00".
        episode.onNewIntent(new Intent(episode, Podcast39974_Episode.class).putExtra("TRACK_INDEX", 1));
        host.settle(() -> AppHost.visibleText(episode).contains("Episode one"));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }
}
