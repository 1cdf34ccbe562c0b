/*
 * Runs queued download requests one at a time on the IntentService worker thread. onHandleIntent
 * reads the request extras. downloadFile picks the target file, holds a Wi-Fi lock and streams the
 * body through DownloadUtils. Progress and outcome go out as local broadcasts (DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the request's original extras.
 * Cancellation is shared state: onStartCommand runs on the main thread, checks a CANCEL intent
 * against the current downloadUri and timestamp, and sets both the service flag and the reporter's
 * flag. onProgress returns those flags, and onDestroy sets them too.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, and every broadcast method uses it, so none of them can work before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download; onStartCommand and onDestroy reach the running download's
     * reporter through this field to set its cancelled flag.
     */
    ProgressReporter progressReporter;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; a CANCEL with a URI only matches the value held here.
     */
    private volatile String downloadUri;

    /**
     * Timestamp of the current request, 0 when the request carried none; onStartCommand ignores a
     * CANCEL older than it.
     */
    private volatile long timestamp;

    /**
     * Service-wide cancel flag; it is reset at the start of each request and checked after
     * downloadFile returns, to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false and it already
     * exists. Returns null when spec or path is null, or when an IOException occurred, in which
     * case ERROR has been broadcast. A directory path gets a file name guessed from the URL.
     */
    private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        File result = null;

        if (spec != null && path != null) {

            // Determine target file
            File destination = new File(path);
            if (destination.isDirectory()) {
                String fileName = URLUtil.guessFileName(spec, null, null);
                if (fileName != null) {
                    destination = new File(destination, fileName);
                }
                else {
                    // Thrown before the try block, so it produces no ERROR broadcast and
                    // propagates out of downloadFile and onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Check if the file already exists and we're not overwriting
            if (!overwrite && destination.exists()) {
                // No lock, no DOWNLOADING broadcast and no transfer happen here, yet
                // onHandleIntent still broadcasts DOWNLOADED for the returned file.
                return destination;
            }

            // Lock wifi while we download
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {

                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees the lock no
                    // matter how many acquire calls came before.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Inform subscribers that we're downloading
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    final Bundle originalExtras = originalIntent.getExtras();
                    downloadingIntent.putExtras(originalExtras);
                }
                downloadingIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", spec);
                downloadingIntent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", destination.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadingIntent);

                // Create a progress-reporter
                progressReporter = new ProgressReporter(spec, new Intent(originalIntent));
                final ProgressReporter reporter = progressReporter;

                // Start the download
                HttpURLConnection connection = DownloadUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // Rejects the response before any bytes are written. FileNotFoundException is
                    // an IOException, so the catch below broadcasts ERROR with this message.
                    if (unacceptableMimeTypes != null && DownloadUtils.hasContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadUtils.downloadToFile(connection, destination, reporter);
                }
                result = destination;

            } catch (IOException e) {
                // The failure leaves result null, which makes onHandleIntent skip the DOWNLOADED
                // broadcast.
                e.printStackTrace();

                // Inform subscribers of the error
                broadcastError(spec, e.getMessage(), originalIntent);

            } finally {

                // isHeld keeps release from being called when acquire threw or was never reached.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }

            }

        }

        return result;
    }

    /**
     * CANCELLED carries the original extras and the source URI, but no target path.
     */
    private void broadcastCancelled(String spec, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            final Bundle originalExtras = originalIntent.getExtras();
            intent.putExtras(originalExtras);
        }
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", spec);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * friendlyMessage is put as given and may be null when the exception had no message.
     */
    private void broadcastError(String spec, String friendlyMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            final Bundle originalExtras = originalIntent.getExtras();
            intent.putExtras(originalExtras);
        }
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", spec);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE", friendlyMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the service
        cancelled = true;
        // Setting both flags makes the reporter's onProgress return true, so a transfer still in
        // progress is told to stop at its next progress step.
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it passes the queue only so the service stops
        // after the last start.
        if ("com.mivorio.dev603083.app843183.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared for each request, so a cancel that matched an earlier download does not stop
        // this one.
        cancelled = false;
        this.downloadUri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the timing check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TIMESTAMP", 0);
        String to = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app843183.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.OVERWRITE", true);

        // Validate parameters
        if (downloadUri == null || to == null) {

            // downloadUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
            broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);

        }
        else {

            // Download file
            final File file = downloadFile(this.downloadUri, to, acceptHeader, unacceptableContentTypes, overwrite, intent);

            // Cancelled?
            if (cancelled) {
                // Checked before the file result, so a cancelled request reports only CANCELLED,
                // even when downloadFile returned a file.
                broadcastCancelled(downloadUri, intent);
                return;
            }

            // Inform subscribers that we've completed the download
            if (file != null) {
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                final Bundle originalExtras = intent.getExtras();
                downloadedIntent.putExtras(originalExtras);
                downloadedIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", this.downloadUri);
                downloadedIntent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev603083.app843183.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");

                // Ensure the cancel request occurred on or after the download request
                boolean reasonableTiming = true;
                // A CANCEL without a timestamp extra reads 0, which skips the comparison below.
                final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TIMESTAMP",0);
                // Example: a request timestamp of 200 with a cancel timestamp of 150 makes
                // reasonableTiming false, so the cancel is ignored. A cancel at 200 or later, or
                // either value being 0, passes.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp) {
                    reasonableTiming = false;
                }

                // A CANCEL without FROM_URI cancels whatever is running, and an empty URI matches
                // nothing. Otherwise the URI must equal the current downloadUri and the timing
                // check must pass.
                if (uri == null || (uri.length() > 0 && uri.equals(this.downloadUri) && reasonableTiming)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The running download stops at its next progress step and onHandleIntent
                    // reports CANCELLED; queued downloads go on.
                }
            }
        }

        // Every intent, CANCEL included, is still handed to the superclass, so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to DownloadUtils.downloadToFile for one download; it turns progress
     * callbacks into PROGRESS broadcasts and reports cancellation through onProgress's return
     * value.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, and PROGRESS broadcasts then report a total of 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Example: a totalBytes of 104857600 gives 5242880, above the 2097152 minimum. A 10
            // MiB total gives 524288, so the 2 MiB minimum is returned, as it is while totalBytes
            // is still 0.
            final int fivePercent = (int)(totalBytes * 0.05);
            final int minimumSize = 1024 * 1024 * 2;
            return Math.max(fivePercent, minimumSize);
        }

        @Override
        public final boolean onProgress(long transferredBytes) {

            // Once this reporter is cancelled it sends no more PROGRESS broadcasts, but it still
            // returns true below.
            if (!cancelled) {

                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    final Bundle originalExtras = originalIntent.getExtras();
                    progressIntent.putExtras(originalExtras);
                }
                progressIntent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", transferredBytes);
                progressIntent.putExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);

            }

            // The service's flag also counts: a CANCEL may come before this reporter exists.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
