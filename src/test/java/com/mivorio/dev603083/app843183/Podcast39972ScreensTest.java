/*
 * Exercises the Podcast39972 list screen and its episode screen end to end under Robolectric,
 * driving them through AppHost while a loopback HttpServer answers every request. The server
 * returns the current feed string for paths ending in feed.xml and an 8 MiB zero-filled audio body
 * for anything else, optionally slowed per chunk. Each test opens the list with openList, which
 * waits for the expected row count, then selects rows through their context menus or clicks menu
 * items and checks the screens, AudioService and AudioCacheService. The feed and episodeDelayMs
 * fields are shared with the server's threads, so a test can change them mid-run.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The Podcast39972 list and episode screens, run by the app's host against a loopback feed server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39972ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AppHost per test; it is closed in tearDown before the server stops.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server's pool threads, hence volatile; it must
     * hold a full RSS document before the list first loads.
     */
    private volatile String feed;
    /**
     * Per-chunk pause for audio bodies only; zero sends at full speed.
     */
    private volatile long episodeDelayMs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound
        // rather than a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isFeed = exchange.getRequestURI().getPath().endsWith("feed.xml");
            // Audio bodies are 8 << 20 = 8,388,608 bytes, so at 1 << 16 = 65,536 bytes per chunk
            // the loop below writes 128 chunks.
            byte[] body = isFeed ? feed.getBytes("UTF-8") : new byte[8 << 20];
            exchange.getResponseHeaders().add("Content-Type", isFeed ? "application/rss+xml" : "audio/wav");
            // The exact length is sent up front, so the client sees a fixed-length body rather
            // than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1 << 16) {
                    // The delay comes before each chunk, so a body sent with 100 ms takes about
                    // 128 × 100 ms = 12.8 s and one with 30 ms about 3.8 s.
                    if (!isFeed && episodeDelayMs > 0)
                        Thread.sleep(episodeDelayMs);
                    out.write(body, i, Math.min(1 << 16, body.length - i));
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away (a cancelled download)
            }
        });
        // Without an executor the server handles exchanges on a single thread, so a slowed
        // download would hold up a feed refresh; the cached pool gives each request its own
        // thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // host.redirect is handed the fixed loopback address and this server's base.
        host.redirect("http://127.0.0.1:8765/", base);
        // Must run after base is set, because feed() writes base into every enclosure URL.
        feed = feed("Episode 1");
    }

    @After
    public void tearDown() {
        host.close();
        // A zero delay stops the server at once, closing any download still being written.
        server.stop(0);
    }

    @Test
    public void stoppingTheScreenMidCacheSyncLeavesTheSyncItsServices() throws Exception {
        // Two rows are expected for a one-item feed: the tests always expect one row more than the
        // feed has items.
        ActivityController<Podcast39972> list = openList(2);
        AudioService player = host.service(AudioService.class);
        host.choose(list.get(), 0, R.string.audio_context_menu_play);
        host.settle(player::isPlaying);
        // Passes only if host.stopDuringCacheSync returns true for the URI of the item the player
        // is on.
        assertTrue(host.stopDuringCacheSync(list, player.getCurrentItem().uri));
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        ActivityController<Podcast39972> list = openList(2);
        // The manager reports a load still running when the screen is recreated.
        app.getSharedPreferences("com.mivorio.dev603083.app843183.Podcast39972.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        list.recreate();
        // Only the row count is checked; the run fails unless it returns to 2 after recreation.
        host.settle(() -> rows(list.get()) == 2);
    }

    /**
     * Builds the RSS body served for feed.xml; item i points at ep<i>.wav, so "Episode 1" gets
     * ep0.wav, and every item claims a duration of 1:05.
     */
    private String feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            items.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
                    .append("</description><pubDate>Mon, 06 Jan 2025 08:00:00 +0000</pubDate><itunes:duration>1:05</itunes:duration>")
                    .append("<enclosure url=\"").append(base).append("Podcast39972/ep").append(i).append(".wav\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Podcast 39972</title>" + items + "</channel></rss>";
    }

    /**
     * Launches the list through the host and returns only once the adapter holds the given number
     * of rows, allowing up to 10 s for the feed to load.
     */
    private ActivityController<Podcast39972> openList(final int rows) throws Exception {
        // host.launch is cast to the Podcast39972 controller, which the compiler cannot check.
        @SuppressWarnings("unchecked")
        final ActivityController<Podcast39972> list = (ActivityController<Podcast39972>) host.launch("Podcast39972");
        host.settle(10000, () -> rows(list.get()) == rows);
        return list;
    }

    private static int rows(Podcast39972 list) {
        // A screen whose adapter is not yet set counts as zero rows, so the wait in openList keeps
        // polling instead of throwing.
        return list.recyclerView.getAdapter() == null ? 0 : list.recyclerView.getAdapter().getItemCount();
    }

    private static String text(android.app.Activity activity) {
        return AppHost.visibleText(activity.getWindow().getDecorView());
    }

    private static View row(Podcast39972 list, int position) {
        // Measuring and laying out at 320 by 480 makes the RecyclerView create and bind holders;
        // without a layout pass findViewHolderForAdapterPosition returns null for every position.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 320, 480);
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu and selects the item titled title; fails if it is not offered. */
    private void select(Podcast39972 list, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        MenuItem item = find(menu, list.getString(title));
        assertNotNull(list.getString(title) + " offered", item);
        // The chosen item is delivered straight to the activity, as the framework would after a
        // tap on the menu.
        list.onContextItemSelected(item);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the text of any CharSequence title, including styled ones,
            // with the plain string.
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        // Null means no item has that title; select turns this into an assertion failure.
        return null;
    }

    @Test
    public void listOpensWithTitleAndEpisodesAndComesBackOnNextStart() throws Exception {
        ActivityController<Podcast39972> list = openList(2);
        assertEquals("Podcast 39972", list.get().getSupportActionBar().getTitle().toString());
        assertTrue(text(list.get()).contains("Welcome"));
        assertTrue(text(list.get()).contains("Episode 1"));

        // Destroying the screen is followed by a wait for the saved playlist file, and the server
        // is stopped before reopening, so the second open can only get its two rows from that
        // file.
        list.pause().stop().destroy();
        host.settle(5000, () -> new File(app.getFilesDir(), "Podcast39972_playlist.json").exists());
        server.stop(0);
        ActivityController<Podcast39972> again = openList(2);
        assertTrue(text(again.get()).contains("Episode 1"));
    }

    @Test
    public void refreshExpandsTheFeed() throws Exception {
        Podcast39972 list = openList(2).get();
        // The new feed has two items, so after refresh the list should grow from 2 to 3 rows.
        feed = feed("Episode 1", "Episode 2");
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.settle(10000, () -> rows(list) == 3);
        assertTrue(text(list).contains("Episode 2"));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        Podcast39972 list = openList(2).get();
        // Row 1 is the first episode; the episode screen then shows it as "2 of 2".
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39972_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39972_Episode episode = Robolectric.buildActivity(Podcast39972_Episode.class, intent).setup().get();
        host.settle(300, null);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("About Episode 1", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        // Before any playback the total time shows the duration written in the feed.
        assertEquals("1:05", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
        assertTrue(((TextView) episode.findViewById(R.id.date_text)).getText().length() > 0);
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletesAnEpisode() throws Exception {
        final Podcast39972 list = openList(2).get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService audio = host.service(AudioService.class);
        // Row 1 stands for the first feed item, whose enclosure is ep0.wav.
        final String uri = base + "Podcast39972/ep0.wav";

        select(list, 1, R.string.audio_context_menu_download);
        host.settle(10000, () -> cache.isDownloaded(uri));
        assertTrue(text(list).contains(CacheItem.CacheState.DOWNLOADED.getLabel(list)));

        select(list, 1, R.string.audio_context_menu_play);
        host.settle(5000, () -> audio.isPlaying());
        // Idling the main looper for 2 s lets playback advance, so the later rewind to position 0
        // is an observable change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        select(list, 1, R.string.audio_context_menu_pause);
        host.settle(5000, () -> audio.isPaused());
        select(list, 1, R.string.audio_context_menu_rewind);
        host.settle(5000, () -> audio.getPosition() == 0);
        select(list, 1, R.string.audio_context_menu_stop);
        host.settle(5000, () -> audio.isStopped());

        select(list, 1, R.string.audio_context_menu_delete);
        host.settle(5000, () -> !cache.isDownloaded(uri));
        // The delete is confirmed by the text of the latest toast.
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        select(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
    }

    @Test
    public void contextMenuStreamsCancelsAndDownloadsAndPlays() throws Exception {
        final Podcast39972 list = openList(2).get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService audio = host.service(AudioService.class);
        final String uri = base + "Podcast39972/ep0.wav";

        select(list, 1, R.string.audio_context_menu_stream);
        host.settle(5000, () -> audio.isPlaying() && audio.isStreaming());
        select(list, 1, R.string.audio_context_menu_stop);
        host.settle(5000, () -> audio.isStopped());

        // At 100 ms per chunk the 128-chunk download takes about 12.8 s, long enough to see
        // DOWNLOADING and cancel it before it completes.
        episodeDelayMs = 100;
        select(list, 1, R.string.audio_context_menu_download);
        host.settle(5000, () -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        select(list, 1, R.string.audio_context_menu_cancel_download);
        // A cancelled download must end in CANCELLED and leave no downloaded file; the handler's
        // catch lets the server side stop quietly.
        host.settle(10000, () -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(uri));

        // Full speed again, so download-and-play can finish within its 10 s wait.
        episodeDelayMs = 0;
        select(list, 1, R.string.audio_context_menu_download_and_play);
        host.settle(10000, () -> cache.isDownloaded(uri) && audio.isPlaying() && !audio.isStreaming());
    }

    @Test
    public void optionsMenuRepeatGotoShareStopPreferences() throws Exception {
        final Podcast39972 list = openList(2).get();
        final AudioService audio = host.service(AudioService.class);
        // items and modes are paired by index: each click must leave the playlist in the mode at
        // the same position.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            shadowOf(list).clickMenuItem(items[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
        }

        select(list, 1, R.string.audio_context_menu_stream);
        host.settle(5000, () -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39972_Episode.class.getName(), episode.getComponent().getClassName());
        // The streamed row 1 must be reported as track index 1 to the episode screen.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.share);
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
        shadowOf(list).clickMenuItem(R.id.stop);
        host.settle(5000, () -> audio.isStopped());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlBarMovesPlaysPausesStopsAndRepeats() throws Exception {
        host.useControlBar(openList(2).get());
    }

    @Test
    public void finishedDownloadKeepsTheResumePointWhileAnotherEpisodePlays() throws Exception {
        Podcast39972 list = openList(2).get();
        final AudioService audio = host.service(AudioService.class);
        select(list, 0, R.string.audio_context_menu_play);
        host.settle(5000, () -> audio.isPlaying());
        row(list, 1).performClick();
        final Podcast39972_Episode episode = host.open(Robolectric.buildActivity(Podcast39972_Episode.class, shadowOf(list).getNextStartedActivity())).get();
        host.settle(300, null);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = base + "Podcast39972/ep0.wav";
        final TextView status = (TextView) episode.findViewById(R.id.status_text);
        // A resume point of 30000 is stored on ep0 before its download starts; it must still read
        // 30000 after the download finishes while the item chosen at row 0 plays.
        cache.setProgress(uri, 30000);
        shadowOf(episode).clickMenuItem(R.id.download);
        // Waits for both the cache state and the status text, so the episode screen has caught up
        // before progress is read.
        host.settle(10000, () -> cache.isDownloaded(uri) && CacheItem.CacheState.DOWNLOADED.getLabel(episode).contentEquals(status.getText()));
        assertEquals(30000, cache.getProgress(uri));
    }

    @Test
    public void trackChangeOfAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
        Podcast39972 list = openList(2).get();
        row(list, 1).performClick();
        final Podcast39972_Episode episode = host.open(Robolectric.buildActivity(Podcast39972_Episode.class, shadowOf(list).getNextStartedActivity())).get();
        host.settle(300, null);
        final AudioService audio = host.service(AudioService.class);
        // A separate one-item playlist is made current and started directly through the service
        // with track index 0.
        Playlist other = new Playlist("Podcast34391/other", "Podcast34391");
        other.addItem(new AudioItem(base + "other.wav", "Other", "", AudioItem.TrackType.REMOTE));
        audio.setPlaylist(other);
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", 0));
        host.settle(5000, () -> audio.isPlaying());
        // The episode screen must keep showing its own item even though the service's track
        // changed in another playlist.
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    @Test
    public void episodeScreenDownloadsPlaysPausesAndShowsStates() throws Exception {
        Podcast39972 list = openList(2).get();
        row(list, 1).performClick();
        final Podcast39972_Episode episode = Robolectric.buildActivity(Podcast39972_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService audio = host.service(AudioService.class);
        final String uri = base + "Podcast39972/ep0.wav";
        final TextView status = (TextView) episode.findViewById(R.id.status_text);
        final View progress = episode.findViewById(R.id.download_progress);
        host.settle(300, null);

        // At 30 ms per chunk the download lasts about 3.8 s, long enough for the progress view and
        // the "Downloading" status to be seen before it completes.
        episodeDelayMs = 30;
        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle(10000, () -> progress.getVisibility() == View.VISIBLE && status.getText().toString().startsWith("Downloading"));
        host.settle(10000, () -> cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), status.getText().toString());
        assertTrue(((android.support.v7.widget.Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        episode.findViewById(R.id.play).performClick();
        host.settle(5000, () -> audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        // Three seconds of looper time let playback move so the seek bar's progress is above zero.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        android.widget.SeekBar seekBar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        // The seek bar maximum and total time shown come from the played track, not from the 1:05
        // in the feed.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
        assertTrue(seekBar.getProgress() > 0);

        episode.findViewById(R.id.pause).performClick();
        host.settle(5000, () -> audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(episode), status.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle(5000, () -> audio.getPosition() == 0 && seekBar.getProgress() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle(5000, () -> audio.isStopped());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
        shadowOf(episode).clickMenuItem(R.id.delete);
        host.settle(5000, () -> !cache.isDownloaded(uri));
        assertEquals(episode.getString(R.string.status_deleted), status.getText().toString());
    }

    @Test
    public void episodeScreenStartsATrackWithNoSavedPositionAtZero() throws Exception {
        Podcast39972 list = openList(2).get();
        row(list, 0).performClick();
        final Podcast39972_Episode episode = host.open(Robolectric.buildActivity(Podcast39972_Episode.class, shadowOf(list).getNextStartedActivity())).get();
        final AudioService audio = host.service(AudioService.class);
        host.settle(300, null);
        episode.findViewById(R.id.play).performClick();
        host.settle(5000, () -> audio.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        host.settle(5000, () -> audio.isPaused());
        android.widget.SeekBar seekBar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(20000);
        // Setting progress alone does not reach the screen's listener, so the change is also
        // delivered as a user drag to 20000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        // Track index 1 is sent as a new intent; the screen must show it starting at zero, with no
        // saved position carried over from the drag.
        episode.onNewIntent(new Intent(episode, Podcast39972_Episode.class).putExtra("TRACK_INDEX", 1));
        host.settle(300, null);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }
}
