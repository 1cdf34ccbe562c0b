package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Podcast 39974's list and episode screens as a user drives them. The test plays Android's part:
 * started services get their intents, bound ones their binders, and the feed entry is served by a
 * loopback server started here.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39974Test {

    private static final String FEED_ENTRY = "http://127.0.0.1:8765/Podcast39974/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private int startId;
    private volatile java.util.concurrent.CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            String feed = "<rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode one</title><description>The first one</description>"
                    + "<pubDate>Mon, 06 Jan 2025 08:00:00 +0000</pubDate><itunes:duration>1:05</itunes:duration>"
                    + "<enclosure url=\"" + base + "/one.wav\" type=\"audio/wav\"/></item>"
                    + "<item><title>Episode two</title><enclosure url=\"" + base + "/two.wav\" type=\"audio/wav\"/></item>"
                    + "</channel></rss>";
            reply(exchange, 200, "application/rss+xml", feed.getBytes("UTF-8"));
        });
        server.createContext("/one.wav", exchange -> {
            java.util.concurrent.CountDownLatch wait = gate;
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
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
        server.createContext("/two.wav", exchange -> reply(exchange, 200, "audio/wav", new byte[1000]));
        server.start();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        bindable(AudioService.class, "com.mivorio.dev603083.app843183.audio.action.START",
                "com.mivorio.dev603083.app843183.audio.action.PLAY");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Static state outlives the test's application: the broadcast manager would still hold
        // this test's screens, the registry this test's cache maps.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByKey", null);
        Podcast39974_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listOpensExpandsRefreshesAndComesBackSaved() throws Exception {
        ActivityController<Podcast39974> controller = Robolectric.buildActivity(Podcast39974.class).setup();
        Podcast39974 list = controller.get();
        assertEquals("Podcast 39974", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        settle(() -> text(list).contains("Episode two"));
        String shown = text(list);
        assertTrue(shown, shown.contains("Welcome") && shown.contains("Episode one"));
        assertEquals(1, feedRequests.get());

        // Refresh from the options menu fetches the feed again.
        shadowOf(list).clickMenuItem(R.id.refresh);
        settle(() -> feedRequests.get() == 2 && text(list).contains("Episode two")
                && Podcast39974_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);

        // Leaving saves the list; a new screen loads it back without asking the feed.
        controller.pause().stop().destroy();
        settle(() -> new File(app.getFilesDir(), "Podcast39974_playlist.json").exists());
        Podcast39974_PlaylistManager.setCurrentPlaylist(null);
        Podcast39974 again = Robolectric.buildActivity(Podcast39974.class).setup().get();
        settle(() -> text(again).contains("Episode two"));
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithDetails() throws Exception {
        Podcast39974 list = openList();
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39974_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39974_Episode episode = Robolectric.buildActivity(Podcast39974_Episode.class, intent).setup().get();
        settle(() -> text(episode).contains("The first one"));
        String shown = text(episode);
        assertTrue(shown, shown.contains("Episode one") && shown.contains("1:05"));
        assertEquals("Podcast 39974", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void contextMenuPlaysStreamsDownloadsDeletesAndShares() throws Exception {
        Podcast39974 list = openList();
        AudioService player = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        String one = base + "/one.wav", two = base + "/two.wav";

        choose(list, 0, R.string.audio_context_menu_play);
        settle(() -> player.isPlaying() && player.trackIndex == 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        choose(list, 0, R.string.audio_context_menu_pause);
        settle(() -> player.isPaused());
        assertTrue(player.getPosition() > 0);
        choose(list, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getPosition());
        choose(list, 0, R.string.audio_context_menu_stop);
        settle(() -> player.isStopped());

        choose(list, 1, R.string.audio_context_menu_stream);
        settle(() -> player.isPlaying() && one.equals(player.getCurrentItem().uri) && player.isStreaming());
        choose(list, 1, R.string.audio_context_menu_stop);
        settle(() -> player.isStopped());

        choose(list, 2, R.string.audio_context_menu_download);
        settle(() -> cache.isDownloaded(two));
        choose(list, 2, R.string.audio_context_menu_delete);
        settle(() -> !cache.isDownloaded(two));

        gate = new java.util.concurrent.CountDownLatch(1);
        choose(list, 1, R.string.audio_context_menu_download);
        settle(() -> cache.getStatus(one) == CacheItem.CacheState.DOWNLOADING);
        choose(list, 1, R.string.audio_context_menu_cancel_download);
        gate.countDown();
        settle(() -> cache.getStatus(one) != CacheItem.CacheState.DOWNLOADING);
        assertTrue(!cache.isDownloaded(one));
        gate = null;

        choose(list, 1, R.string.audio_context_menu_download_and_play);
        settle(() -> cache.isDownloaded(one) && player.isPlaying() && player.trackIndex == 1 && !player.isStreaming());

        choose(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode one"));
    }

    @Test
    public void optionsMenuStopsRepeatsGoesToTrackSharesAndOpensPreferences() throws Exception {
        Podcast39974 list = openList();
        AudioService player = service(AudioService.class);
        choose(list, 0, R.string.audio_context_menu_play);
        settle(() -> player.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39974_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("welcome.wav"));

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());
    }

    @Test
    public void episodeScreenPlaysSeeksDownloadsDeletesSharesAndShowsStatus() throws Exception {
        Podcast39974 list = openList();
        AudioService player = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        String one = base + "/one.wav";
        row(list, 1).performClick();
        Podcast39974_Episode episode = Robolectric.buildActivity(Podcast39974_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        settle(() -> text(episode).contains("Episode one"));
        TextView status = (TextView) episode.findViewById(R.id.status_text);

        episode.findViewById(R.id.play).performClick();
        settle(() -> player.isPlaying() && player.trackIndex == 1 && player.isStreaming()
                && status.getText().toString().equals("Playing"));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        settle(() -> player.getPosition() >= 20000);
        assertEquals("0:20", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        settle(() -> player.getPosition() < 20000);
        episode.findViewById(R.id.pause).performClick();
        settle(() -> player.isPaused() && status.getText().toString().equals("Paused"));
        shadowOf(episode).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());

        // Download with progress: the server holds the file back after its first bytes.
        gate = new java.util.concurrent.CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        settle(() -> status.getText().toString().startsWith("Downloading"));
        gate.countDown();
        settle(() -> cache.isDownloaded(one) && status.getText().toString().equals("Downloaded"));
        gate = null;
        episode.findViewById(R.id.play).performClick();
        settle(() -> player.isPlaying() && player.isPlayingFromCache());

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode one"));

        shadowOf(episode).clickMenuItem(R.id.delete);
        settle(() -> !cache.isDownloaded(one));

        // Go to current track: the list's current track (1) is shown again after moving away.
        episode.onNewIntent(new Intent(episode, Podcast39974_Episode.class).putExtra("TRACK_INDEX", 2));
        settle(() -> text(episode).contains("Episode two"));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        settle(() -> text(episode).contains("Episode one"));
    }

    // ---- the test's share of Android ----

    private Podcast39974 openList() throws Exception {
        Podcast39974 list = Robolectric.buildActivity(Podcast39974.class).setup().get();
        settle(() -> text(list).contains("Episode two"));
        return list;
    }

    private static View row(Podcast39974 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu and picks the entry with this title. */
    private void choose(Podcast39974 list, int position, int title) throws Exception {
        settle(() -> true);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                settle(() -> true);
                return;
            }
            titles.append(menu.getItem(i).getTitle()).append("; ");
        }
        throw new AssertionError(list.getString(title) + " not in " + titles);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Binding the service with one of these actions gives its binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** The one instance of a service; its resources give the feed entry this test's server. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).get();
            final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                    app.getResources().getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = super.getStringArray(id).clone();
                    for (int i = 0; i < array.length; i++)
                        array[i] = array[i].replace(FEED_ENTRY, base + "/feed.xml");
                    return array;
                }
            };
            ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
            service.onCreate();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs the main looper and the started services until done, or fails after 10 s. */
    private void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getAction() == null && started.getComponent().getClassName().endsWith(".AudioCacheService"))
                    continue; // Robolectric's record of AudioService binding the cache, not a start
                service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(started, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call())
                return;
            assertTrue("not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
