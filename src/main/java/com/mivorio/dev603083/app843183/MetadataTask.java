/*
 * Shared base for the background tasks that read track tags. readTrackInfo pulls artist, album and
 * year from a prepared MediaMetadataRetriever and always releases it; release frees a retriever
 * and swallows the IOException that its release declares.
 */
package com.mivorio.dev603083.app843183;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetch tasks. A screen keeps the running one in a single field and
 * cancels it with cancel(true); a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the stream status a task fetched. */
    interface Listener {
        void onMetadataLoaded(TrackData metadata);
    }

    /** Reads artist, album and year from a retriever whose data source is set, then releases it. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for a tag the file lacks, so any field of the TrackInfo
            // may be null.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // In finally, so the retriever is freed even when extraction or the TrackInfo
            // constructor throws.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
