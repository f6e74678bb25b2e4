/*
 * Keeps the current audio cache map, a static registry of maps keyed by map file name, and the
 * bookkeeping for audio downloads into that map. Requests come in as start intents or as
 * CacheController calls on the bound service. The work is handed to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents. Their
 * results return as local broadcasts to four receivers registered in onCreate, which update the
 * map, the pending-download set and the active-download count, then re-announce the outcome as
 * AudioCache.broadcast.* local broadcasts. When the last counted download ends, a changed map is
 * saved under currentFilename and the foreground notification is removed.
 */
package com.renrilin.blackpinkalbumoffline;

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
 * Serves both as a started service (onStartCommand actions) and as a bound one, since onBind hands
 * out a binder wrapping this instance, so clients can call the CacheController methods directly.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Obtained in onCreate and used for every outgoing broadcast and every receiver registration,
     * so nothing here may send or register before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder and notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This rises once per download that startDownload starts. It falls when a
     * pending or current download finishes, is cancelled or fails, and it is clamped at 0.
     * Reaching 0 saves a changed cache and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * The cache counts as changed while lastChangeTime > lastSaveTime. lastChangeTime is set on
     * every item status change and after a load or merge. lastSaveTime is set only when the saver
     * reports SAVED for savingFilename, to the time that save started. Both start at 0, so a new
     * instance reports unchanged until the first status change.
     */
    private long lastSaveTime,
            lastChangeTime,
            saveStartTime;
    /**
     * An empty currentFilename means no map file is selected; selectCache treats that state as the
     * default map and copies it into the first file selected. savingFilename and loadingFilename
     * each hold the one save or load whose result broadcasts are still accepted; onCreate sets
     * both to "".
     */
    private String currentFilename = "",
            savingFilename,
            loadingFilename;
    /**
     * Keys whose download is in flight. Every removal sets it back to null once it empties, so
     * callers must go through isPendingDownload or check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * A map file name whose load waits for the current save to end: each saver outcome starts a
     * load for a non-empty value and clears it, and startLoader or a straight load of that name
     * also clears it.
     */
    private String pendingFilename = "";
    /**
     * Static, so every instance in the process sees the same maps. It is created lazily by
     * putCacheMap as a ConcurrentHashMap and is keyed by map file name; getCacheMap returns null
     * until an entry exists.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * These four receivers are created and registered once in onCreate, and unregistered and set
     * to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent; it is skipped while null.
     */
    private CacheController.StatusListener listener;
    /**
     * Given to every map made current, so a file deletion done by the map becomes a DELETED
     * broadcast on success, or an error broadcast whose message names the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation, so cacheMap is non-null even before onCreate; onCreate
     * replaces it only when it is null or the shared EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to each map that becomes current. Every status change is time-stamped first, so
     * isCacheChanged turns true, and then announced with the status name and key.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Stamped before anything else. A change made while a save is running gets a time
            // later than saveStartTime, so it still counts as unsaved after SAVED sets
            // lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            final Intent changeBroadcast = new Intent();
            changeBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.STATUS_CHANGE");
            changeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            changeBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.STATUS", status.name());
            changeBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(changeBroadcast);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, so a bound client calls the
        // CacheController methods on this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up, in this order, the notification channel, the current map and its status
        // listener, and the four receivers; each receiver is registered only if its field is still
        // null.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. On older versions the "audio_cache" channel id given to
        // the notification builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress shows quietly. The id must stay equal to the one in
            // getNotificationBuilder.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(
                    R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Never adopt the shared EMPTY sentinel as the working map: setting listeners and statuses
        // on it would affect every user of that object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this, status changes on the initial map would neither mark the cache changed nor
        // be broadcast.
        cacheMap.statusListener = statusListener;
        // register for file download status broadcasts
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is outstanding after registration, so a SAVED, CANCELLED or ERROR
                // broadcast is ignored until startSaver names a file.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise no load is outstanding, so loader results are ignored until startLoader
                // sets a name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled on the main thread. The START action has no extra work: starting
        // the service is enough to run onCreate and register the receivers.
        final String action = intent.getAction();
        if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.START")) {

        } else {
            boolean saveIfChanged, autoplay, overwrite;
            String filename, from_uri;
            if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.SAVE_CACHE")) {
                // save the current audiocachemap
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                // When the intent names no file, the current map file is used. If both are empty,
                // startSaver receives a null or empty name and does nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                saveIfChanged = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the
                // last completed save, for example lastChangeTime 1600 against lastSaveTime 1500
                // saves, while 1400 against 1500 does not.
                if (!saveIfChanged || isCacheChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.LOAD_CACHE")) {
                // load(merge) an audiocachemap file into the cache
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                // Same fallback as for saving. A request for a name that is already loading is
                // dropped inside startLoader.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.DOWNLOAD")) {
                // download or enqueue download of one file
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                // Both flags default to false, and the autoplay PendingIntent may be absent;
                // startDownload only forwards it when it is non-null.
                overwrite = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.OVERWRITE", false);
                autoplay = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY", false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY_INTENT");
                startDownload(from_uri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.renrilin.blackpinkalbumoffline.AudioCache.action.DELETE")) {
                // delete local file for a key, if available
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                // The boolean result is not used here. Completion or failure of an asynchronous
                // delete is reported by broadcast.
                deleteCache(from_uri);
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own, so clients must start or bind it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregister downloader status broadcast listener
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so late results from the helper services cannot
            // touch this instance while it is being torn down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves under currentFilename, so nothing is written when no map file is selected. The
        // saver's result is no longer heard, because its receiver is already unregistered.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone. Clearing its
            // listeners stops it from calling back into a destroyed service, and switchCache
            // attaches fresh ones when it is reused.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // Every CacheController method checks for a null map, so after this point calls are
        // no-ops, or return false, "" or an empty item.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a helper reports failure
     * without details.
     */
    final void broadcastError() {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Records in private preferences that a map file has been merged away or was missing, under
     * the key "notfound_" plus the name. mergeCache reads this flag and will not try that file
     * again. apply writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a straight load, without MERGE_AND_DELETE, so the loader's LOADED result goes to the
     * switching branch of AudioCacheLoaderReceiver. A null or empty name, or the name already
     * loading, is ignored.
     */
    final void startLoader(final String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
                    // Set before the service starts, so a second request for the same name is
                    // dropped until the loader reports back and clears the name.
                    loadingFilename = filename;
                    startService(intent);
                    // The load that was waiting for this name is now running, so the deferred
                    // request is dropped to avoid starting it twice.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a finished download with its source key and local path. Both download receivers
     * use it.
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        final Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", from_uri);
        downloadedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(downloadedBroadcast);
    }

    /**
     * Compares two millisecond timestamps. Both start at 0, so a fresh instance counts as
     * unchanged until its first status change or load.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheIfChanged() {
        // Uses currentFilename and the live map. startSaver drops the request if that name is
        // empty or a save for it is already running.
        if (isCacheChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    final boolean isPendingDownload(final String key) {
        // Safe to call with a null key or while the set is null; both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles the five FileDownloader broadcasts. An event is applied only when its download was
     * tagged with the current map file, or when its key exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action, from_uri, to_path, filename, error_message;
            long progress, total;
            NotificationCompat.Builder notificationBuilder;
            Notification notification;
            action = intent.getAction();
            filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.AUDIO_CACHE_FILENAME");
            // startDownload and cancelDownload tag requests with the currentFilename of that
            // moment. After a switch to another map file, events for downloads started earlier are
            // no longer current.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        // The key is added to the pending set here too, so a download this
                        // instance did not start is still tracked once the downloader reports it.
                        if (isCurrent || cacheMap.hasItem(from_uri)) {
                            to_path = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH");
                            cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                            addPendingDownload(from_uri);
                            final Intent downloadingBroadcast = new Intent();
                            downloadingBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.DOWNLOADING");
                            downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", from_uri);
                            downloadingBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", to_path);
                            broadcastManager.sendBroadcast(downloadingBroadcast);
                        }
                    }
                }
            }
            if ("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isCurrent || cacheMap.hasItem(from_uri)) {
                            to_path = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH");
                            // The item is marked cached before its status becomes DOWNLOADED, so
                            // listeners reacting to the status change already see it as cached.
                            cacheMap.setCached(from_uri, true);
                            cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                            // A cancelled PendingIntent is ignored, so a stale autoplay target
                            // cannot break the rest of the completion handling.
                            if (intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY", false)) {
                                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                            boolean onPendingList;
                            // Must be worked out before the key is removed below, because
                            // afterwards isPendingDownload would return false.
                            onPendingList = (isCurrent || isPendingDownload(from_uri));
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(from_uri, to_path);
                            // Only downloads counted as current or pending lower activeDownloads.
                            // The count is clamped at 0, so extra completions cannot push it
                            // negative. At 0 the changed map is saved and the foreground
                            // notification goes away.
                            if (onPendingList) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // Runs whether or not the key was found in the current map above. A
                        // download tagged with another map file is recorded in that file by
                        // AudioCacheUpdater, whose result reaches AudioCacheUpdaterReceiver.
                        if (!isCurrent) {
                            // not current, so put this path in the permanent audiocache also
                            to_path = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH");
                            if (filename != null && filename.length() > 0 && from_uri != null && from_uri.length() > 0 && to_path != null && to_path.length() > 0) {
                                Intent updaterIntent = new Intent("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All of the downloader's extras, including the autoplay flag
                                    // and intent, are copied first. The explicit puts after this
                                    // then set the map file name, key and path.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.AUDIO_CACHE_FILENAME", filename);
                                updaterIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.KEY", from_uri);
                                updaterIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.PATH", to_path);
                                // ContextCompat uses startForegroundService on API 26 and above,
                                // and startService below.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            if ("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isCurrent || cacheMap.hasItem(from_uri)) {
                            progress = intent.getLongExtra("com.renrilin.blackpinkalbumoffline.extra.PROGRESS_BYTES", 0);
                            total = intent.getLongExtra("com.renrilin.blackpinkalbumoffline.extra.TOTAL_BYTES", 0);
                            to_path = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH");
                            // show only the file name part of the path
                            String title = "";
                            if (to_path != null) {
                                title = to_path;
                                // Keeps only the last path segment, trying '/' first and then
                                // '\\'. For example "/cache/a/song.mp3" gives "song.mp3". With no
                                // separator the whole path is shown.
                                int x = title.lastIndexOf('/');
                                if (x < 0)
                                    x = title.lastIndexOf('\\');
                                if (x >= 0) {
                                    x++;
                                    title = title.substring(x);
                                }
                            }
                            notificationBuilder = getNotificationBuilder().setContentText(title);
                            // Determinate progress, with the byte counts cast to int.
                            notificationBuilder.setProgress((int) total, (int) progress, false);
                            notification = notificationBuilder.build();
                            // Posted under the same id that startForeground used, so it updates
                            // the foreground notification instead of adding another one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            if ("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isCurrent || cacheMap.hasItem(from_uri)) {
                            // A cancel is handled like a completion, but with no DOWNLOADED
                            // broadcast and no autoplay.
                            cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                            boolean isPending = (isCurrent || isPendingDownload(from_uri));
                            if (isPending) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(from_uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                from_uri = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI");
                if (from_uri != null) {
                    if (from_uri.length() > 0) {
                        if (isCurrent || cacheMap.hasItem(from_uri)) {
                            cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
                            error_message = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.ERROR_MESSAGE");
                            // The downloader's own message is forwarded when present. Otherwise a
                            // generic error with an empty FILE extra is sent.
                            if (error_message != null && error_message.length() > 0) {
                                broadcastErrorMessage(from_uri, error_message);
                            } else {
                                broadcastError();
                            }
                            // Same count bookkeeping as on completion, so a failed download still
                            // lets the service leave the foreground.
                            boolean isPending = (isCurrent || isPendingDownload(from_uri));
                            if (isPending) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(from_uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ongoing and alert-once, so repeated progress updates neither let the user swipe the
     * notification away nor sound again. The "audio_cache" channel is the one created in onCreate.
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

    private void saveCache(final String filename) {
        // Always saves the live map; the caller chooses the file name.
        startSaver(filename, cacheMap);
    }

    /**
     * The map is stored in the static registry under filename before the saver starts. A request
     * for the name already being saved is dropped. A request for another name replaces
     * savingFilename, and from then on only results for the new name are accepted.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMap != null) {
                    if (!filename.equals(savingFilename)) {
                        final Intent intent = new Intent(this, AudioCacheSaver.class);
                        putCacheMap(filename, cacheMap);
                        intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
                        savingFilename = filename;
                        // The receiver copies this start time into lastSaveTime on SAVED, so
                        // changes made during the save remain pending.
                        saveStartTime = System.currentTimeMillis();
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so DOWNLOADING reports for a key added by startDownload
            // do not stack.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Only results for savingFilename are acted on. Every outcome clears savingFilename and then
     * starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action, filename;
            action = intent.getAction();
            if ("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                // A SAVED for a name that is no longer being saved leaves lastSaveTime alone, so
                // the cache is not wrongly marked saved.
                if (filename != null && filename.equals(savingFilename)) {
                    // This is the time the save started, so a status change made while the saver
                    // ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedBroadcast);
                    // Cleared so a later save request for the same name is no longer dropped by
                    // startSaver.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save changes no timestamps, so the map still counts as changed
                    // and the next saveCacheIfChanged will try again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public final void selectCache(final String filename) {
        // Choosing the name already current does nothing. With a named current map, that map is
        // saved under its own name first and the new map is used without copying. With no current
        // name, the default map's contents are copied into the selected map.
        if (filename.length() > 0) {
            // if we have a current map file, save it
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // then this filename is already selected, ignore
                    return;
                }
                // Only a named map is saved here; the unnamed default map has no file to go to and
                // is carried over by copying instead.
                if (currentFilename != null && currentFilename.length() > 0) {
                    // there is a current audiocachemap filename, so save it
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    // there is no audiocache map selected, so this is default, so copy it
                    switchCache(filename, true);
                    return;
                }
            }
            // don't copy it, just use the selected
            switchCache(filename, false);
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. MERGE_AND_DELETE results come from mergeCache
     * and fold another map file into the current map. All other results come from startLoader and
     * finish a switch to the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action, filename = "";
            boolean merge_and_delete;
            action = intent.getAction();
            if ("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    merge_and_delete = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean merged = false;
                        // The current map file is never merged into itself.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry. If there is no
                            // entry, nothing is merged and no LOADED broadcast is sent.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Listeners are attached before the map becomes current, so status
                                // changes during and after the merge are time-stamped and
                                // broadcast.
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                // now map contains the loaded map, so apply our changes over it, so we're not overwriting it
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                // put the merged map in place of the new loaded map
                                cacheMap = map;
                                // and make sure that we have the state map stored with it's filename
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(final boolean status) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marked even though the delete may still be running, so
                                // mergeCache will not try this file again.
                                markNotFound(AudioCacheService.this, filename);
                                // remove the map from memory by removing it from the collection
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge counts as a change, so the next save writes the combined
                            // map. loadingFilename is left untouched, because mergeCache never
                            // sets it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A straight load is applied only if the loaded file is still the selected
                        // one. If the registry holds a map for the name, switchCache merges the
                        // current map into it and makes it current. If not, its nested startLoader
                        // is a no-op, because loadingFilename still holds this name until it is
                        // cleared below.
                        if (filename.equals(currentFilename)) {
                            // then this is a straight load of a file
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                merge_and_delete = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Merge-mode errors stay silent and leave loadingFilename as it is. Only a
                    // failed straight load is reported and releases the name.
                    merge_and_delete = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.MERGE_AND_DELETE", false);
                    if (!merge_and_delete) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tells listeners which map file has been loaded or merged.
     */
    final void broadcastLoaded(final String filename) {
        final Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedBroadcast);
    }

    /**
     * Shared by the saver and loader receivers. The FILENAME extra says which save or load
     * stopped.
     */
    final void broadcastCancelled(final String filename) {
        final Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads tagged with a map file other
     * than the current one. Only keys in the pending set lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action, key, path;
            action = intent.getAction();
            if ("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Playback for a download recorded in another map file starts only
                                // once the updater reports it saved.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Downloads not counted by this instance are still announced, so listeners
                        // learn of files finished for other map files.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results only do the count bookkeeping and broadcast
                    // nothing.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.renrilin.blackpinkalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Error broadcast carrying a readable message and the key it concerns. It shares its action
     * with broadcastError.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.ERROR_MESSAGE", message);
        errorBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(errorBroadcast);
    }
    /**
     * When no map for filename is in memory, the current map (with copyCurrentCache) or a new
     * empty map becomes current, is registered under filename at once, and the stored map is
     * loaded. The loader's LOADED result then calls this again with copy set. currentFilename
     * changes in both branches.
     */
    private void switchCache(final String filename, final boolean copyCurrentCache) {
        // A map for this name may already be in the registry, put there by an earlier save, load
        // or switch.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Without copying, the new map starts empty, and the loader started below is what
            // fills it in.
            if (!copyCurrentCache || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // Registered right away, so saves and the loader's LOADED result find this map under
            // its name.
            putCacheMap(filename, cacheMap);
            // start loading the stored map for this filename
            startLoader(filename);
        } else {
            // A map taken from the registry may have had its listeners cleared by a destroyed
            // instance, so they are attached again before it becomes current.
            map.mapListener = mapListener;
            map.statusListener = statusListener;

            if (copyCurrentCache) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        // copy the current map over the selected one
                        map.merge(cacheMap);
                    }
                }
            }
            // make the new current map reference the selected one
            cacheMap = map;
        }
        // Set in both branches, so later downloads are tagged with the new name even while its
        // load is still running.
        currentFilename = filename;
    }

    /**
     * Announces a removed local file with its key and former path. Both deleteCache and
     * mapListener use it.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", key);
        deletedBroadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedBroadcast);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        // These setters act on whatever map is current and do nothing after onDestroy.
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemCached(String key, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(key, cached);
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    @Override
    public final boolean downloadFile(String from_uri) {
        // A plain download: no overwrite, no autoplay, no autoplay intent.
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a file for it already exists, or when a
     * download was started. It returns false for a null map, a null or empty key, or when
     * NetworkUtils.isAvailable reports no network.
     */
    public final boolean startDownload(final String from_uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(from_uri)) {
            // already a pending download, so just return true
            return true;
        }
        if (cacheMap != null && from_uri != null) {
            if (from_uri.length() > 0) {
                // Without overwrite, an existing local file short-circuits the download: the item
                // becomes READY and ALREADY_IN_CACHE is broadcast. If a path is recorded but the
                // file is gone, it falls through and downloads again.
                if (!overwrite && cacheMap.hasLocalFile(from_uri)) {
                    String path = cacheMap.getLocalPath(from_uri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", from_uri);
                        broadcast.putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable()) {
                    // The count goes up before startForeground. Every branch of the receivers that
                    // lowers it pairs with this increment, and only at 0 does the service leave
                    // the foreground.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // QUEUED marks the request until the downloader reports DOWNLOADING.
                    // cancelDownload acts only on these two states.
                    cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                    final File file = new File(cacheMap.getCacheDirectory());
                    // The cache directory is created before the downloader needs to write into it.
                    file.mkdirs();
                    // The generated path is stored in the map first, and the intent reads it back
                    // from there, so the map and the downloader agree on the target path.
                    final String to_path = cacheMap.createLocalPath(from_uri);
                    cacheMap.setLocalPath(from_uri, to_path);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", from_uri);
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", cacheMap.getLocalPath(from_uri));
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY", autoplay);
                    // tag the download with the map file it belongs to
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    // The time stamp goes with the request, just as it does with cancelDownload's
                    // request.
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.OVERWRITE", overwrite);
                    final ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.renrilin.blackpinkalbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Added after the service start. A later DOWNLOADING report for the same key
                    // is absorbed by the set.
                    addPendingDownload(from_uri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String from_uri) {
        // Only a QUEUED or DOWNLOADING item gets a CANCEL request. The downloader's CANCELLED
        // broadcast is then handled by FileDownloaderReceiver, which lowers the active count.
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // only cancel this download if this from_uri is QUEUED or DOWNLOADING
            CacheItem.Status status = cacheMap.getStatus(from_uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.renrilin.blackpinkalbumoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.FROM_URI", from_uri);
                cancelIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current map file name, just as startDownload does, for the
                // FileDownloader.
                cancelIntent.putExtra("com.renrilin.blackpinkalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCache(String from_uri) {
        // Needs a current map, a non-empty key and a positive NetworkUtils.isAvailable check.
        // Otherwise it returns false and does nothing.
        if (cacheMap != null && from_uri != null && from_uri.length() > 0 && NetworkUtils.isAvailable()) {
            if (cacheMap.hasLocalFile(from_uri)) {
                final String to_path = cacheMap.getLocalPath(from_uri);
                if (to_path != null && to_path.length() > 0) {
                    final File file = new File(to_path);
                    // An existing file is deleted asynchronously and true is returned before the
                    // delete ends. The callback then marks the item uncached and READY and
                    // broadcasts DELETED, or broadcasts an error naming the path.
                    if (file.exists()) {
                        final DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean status) {
                                if (status) {
                                    cacheMap.setCached(from_uri, false);
                                    cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                                    broadcastDeleted(from_uri, to_path);
                                } else {
                                    broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                                }
                            }
                        });
                        deleteTask.execute(to_path);
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCached(from_uri, false);
                        cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                    }
                }
                // Also reached when the recorded path is empty: the item then stays as it is, yet
                // the call still reports true.
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(from_uri);
        } else {
            // Callers get an empty item instead of null once the map is gone.
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String from_uri) {
        return (cacheMap != null && cacheMap.hasItem(from_uri));
    }

    @Override
    public final boolean hasLocalFile(String from_uri) {
        return (cacheMap != null && cacheMap.hasLocalFile(from_uri));
    }

    @Override
    public final String getLocalPath(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(from_uri);
        }
        // Callers get "" instead of null when there is no map.
        return "";
    }

    @Override
    public final void mergeCache(String filename) {
        // The notfound flag written by markNotFound stops repeated merges of a file already merged
        // away or found missing. The current file is never merged into itself. The loader runs
        // with MERGE_AND_DELETE, so its LOADED result takes the merge branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            // don't merge_and_delete the cache if already selected
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                // need to load the cache and merge it with the current cache, then we need to delete it
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.FILENAME", filename);
                intent.putExtra("com.renrilin.blackpinkalbumoffline.extra.MERGE_AND_DELETE", true);
                // loadingFilename is not set, so this merge never blocks or replaces a straight
                // load in progress.
                startService(intent);
            }
        }
    }

    /**
     * Static registry writer. A null or empty name is ignored, and a null map removes the entry
     * for that name.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(filename, map);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns the registered map, or null when the name is null or empty, the registry does not
     * exist yet, or no map is stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(filename);
                }
            }
        }
        return null;
    }
}
