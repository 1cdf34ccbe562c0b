/*
 * Runs an Android service that keeps the in-memory AudioCacheMap of downloaded audio for one named
 * cache file, and talks to its worker services only through intents and local broadcasts. Callers
 * bind to it or send actions to onStartCommand. downloadFile starts FileDownloader, saveCache
 * starts AudioCacheSaver, and loadCacheFile and mergeFile start AudioCacheLoader; results come
 * back through the four receivers registered in onCreate. Those receivers update the current map,
 * the pending-URI set and the active download count, then rebroadcast AudioCache events for
 * listeners. Status changes stamp lastChangeMillis and confirmed saves stamp lastSaveMillis, and
 * comparing the two decides whether a save is needed.
 */
package com.mivorio.dev603083.app843183;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the CacheStatusProvider for bound clients. Each query delegates to currentMap and
 * falls back to an empty value (NONE, -1, an empty string, an empty item or false) once onDestroy
 * has set it to null.
 */
public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Static registry from cache file name to its map, created lazily by registerCache as a
     * ConcurrentHashMap. It stays null until the first registration, which is why getCache and the
     * loader receiver test it for null. Because it is static, entries outlive a single service
     * instance within the same process.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * Assigned in onCreate; every broadcast this class sends and every receiver it registers goes
     * through this in-process manager, so none of this traffic leaves the app.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each worker has one receiver. A non-null field means that receiver is registered, which lets
     * onCreate and onDestroy register and unregister each of them once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates share one title, channel and set of flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file that currentMap belongs to; it is empty until switchFile or
     * setCurrentFile sets it. Each download request is tagged with it, and download broadcasts
     * compare their AUDIO_CACHE_FILENAME against it to separate this file's downloads from those
     * of other cache files.
     */
    private String currentFile = "";
    /**
     * File currently being loaded by AudioCacheLoader. loadCacheFile skips a second request for
     * the same name. CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match this
     * field, while LOADED is matched against currentFile instead.
     */
    private String loadingFileName = null;
    /**
     * File currently being written by AudioCacheSaver. saveCache refuses to start a second save of
     * this name, and saver results are accepted only when their FILENAME equals it.
     */
    private String savingFileName = null;
    /**
     * Load to start once the running save reports back. Every saver outcome starts it and then
     * clears it, and loadCacheFile also clears it when it starts that same file.
     */
    private String pendingLoadFile = "";

    /**
     * Wall-clock times of the last confirmed save and the last status change. For example, a
     * change at 5000 and a save at 4000 make hasChanged true, and a SAVED result stamped 6000
     * makes it false again. Both fields start at 0, so a new instance reports no change until a
     * status is set.
     */
    private long lastSaveMillis;
    private long lastChangeMillis ;

    /**
     * Number of downloads that put the service in the foreground. showForegroundNotification
     * raises it, and each finishing event lowers it with a floor of zero; reaching zero triggers
     * saveIfChanged and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created on the first addPending and set back to
     * null whenever its last URI is removed, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener. The status listener forwards each change to it when it is non-null.
     */
    private CacheStatusProvider.CacheStatusListener callback;

    /**
     * Given to every map this service adopts, so a map's file removals become DELETED broadcasts
     * on success and ERROR broadcasts naming the file path on failure.
     */
    private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Map for currentFile. It is created at construction with the default capacity of 1024,
     * replaced by setCurrentFile or by a merge, and set to null in onDestroy, which is why the
     * public methods check it first.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder built around this instance on every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel and registers the worker receivers. Broadcasts from the
     * workers are not heard until this has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. This one is low-importance,
        // hidden on the lock screen, badge-less and silent, and its id matches the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The field initializer has normally already made a map, so this replaces it only when it
        // is null or the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // Attached here because statusListener is declared after currentMap and is still null
        // while currentMap's initializer runs. Without this line, status changes would neither
        // stamp lastChangeMillis nor be broadcast.
        currentMap.statusListener = statusListener;

        // Each filter lists exactly the actions that its receiver's onReceive tests for.
        // Registration happens only when the field is null, so a receiver is never added twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resets the save marker to empty so that saveCache accepts the first request for any
            // file name.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Resets the load marker to empty so that loadCacheFile accepts the first request for
            // any file name.
            loadingFileName = "";
        }

        // AudioCacheUpdater reports back about downloads that FileDownloaderReceiver forwarded
        // because they were tagged with a different cache file.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can arrive while the map is being
        // released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is cleared, because it saves currentMap under currentFile.
        // Detaching both listeners afterwards stops a map still held in cachesByKey from calling
        // back into this destroyed instance.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running; they change no state.
        if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED set, the
            // save is skipped unless a status change is newer than the last confirmed save.
            String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChanged()) {
                saveCacheFile(file);
            }
        } else if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.LOAD_CACHE")) {
            // Uses the same currentFile fallback as a save. If both names are empty, loadCacheFile
            // ignores the request.
            String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCacheFile(file);
        } else if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD")) {
            // Only FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are taken from the start
            // intent; everything else is added by downloadFile.
            downloadFile(intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev603083.app843183.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every call counts one more active download. The notification id is the same one the PROGRESS
     * handler posts to, so progress updates replace this notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the check and save run directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service, which then uses its own currentFile because no FILENAME
     * is sent.
     */
    static void requestSaveCache(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev603083.app843183.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);

        }
    }

    /**
     * Saves currentFile with currentMap only when a status change is newer than the last confirmed
     * save. saveCache itself ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFile, currentMap);
        }
    }

    /**
     * Reports a finished download, with the source URI as FROM_URI and the local path as TO_PATH.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also called by mapListener when a map removes a file on its own, so listeners cannot assume
     * every DELETED event comes from deleteCachedFile.
     */
    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile instead of starting a request when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure broadcast, with an empty FILE extra and no ERROR_MESSAGE; save and load
     * failures use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries a file name, URL or other identifier, and the readable text goes in
     * ERROR_MESSAGE. FROM_URI repeats FILE for the episode screens.
     */
    final void broadcastErrorMessage(String fileNameOrUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILE", fileNameOrUrl);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", fileNameOrUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastDownloadCancelled. This one carries FILENAME for cache
     * files, so listeners can tell the two apart by which extra is present.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The download form of CANCELLED, which carries FROM_URI instead of FILENAME.
     */
    final void broadcastDownloadCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted and after a merge load has been folded in.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Relies on the clock only moving forward. A save confirmed in the same millisecond as the
     * last change also counts as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once with channel id audio_cache. Callers change only the content text and progress,
     * so values from an earlier call, such as the last progress, stay on the builder until they
     * are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Accepts results only for the file named in savingFileName, so reports for any other save are
     * ignored. Every accepted outcome clears savingFileName and then starts the waiting load,
     * whichever way the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveMillis. A cancelled or failed save
                    // leaves hasChanged true, so the next saveIfChanged tries again.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge loads, which are told apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE", false);
                    // A merge load brings another file's entries into the current map and then
                    // deletes that file. It depends on getCache(file) already holding the loaded
                    // map; if nothing is registered, nothing changes and no broadcast is sent.
                    if (mergeAndDelete) {
                        if (!file.equals(currentFile)) {
                            boolean deleteFile = false;
                            AudioCacheMap newMap = AudioCacheService.getCache(file);
                            if (newMap != null) {
                                newMap.removalListener = mapListener;
                                newMap.statusListener = statusListener;
                                // Entries flow from the old current map into the loaded one, which
                                // then becomes currentMap. It is registered under currentFile, not
                                // under the merged file's name.
                                if (newMap != currentMap && currentMap != null) {
                                        newMap.merge(currentMap);
                                }
                                currentMap = newMap;
                                registerCache(currentFile, currentMap);
                                deleteFile = true;
                            }

                            // The source file is deleted in the background, flagged as notfound so
                            // mergeFile does not request it again, and removed from the registry.
                            // lastChangeMillis is bumped so the merged result is saved later.
                            if (deleteFile) {
                                File f = getFileStreamPath(file);
                                final String absolutePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do once the merged file is gone
                                        }
                                    }).execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (cachesByKey != null) {
                                    cachesByKey.remove(file);
                                }
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A plain load is accepted only for currentFile. setCurrentFile(file,
                        // true) adopts the map registered under that name and merges in entries
                        // the current map gathered in the meantime. If loadingFileName still
                        // equals file, the loadCacheFile call inside it is skipped, so no second
                        // load starts.
                        if (file.equals(currentFile)) {
                            setCurrentFile(file, true);
                            if (file.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                // Cancellations count only for the load in progress; a merge cancel never matches
                // because mergeFile does not set loadingFileName.
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded in preferences so later merges skip
                // it. For a plain load, it is reported as an error only when it is the file being
                // loaded.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent; only the load in progress produces an ERROR
                // broadcast.
                if (!mergeAndDelete && file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater, keyed by URI under KEY, for downloads recorded into a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String fullPath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires as soon as the download is recorded. A
                    // CanceledException is ignored, so a stale PendingIntent only skips playback.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI this instance still counts as pending releases a foreground slot.
                    // Any other URI just gets the DOWNLOADED broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, fullPath);
                        // For example, with two active downloads the first result leaves one and
                        // the service stays in the foreground. The second brings the count to 0,
                        // which runs saveIfChanged and then stopForeground(true), and that also
                        // removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, fullPath);
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation only settles the pending set and the count; no broadcast is sent
                // from here.
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.mivorio.dev603083.app843183.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as cancellation, also without a broadcast.
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each download broadcast carries the cache file name its request was tagged with.
     * isCurrentFile is true when that name matches currentFile; otherwise the event is still
     * applied to the map if the URI is already in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.AUDIO_CACHE_FILENAME");
            // Evaluated once per broadcast against the current value of currentFile, so a
            // switchFile made while a download runs changes how that download's later events are
            // counted.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the URI as downloading and pending. Because pendingDownloads is a set,
                    // repeated DOWNLOADING events for one URI add it only once.
                    if (isCurrentFile || currentMap.contains(uri)) {
                        String fullPath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.TO_PATH");
                        currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading(uri, fullPath);
                    }
                }
            }

            if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(uri)) {
                        String fullPath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.TO_PATH");
                        currentMap.setDownloaded(uri, true);
                        currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean decrement = false;
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download tagged with currentFile always releases a foreground slot.
                        // One tagged otherwise releases it only if its URI is pending here, so the
                        // count is not lowered for downloads this instance never counted.
                        if (!isCurrentFile) {
                            if (isPending(uri)) {
                                decrement = true;
                            }
                        } else {
                            decrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, fullPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the URI is in the current map. Downloads tagged with
                    // another cache file go to AudioCacheUpdater with all original extras plus KEY
                    // and PATH, and its result returns through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev603083.app843183.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev603083.app843183.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev603083.app843183.extra.KEY", uri);
                            updaterIntent.putExtra("com.mivorio.dev603083.app843183.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // Updates only the notification; the map's progress field is left alone.
                    if (isCurrentFile || currentMap.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app843183.extra.TOTAL_BYTES", 0);
                        String progressTo = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.TO_PATH");

                        // Shows just the last path segment. For example, /data/files/audio/ep1.mp3
                        // gives ep1.mp3; a backslash is tried when no slash is found, and a path
                        // with neither separator is shown whole.
                        String fileName = "";
                        if (progressTo != null) {
                            int iSlash = progressTo.lastIndexOf('/');
                            if (iSlash < 0) {
                                iSlash = progressTo.lastIndexOf('\\');
                            }
                            fileName = progressTo;
                            if (iSlash >= 0) {
                                fileName = fileName.substring(iSlash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posts under the same id that startForeground used, so the foreground
                        // notification is updated rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(uri)) {
                        // The status change reaches listeners through the status listener as
                        // STATUS_CHANGE, and CANCELLED follows with FROM_URI.
                        currentMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        broadcastDownloadCancelled(uri);
                        boolean decrement = false;
                        // Uses the same slot-release rule as DOWNLOADED, but the URI leaves
                        // pendingDownloads only when a slot is released.
                        if (isCurrentFile) {
                            decrement = true;
                        } else {
                            if (isPending(uri)) {
                                decrement = true;
                            }
                        }
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev603083.app843183.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(uri)) {
                        // The downloader's ERROR_MESSAGE is passed through unchanged, with the URI
                        // used as both FILE and FROM_URI.
                        currentMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
                        broadcastErrorMessage(uri, errorMessage);
                        boolean decrement = false;
                        if (isCurrentFile) {
                            decrement = true;
                        } else {
                            if (isPending(uri)) {
                                decrement = true;
                            }
                        }
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Capacity given to every map this service creates. It is static so the field initializer can
     * call it before onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Null or empty names are ignored, and a null cache removes the name's entry. A later call for
     * the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cachesByKey.put(filename, cache);
            } else {
                cachesByKey.remove(filename);
            }
        }
    }

    /**
     * Stores a notfound_ flag under the file name in the private AudioCacheService preferences,
     * which apply writes asynchronously. mergeFile reads the same key, and this class never clears
     * it.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the file already being saved is dropped rather than queued. The intent
     * carries only FILENAME, while the map itself is published in the static registry under that
     * name just before. savingFileName is set before the saver starts so that its result can be
     * matched.
     */
    private void saveCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (map != null && !file.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, map);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
                savingFileName = file;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves currentMap, even when file names a different cache file.
     */
    private void saveCacheFile(String file) {
        saveCache(file, currentMap);
    }

    /**
     * If no map is registered under file, a fresh empty map is registered and a load is requested,
     * and the contents arrive later through LOADED; merge has no effect in that case. Otherwise
     * the registered map is adopted, its listeners point back to this instance, and with merge the
     * old current entries are folded in. currentFile changes last in both cases.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap newMap = getCache(file);
        if (newMap == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentMap.statusListener = statusListener;
            registerCache(file, currentMap);
            loadCacheFile(file);
        } else {
            newMap.removalListener = mapListener;
            newMap.statusListener = statusListener;
            if (merge) {
                if (currentMap != null && newMap != currentMap) {
                    newMap.merge(currentMap);
                }
            }
            currentMap = newMap;
        }
        currentFile = file;
    }

    /**
     * A request for the file already loading is ignored. Loads use startService, while saves and
     * updater runs use startForegroundService.
     */
    final void loadCacheFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
                loadingFileName = file;
                startService(intent);
                if (file.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0) {
            if (cachesByKey != null) {
                return cachesByKey.get(file);
            }
        }
        return null;
    }

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeMillis, which
     * drives hasChanged, then broadcasts STATUS_CHANGE and forwards the change to callback.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void setStatus(String uri, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (callback != null) {
                callback.setStatus(uri, status);
            }
        }

    };

    /**
     * All three setters change only the current map. When it is null after onDestroy, they do
     * nothing.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    /**
     * Returns -1 when there is no map, which callers can tell apart from a real progress value.
     */
    @Override
    public final int getProgress(String uri) {
        if (currentMap != null) {
            return currentMap.getProgress(uri);
        }
        return -1;
    }

    /**
     * STATUS carries the enum constant's name, and the URI travels under FILE rather than
     * FROM_URI.
     */
    private void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on demand, pairing with the removals that reset it to null once it is empty.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe in both the set and the URI, so it can be called before any download or with a
     * missing extra.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Shorthand that never overwrites and sends no autoplay PendingIntent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * A URI already pending returns true at once with no new request. A file that is already
     * downloaded and still exists is reported as ALREADY_IN_CACHE, unless overwrite is set.
     * Without storage the method returns false. The service enters the foreground only when it
     * starts a download, so each count has a finishing event.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (currentMap != null && uri != null && uri.length() > 0) {
            // If the recorded file still exists, the status becomes READY and ALREADY_IN_CACHE is
            // sent. If the file has vanished, the method falls through and downloads it again.
            if (!overwrite && currentMap.isDownloaded(uri)) {
                String path = currentMap.getFilePath(uri);
                if (new File(path).exists()) {
                    currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // QUEUED is set before the request goes out, which lets cancelDownload target a
                // download that has not started yet.
                currentMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The map's directory is created if it is missing, then a file name is generated
                // and stored, and TO_PATH reads the resulting path back from the map.
                new File(currentMap.getDirectory()).mkdirs();
                String filePath = currentMap.createFileName(uri);
                currentMap.setFileName(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", currentMap.getFilePath(uri));
                intent.putExtra("com.mivorio.dev603083.app843183.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", autoplay);
                // currentFile tags the request, and the receivers later use it to decide whether
                // this download belongs to the current map.
                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE as false, whatever the overwrite
                // argument was.
                intent.putExtra("com.mivorio.dev603083.app843183.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev603083.app843183.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification and the count increase before the downloader starts,
                // and the URI is marked pending afterwards, so the downloader's later results can
                // release this slot.
                showForegroundNotification(notification);
                startService(intent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE when no map exists.
     */
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (currentMap != null) {
            return currentMap.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getAudioCacheDir() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Changes only the downloaded flag; the status and the file on disk are untouched.
     */
    public final void setInCache(String uri, boolean include) {
        if (currentMap != null) {
            currentMap.setDownloaded(uri, include);
        }
    }

    /**
     * Announces a started download with its source URI and local target path.
     */
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a save confirmed by the saver receiver.
     */
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This overload puts the text under FILE and sends no ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both lookups answer false when no map exists.
     */
    public final boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Switching to the current file does nothing. With a current file set, its map is registered
     * and saved, and then the new file becomes current without a merge. With no current file yet,
     * the entries gathered so far are merged in, but only if a map for newFile is already
     * registered. With no map at all, newFile simply becomes current.
     */
    public final void switchFile(String newFile) {
        if (newFile.length() > 0) {
            if (currentMap != null) {
                if (newFile.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, currentMap);
                    saveCacheFile(currentFile);
                } else {
                    setCurrentFile(newFile, true);
                    return;
                }
            }
            setCurrentFile(newFile, false);
        }
    }

    /**
     * Skips files flagged as notfound and the current file itself. If preferences are unavailable,
     * found stays true. The loader gets MERGE_AND_DELETE, and its LOADED result folds the file
     * into the current map and deletes it.
     */
    public final void mergeFile(String file) {
        if (file.length() > 0) {
            boolean found = true;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                found = !sharedPreferences.getBoolean("notfound_" + file, false);
            }

            if (found && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.FILENAME", file);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI was marked downloaded, even when its path is empty or the
     * delete fails later; the outcome reaches listeners as DELETED or ERROR. A file that is
     * already gone is just unmarked, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentMap != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (currentMap.isDownloaded(uri)) {
                final String filePath = currentMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The result may come after onDestroy has set currentMap to null.
                        final AudioCacheMap map = currentMap;
                        new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setDownloaded(uri, false);
                                    // After deletion the item stays in the map as READY, not
                                    // downloaded, so a later downloadFile fetches it again.
                                    map.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        currentMap.setDownloaded(uri, false);
                        currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(uri);
            // States other than QUEUED and DOWNLOADING are ignored. The cancel intent carries the
            // URI, a timestamp and currentFile as its tag.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev603083.app843183.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns CacheItem.emptyItem() instead of null when no map exists.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Accepts either a URI or a file name, leaving the lookup to the map; returns an empty string
     * when no map exists.
     */
    public final String getFilePath(String uriOrFileName) {
        if (currentMap != null) {
            return currentMap.getFilePath(uriOrFileName);
        }
        return "";
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getFileName(String uri) {
        if (currentMap != null) {
            return currentMap.getFileName(uri);
        }
        return "";
    }
}
