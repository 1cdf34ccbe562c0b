/*
 * AppHost launches the screens, hands out the running services and waits on conditions through
 * settle. A single HttpServer answers every path: a path ending in feed.xml gets an RSS feed of
 * episodes items whose enclosures point back at the same server, and any other path gets 300000
 * zero bytes as audio/mpeg, held back while slow is set. host.redirect is given the fixed feed
 * prefix and this server's base before any screen opens. Context-menu actions go in as
 * RoboMenuItems from contextItem, and each step waits on the player, cache or text state it should
 * reach.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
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
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Podcast 34391's list and episode screens as a user drives them, with the app's services run
 * in the test and the podcast's feed and episode served by a loopback server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast34391Test {

    private static final String PREFIX = "com.mivorio.dev603083.app843183.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    /**
     * Sets how many items the next feed reply carries. Tests raise it before a refresh, or before
     * opening the list.
     */
    private int episodes = 1;
    /**
     * volatile because the server's handler thread reads it while the test thread changes it.
     */
    private volatile boolean slow;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in feed.xml gets the feed. Everything else, including episode paths
            // that were never listed, is answered as audio.
            boolean feed = exchange.getRequestURI().getPath().endsWith("feed.xml");
            StringBuilder text = new StringBuilder("<rss version=\"2.0\"><channel><title>Show</title>");
            for (int i = 1; i <= episodes; i++)
                text.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                        .append("</description><enclosure url=\"").append(base).append("/ep").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            // Episode bodies are 300000 zero bytes, the size the download tests check the cached
            // file against.
            byte[] body = feed ? text.append("</channel></rss>").toString().getBytes("UTF-8") : new byte[300000];
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The headers are already sent, and while slow is set the handler sleeps up to 100
                // × 100 ms = 10 s, checking slow each round. Clearing slow lets the body go out at
                // once.
                for (int i = 0; slow && !feed && i < 100; i++)
                    Thread.sleep(100); // an episode still downloading while slow
                out.write(body);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host.redirect("http://127.0.0.1:8765/Podcast34391", base);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    @Test
    public void stoppingTheScreenMidCacheSyncLeavesTheSyncItsServices() throws Exception {
        // stopDuringCacheSync receives the screen and welcome.wav, which is row 0's URI as
        // contextMenuPlaysPausesRewindsStopsStreamsAndShares asserts. Here row 0 is already
        // playing when the call is made.
        ActivityController<? extends Activity> screen = host.launch("Podcast34391");
        Podcast34391 list = (Podcast34391) screen.get();
        host.settle(() -> AppHost.visibleText(list).contains("Episode 1"));
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        host.settle(player::isPlaying);
        assertTrue(host.stopDuringCacheSync(screen, "welcome.wav"));
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        ActivityController<? extends Activity> screen = host.launch("Podcast34391");
        host.settle(() -> AppHost.visibleText(screen.get()).contains("Episode 1"));
        // The manager reports a load still running when the screen is recreated.
        app.getSharedPreferences("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        screen.recreate();
        host.settle(() -> AppHost.visibleText(screen.get()).contains("Episode 1"));
    }

    @Test
    public void listOpensWithTitleAndEpisodesAndRefreshExpandsTheFeed() throws Exception {
        Podcast34391 list = openList();
        String text = AppHost.visibleText(list);
        assertTrue(text, text.contains("Podcast 34391"));
        assertTrue(text, text.contains("Welcome"));
        assertTrue(text, text.contains("Episode 1"));
        // Only one episode is served at first, so Episode 2 must be absent until a refresh fetches
        // the feed again.
        assertFalse(text, text.contains("Episode 2"));

        // Raising episodes makes the next feed reply carry two items. The refresh must fetch the
        // feed anew for Episode 2 to appear.
        episodes = 2;
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        host.settle(() -> AppHost.visibleText(list).contains("Episode 2"));
    }

    @Test
    public void savedListComesBackWithoutTheNetwork() throws Exception {
        Podcast34391 list = openList();
        File saved = new File(app.getFilesDir(), "Podcast34391_playlist.json");
        // Waits until the list has been saved to the manager's file in getFilesDir before the
        // server is taken away.
        host.settle(saved::exists);
        list.finish();
        server.stop(0);
        // With the server stopped and the static list cleared, the new screen can only show
        // Episode 1 by reading the saved file.
        Podcast34391_PlaylistManager.setCurrentPlaylist(null);

        Podcast34391 again = (Podcast34391) host.launch("Podcast34391").get();
        host.settle(() -> AppHost.visibleText(again).contains("Episode 1"));
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        // Row 1 is the first feed episode and row 0 the welcome asset, so index 1 + 1 over the two
        // items reads 2 of 2.
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        String text = AppHost.visibleText(episode);
        assertTrue(text, text.contains("Podcast 34391"));
        assertTrue(text, text.contains("Episode 1"));
        assertTrue(text, text.contains("About 1"));
        assertTrue(text, text.contains("2 of 2"));
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsStreamsAndShares() throws Exception {
        Podcast34391 list = openList();
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        host.settle(player::isPlaying);
        assertEquals("welcome.wav", player.getCurrentItem().uri);
        list.onContextItemSelected(contextItem(16, 0));
        host.settle(player::isPaused);
        // Seeking to 5000 gives the next selection a non-zero position to reset, so reaching 0
        // shows it took effect.
        player.seekTo(5000);
        list.onContextItemSelected(contextItem(18, 0));
        host.settle(() -> player.getPosition() == 0);
        list.onContextItemSelected(contextItem(17, 0));
        host.settle(player::isStopped);

        // Row 1 has no cached file at this point, so playing it must stream from base/ep1.mp3.
        list.onContextItemSelected(contextItem(14, 1));
        host.settle(() -> player.isPlaying() && player.isStreaming());
        assertEquals(base + "/ep1.mp3", player.getCurrentItem().uri);

        // The share text joins the title, the channel title in parentheses and the URI, for
        // example Episode 1 (Show) followed by base + /ep1.mp3.
        assertTrue(list.onContextItemSelected(contextItem(4, 1)));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1 (Show) " + base + "/ep1.mp3"));
    }

    @Test
    public void contextMenuDownloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        // Two episodes are served so rows 1 and 2 can be downloaded independently.
        episodes = 2;
        Podcast34391 list = openList();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/ep1.mp3";
        list.onContextItemSelected(contextItem(12, 1));
        host.settle(() -> cache.isDownloaded(one));
        File file = new File(cache.getFilePath(one));
        // The cached file must hold the full 300000-byte body.
        assertEquals(300000, file.length());

        list.onContextItemSelected(contextItem(19, 1));
        // Both the cache entry and the file on disk must be gone; a changed status alone is not
        // enough.
        host.settle(() -> !cache.isDownloaded(one) && !file.exists());

        String two = base + "/ep2.mp3";
        // slow holds back ep2's body so the download is still running when the cancel arrives.
        slow = true;
        list.onContextItemSelected(contextItem(12, 2));
        host.settle(() -> cache.getStatus(two) == CacheItem.CacheState.DOWNLOADING);
        list.onContextItemSelected(contextItem(13, 2));
        host.settle(() -> true); // the cancel reaches the downloader before the episode's data flows
        slow = false;
        // Once slow is cleared the server finishes sending the body, yet the entry must still end
        // CANCELLED, not DOWNLOADED.
        host.settle(() -> cache.getStatus(two) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(two));

        AudioService player = host.service(AudioService.class);
        // Row 1 was deleted earlier, so this action has to download it again and then play it,
        // from the cache as isPlayingFromCache asserts.
        list.onContextItemSelected(contextItem(11, 1));
        host.settle(() -> cache.isDownloaded(one) && player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertTrue(player.isPlayingFromCache());
    }

    @Test
    public void optionsMenuRepeatsGoesToCurrentTrackSharesStopsAndOpensPreferences() throws Exception {
        Podcast34391 list = openList();
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 1));
        host.settle(player::isPlaying);
        // Each menu click must change both the player's list and the REPEAT_MODE value stored in
        // this preferences file, in the order single, all, off.
        SharedPreferences saved = app.getSharedPreferences(PREFIX + "SoundBoardActivity", 0);
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadowOf(list).clickMenuItem(ids[i]));
            assertEquals(modes[i], player.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), saved.getString("REPEAT_MODE", null));
        }

        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34391_Episode.class.getName(), current.getComponent().getClassName());
        // The playing track was started from row 1, so going to the current track opens the
        // episode screen with TRACK_INDEX 1.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Sharing from the options menu describes what is playing: the text starts with Listening
        // to and ends with the current track's URI.
        assertTrue(shared, shared.startsWith("Listening to ") && shared.endsWith(base + "/ep1.mp3"));

        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        host.settle(player::isStopped);

        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedDownloadKeepsTheResumePointWhileAnotherEpisodePlays() throws Exception {
        // Row 0 keeps playing while row 1 downloads. setProgress records 30000 for row 1, and that
        // value must still be there once the download finishes.
        Podcast34391 list = openList();
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        host.settle(player::isPlaying);
        Podcast34391_Episode episode = openEpisode(list, 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/ep1.mp3";
        cache.setProgress(one, 30000);
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        // The status label only reads Downloaded once the screen has taken in the finished
        // download, so one condition waits on both the cache and the label.
        host.settle(() -> cache.isDownloaded(one) && "Downloaded".contentEquals(status.getText()));
        assertEquals(30000, cache.getProgress(one));
    }

    @Test
    public void trackChangeOfAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        AudioService player = host.service(AudioService.class);
        // A list under another podcast's folder is given to the player and played, so the playing
        // track is not one of this screen's episodes.
        Playlist other = new Playlist("Podcast39972/other", "Podcast39972");
        other.addItem(new AudioItem(base + "/other.mp3", "Other", "", AudioItem.TrackType.REMOTE));
        player.setPlaylist(other);
        // The play request goes through startService with the player's own action string and
        // TRACK_INDEX 0, rather than a direct method call.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 0));
        host.settle(player::isPlaying);
        String text = AppHost.visibleText(episode);
        // The episode screen must keep showing episode 1 and its place in its own list.
        assertTrue(text, text.contains("About 1") && text.contains("2 of 2"));
    }

    @Test
    public void episodeScreenGoesToCurrentTrackPlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast34391 list = openList();
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        host.settle(player::isPlaying);
        // Playback is stopped before the episode screen opens. goto_current_track then switches
        // the screen to the welcome track, recognised by its description text.
        list.onContextItemSelected(contextItem(17, 0));
        host.settle(player::isStopped);

        Podcast34391_Episode episode = openEpisode(list, 1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        host.settle(() -> AppHost.visibleText(episode).contains("A short welcome"));
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertTrue(episode.findViewById(R.id.play).performClick());
        // Player state and status label are checked in one condition because the label may update
        // after the player does.
        host.settle(() -> player.isPlaying() && "Playing".contentEquals(status.getText()));
        assertTrue(episode.findViewById(R.id.pause).performClick());
        host.settle(() -> player.isPaused() && "Paused".contentEquals(status.getText()));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and the
        // player position must become 20000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.settle(() -> player.getPosition() == 20000);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        // Rewind must reset both the player position and the seek bar to 0.
        host.settle(() -> player.getPosition() == 0 && bar.getProgress() == 0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        host.settle(player::isStopped);
    }

    @Test
    public void episodeScreenDownloadsWithProgressSharesAndDeletes() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String one = base + "/ep1.mp3";
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        host.settle(() -> cache.isDownloaded(one) && "Downloaded".contentEquals(status.getText()));
        // After the download completes, the toolbar menu must show its delete item.
        assertTrue(((android.support.v7.widget.Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        // The bar's maximum is TimeFormatter.bytesToProgress of the 300000-byte size, and a
        // finished download fills the bar to that maximum.
        assertEquals(TimeFormatter.bytesToProgress(300000), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Episode 1") && shared.endsWith(one));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        host.settle(() -> !cache.isDownloaded(one) && !new File(cache.getFilePath(one)).exists());
    }

    @Test
    public void controlBarMovesPlaysPausesStopsAndRepeats() throws Exception {
        host.useControlBar(openList());
    }

    /** Taps the row at position in the list and opens the episode screen it starts. */
    private Podcast34391_Episode openEpisode(Podcast34391 list, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
        // reading itemView then throws.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(rows.findViewHolderForAdapterPosition(position).itemView.performClick());
        // The always-true condition only lets pending work run, so that the started activity has
        // been recorded before it is read.
        host.settle(() -> true);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34391_Episode.class.getName(), started.getComponent().getClassName());
        // The episode activity is built from the very intent the list started, so it sees the
        // TRACK_INDEX the list sent.
        Podcast34391_Episode episode = host.open(Robolectric.buildActivity(Podcast34391_Episode.class, started)).get();
        // Feed episode i carries the description About i, so this waits until the screen shows the
        // tapped row's episode.
        host.settle(() -> AppHost.visibleText(episode).contains("About " + position));
        return episode;
    }

    /** Opens the list as the launcher does and waits for its episodes. */
    private Podcast34391 openList() throws Exception {
        Podcast34391 list = (Podcast34391) host.launch("Podcast34391").get();
        host.settle(() -> AppHost.visibleText(list).contains("Episode 1"));
        return list;
    }

    private static RoboMenuItem contextItem(int group, int position) {
        // The RoboMenuItem constructor takes the item id, which these tests use as the row
        // position; the group id picks the menu action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void episodeScreenStartsATrackWithNoSavedPositionAtZero() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        AudioService player = host.service(AudioService.class);
        // onNewIntent switches the open screen to track 0 without starting a new activity.
        episode.onNewIntent(new Intent(episode, Podcast34391_Episode.class).putExtra("TRACK_INDEX", 0));
        host.settle(() -> AppHost.visibleText(episode).contains("A short welcome"));
        assertTrue(episode.findViewById(R.id.play).performClick());
        host.settle(player::isPlaying);
        assertTrue(episode.findViewById(R.id.pause).performClick());
        host.settle(player::isPaused);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Moving the bar and calling the listener seeks the paused track 0 to 20000, leaving a
        // non-zero position behind.
        bar.setProgress(20000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        // Track 1 has no saved position, so switching to it must put the bar at 0 and the time
        // label at 0:00 instead of carrying 20000 over.
        episode.onNewIntent(new Intent(episode, Podcast34391_Episode.class).putExtra("TRACK_INDEX", 1));
        host.settle(() -> AppHost.visibleText(episode).contains("About 1"));
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }
}
