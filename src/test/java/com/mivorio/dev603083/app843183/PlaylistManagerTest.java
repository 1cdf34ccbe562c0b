/*
 * Each test reaches a manager by a class name built from a podcast number, and calls that class's
 * static setCurrentPlaylist and getCurrentPlaylist through reflection, so the same steps run
 * against all five managers. run builds a manager, swaps its base context for one whose resources
 * point the feed entry at the local server, calls onHandleIntent directly on the test thread, and
 * idles the main looper so the local broadcasts land in received. Results are read from received
 * through broadcast, and from the STATUS string each manager keeps in its own SharedPreferences
 * file through status. The current playlist is static per manager class, so each test sets it
 * before acting.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** LOAD, EXPAND and SAVE through the PlaylistManagers, with a loopback feed server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this single shared prefix, while actions and broadcasts use the per-podcast
     * prefix that prefix() builds.
     */
    private static final String EXTRA = "com.mivorio.dev603083.app843183.PlaylistManager.extra.";
    /**
     * The first item carries a description, a publication date and a 1:05 duration; the second has
     * only a title and an enclosure. This exercises parsing both with and without the optional
     * tags.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 06 Jan 2025 08:00:00 +0000</pubDate>"
            + "<itunes:duration>1:05</itunes:duration><enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Application app;
    private HttpServer server;
    private String feedUrl;
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Kept in a field so tearDown can destroy the AudioService created by the expand test. The
     * other tests leave it null.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // run substitutes this exact URL into the files array in place of the fixed feed entry.
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (audio != null)
            audio.destroy();
    }

    @Test
    public void expandFetchesFeedBroadcastsAndSavesInEveryManager() throws Exception {
        String[] podcasts = {"34391", "39972", "39973", "39974", "39975"};
        audio = Robolectric.buildService(AudioService.class).create();
        for (String podcast : podcasts) {
            received.clear();
            Playlist root = rootPlaylist(podcast);
            Class<?> manager = managerClass(podcast);
            // The expanded result is later compared with this root list through isSamePlaylist, so
            // the root must be the manager's current list before the run.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, root));
            // The player is given the same root list so the test can later check that the manager
            // replaced the player's list with the expanded one.
            audio.get().setPlaylist(root);
            Intent intent = expandIntent(podcast, feedUrl);
            intent.putExtra(EXTRA + "FILENAME", "Podcast" + podcast + "_playlist.json");
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            run(podcast, intent);

            Intent expanded = broadcast(podcast, "PLAYLIST_EXPANDED");
            assertNotNull(podcast, expanded);
            assertEquals(root.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist list = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
            assertTrue(podcast, list.isSamePlaylist(root));
            // Three items: the asset entry from the resources at index 0, followed by the two feed
            // items in feed order.
            assertEquals(3, list.size());
            assertTrue(list.getItem(0).isAsset());
            assertEquals(root.folder, list.folder);
            AudioItem one = list.getItem(1);
            assertEquals("One", one.title);
            assertEquals("http://127.0.0.1/one.mp3", one.uri);
            // The duration 1:05 is read as minutes and seconds: 1 × 60 + 5 = 65.
            assertEquals(65, one.durationSeconds);
            // album comes from the channel title, since the items carry none of their own.
            assertEquals("Show", one.album);
            assertTrue(one.isDownloadable());
            assertEquals("http://127.0.0.1/two.mp3", list.getUri(2));
            // The player holding the list gets the expanded one.
            assertEquals(podcast, 3, audio.get().getPlaylist().size());
            // With SAVE_AFTER_EXPANDING set, the final stored status is SAVED rather than an
            // expand status. The file appears in getFilesDir under the FILENAME extra.
            assertEquals(PlaylistStatus.SAVED, status(podcast));
            assertTrue(new File(app.getFilesDir(), "Podcast" + podcast + "_playlist.json").exists());
        }
    }

    /** An expand queued before a cancel reports the cancel once; the queue is kept, not destroyed. */
    @Test
    @SuppressWarnings("unchecked")
    public void cancelAnswersQueuedExpandOnceInEveryManager() throws Exception {
        for (String podcast : new String[] {"34391", "39972", "39973", "39974", "39975"}) {
            received.clear();
            ReflectionHelpers.callStaticMethod(managerClass(podcast), "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, rootPlaylist(podcast)));
            // The service is built directly instead of through run, so it keeps the real context
            // and resources. Only the queueing and cancel handling are under test.
            IntentService service = Robolectric.buildService((Class<IntentService>) managerClass(podcast)).create().get();
            // mServiceLooper is IntentService's private worker looper. Pausing it makes the jobs
            // that onStartCommand posts wait in the queue instead of running as they arrive.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).pause();
            BroadcastReceiver receiver = listen(podcast);
            // EXPAND enters the paused queue first and CANCEL second. The single ERROR expected
            // below must therefore come from the queued expand being answered as cancelled.
            service.onStartCommand(expandIntent(podcast, feedUrl), 0, 1);
            service.onStartCommand(action(podcast, "CANCEL"), 0, 2);
            // A service that stops itself is destroyed by Android, and its queued expand with it.
            assertFalse(podcast, shadowOf(service).isStoppedBySelf());
            // idle runs the queued jobs on the worker, unPause lets later messages run as they are
            // posted, and idling the main looper then delivers the broadcasts.
            shadowOf(worker).idle();
            shadowOf(worker).unPause();
            shadowOf(Looper.getMainLooper()).idle();
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            // Exactly one broadcast is expected: the cancel must not send a second ERROR of its
            // own, and the expand must not send PLAYLIST_EXPANDED.
            assertEquals(podcast, 1, received.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcast(podcast, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(podcast));
        }
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        // With the server stopped, the feed URL refuses connections, so the expand fails on the
        // fetch itself.
        server.stop(0);
        ReflectionHelpers.callStaticMethod(managerClass("34391"), "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, rootPlaylist("34391")));
        run("34391", expandIntent("34391", feedUrl));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), broadcast("34391", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status("34391"));
        assertEquals(null, broadcast("34391", "PLAYLIST_EXPANDED"));
    }

    @Test
    public void loadGivesFreshThenStaleThenNotFound() {
        Playlist saved = rootPlaylist("39973");
        // The saved list is two days old: 2 × 86400000 ms = 172800000 ms.
        saved.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Podcast39973_PlaylistManager.setCurrentPlaylist(saved);
        run("39973", action("39973", "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        // Clearing the static list before LOAD means the list that comes back can only have been
        // read from p.json.
        Podcast39973_PlaylistManager.setCurrentPlaylist(null);

        // No age check: the two-day-old list loads FRESH with its id and items.
        run("39973", action("39973", "LOAD").putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        Intent loaded = broadcast("39973", "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status("39973"));
        Playlist list = Podcast39973_PlaylistManager.getCurrentPlaylist();
        assertTrue(list.isSamePlaylist(saved));
        assertEquals(saved.size(), list.size());
        assertTrue(list.getItem(0).isSameAs(saved.getItem(0)));
        // ownerClassName coming back equal shows the field is written to the file and read back
        // from it.
        assertEquals(saved.ownerClassName, list.ownerClassName);

        // Saved again, the list keeps its expansion time, so the default max age finds it STALE.
        run("39973", action("39973", "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        // received is cleared so that broadcast finds this LOAD's result rather than the earlier
        // PLAYLIST_LOADED, because the first match wins.
        received.clear();
        // Without MAX_AGE_MILLISECS the manager's default max age applies, and the two-day age
        // exceeds it.
        run("39973", action("39973", "LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals(PlaylistStatus.STALE.name(), broadcast("39973", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // A file name that was never saved must report NOT_FOUND rather than an error.
        run("39973", action("39973", "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcast("39973", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutFilename() {
        Podcast39974_PlaylistManager.setCurrentPlaylist(rootPlaylist("39974"));
        run("39974", action("39974", "SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        assertEquals("s.json", broadcast("39974", "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A length above zero shows real content was written, not just an empty file created.
        assertTrue(new File(app.getFilesDir(), "s.json").length() > 0);
        assertEquals(PlaylistStatus.SAVED, status("39974"));

        received.clear();
        // With no FILENAME extra the save must fail and report ERROR_SAVING.
        run("39974", action("39974", "SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcast("39974", "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The stored status must move off SAVED, so the first save's SAVED is not left standing
        // after a failed save.
        assertFalse(PlaylistStatus.SAVED == status("39974"));
    }

    /** The root list a screen builds from the resources (asset entry only, no network). */
    private Playlist rootPlaylist(String podcast) {
        // The expander builds the list from the podcast's four string arrays. The path and detail
        // class name are set per podcast from its number, with the path used as given.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast" + podcast + "/podcast_playlist_843183_603083_" + podcast;
        expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast" + podcast + "_Episode";
        // If a name is missing, res passes 0 as the array id, and addTracks receives that 0
        // unchanged.
        return expander.addTracks(app, res(podcast, "files"), res(podcast, "titles"), res(podcast, "descriptions"),
                res(podcast, "types")).build();
    }

    private Intent expandIntent(String podcast, String feed) {
        // EXPAND carries the resource ids of the four arrays rather than their contents, so the
        // manager reads them through its own resources, which run swaps out.
        return action(podcast, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res(podcast, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(podcast, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(podcast, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(podcast, "types"));
    }

    private static Intent action(String podcast, String name) {
        // The intent carries only an action string. run calls onHandleIntent directly, so no
        // component is needed.
        return new Intent(prefix(podcast) + "action." + name);
    }

    private static String prefix(String podcast) {
        // The trailing dot lets callers append action., broadcast. and similar suffixes. status
        // strips the dot to get the preferences file name.
        return "com.mivorio.dev603083.app843183.Podcast" + podcast + ".PlaylistManager.";
    }

    private int res(String podcast, String kind) {
        // getIdentifier returns 0 when no array resource of that name exists.
        return app.getResources().getIdentifier("Podcast" + podcast + "_track_" + kind, "array", app.getPackageName());
    }

    private static Class<?> managerClass(String podcast) throws ClassNotFoundException {
        return Class.forName("com.mivorio.dev603083.app843183.Podcast" + podcast + "_PlaylistManager");
    }

    /**
     * Runs one job on a created manager whose resources give the feed entry this test's server,
     * and collects the manager's local broadcasts.
     */
    @SuppressWarnings("unchecked")
    private void run(String podcast, Intent intent) {
        IntentService service;
        try {
            // create runs onCreate, which sets the service up, but the job itself runs below on
            // the test thread.
            service = Robolectric.buildService((Class<IntentService>) managerClass(podcast)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final int filesId = res(podcast, "files");
        final Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Edits go to the clone, so the array that super returned is left as it was.
                String[] array = super.getStringArray(id).clone();
                // The id check sits in the loop condition, so for any other array the body never
                // runs and the array comes back unchanged.
                for (int i = 0; id == filesId && i < array.length; i++) {
                    if (array[i].startsWith("http://127.0.0.1:8765/"))
                        array[i] = feedUrl;
                }
                return array;
            }
        };
        // ContextWrapper.getResources delegates to mBase, so replacing that private field makes
        // the service see the wrapped resources. create has already set the field, so reflection
        // is needed to overwrite it.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        BroadcastReceiver receiver = listen(podcast);
        // onHandleIntent is protected, so it is invoked reflectively. Calling it directly runs the
        // whole job synchronously on the test thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers sent broadcasts through the main looper, so the receiver
        // sees nothing until the looper is idled. Unregistering afterwards stops later runs from
        // also collecting into received.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Registers a receiver that collects the manager's local broadcasts. */
    private BroadcastReceiver listen(String podcast) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are collected; any other broadcast from the manager is
        // ignored.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix(podcast) + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return receiver;
    }

    private Intent broadcast(String podcast, String name) {
        // Returns the first match in arrival order, or null when none matches.
        for (Intent intent : received) {
            if ((prefix(podcast) + "broadcast." + name).equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    private PlaylistStatus status(String podcast) {
        // Drops the trailing dot, so …Podcast34391.PlaylistManager. becomes
        // …Podcast34391.PlaylistManager, the preferences file the manager stores STATUS in.
        String name = prefix(podcast).substring(0, prefix(podcast).length() - 1);
        // When no status is stored, the default UNKNOWN goes to valueOf, which throws if
        // PlaylistStatus has no constant of that name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }
}
