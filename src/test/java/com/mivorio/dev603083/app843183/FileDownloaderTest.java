/*
 * Runs FileDownloader as a Robolectric service against a loopback HttpServer and checks both its
 * local broadcasts and the file it writes. setUp fills a 50000-byte body and serves it as
 * audio/mpeg at /episode.mp3, serves a small HTML page at /page, and registers one receiver that
 * appends every downloader broadcast to received. Each test calls download, which sends the
 * request extras and pumps the main looper until a DOWNLOADED or ERROR broadcast arrives; the test
 * then inspects received. tearDown stops the server, and each setUp binds a newly chosen port.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extra keys and broadcast actions are these prefixes plus a suffix. They must match the
     * strings FileDownloader uses, or nothing is received and download runs into its deadline.
     */
    private static final String EXTRA = "com.mivorio.dev603083.app843183.extra.";
    private static final String BROADCAST = "com.mivorio.dev603083.app843183.FileDownloader.broadcast.";

    private final byte[] audio = new byte[50000];
    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            // The byte cast keeps only the low 8 bits, so the pattern repeats every 256 bytes; for
            // example, index 300 holds 44. A truncated or shifted file therefore fails
            // assertArrayEquals.
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which download reads back through getAddress. A
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> reply(exchange, "audio/mpeg", audio));
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category, so
        // the filter declares it alongside the five actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the whole test. received is only read on the test
        // thread, after the main looper has been idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the exact body length makes HttpServer send a Content-Length; a 0 here would
        // switch to chunked encoding. The progress test counts on the reported TOTAL_BYTES
        // equalling audio.length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts FileDownloader with the extras AudioCacheService sends and waits for its outcome. */
    private File download(String path) throws Exception {
        // The default target is a file path under the cache dir. directoryTargetIsNamedAfterTheUri
        // instead passes an existing directory.
        return download(path, new File(RuntimeEnvironment.getApplication().getCacheDir(), "Podcast34391/episode.mp3"));
    }

    private File download(String path, File to) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No context is registered for /missing, so HttpServer answers it with 404, which
        // httpErrorStatusEndsInError relies on.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Podcast34391_cache.dat");
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA + "OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        // The /page reply's type also carries a charset parameter, so the HTML test expects the
        // downloader to reject it on the media type text/html alone.
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The IntentService hands the intent to its worker thread; its broadcasts arrive on the
        // main looper.
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // The loop waits at most ten seconds for an outcome. Each round sleeps 20 ms so the worker
        // thread can progress, then idles the main looper so queued broadcasts reach the receiver.
        long deadline = SystemClock.uptimeMillis() + 10000;
        // Only DOWNLOADED or ERROR ends the wait. PROGRESS and other broadcasts are collected but
        // keep the loop going.
        while (find("DOWNLOADED") == null && find("ERROR") == null) {
            assertTrue("no outcome broadcast", SystemClock.uptimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return to;
    }

    /**
     * Returns the first matching broadcast in arrival order, or null when none matches. If several
     * broadcasts share an action, only the earliest is ever seen.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadsFileAndBroadcastsProgressAndDownloaded() throws Exception {
        File to = download("/episode.mp3");

        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
        Intent progress = find("PROGRESS");
        assertNotNull(progress);
        // find returns the first PROGRESS broadcast, so this asserts that the earliest progress
        // report already covers all 50000 bytes; a first report at, say, 8192 would fail.
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", -1));
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", -1));
        Intent downloaded = find("DOWNLOADED");
        assertNotNull(downloaded);
        // TO_PATH comes back as the absolute path of the file actually written.
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // the request's own extras come back with it
        assertEquals("Podcast34391_cache.dat", downloaded.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertNull(find("ERROR"));
    }

    @Test
    public void directoryTargetIsNamedAfterTheUri() throws Exception {
        // mkdirs makes the target an existing directory. The test expects the downloader to
        // resolve it to directory/episode.mp3, taking the name from the URI's last path segment.
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Podcast39972");
        directory.mkdirs();
        download("/episode.mp3", directory);

        File to = new File(directory, "episode.mp3");
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
        assertEquals(to.getAbsolutePath(), find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void htmlReplyEndsInErrorWithoutDownloaded() throws Exception {
        File to = download("/page");

        Intent error = find("ERROR");
        assertNotNull(error);
        // The message is compared exactly, so any change to its wording breaks this test.
        assertEquals("Unacceptable content-type.", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertNull(find("DOWNLOADED"));
        // An empty or partial file left at the target path after the rejection would fail here.
        assertFalse(to.exists());
    }

    @Test
    public void httpErrorStatusEndsInError() throws Exception {
        download("/missing");

        // Only the prefix is fixed, so any reason text after the status code passes. If no ERROR
        // arrived, find returns null and this line throws a NullPointerException instead of
        // failing an assertion.
        assertTrue(find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertNull(find("DOWNLOADED"));
    }
}
