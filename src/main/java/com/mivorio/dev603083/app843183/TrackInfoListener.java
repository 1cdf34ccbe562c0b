/*
 * Single-method callback; the implementations shown here each serve one item.
 */
package com.mivorio.dev603083.app843183;

/**
 * Receives the tags AssetInfoTask or LocalTrackInfoTask read; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
