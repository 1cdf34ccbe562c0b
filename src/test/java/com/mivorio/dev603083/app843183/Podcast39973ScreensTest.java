/*
 * Drives podcast 39973's list screen and episode screen end to end under Robolectric, through
 * AppHost, with a loopback HttpServer supplying the feed and the audio files. setUp starts the
 * server and builds base from the port it was given. It routes the feed prefix to that server and
 * stores a one-episode feed in served; tests may replace that entry, or set hold to stall audio
 * bodies. Each test launches the list and waits with waitUntil until the adapter holds the
 * expected rows. It then picks context-menu groups with select, clicks options-menu items or works
 * the episode screen, and waits on AudioService and AudioCacheService state. tearDown releases any
 * held body, closes the host, stops the server and clears the manager's static playlist, so no
 * list carries into the next test.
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
import android.view.ContextMenu;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Podcast 39973's list and episode screens, with the services run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39973ScreensTest {
    /**
     * Package prefix joined with a suffix to build names the app uses, as in P +
     * "SoundBoardActivity" for a preferences file and P + "extra.TRACK_INDEX" for an intent extra.
     */
    private static final String P = "com.mivorio.dev603083.app843183.";

    /**
     * Request path of the feed and its key in served, so putting new bytes under it changes what
     * the next fetch of the feed returns.
     */
    private static final String FEED = "/Podcast39973/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Bodies by request path, served ahead of the files on disk; the handler reads it on the
     * server's thread, and a put from the test takes effect on the next request.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    /**
     * Root URL of the running server, ending in a slash; it depends on the port picked at setUp
     * and is embedded in feed enclosure URLs and expected episode URIs.
     */
    private String base;
    /**
     * When non-null, every .wav response stalls after its headers until the latch is counted down;
     * volatile because the handler thread reads what the test thread sets.
     */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws Exception {
        // A loopback server of the test's own; the feed entry's stand-in server prefix is redirected to it.
        Path root = Paths.get("stubs/podcast-server");
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A served entry wins; otherwise the path, less its leading slash, is resolved under
            // stubs/podcast-server, so "/Podcast39973/episode1.wav" reads
            // stubs/podcast-server/Podcast39973/episode1.wav.
            byte[] body = served.containsKey(path) ? served.get(path) : Files.readAllBytes(root.resolve(path.substring(1)));
            // The full length is announced before any body byte is written, so a client sees the
            // download start even while the body is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only audio is held, and only after the headers are out; the feed is never held,
                // so loading the list is not stalled while a download test holds a body.
                if (hold != null && path.endsWith(".wav"))
                    await(hold);
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.redirect("http://127.0.0.1:8765/", base);
        // Built only after base is set, because each enclosure URL embeds it; with this feed the
        // list shows two rows, Welcome and then Episode 1.
        served.put(FEED, feedWith("Episode 1"));
    }

    @After
    public void tearDown() {
        // Releases a handler still blocked on hold, so its thread returns before the server is
        // stopped.
        if (hold != null)
            hold.countDown();
        host.close();
        // Null when setUp failed before the server was created.
        if (server != null)
            server.stop(0);
        // The manager's list outlives a test in this JVM too.
        Podcast39973_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void stoppingTheScreenMidCacheSyncLeavesTheSyncItsServices() throws Exception {
        ActivityController<Podcast39973> controller = launchList();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Two rows means the feed's single episode has been added after Welcome.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        AudioService player = host.service(AudioService.class);
        select(controller.get(), 0, 15);
        waitUntil(player::isPlaying);
        // The check itself is done by host.stopDuringCacheSync with the URI of the playing item;
        // the test passes only when it returns true.
        assertTrue(host.stopDuringCacheSync(controller, player.getCurrentItem().uri));
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        ActivityController<Podcast39973> controller = launchList();
        Callable<Boolean> shown = () -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount() == 2;
        waitUntil(shown);
        // The manager reports a load still running when the screen is recreated.
        app.getSharedPreferences("com.mivorio.dev603083.app843183.Podcast39973.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // shown calls controller.get() each time, so after recreate() it checks the new activity
        // instance, not the old one.
        waitUntil(shown);
    }

    @Test
    public void listOpensWithTitleAndEpisodesThenRefreshGrowsItAndSavedListComesBack() throws Exception {
        ActivityController<Podcast39973> controller = launchList();
        Podcast39973 list = controller.get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // The toolbar must carry the string resource, not the feed's channel title.
        assertEquals(app.getString(R.string.Podcast39973_activity_title), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Welcome", rowText(rows, 0, R.id.episode_title));
        assertEquals("Episode 1", rowText(rows, 1, R.id.episode_title));

        // Refresh fetches the feed again, which now has a second episode.
        served.put(FEED, feedWith("Episode 2", "Episode 1"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Three rows: Welcome plus the two feed items, kept in feed order after Welcome, so
        // Episode 2 lands at position 1 and Episode 1 at position 2.
        waitUntil(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("Episode 2", rowText(rows, 1, R.id.episode_title));
        // The screen is destroyed only after the list file exists, and the test then waits until
        // the manager stops saving or expanding, so the relaunch finds the file written.
        waitUntil(() -> app.getFileStreamPath("Podcast39973_playlist.json").exists());
        controller.pause().stop().destroy();
        waitUntil(() -> !Podcast39973_PlaylistManager.isSavingOrExpanding(list));

        // A new start reads the saved list: the feed is unreadable now, and nothing is fetched.
        Podcast39973_PlaylistManager.setCurrentPlaylist(null);
        served.put(FEED, "not a feed".getBytes());
        RecyclerView again = launchList().get().findViewById(R.id.recycler);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 3);
        assertEquals("Episode 1", rowText(again, 2, R.id.episode_title));
    }

    @Test
    public void tappingEpisodeOpensItsScreenWithDetails() throws Exception {
        // Row 1 is the feed's Episode 1, whose description feedWith builds as "About Episode 1".
        Podcast39973_Episode episode = openEpisode(1);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("About Episode 1", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsTheBundledEpisode() throws Exception {
        Podcast39973 list = openList();
        AudioService audio = host.service(AudioService.class);
        select(list, 0, 15);
        waitUntil(audio::isPlaying);
        // The Welcome row's item is the bare name welcome.wav, not a URL under base as the feed
        // episodes are.
        assertEquals("welcome.wav", audio.getCurrentItem().uri);
        // Advances the main looper clock by 1.5 s, so the playback position can pass 1000 before
        // the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        select(list, 0, 16);
        waitUntil(audio::isPaused);
        assertTrue(audio.getPosition() >= 1000);
        select(list, 0, 18);
        waitUntil(() -> audio.getPosition() == 0);
        select(list, 0, 17);
        waitUntil(audio::isStopped);
    }

    @Test
    public void contextMenuStreamsDownloadsCancelsDeletesAndShares() throws Exception {
        Podcast39973 list = openList();
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Expected URI of Episode 1 as feedWith builds it: "Episode 1" becomes episode1.wav under
        // Podcast39973/ on base.
        String uri = base + "Podcast39973/episode1.wav";
        select(list, 1, 14);
        waitUntil(() -> audio.isPlaying() && audio.isStreaming());
        assertEquals(uri, audio.getCurrentItem().uri);
        select(list, 1, 17);
        waitUntil(audio::isStopped);

        // Each download is followed by a delete, so every later step starts with the episode not
        // cached.
        select(list, 1, 12);
        waitUntil(() -> cache.isDownloaded(uri));
        select(list, 1, 19);
        waitUntil(() -> !cache.isDownloaded(uri));

        // The next selection must leave the episode both playing from cache and downloaded;
        // playback is stopped before the delete that follows.
        select(list, 1, 11);
        waitUntil(() -> audio.isPlaying() && audio.isPlayingFromCache());
        assertTrue(cache.isDownloaded(uri));
        select(list, 1, 17);
        select(list, 1, 19);
        waitUntil(() -> !cache.isDownloaded(uri));

        // A download held back by the server can be cancelled while it runs.
        hold = new CountDownLatch(1);
        select(list, 1, 12);
        waitUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        select(list, 1, 13);
        hold.countDown(); // the cancel has reached the downloader: let the held episode's data flow
        // hold stays set after this; tearDown counts it down again, which has no effect on a latch
        // already at zero.
        waitUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);

        select(list, 1, 4);
        // Pops the intent the share item started; the list itself records it instead of a real
        // chooser opening.
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackSharesRepeatsStopsAndOpensPreferences() throws Exception {
        Podcast39973 list = openList();
        AudioService audio = host.service(AudioService.class);
        select(list, 0, 15);
        waitUntil(audio::isPlaying);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39973_Episode.class.getName(), current.getComponent().getClassName());
        // The Welcome row is track 0, the one playing.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.share);
        // Sharing from the options menu names the playing item, here welcome.wav.
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("welcome.wav"));

        // ids and modes pair by index; each click must set both the live playlist's repeat mode
        // and the saved REPEAT_MODE to that enum's name, and the "" default makes a missing value
        // fail the equality.
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(list).clickMenuItem(ids[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        }

        shadowOf(list).clickMenuItem(R.id.stop);
        waitUntil(audio::isStopped);
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlBarMovesPlaysPausesStopsAndRepeats() throws Exception {
        // The whole check is done by host.useControlBar on the opened list.
        host.useControlBar(openList());
    }

    @Test
    public void finishedDownloadKeepsTheResumePointWhileAnotherEpisodePlays() throws Exception {
        Podcast39973 list = openList();
        AudioService audio = host.service(AudioService.class);
        select(list, 0, 15);
        waitUntil(audio::isPlaying);
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Called only for its measure and layout, which bind row 1's view holder before it is
        // clicked; the text is ignored.
        rowText(rows, 1, R.id.episode_title);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Podcast39973_Episode episode = host.open(Robolectric.buildActivity(Podcast39973_Episode.class, shadowOf(list).getNextStartedActivity())).get();
        waitUntil(() -> true);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "Podcast39973/episode1.wav";
        TextView status = episode.findViewById(R.id.status_text);
        // Seeds a progress of 30000 for Episode 1 while Welcome plays; the final assertion
        // requires the finished download to leave it at 30000.
        cache.setProgress(uri, 30000);
        shadowOf(episode).clickMenuItem(R.id.download);
        // getLabel(episode) gives the text shown for DOWNLOADED, and contentEquals compares it
        // with the CharSequence held by the status view.
        waitUntil(() -> cache.isDownloaded(uri) && CacheItem.CacheState.DOWNLOADED.getLabel(episode).contentEquals(status.getText()));
        assertEquals(30000, cache.getProgress(uri));
    }

    @Test
    public void trackChangeOfAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
        Podcast39973_Episode episode = openEpisode(1);
        AudioService audio = host.service(AudioService.class);
        // A single remote item of another podcast's playlist; playing it must leave the open
        // episode screen on Episode 1.
        Playlist other = new Playlist("Podcast34391/other", "Podcast34391");
        other.addItem(new AudioItem(base + "other.wav", "Other", "", AudioItem.TrackType.REMOTE));
        audio.setPlaylist(other);
        // The play intent goes straight to the service, with the track index under P +
        // "extra.TRACK_INDEX".
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
        waitUntil(audio::isPlaying);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void episodeScreenDownloadsPlaysSeeksPausesRewindsStopsSharesAndDeletes() throws Exception {
        Podcast39973_Episode episode = openEpisode(1);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "Podcast39973/episode1.wav";
        TextView status = episode.findViewById(R.id.status_text);

        shadowOf(episode).clickMenuItem(R.id.download);
        waitUntil(() -> cache.isDownloaded(uri));
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.bytesToProgress(2444), progress.getMax());
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), status.getText().toString());
        // After the download, the toolbar menu must offer delete.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        episode.findViewById(R.id.play).performClick();
        waitUntil(() -> audio.isPlaying() && audio.isPlayingFromCache());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Fires the listener as a user drag would (fromUser true) at 3000; the position and the
        // "0:03" current-time text show that the bar works in milliseconds, shown as m:ss.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        waitUntil(() -> audio.getPosition() >= 3000);
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
        episode.findViewById(R.id.pause).performClick();
        waitUntil(audio::isPaused);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        waitUntil(() -> audio.getPosition() == 0);

        // Another episode shown; "go to current track" comes back to the playing one.
        episode.onNewIntent(new Intent(episode, Podcast39973_Episode.class).putExtra("TRACK_INDEX", 0));
        waitUntil(() -> true);
        assertEquals("Welcome", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // Goto current track comes back to Episode 1, the item the service still holds while
        // paused.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        waitUntil(() -> true);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        shadowOf(episode).clickMenuItem(R.id.share);
        // The share text from the episode screen holds the episode's URI.
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(uri));
        shadowOf(episode).clickMenuItem(R.id.stop);
        waitUntil(audio::isStopped);
        shadowOf(episode).clickMenuItem(R.id.delete);
        waitUntil(() -> !cache.isDownloaded(uri));
    }

    /** Opens the row's context menu as a long press would and picks the item of the group. */
    private void select(Podcast39973 list, int row, int group) throws Exception {
        // RoboMenu collects the items the screen adds; it is not a ContextMenu, so a proxy stands
        // between it and the screen.
        RoboMenu menu = new RoboMenu(list);
        // Every ContextMenu call is forwarded by reflection to the RoboMenu method of the same
        // name, except setHeader* calls, which return the proxy so chained calls keep working with
        // no header kept.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
        list.onCreateEpisodeContextMenu(contextMenu, row);
        // The first item whose group id equals group is picked; if none matches, the
        // AssertionError names both the group and the row.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                // Lets the selection's work run before the caller checks any state.
                waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " for row " + row);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Podcast39973> launchList() throws Exception {
        // host.launch returns a controller of unchecked type, so it is cast to the list activity.
        return (ActivityController<Podcast39973>) host.launch("Podcast39973");
    }

    private Podcast39973 openList() throws Exception {
        Podcast39973 list = launchList().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Two rows: Welcome and the feed's Episode 1.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        return list;
    }

    private Podcast39973_Episode openEpisode(int index) throws Exception {
        Podcast39973 list = openList();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Measure and layout bind the holder at index, so findViewHolderForAdapterPosition below
        // is not null.
        rowText(rows, index, R.id.episode_title);
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39973_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        // The intent the list started is replayed into a built episode activity; setup() takes it
        // through create, start and resume.
        Podcast39973_Episode episode = Robolectric.buildActivity(Podcast39973_Episode.class, intent).setup().get();
        waitUntil(() -> true);
        return episode;
    }

    /**
     * Builds an RSS 2.0 feed with one item per title, in the given order: the description is
     * "About " + title and the enclosure is base + "Podcast39973/" + file, so "Episode 2" points
     * at episode2.wav.
     */
    private byte[] feedWith(String... titles) {
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Podcast 39973</title>");
        for (String title : titles) {
            String file = title.replace(" ", "").toLowerCase() + ".wav";
            feed.append("<item><title>").append(title).append("</title><description>About ").append(title)
                    .append("</description><enclosure url=\"").append(base).append("Podcast39973/")
                    .append(file).append("\" type=\"audio/wav\"/></item>");
        }
        return feed.append("</channel></rss>").toString().getBytes();
    }

    /**
     * Every wait in the test goes through host.settle, with a limit of 20000 and the condition to
     * meet.
     */
    private void waitUntil(Callable<Boolean> done) throws Exception {
        host.settle(20000, done);
    }

    /**
     * Waits at most 20 seconds; on timeout it returns normally and the held body is written
     * anyway, while an interrupt fails the test.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Measures and lays out at an exact 1080×1920, so the RecyclerView binds holders for the rows
     * that fit; it then returns the text of view id in the row at position.
     */
    private static String rowText(RecyclerView rows, int position, int id) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeScreenStartsATrackWithNoSavedPositionAtZero() throws Exception {
        // Index 0 opens the Welcome episode.
        Podcast39973_Episode episode = openEpisode(0);
        AudioService audio = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        waitUntil(audio::isPlaying);
        episode.findViewById(R.id.pause).performClick();
        waitUntil(audio::isPaused);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Sets the bar and fires the listener at 20000 on the paused Welcome track, as a user drag
        // would.
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        // Switching to Episode 1, which has no saved position, must reset the bar to 0 and the
        // current time to "0:00" rather than keep 20000.
        episode.onNewIntent(new Intent(episode, Podcast39973_Episode.class).putExtra("TRACK_INDEX", 1));
        waitUntil(() -> true);
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }
}
