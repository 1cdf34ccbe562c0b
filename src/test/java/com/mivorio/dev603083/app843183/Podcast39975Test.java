package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Podcast 39975's list and episode screens, driven as a user would, with the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39975Test {

    private static final String X = "com.mivorio.dev603083.app843183.";
    private static final String FEED_IN_RESOURCES = "http://127.0.0.1:8765/Podcast39975/feed.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private HttpServer server;
    private String base;
    private volatile String episodes;
    private int startId;
    private final CountDownLatch slowBody = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("slow")) {
                exchange.sendResponseHeaders(200, 40000);
                exchange.getResponseBody().write(new byte[100]);
                exchange.getResponseBody().flush();
                try {
                    slowBody.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                exchange.getResponseBody().write(new byte[39900]);
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestURI().getPath().endsWith(".xml")
                    ? ("<rss version=\"2.0\"><channel><title>Show</title>" + episodes + "</channel></rss>").getBytes("UTF-8")
                    : new byte[40000];
            exchange.getResponseHeaders().set("Content-Type", body.length == 40000 ? "audio/mpeg" : "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        episodes = item("One", "one.mp3");
        Podcast39975_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioCacheService.class, X + "AudioCache.action.START", null);
        bindable(AudioService.class, X + "audio.action.START", X + "audio.action.PLAY");
    }

    @After
    public void tearDown() {
        slowBody.countDown();
        server.stop(0);
        // Screens opened here stay registered with the shared broadcast manager: later tests get a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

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
        assertEquals("Welcome", adapter.getItem(0).title);
        assertTrue(adapter.getItem(0).isAsset());
        assertEquals("One", adapter.getItem(1).title);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAndTheListIsSavedAndComesBack() throws Exception {
        ActivityController<Podcast39975> controller = openList();
        final Podcast39975 list = controller.get();
        episodes = item("One", "one.mp3") + item("Two", "two.mp3");
        shadowOf(list).clickMenuItem(R.id.refresh);
        settle(() -> adapter(list).getItemCount() == 3);
        assertEquals("Two", adapter(list).getItem(2).title);
        controller.pause().stop().destroy();
        settle(() -> true);
        assertTrue(new java.io.File(app.getFilesDir(), "Podcast39975_playlist.json").exists());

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
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(() -> true);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39975_Episode.class.getName(), open.getComponent().getClassName());
        Podcast39975_Episode episode = openEpisode(open);
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals("About One", text(episode, R.id.description_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        assertEquals("Podcast 39975", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void contextMenuDownloadsPlaysPausesRewindsStopsAndDeletes() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioCacheService cache = service(AudioCacheService.class);
        final AudioService player = service(AudioService.class);
        final String one = base + "one.mp3";
        choose(list, 1, R.string.audio_context_menu_download);
        settle(() -> cache.isDownloaded(one));
        choose(list, 1, R.string.audio_context_menu_play);
        settle(() -> player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        choose(list, 1, R.string.audio_context_menu_pause);
        settle(() -> player.isPaused());
        player.seekTo(30000);
        choose(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getPosition());
        choose(list, 1, R.string.audio_context_menu_stop);
        settle(() -> player.isStopped());
        choose(list, 1, R.string.audio_context_menu_delete);
        settle(() -> !cache.isDownloaded(one));
    }

    @Test
    public void contextMenuStreamsDownloadsAndPlaysCancelsAndShares() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioCacheService cache = service(AudioCacheService.class);
        final AudioService player = service(AudioService.class);
        final String one = base + "one.mp3";
        choose(list, 1, R.string.audio_context_menu_stream);
        settle(() -> player.isPlaying());
        assertTrue(player.isStreaming());
        choose(list, 1, R.string.audio_context_menu_stop);
        settle(() -> player.isStopped());
        choose(list, 1, R.string.audio_context_menu_download_and_play);
        settle(() -> cache.isDownloaded(one) && player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        episodes = item("One", "one.mp3") + item("Slow", "slow.mp3");
        shadowOf(list).clickMenuItem(R.id.refresh);
        settle(() -> adapter(list).getItemCount() == 3);
        final String slow = base + "slow.mp3";
        choose(list, 2, R.string.audio_context_menu_download);
        settle(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        choose(list, 2, R.string.audio_context_menu_cancel_download);
        slowBody.countDown();
        settle(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(slow));

        choose(list, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Slow (Show, ") && share.getStringExtra(Intent.EXTRA_TEXT).contains(slow));
    }

    @Test
    public void optionsMenuRepeatsGoesToCurrentTrackSharesStopsAndOpensPreferences() throws Exception {
        final Podcast39975 list = openList().get();
        final AudioService player = service(AudioService.class);
        choose(list, 1, R.string.audio_context_menu_stream);
        settle(() -> player.isPlaying());

        for (Object[] mode : new Object[][] {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
                {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}}) {
            shadowOf(list).clickMenuItem((Integer) mode[0]);
            assertEquals(mode[1], player.getPlaylist().repeatMode);
            assertEquals(mode[1].toString(), app.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39975_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.share);
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(base + "one.mp3"));
        shadowOf(list).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsDownloadsDeletesAndShares() throws Exception {
        Podcast39975 list = openList().get();
        final AudioService player = service(AudioService.class);
        final AudioCacheService cache = service(AudioCacheService.class);
        final String one = base + "one.mp3";
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(() -> true);
        final Podcast39975_Episode episode = openEpisode(shadowOf(list).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        settle(() -> player.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(one, player.getCurrentItem().uri);
        assertEquals("Playing", text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        settle(() -> player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        settle(() -> player.getPosition() == 20000);
        assertEquals("0:20", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        settle(() -> player.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.download);
        settle(() -> cache.isDownloaded(one));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        android.widget.ProgressBar bar = (android.widget.ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(39, bar.getMax());
        assertEquals(39, bar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.delete);
        settle(() -> !cache.isDownloaded(one));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(one));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("One", text(episode, R.id.title_text));
    }

    // ---- host: plays Android's part for the screens and the services they start and bind ----

    private ActivityController<Podcast39975> openList() throws Exception {
        ActivityController<Podcast39975> controller = Robolectric.buildActivity(Podcast39975.class).setup();
        final Podcast39975 list = controller.get();
        settle(() -> adapter(list) != null && adapter(list).getItemCount() > 0);
        return controller;
    }

    private Podcast39975_Episode openEpisode(Intent intent) throws Exception {
        Podcast39975_Episode episode = Robolectric.buildActivity(Podcast39975_Episode.class, intent).setup().get();
        settle(() -> true);
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void choose(Podcast39975 list, int row, int title) throws Exception {
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ClassParameter.from(Context.class, list));
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                settle(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + list.getString(title) + " in the menu of row " + row);
    }

    private static EpisodeListAdapter adapter(Activity list) {
        return (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /** Runs the main looper and every started service until done says so (fails after 10 s). */
    private void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getAction() == null && started.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                    continue; // AudioService's bind of the cache service, recorded as a start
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

    /** The running instance of a service; the feed in its resources is this test's server's. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).get();
            final Resources res = app.getResources();
            final Resources redirected = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = super.getStringArray(id).clone();
                    for (int i = 0; i < array.length; i++)
                        array[i] = array[i].replace(FEED_IN_RESOURCES, base + "feed.xml");
                    return array;
                }
            };
            ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return redirected;
                }
            });
            service.onCreate();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }
}
