/*
 * Reads an asset's metadata in MetadataTask's background step and hands the resulting TrackInfo to
 * a listener afterwards; the listener receives null when the data source is rejected.
 */
package com.mivorio.dev603083.app843183;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor of getAssets().openFd(...),
 * which this task closes.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; the finally block closes it whether reading succeeds
        // or fails.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The decoder does not know the file.
            e.printStackTrace();
            // On failure the retriever is released here and null goes to onPostExecute, so the
            // listener must accept null.
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
