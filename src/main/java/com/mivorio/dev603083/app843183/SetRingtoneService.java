/*
 * IntentService that handles one request at a time on its worker thread: onHandleIntent reads the
 * item, asset folder and sound type from the extras, setSound copies the audio out through
 * openAudio and registers the copy in the media store, and the outcome goes back as a local
 * broadcast. Any IOException or RuntimeException along the way, such as a missing asset or a null
 * item, turns the reply into ERROR.
 */
package com.mivorio.dev603083.app843183;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio (an asset below AUDIO_FOLDER, a local file or its downloaded copy) to
 * the external storage folder for its RINGTONE_TYPE and makes it the system ringtone,
 * notification or alarm sound. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String reply = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER");
            // A missing type extra falls back to TYPE_RINGTONE.
            int type = intent.getIntExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.mivorio.dev603083.app843183.SetRingtoneService." + reply);
        // Every category of an intent must appear in a receiver's filter, so listeners have to
        // register CATEGORY_DEFAULT along with the action.
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // The file name comes from the item's uri alone, so two items whose uris end in the same
        // name write to one copy.
        String name = URLUtil.guessFileName(item.uri, null, null);
        // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to the notifications folder, and
        // any other type to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File destination = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        destination.getParentFile().mkdirs();
        // Both streams are closed by try-with-resources even when a read or write throws.
        try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        String path = destination.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // The title falls back to the file name, and the MIME type to audio/mpeg when the name's
        // extension gives none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows for this path are deleted first, so setting the same file again leaves one media
        // store entry instead of two.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        // The type passed here decides which default sound is replaced.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up as folder/uri, e.g. folder "sounds" and uri "bell.mp3" give
            // "sounds/bell.mp3"; a null or empty folder uses the uri as the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Remote items must already be in the download cache; an unregistered cache or an item not
        // yet downloaded fails with IOException, which onHandleIntent reports as ERROR.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isDownloaded(item.uri)) {
            throw new IOException(item.uri + " is not downloaded");
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }
}
