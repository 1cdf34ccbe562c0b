/*
 * Runs on IntentService's worker thread, one request at a time: it loads a saved cache map from
 * private storage and makes it available to other components through
 * AudioCacheService.registerCache. The outcome goes out as a local broadcast whose action ends in
 * the result, and MERGE_AND_DELETE is only carried from request to reply for the receiver to act
 * on.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (JSON, in the app's private files) into an AudioCacheMap, registers it with
 * AudioCacheService under the file name and replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
        String reply = "LOADED";
        try {
            AudioCacheService.registerCache(file, read(this, file));
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            // RuntimeException also covers a state name in the file that is not a CacheState,
            // which valueOf in readJson rejects.
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
        replyIntent.putExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // The new map has no removal listener, and readJson fills it through put, so entries past
        // the default capacity are evicted as they are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.readJson(new JSONObject(bytes.toString("UTF-8")));
        return map;
    }
}
