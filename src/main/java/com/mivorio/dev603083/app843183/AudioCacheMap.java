/*
 * Keeps download state per episode uri in an access-ordered LinkedHashMap guarded by the map's own
 * monitor, so it behaves as an LRU cache. Every setter goes through put, which may evict the
 * eldest entries and delete their downloaded files. State changes reach the optional status
 * listener after the lock is released, and the map converts to and from JSON so the loader, saver
 * and updater services can persist it.
 */
package com.mivorio.dev603083.app843183;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: uri to CacheItem, with the downloaded files in one directory. Thread-safe.
 * Setters create a missing entry. Past its capacity the least recently used entry is dropped and
 * its file removed; the removalListener hears of it.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String uri, String filePath, boolean success);
    }

    /**
     * With capacity 0 every entry put here is evicted at once, so this map always stays empty and
     * its setters leave no trace.
     */
    public static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and copied into a local before use, so they can be swapped from
     * any thread without the lock.
     */
    volatile CacheStatusProvider.CacheStatusListener statusListener;
    volatile FileRemovalListener removalListener;

    private final int capacity;
    private final String directory;
    /**
     * The third argument turns on access order: each get moves the entry to the end, so iteration,
     * and hence eviction, starts at the least recently used entry. containsKey does not count as
     * an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
        this.directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy is returned so callers cannot change the stored entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.emptyItem();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of a uri's file, or of a stored file name (the screens pass the name they
     * read from a CacheItem).
     */
    public synchronized String getFilePath(String uriOrFileName) {
        CacheItem item = items.get(uriOrFileName);
        // A key that is not a stored uri is taken as a file name: with directory D, "ab_x.mp3"
        // gives D/ab_x.mp3, while an entry with no file name gives an empty string.
        String name = item != null ? item.fileName : uriOrFileName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(directory, name).getAbsolutePath();
    }

    /** A file name for the uri's download, unique per uri. */
    public String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        // The lock is released before notifying, so the listener never runs while holding this
        // map's monitor.
        synchronized (this) {
            put(uri).state = status;
        }
        notifyStatus(uri, status);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = put(uri);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        put(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        put(uri).downloaded = downloaded;
    }

    public synchronized void setFileName(String uri, String fileName) {
        put(uri).fileName = fileName;
    }

    /** Copies the other map's entries in; they replace entries of the same uri. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two
        // monitors are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copy.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copy);
            evict();
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        CacheStatusProvider.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(uri, status);
        }
    }

    /** The entry for uri, created when missing; callers hold the lock. */
    private CacheItem put(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new entry may push the size past capacity; evict then drops older entries, or this
            // one itself when capacity is 0.
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /** Drops the least recently used entries past the capacity and removes their files. */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The size check comes first so the loop stops as soon as the map fits; entries never
        // downloaded or without a file name are dropped without touching the disk.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            CacheItem item = e.getValue();
            it.remove();
            if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(directory, item.fileName);
                // The listener hears of the attempt whether delete succeeded or not.
                boolean success = file.delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onFileRemoved(e.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    /** The entries as JSON: uri to {downloaded, fileName, state, progress}. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("downloaded", item.downloaded);
            entry.put("fileName", item.fileName);
            // The state is stored by enum name, which readJson reads back with valueOf.
            entry.put("state", item.state.name());
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }
        return json;
    }

    synchronized void readJson(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            // Entries go through put, so reading more entries than the capacity evicts earlier
            // ones; a state name that is not a CacheState makes valueOf throw
            // IllegalArgumentException.
            CacheItem item = put(uri);
            item.downloaded = entry.optBoolean("downloaded");
            item.fileName = entry.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.progress = entry.optInt("progress");
        }
    }
}
