/*
 * Immutable holder passed from the tag readers to TrackInfoListener callbacks, which copy its
 * three fields into the screen.
 */
package com.mivorio.dev603083.app843183;

/**
 * Tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
