/*
 * Opens a checked HTTP connection, tests its media type and streams its body into a file. Callers
 * open with openConnection, may test hasContentType, then pass the same connection to
 * downloadToFile. downloadToFile always disconnects it, so each connection serves one download.
 */
package com.mivorio.dev603083.app843183;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download helpers used by FileDownloader.
 */
public final class DownloadUtils {

    /**
     * Receives the progress of downloadToFile. setTotalBytes comes first (-1 when the length is
     * unknown); onProgress is called after each getBufferSize() bytes and at the end, and
     * returning true from it cancels the download.
     */
    public interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Opens an HTTP(S) connection to url and checks its response code. Returns null when url is
     * not an HTTP URL; throws IOException when the server answers with anything but 2xx.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        // A non-HTTP scheme such as file: gives a different connection type, and null is returned
        // without any request.
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // Both timeouts are in milliseconds; zero means no limit.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request. Any code outside 200 to 299 disconnects and ends in
        // IOException, so callers only ever get a successful response.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of
     * mimeTypes, compared without case.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off and both sides are trimmed and lowercased, so "audio/MPEG;
        // charset=x" matches "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            // Null entries in mimeTypes are skipped instead of failing the comparison.
            if (mimeType != null && contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to destination. A cancelled or failed download deletes the partial
     * file; IOExceptions are passed on.
     */
    public static void downloadToFile(HttpURLConnection connection, File destination,
            ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            // getHeaderFieldInt gives -1 when the header is absent or not an int, and the listener
            // takes -1 as an unknown length.
            long total = connection.getHeaderFieldInt("Content-Length", -1);
            if (listener != null) {
                listener.setTotalBytes(total);
            }
            // The buffer is never under 8192 bytes. A listener asking for 4096 gets 8192, so its
            // progress calls then come every 8192 bytes.
            byte[] buffer = new byte[listener != null ? Math.max(listener.getBufferSize(), 8192) : 8192];
            // Missing parent directories are created here. If that fails, the error shows up as an
            // IOException from FileOutputStream.
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long transferred = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                int filled = 0;
                int count;
                // read may return fewer bytes than asked for, so bytes gather in the buffer until
                // it is full. Only then are they written and progress reported, which gives the
                // listener one call per full buffer.
                while (!cancelled && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += count;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        transferred += filled;
                        filled = 0;
                        cancelled = listener != null && listener.onProgress(transferred);
                    }
                }
                // Writes the last, partial buffer, which may be empty, and always makes one final
                // progress call. A true answer there still counts as a cancel, so the finished
                // file is then deleted.
                if (!cancelled) {
                    out.write(buffer, 0, filled);
                    transferred += filled;
                    cancelled = listener != null && listener.onProgress(transferred);
                }
            } finally {
                // Both streams are closed whether the loop ends, is cancelled or throws.
                out.close();
                in.close();
            }
            complete = !cancelled;
        } finally {
            connection.disconnect();
            // complete is set only after a full copy that was not cancelled, so an exception
            // anywhere above or a cancel deletes the partial file.
            if (!complete) {
                destination.delete();
            }
        }
    }
}
