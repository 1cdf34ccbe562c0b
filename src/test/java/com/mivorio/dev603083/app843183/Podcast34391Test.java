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
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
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
    private int startId;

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
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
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

        Podcast34391 again = Robolectric.buildActivity(Podcast34391.class).setup().get();
        settle(() -> text(again.getWindow().getDecorView()).contains("Episode 1"));
    }

    /** Opens the list as the launcher does and waits for its episodes. */
    private Podcast34391 openList() throws Exception {
        Podcast34391 list = Robolectric.buildActivity(Podcast34391.class).setup().get();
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
