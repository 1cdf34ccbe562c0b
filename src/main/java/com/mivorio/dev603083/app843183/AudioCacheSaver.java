/*
 * Converts a registered AudioCacheMap to JSON and replaces its file, one request at a time on the
 * IntentService worker, reporting SAVED or ERROR by local broadcast. The service runs in the
 * foreground for its lifetime, with a notification built here that AudioCacheUpdater also uses.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file (JSON, in the app's
 * private files) and replies SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any intent is handled, so every save runs
        // with a visible ongoing notification.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        String reply = "SAVED";
        try {
            if (map == null) {
                // A missing map is turned into an IOException so it takes the same ERROR reply as
                // a failed write.
                throw new IOException("No cache registered under " + file);
            }
            write(this, file, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened: openFileOutput in MODE_PRIVATE truncates
        // the file, so a JSONException leaves the previous contents intact.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /** The notification of the cache services' foreground work, on AudioCacheService's channel. */
    static android.app.Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
