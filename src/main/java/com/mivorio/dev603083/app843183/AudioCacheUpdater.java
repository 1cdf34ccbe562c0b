/*
 * Marks one downloaded episode in a cache file and rewrites that file, one request at a time on
 * the IntentService worker while in the foreground. It prefers the live map AudioCacheService
 * holds, so open screens see the change; otherwise it edits a map read from disk, or a fresh one
 * when the file does not exist yet, and that map is written but never registered.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * map registered under it, else the file on disk) and writes that file. Replies SAVED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev603083.app843183.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.PATH");
        Intent reply = new Intent("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the last path segment is kept, since getFilePath joins the stored name to the
            // cache directory; a path ending in /Podcasts/ab12_ep.mp3 stores ab12_ep.mp3. A null
            // path throws here and ends in the ERROR reply.
            map.setFileName(uri, new File(path).getName());
            map.setDownloaded(uri, true);
            // Status is set last because setStatus notifies the status listener, which then finds
            // the file name and downloaded flag already in place.
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
            // All request extras are copied, so SAVED carries KEY, PATH and the autoplay extras
            // back to whoever handles the reply.
            reply.putExtras(intent.getExtras());
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.mivorio.dev603083.app843183.extra.KEY", uri);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
