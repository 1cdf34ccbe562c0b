/*
 * Holds the cache record for one uri: a downloaded flag, a file name, a CacheState and a progress
 * value. A copy constructor takes snapshots, and the enum's constants each carry the string
 * resource shown for that state.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: whether the uri's audio is downloaded, the name of its file in
 * the map's directory, its state and its saved progress.
 */
public class CacheItem {

    /**
     * The state of an entry, shown on the episode screens through getLabel.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        /**
         * The string resource id is resolved against a Context on each getLabel call, so a label
         * follows that context's locale.
         */
        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field; fileName is a String and state an enum, so the copy shares nothing
     * mutable with other.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /**
     * Returns a fresh instance on each call, in state NONE with an empty fileName, so a caller may
     * change it without touching any other entry.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
