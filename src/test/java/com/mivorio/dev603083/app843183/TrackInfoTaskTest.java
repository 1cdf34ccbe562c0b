/*
 * Runs StreamMetadataTask against a loopback HTTP server and AssetInfoTask against a shadowed
 * MediaMetadataRetriever, and collects every listener callback in results in arrival order.
 * Because of the executor override, the background work runs inside execute, and idling the main
 * looper then delivers the result. Each test can therefore assert as soon as fetch or idle
 * returns.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Holds TrackData and TrackInfo results as they are and errors as "code text" strings, so a
     * test can check both the kind and the order of callbacks.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamMetadataTask.DownloadListener listener = new StreamMetadataTask.DownloadListener() {
        @Override
        public void onMetadataLoaded(TrackData metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String text, int code) {
            results.add(code + " " + text);
        }
    };

    @Before
    public void setUp() throws Exception {
        // doInBackground runs on the test thread; onPostExecute waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and fetch reads the chosen one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves the given page at /7.html of the loopback server and runs the task on a stream uri there. */
    private void fetch(final int status, final String page) {
        // The handler must be in place before execute, because the request is made inside that
        // call. Only /7.html is served, so the task has to derive that path from the stream uri
        // below.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // Passing the body length sends a Content-Length, so the task reads exactly the page
            // bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        new StreamMetadataTask(listener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // Runs the onPostExecute callback queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageBecomesTrackData() {
        // The fields map by position: 12 current listeners, 1 status, 40 peak, 100 max, 9 unique,
        // 128 bitrate. Everything after the sixth comma, commas included, is the song title.
        fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, live</body></html>");

        assertEquals(1, results.size());
        TrackData data = (TrackData) results.get(0);
        assertEquals(1, data.status);
        assertEquals(12, data.currentListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(40, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Artist - Song, live", data.getSongTitle());
    }

    @Test
    public void errorPageIsReportedWithItsTextThenEmptyData() {
        fetch(404, "<html><body>Not here</body></html>");
        // A 404 gives error code -3 with the raw page as text, followed by the shared empty
        // TrackData instance.
        assertEquals("-3 <html><body>Not here</body></html>", results.get(0));
        assertSame(TrackData.empty(), results.get(1));
    }

    @Test
    public void pageWithoutStatusLineIsReportedWithItsText() {
        fetch(200, "<html><body>Server busy</body></html>");
        // A 200 page without the comma-separated line gives code -1 instead, again followed by
        // empty data.
        assertEquals("-1 <html><body>Server busy</body></html>", results.get(0));
        assertSame(TrackData.empty(), results.get(1));
    }

    @Test
    public void assetInfoTaskReturnsTheRetrieverTags() throws Exception {
        // A bundled asset is a stretch of the package file; here a stretch of a temporary file.
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow finds metadata by file descriptor, offset and length, so these must match the
        // 16 and 32 of the AssetFileDescriptor the task receives, or no tags are found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // results::add serves as the listener, so the TrackInfo lands in the same list.
        new AssetInfoTask(results::add).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("First Album", info.album);
        assertEquals("1999", info.year);
    }
}
