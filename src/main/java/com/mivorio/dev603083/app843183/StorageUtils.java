/*
 * Three checks over Environment.getExternalStorageState(): reading accepts a read-write or
 * read-only mount, while downloading needs a read-write mount.
 */
package com.mivorio.dev603083.app843183;

import android.os.Environment;

/**
 * State of the external storage that holds the downloaded audio.
 */
public class StorageUtils {

    /** Storage can be read, so cached files can be checked and played. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Storage can be written, so queued downloads may be resumed. */
    public static boolean canDownload() {
        // Same check as isExternalStorageMounted, so resuming and starting downloads always agree.
        return isExternalStorageMounted();
    }

    /** Storage is mounted read-write, so a download can be started. */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
