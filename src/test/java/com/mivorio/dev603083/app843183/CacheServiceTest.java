/*
 * Tests the download cache services against a real HTTP server on a loopback port and runs them
 * the way the system would. Start requests queued on the shadow application are taken off and
 * started by runStartedServices. waitUntil repeats that, idles the main looper and sleeps briefly
 * until a condition holds, because downloads finish on other threads. One local receiver records
 * cache, saver and ringtone broadcasts; a second only counts cache loader replies, so bind can
 * wait until the cache file has been read. Each test must obtain its cache through bind before
 * calling it. tearDown unregisters both receivers, destroys every bound controller, lets any held
 * slow response finish and stops the server.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;


import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache jobs, driven the way the system runs the services. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private static final String P = "com.mivorio.dev603083.app843183.";
    /**
     * The body served for /ep1.mp3, compared byte for byte with the ringtone copy.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a second start request reaches the same live instance
     * instead of creating another.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Gate on which the /slow.mp3 handler blocks. The cancel test and tearDown count it down, so a
     * server thread waits at most 20 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every controller built through bind, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Only counted, never inspected; bind compares it before and after a switchFile.
     */
    private int loaderReplies;
    private final BroadcastReceiver loaderRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loaderReplies++;
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted, which the ringtone test needs because its copy
        // lands in the public notifications directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null under the shared name starts each test with no cache map kept in memory
        // from an earlier one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep1.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            // A full progress step (2 MiB), then the rest only once the test lets it go.
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 10 bytes more than is sent up front, so the download stays
            // unfinished until release opens.
            ex.sendResponseHeaders(200, 2 * 1024 * 1024 + 10);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[2 * 1024 * 1024]);
            out.flush();
            try {
                // Any failure while waiting or writing is dropped so the exchange is always
                // closed.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[10]);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "CANCELLED",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Any of the three loader replies counts, including FILE_NOT_FOUND and ERROR, so bind also
        // returns when no cache file exists yet.
        IntentFilter loaderFilter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        loaderFilter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        loaderFilter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(loaderRecorder, loaderFilter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: take every receiver out of it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(loaderRecorder);
        for (ServiceController<AudioCacheService> controller : caches) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadThroughBoundServiceThenAlreadyInCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService cache = bind(controller);
        String uri = base + "/ep1.mp3";
        // Progress set before the download must survive it: 1234 is still read back after
        // DOWNLOADED.
        cache.setProgress(uri, 1234);

        assertTrue(cache.download(uri, false));
        Intent done = await("DOWNLOADED");

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertEquals(1234, cache.getProgress(uri));
        assertTrue(cache.isDownloaded(uri));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.exists());
        assertEquals(file.getAbsolutePath(), cache.getFilePath(uri));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a downloaded URI answers ALREADY_IN_CACHE and must leave the
        // service out of the foreground.
        assertTrue(cache.download(uri, false));
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesServiceRestart() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService cache = bind(controller);
        // Destroying the service must save the map (SAVED). After the in-memory map is wiped, a
        // freshly bound service has to read these states and the progress of 42 back from the
        // file.
        cache.setInCache("http://a/1.mp3", true);
        cache.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.setProgressAndStatus("http://a/2.mp3", 42, CacheItem.CacheState.QUEUED);

        controller.destroy();
        await("SAVED");
        // A new process: nothing left in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        broadcasts.clear();

        AudioCacheService restarted = bind(Robolectric.buildService(AudioCacheService.class));
        assertTrue(restarted.isDownloaded("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getStatus("http://a/2.mp3"));
        assertEquals(42, restarted.getProgress("http://a/2.mp3"));
    }

    @Test
    public void perScreenCacheFileIsMergedThenDeleted() throws Exception {
        File screenFile = app.getFileStreamPath("Podcast34391_cache.dat");
        // A per-screen file in the same JSON shape, keyed by URI with state and progress.
        Files.write(screenFile.toPath(),
                "{\"http://a/3.mp3\":{\"state\":\"QUEUED\",\"progress\":7}}".getBytes(StandardCharsets.UTF_8));
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        cache.setStatus("http://a/4.mp3", CacheItem.CacheState.READY);

        // Merging must announce the file name in LOADED and delete the screen file. Entries
        // already in the map, such as 4.mp3, are kept beside the merged ones.
        cache.mergeFile("Podcast34391_cache.dat");
        assertEquals("Podcast34391_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        waitUntil(() -> !screenFile.exists());

        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://a/3.mp3"));
        assertEquals(7, cache.getProgress("http://a/3.mp3"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus("http://a/4.mp3"));
        // The saved shared file must hold both the merged entry and the existing one.
        AudioCacheService.requestSaveCache(app, cache);
        await("SAVED");
        JSONObject shared = new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(shared.has("http://a/3.mp3") && shared.has("http://a/4.mp3"));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/ep1.mp3";
        cache.download(uri, false);
        File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", uri);
        // The DELETE command is delivered straight to onStartCommand with start id 2, the first
        // having come from bind.
        cache.onStartCommand(delete, 0, 2);

        assertEquals(uri, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelStopsRunningDownload() {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/slow.mp3";
        cache.download(uri, false);
        // DOWNLOADING means the slow handler has sent its 2 MiB and is now blocked on release.
        waitUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        String path = cache.getFilePath(uri);

        cache.cancelDownload(uri);
        // Delivers the cancel request queued by cancelDownload before the second download is
        // queued and the slow body released.
        runStartedServices();
        // Queued behind the cancel: it still runs, and once it is done the cancel has been dealt with.
        cache.download(base + "/ep1.mp3", false);
        release.countDown();

        // The cancelled file is deleted, its state is CANCELLED, and the service leaves the
        // foreground once both jobs end.
        awaitFor("CANCELLED", uri);
        awaitFor("DOWNLOADED", base + "/ep1.mp3");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The cancel request itself is no download: no error follows it.
        for (Intent error : received("ERROR")) {
            assertFalse(uri.equals(error.getStringExtra(P + "extra.FROM_URI")));
        }
    }

    @Test
    public void notFoundEndsInErrorWithMessage() {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/missing.mp3";
        // No context serves /missing.mp3, so the server answers 404, and the error message must
        // mention that code.
        cache.download(uri, false);

        Intent error = awaitFor("ERROR", uri);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void setRingtoneServiceSetsDownloadedItemAsNotificationSound() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/ep1.mp3";
        cache.download(uri, false);
        await("DOWNLOADED");

        // The stub is registered under the "media" authority, so the MediaStore URIs the ringtone
        // service writes to reach it.
        MediaStoreStub media = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Episode 1", "", AudioItem.TrackType.REMOTE));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Podcast34391");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        await("RINGTONE_SET");

        // The inserted row must become the default notification sound, flagged IS_NOTIFICATION,
        // with its DATA pointing at a copy of the download in the public notifications directory.
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Boolean.TRUE, media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        File copy = new File(media.values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(copy.toPath())));
    }

    /** The device's media store, as far as SetRingtoneService uses it: one inserted row. */
    public static class MediaStoreStub extends ContentProvider {
        Uri inserted;
        ContentValues values;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            inserted = ContentUris.withAppendedId(uri, 1);
            return inserted;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    // --- driving the services as the system would ---

    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Creates the service, sends it START, then reaches the instance through the binder's
        // serviceRef. The reply count is read before switchFile so only a reply to this switch
        // ends the wait.
        caches.add(controller);
        controller.create();
        Intent start = new Intent(P + "AudioCache.action.START");
        controller.withIntent(start).startCommand(0, 1);
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        int replies = loaderReplies;
        cache.switchFile("audio_cache.dat");
        waitUntil(() -> loaderReplies > replies);
        return cache;
    }

    private boolean hasQueued() {
        return shadowOf(app).peekNextStartedService() != null;
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Pops each queued start intent, resolves its service class and creates that service once,
        // then delivers the command. The start id is the running count plus the broadcasts seen:
        // one service and three broadcasts give 4.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, running.size() + broadcasts.size());
            } catch (ClassNotFoundException e) {
                // A queued intent naming an unknown class fails the test.
                throw new AssertionError(e);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(BooleanSupplier condition) {
        // Each pass starts queued services, runs the main looper and checks the condition; it
        // fails with "timed out" after 20 s and sleeps 5 ms between passes so download threads can
        // move on.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the earliest matching broadcast.
     */
    private Intent await(String action) {
        waitUntil(() -> !received(action).isEmpty());
        return received(action).get(0);
    }

    private Intent awaitFor(String action, String uri) {
        waitUntil(() -> forUri(action, uri) != null);
        return forUri(action, uri);
    }

    private Intent forUri(String action, String uri) {
        for (Intent intent : received(action)) {
            if (uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Matching is by "." plus the suffix, so "LOADED" matches AudioCache.broadcast.LOADED but not
     * DOWNLOADED.
     */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Status broadcasts name the item in FILE, not FROM_URI, and are returned in arrival order.
     */
    private List<String> statusesOf(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }
}
