/*
 * Immutable value holding one parsed status line; StreamMetadataTask.parse builds it, and failed
 * fetches get the shared EMPTY instead.
 */
package com.mivorio.dev603083.app843183;

/**
 * One SHOUTcast status record, the seven values of a stream server's 7.html status line.
 */
final class TrackData {

    /**
     * One shared instance, so identity with empty() tells a failed fetch from a real record whose
     * values are all zero.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server has a source connected (online). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * The bitrate exactly as the server reports it, unconverted.
     */
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the status line. */
    TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes empty text here, the only place songTitle is set.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no data" placeholder; callers compare with it by reference. */
    static TrackData empty() {
        return EMPTY;
    }

    /** The title now on air, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
