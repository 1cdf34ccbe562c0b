/*
 * Reads artist, album and year for one uri on a background thread with MediaMetadataRetriever. It
 * hands the TrackInfo to the listener on the main thread, or null when the read failed.
 */
package com.mivorio.dev603083.app843183;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an item that is not a bundled asset, from its uri: a file path or an
 * http(s) address.
 */
final class LocalTrackInfoTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network addresses use the overload that takes request headers, here none. file: uris
            // become plain paths, and any other text is used as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing file, unreachable address or a format the decoder does not know.
            e.printStackTrace();
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs only if the task was not cancelled, so a null here means the read failed.
        listener.onTrackInfoLoaded(trackInfo);
    }
}
