/*
 * Background fetch of one stream's status: doInBackground builds the 7.html url from the stream
 * uri, reads and parses the page, and on failure stores a code and text in fields that
 * onPostExecute later hands to the listener. From onPostExecute the listener gets one
 * onMetadataLoaded, with parsed data or TrackData.empty(), preceded by onError when the fetch
 * failed.
 */
package com.mivorio.dev603083.app843183;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream from its SHOUTcast server's /7.html page (execute with the
 * stream's uri). The page body holds one comma-separated line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * A failure is reported with onError, then the listener gets TrackData.empty().
 */
final class StreamMetadataTask extends MetadataTask<String, TrackData> {

    /** The page came but holds no status line; the text is the page. */
    static final int ERROR_NO_STATUS = -1;
    /** No page came (bad uri, no connection); the text is the exception's message. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error; the text is its error page. */
    static final int ERROR_HTTP = -3;

    interface DownloadListener extends MetadataTask.Listener {
        void onError(String text, int code);
    }

    /**
     * Lazy match of the first body element; DOTALL lets the body span lines and CASE_INSENSITIVE
     * accepts an upper-case BODY tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    /**
     * errorText and errorCode are set only when doInBackground returns null, and onPostExecute
     * reads them only in that case.
     */
    private String errorText;
    private int errorCode;

    StreamMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream uri keeps scheme, host and port but
            // replaces path and query, so a stream on port 8000 at /live is asked for /7.html on
            // port 8000. A malformed uri throws MalformedURLException, an IOException, and so ends
            // as ERROR_CONNECTION.
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // SHOUTcast servers send the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The error stream may be null, which read turns into empty text.
                errorText = read(connection.getErrorStream());
                errorCode = ERROR_HTTP;
                return null;
            }
            String page = read(connection.getInputStream());
            TrackData data = parse(page);
            if (data == null) {
                errorText = page;
                errorCode = ERROR_NO_STATUS;
            }
            return data;
        } catch (IOException e) {
            // The message can be null, so onError may receive null text.
            errorText = e.getMessage();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        if (data == null) {
            listener.onError(errorText, errorCode);
            // onError comes first, so listeners can record the failure before they get the empty
            // placeholder.
            data = TrackData.empty();
        }
        listener.onMetadataLoaded(data);
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    static TrackData parse(String page) {
        Matcher body = BODY.matcher(page);
        // With no body element the whole page is parsed. The limit 7 keeps commas in the title:
        // "5,1,10,100,4,128,A, B" gives values[6] = "A, B"; six or fewer fields return null.
        String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed, so " 5" parses; a non-numeric field returns null through the
            // catch.
            return new TrackData(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once as UTF-8, so a character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
