/*
 * Only two constants and no behaviour; since the preference stores name(), renaming a constant
 * changes what is saved.
 */
package com.mivorio.dev603083.app843183;

/**
 * How an episode is played by default: streamed, or downloaded to the cache first and played
 * from the file. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
