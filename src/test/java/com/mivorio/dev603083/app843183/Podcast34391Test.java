package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Podcast 34391's list and episode screens as a user drives them, with the app's services run
 * in the test and the podcast's feed and episode served by a loopback server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast34391Test {

    private static final String PREFIX = "com.mivorio.dev603083.app843183.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private HttpServer server;
    private String base;
    private int episodes = 1;
    private volatile boolean slow;
    private int startId;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().endsWith("feed.xml");
            StringBuilder text = new StringBuilder("<rss version=\"2.0\"><channel><title>Show</title>");
            for (int i = 1; i <= episodes; i++)
                text.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                        .append("</description><enclosure url=\"").append(base).append("/ep").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            byte[] body = feed ? text.append("</channel></rss>").toString().getBytes("UTF-8") : new byte[300000];
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && !feed && i < 100; i++)
                    Thread.sleep(100); // an episode still downloading while slow
                out.write(body);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START", null);
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (Service service : services.values())
            service.onDestroy();
        server.stop(0);
        // Screens opened here stay registered with the shared broadcast manager: later tests get a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void listOpensWithTitleAndEpisodesAndRefreshExpandsTheFeed() throws Exception {
        Podcast34391 list = openList();
        String text = text(list.getWindow().getDecorView());
        assertTrue(text, text.contains("Podcast 34391"));
        assertTrue(text, text.contains("Welcome"));
        assertTrue(text, text.contains("Episode 1"));
        assertFalse(text, text.contains("Episode 2"));

        episodes = 2;
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        settle(() -> text(list.getWindow().getDecorView()).contains("Episode 2"));
    }

    @Test
    public void savedListComesBackWithoutTheNetwork() throws Exception {
        Podcast34391 list = openList();
        File saved = new File(app.getFilesDir(), "Podcast34391_playlist.json");
        settle(saved::exists);
        list.finish();
        server.stop(0);
        Podcast34391_PlaylistManager.setCurrentPlaylist(null);

        Podcast34391 again = open(Robolectric.buildActivity(Podcast34391.class));
        settle(() -> text(again.getWindow().getDecorView()).contains("Episode 1"));
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        String text = text(episode.getWindow().getDecorView());
        assertTrue(text, text.contains("Podcast 34391"));
        assertTrue(text, text.contains("Episode 1"));
        assertTrue(text, text.contains("About 1"));
        assertTrue(text, text.contains("2 of 2"));
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsStreamsAndShares() throws Exception {
        Podcast34391 list = openList();
        AudioService player = service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        settle(player::isPlaying);
        assertEquals("welcome.wav", player.getCurrentItem().uri);
        list.onContextItemSelected(contextItem(16, 0));
        settle(player::isPaused);
        player.seekTo(5000);
        list.onContextItemSelected(contextItem(18, 0));
        settle(() -> player.getPosition() == 0);
        list.onContextItemSelected(contextItem(17, 0));
        settle(player::isStopped);

        list.onContextItemSelected(contextItem(14, 1));
        settle(() -> player.isPlaying() && player.isStreaming());
        assertEquals(base + "/ep1.mp3", player.getCurrentItem().uri);

        assertTrue(list.onContextItemSelected(contextItem(4, 1)));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1 (Show) " + base + "/ep1.mp3"));
    }

    @Test
    public void contextMenuDownloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        episodes = 2;
        Podcast34391 list = openList();
        AudioCacheService cache = service(AudioCacheService.class);
        String one = base + "/ep1.mp3";
        list.onContextItemSelected(contextItem(12, 1));
        settle(() -> cache.isDownloaded(one));
        File file = new File(cache.getFilePath(one));
        assertEquals(300000, file.length());

        list.onContextItemSelected(contextItem(19, 1));
        settle(() -> !cache.isDownloaded(one) && !file.exists());

        String two = base + "/ep2.mp3";
        slow = true;
        list.onContextItemSelected(contextItem(12, 2));
        settle(() -> cache.getStatus(two) == CacheItem.CacheState.DOWNLOADING);
        list.onContextItemSelected(contextItem(13, 2));
        settle(() -> cache.getStatus(two) == CacheItem.CacheState.CANCELLED);
        slow = false;
        assertFalse(cache.isDownloaded(two));

        AudioService player = service(AudioService.class);
        list.onContextItemSelected(contextItem(11, 1));
        settle(() -> cache.isDownloaded(one) && player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertTrue(player.isPlayingFromCache());
    }

    @Test
    public void optionsMenuRepeatsGoesToCurrentTrackSharesStopsAndOpensPreferences() throws Exception {
        Podcast34391 list = openList();
        AudioService player = service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 1));
        settle(player::isPlaying);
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
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to ") && shared.endsWith(base + "/ep1.mp3"));

        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        settle(player::isStopped);

        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenGoesToCurrentTrackPlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast34391 list = openList();
        AudioService player = service(AudioService.class);
        list.onContextItemSelected(contextItem(15, 0));
        settle(player::isPlaying);
        list.onContextItemSelected(contextItem(17, 0));
        settle(player::isStopped);

        Podcast34391_Episode episode = openEpisode(list, 1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        settle(() -> text(episode.getWindow().getDecorView()).contains("A short welcome"));
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertTrue(episode.findViewById(R.id.play).performClick());
        settle(() -> player.isPlaying() && "Playing".contentEquals(status.getText()));
        assertTrue(episode.findViewById(R.id.pause).performClick());
        settle(() -> player.isPaused() && "Paused".contentEquals(status.getText()));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        settle(() -> player.getPosition() == 20000);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        settle(() -> player.getPosition() == 0 && bar.getProgress() == 0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        settle(player::isStopped);
    }

    @Test
    public void episodeScreenDownloadsWithProgressSharesAndDeletes() throws Exception {
        Podcast34391_Episode episode = openEpisode(openList(), 1);
        AudioCacheService cache = service(AudioCacheService.class);
        String one = base + "/ep1.mp3";
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        settle(() -> cache.isDownloaded(one) && "Downloaded".contentEquals(status.getText()));
        assertEquals(TimeFormatter.bytesToProgress(300000), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Episode 1") && shared.endsWith(one));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        settle(() -> !cache.isDownloaded(one) && !new File(cache.getFilePath(one)).exists());
    }

    /** Taps the row at position in the list and opens the episode screen it starts. */
    private Podcast34391_Episode openEpisode(Podcast34391 list, int position) throws Exception {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(rows.findViewHolderForAdapterPosition(position).itemView.performClick());
        settle(() -> true);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34391_Episode.class.getName(), started.getComponent().getClassName());
        Podcast34391_Episode episode = open(Robolectric.buildActivity(Podcast34391_Episode.class, started));
        settle(() -> text(episode.getWindow().getDecorView()).contains("About " + position));
        return episode;
    }

    private <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /** Opens the list as the launcher does and waits for its episodes. */
    private Podcast34391 openList() throws Exception {
        Podcast34391 list = open(Robolectric.buildActivity(Podcast34391.class));
        settle(() -> text(list.getWindow().getDecorView()).contains("Episode 1"));
        return list;
    }

    /** Runs the main looper and the services started meanwhile until done, or fails after 10 s. */
    private void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getAction() == null && started.getComponent().getClassName().endsWith(".AudioCacheService"))
                    continue; // the player's bind, recorded as a start
                service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(started, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached in 10 s");
            Thread.sleep(20);
        }
    }

    /** The one running instance of a service; its feed url points at this test's server. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).get();
            final Resources res = app.getResources();
            final Resources resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = super.getStringArray(id).clone();
                    for (int i = 0; i < array.length; i++)
                        array[i] = array[i].replace("http://127.0.0.1:8765/Podcast34391", base);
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

    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The text of the visible views under view, one a line. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
