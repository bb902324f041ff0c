/*
 * Keeps an in-memory audio cache map for the cache file named by currentFilename. It drives
 * background services that download files into that map and save, load and update it, and talks to
 * them only through local broadcasts. Commands arrive as start intents or as calls on the service
 * bound through onBind. Four inner receivers turn the result broadcasts of those services into map
 * updates and re-broadcast them under this service's own actions. A static registry maps cache
 * file names to maps, a change/save timestamp pair decides whether a save is due, and a download
 * counter keeps the service in the foreground until every queued download has reported its end.
 */
package com.syridor.radiomp3;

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
 * Implements CacheStatusListener so a bound client can register its own status callback through
 * setCacheStatusCallback.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a saver is running for, or empty when none. It blocks a second save
     * of the same name, and saver broadcasts for any other name are ignored.
     */
    private String pendingSaveName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is working on, or empty when idle. The CANCELLED,
     * FILE_NOT_FOUND and ERROR loader broadcasts are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * Name of a load waiting for a running save to end. Whatever way that save ends, the saver
     * receiver starts this load and then clears it.
     */
    private String queuedLoadName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of showForegroundNotification calls not yet balanced by onDownloadFinished. The
     * service leaves the foreground when it falls to zero.
     */
    private int activeDownloads;
    /**
     * Source URIs with a download in flight. It is created on first use and set back to null once
     * emptied, so null means no pending download.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file currentCache belongs to. SAVE_CACHE and LOAD_CACHE use it when the
     * intent has no filename, and downloader broadcasts compare their cache filename with it.
     */
    String currentFilename = "";

    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional client callback, called after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener.CacheStatusCallback externalStatusListener;

    /**
     * Installed as the statusCallback of whichever map is current. Each status change stamps
     * lastChangeTime, so hasUnsavedChanges turns true, and is then broadcast with the enum name
     * and the source URI.
     */
    private CacheStatusListener.CacheStatusCallback broadcastingStatusListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);

        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Receives file deletions reported by the map. Success becomes a DELETED broadcast; failure
     * becomes an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = (fromUri, path, success) -> {
        if (success) {
            notifyDeleted(fromUri, path);
        } else {
            notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction with the default capacity so the field is never null before onCreate.
     * onCreate replaces it only if it is null or the static emptyCacheMap.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheCapacity(), cacheMapListener);
    /**
     * Both timestamps are in milliseconds and start at 0, so a fresh service has nothing unsaved
     * until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static, so it outlives a single service instance. It stays null until the first registration
     * and is then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. The "audio_cache" id must match the one
        // used by getNotificationBuilder, and the low importance, no lights, vibration or badge,
        // and hiding on the lock screen keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map assigned before onCreate is kept, but the static emptyCacheMap is never used as
        // the working map.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCacheMap) {
            currentCache = new AudioCacheMap(getDefaultCacheCapacity(), cacheMapListener);
        }
        // The status callback is attached wherever a map becomes current, so its status changes
        // reach the broadcasts and the change timestamp.
        currentCache.statusCallback = broadcastingStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so registrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.syridor.radiomp3.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.syridor.radiomp3.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.syridor.radiomp3.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.syridor.radiomp3.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.syridor.radiomp3.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.syridor.radiomp3.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
            // Clearing the name at registration makes sure no old name blocks the first save.
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.syridor.radiomp3.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.syridor.radiomp3.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.syridor.radiomp3.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action reads its extras with its own keys; an unknown action does nothing and
        // still returns START_NOT_STICKY.
        String action = intent.getAction();
        // START needs no work of its own: starting the service already ran onCreate and registered
        // the receivers.
        if (action.equals("com.syridor.radiomp3.AudioCache.action.START")) {
        } else if (action.equals("com.syridor.radiomp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename. If both are empty,
            // startSaver gets an empty name and starts nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.syridor.radiomp3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
            // SAVED.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.syridor.radiomp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.syridor.radiomp3.AudioCache.action.SET_ITEM")) {
            String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // Each extra is applied only when present, so a caller can set flag, size or
                // status on its own. The status travels as its enum name, as in STATUS_CHANGE.
                if (intent.hasExtra("com.syridor.radiomp3.extra.FLAG")) {
                    setItemFlag(fromUri, intent.getBooleanExtra("com.syridor.radiomp3.extra.FLAG", false));
                }
                if (intent.hasExtra("com.syridor.radiomp3.extra.SIZE")) {
                    setItemSize(fromUri, intent.getIntExtra("com.syridor.radiomp3.extra.SIZE", 0));
                }
                if (intent.hasExtra("com.syridor.radiomp3.extra.STATUS")) {
                    setItemStatus(fromUri, CacheItem.CacheStatus.valueOf(intent.getStringExtra("com.syridor.radiomp3.extra.STATUS")));
                }
            }
        } else if (action.equals("com.syridor.radiomp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syridor.radiomp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syridor.radiomp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syridor.radiomp3.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is dropped here; the outcome reaches callers
            // only through broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syridor.radiomp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: after the process is killed the service is not recreated just to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Each queued download bumps the counter. Reusing one notification id means later calls
     * replace the notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity given to every new map this service creates.
     */
    static int getDefaultCacheCapacity() {
        return 1024;
    }

    /**
     * Saves under currentFilename only when there are unsaved changes; called when the last
     * download ends and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * A request for the name already being saved is dropped, and a different name replaces
     * pendingSaveName so only the newest save's broadcasts are acted on. The intent carries just
     * the name; the map is reached through the registry, which is why it is registered first.
     * ContextCompat uses startForegroundService from API 26 and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(pendingSaveName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCache);
            saverIntent.putExtra("com.syridor.radiomp3.extra.FILENAME", filename);
            pendingSaveName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A load of the name already loading is dropped. Starting a queued name here clears
     * queuedLoadName so the saver receiver will not start it a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.syridor.radiomp3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * A null map removes the entry; a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (audioCache != null) {
                cacheRegistry.put(filename, audioCache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, a registry never created, or an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * With no registered map, an empty map is registered and made current and a load is started;
     * the LOADED broadcast later calls back here with merging on. With a registered map, its
     * listeners are reattached, the current items are optionally merged into it, and it becomes
     * current. currentFilename is set last in both cases, so the LOADED for this name matches it.
     */
    final void switchCacheMap(String filename, boolean mergeCachedItems) {
        AudioCacheMap registeredCache = getCacheMap(filename);
        if (registeredCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheCapacity(), cacheMapListener);
            currentCache.statusCallback = broadcastingStatusListener;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            registeredCache.cacheMapListener = cacheMapListener;
            registeredCache.statusCallback = broadcastingStatusListener;
            if (mergeCachedItems && currentCache != null && registeredCache != currentCache) {
                registeredCache.mergeFrom(currentCache);
            }
            currentCache = registeredCache;
        }
        currentFilename = filename;
    }

    /**
     * For example, a change at 1000 and a SAVED at 1500 give false; another change at 1600 gives
     * true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A duplicate URI is not added again, so repeated DOWNLOADING broadcasts leave one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay, no player intent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update changes the same ongoing notification.
     * setOnlyAlertOnce keeps repeated updates silent.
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
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no map, the URI is empty, or the device is offline.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }

        String mimeTypeFilter = "audio/*";
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && currentCache.contains(fromUri)) {
                String localFilename = currentCache.getItemPath(fromUri);
                File cacheFile = new File(localFilename);
                if (cacheFile.exists()) {
                    // A cached hit only marks the item READY and sends ALREADY_IN_CACHE; no
                    // service is started and the counter is untouched.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    notifyAlreadyCached(fromUri, localFilename);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // Only a queued download goes to the foreground: a cached or offline request has no
                // finish event that would balance the count.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The directory is created if missing, and the result of mkdirs is not checked.
                // The path is stored in the map before the downloader starts so TO_PATH can be
                // read back from it.
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                String localFilename = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, localFilename);


                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syridor.radiomp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.syridor.radiomp3.extra.TO_PATH", currentCache.getItemPath(fromUri));
                intent.putExtra("com.syridor.radiomp3.extra.ACCEPT_HEADER", mimeTypeFilter);
                intent.putExtra("com.syridor.radiomp3.extra.AUTOPLAY", autoplay);
                // The cache filename lets FileDownloaderReceiver tell whether the finished
                // download still belongs to the current map.
                intent.putExtra("com.syridor.radiomp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.syridor.radiomp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.syridor.radiomp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file check above runs.
                intent.putExtra("com.syridor.radiomp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.syridor.radiomp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Marked pending after the downloader is started; a later call for the same URI
                // then returns true at once.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the map holds the URI and the device is online, even if the path is
     * empty or the deletion later fails. The real outcome arrives as a DELETED or ERROR broadcast
     * from the asynchronous FileDeleteTask.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected() && currentCache.contains(fromUri)) {
            String filePath = currentCache.getItemPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File srcFile = new File(filePath);
                if (srcFile.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean ok) {
                            if (ok) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                notifyDeleted(fromUri, filePath);
                            } else {
                                notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // If the file is already gone, the item is reset right away and no DELETED
                    // broadcast is sent.
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setCacheStatusCallback(CacheStatusListener.CacheStatusCallback callback) {
        externalStatusListener = callback;
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        return currentCache != null && currentCache.isTracked(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return currentCache != null && currentCache.contains(fromUri);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getItemPath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {
        return currentCache != null ? currentCache.getItemName(fromUri) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no result broadcast reaches a map that is being detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // pendingSaveName is cleared before saveIfChanged below, so the last save is not
            // blocked by an earlier save of the same name.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is started for currentFilename if there are unsaved changes.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay reachable through the static registry, so its callbacks are cleared
            // to keep it from calling into this destroyed service.
            currentCache.statusCallback = null;
            currentCache.cacheMapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind wraps this service in a new ServiceBinder.
        return new ServiceBinder<>(this);
    }

    /**
     * Each notify method re-broadcasts an event locally under this service's AudioCache action,
     * with the URI, path or cache filename as extras.
     */
    final void notifyDownloaded(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void notifyAlreadyCached(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifyLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifyCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifyDeleted(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error: FILE is empty and there is no message, unlike notifyErrorFor.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void notifyErrorFor(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes a true flag keyed by "notfound_" plus the name into the private AudioCacheService
     * preferences. apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context ctx, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only for a registered name other than currentFilename. Example: the current name is "a" and
     * "b" loads with MERGE_AND_DELETE. The map of "b" takes in the items of the current map,
     * becomes current and is registered under "a". The file "b" is then deleted asynchronously
     * from the app's private files directory, marked not found, and dropped from the registry.
     * Returns false when nothing was merged, so the receiver sends no LOADED.
     */
    private boolean mergeAndDelete(String name) {
        if (name != null && name.length() > 0 && !name.equals(currentFilename)) {
            AudioCacheMap cache = getCacheMap(name);
            if (cache != null) {
                cache.cacheMapListener = cacheMapListener;
                cache.statusCallback = broadcastingStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                registerCacheMap(currentFilename, currentCache);

                File cacheFile = getFileStreamPath(name);
                String filepath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // the result of deleting the merged cache file is ignored
                        }
                    });
                    fileDeleteTask.execute(filepath);
                }
                markNotFound(this, name);

                if (cacheRegistry != null) {
                    cacheRegistry.remove(name);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Resetting to null keeps the invariant that null means nothing pending.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The clamp keeps surplus end events from driving the counter below zero. When the last
     * download ends, pending changes are saved and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);

        }
    }

    /**
     * Takes the text after the last '/' or, if there is none, after the last '\'. For
     * "/x/y/song.mp3" that is "song.mp3", a bare name is returned as is, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separatorPosition = path.lastIndexOf('/');
        if (separatorPosition < 0) {
            separatorPosition = path.lastIndexOf('\\');
        }
        if (separatorPosition >= 0) {
            path = path.substring(separatorPosition + 1);
        }
        return path;
    }

    /**
     * Used when a download belongs to a cache file that is not current, so the result is written
     * into that file by AudioCacheUpdater. All three strings must be non-empty. The downloader's
     * extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and then the three keys are
     * set.
     */
    private void startUpdater(String filename, String key, String path, Intent data) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Context ctx = getApplicationContext();
        Intent updaterIntent = new Intent("com.syridor.radiomp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
        if (data != null) {
            updaterIntent.putExtras(data.getExtras());
        }
        updaterIntent.putExtra("com.syridor.radiomp3.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.syridor.radiomp3.extra.KEY", key);
        updaterIntent.putExtra("com.syridor.radiomp3.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Handles the updater's result for a download made into a non-current cache file. Only a key
     * still pending ends a foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridor.radiomp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syridor.radiomp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syridor.radiomp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syridor.radiomp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playerIntent = intent.getParcelableExtra("com.syridor.radiomp3.extra.AUTOPLAY_INTENT");
                        if (playerIntent != null) {
                            // A player intent that was already cancelled is skipped without error.
                            try {
                                playerIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is sent in both branches; the pending check only decides whether
                    // the counter drops.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        notifyDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.syridor.radiomp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syridor.radiomp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.syridor.radiomp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syridor.radiomp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * forCurrentCache is true when the broadcast names the current cache file. Broadcasts for
     * other files are still applied to the current map when it tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.syridor.radiomp3.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.syridor.radiomp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
                // DOWNLOADING marks the URI pending, which also covers downloads this instance did
                // not queue.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isTracked(fromUri))) {
                    String filepath = intent.getStringExtra("com.syridor.radiomp3.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syridor.radiomp3.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.syridor.radiomp3.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // The item is flagged and set to DOWNLOADED, and any autoplay intent is fired before
            // the DOWNLOADED broadcast.
            if ("com.syridor.radiomp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isTracked(fromUri))) {
                    String filepath = intent.getStringExtra("com.syridor.radiomp3.extra.TO_PATH");
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.syridor.radiomp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playerIntent = intent.getParcelableExtra("com.syridor.radiomp3.extra.AUTOPLAY_INTENT");
                        if (playerIntent != null) {
                            try {
                                playerIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending is read before the removal below. A download for the current file
                    // counts as pending even if it is missing from the set.
                    boolean pending = forCurrentCache || isDownloadPending(fromUri);
                    removePendingDownload(fromUri);
                    notifyDownloaded(fromUri, filepath);
                    if (pending) {
                        onDownloadFinished();
                    }
                }

                // For another cache file the updater also runs, even when the current map tracks
                // the URI too; with an empty URI or path startUpdater does nothing.
                if (!forCurrentCache) {
                    String filepath = intent.getStringExtra("com.syridor.radiomp3.extra.TO_PATH");
                    startUpdater(filename, fromUri, filepath, intent);
                }
                return;
            }

            if ("com.syridor.radiomp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isTracked(fromUri))) {
                    // Byte counts are cast to int for setProgress.
                    long progressBytes = intent.getLongExtra("com.syridor.radiomp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.syridor.radiomp3.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.syridor.radiomp3.extra.TO_PATH");
                    String itemName = filepath != null ? getFileName(filepath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(itemName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the foreground id replaces the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.syridor.radiomp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isTracked(fromUri))) {
                    // The item is marked CANCELLED; the counter drops only for a pending or
                    // current-file download.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentCache || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                } else if (isDownloadPending(fromUri)) {
                    // A download of a map switched away from still ends its foreground count.
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
                return;
            }

            if ("com.syridor.radiomp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridor.radiomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isTracked(fromUri))) {
                    // The downloader's message is passed on when present, otherwise a generic
                    // error is sent.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.syridor.radiomp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        notifyErrorFor(fromUri, errorMessage);
                    } else {
                        notifyError();
                    }
                    if (forCurrentCache || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                } else if (isDownloadPending(fromUri)) {
                    // A download of a map switched away from still ends its foreground count.
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Loader results are acted on only for the current name, the loading name, or a
     * merge-and-delete load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridor.radiomp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load counts as a change, so the merged map is saved
                    // later.
                    if (intent.getBooleanExtra("com.syridor.radiomp3.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Merging keeps items added to the placeholder map while the load ran, and
                        // the stamp marks the merged map unsaved.
                        switchCacheMap(filename, true);
                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load of another name leaves the map in use alone; the loader has
                        // registered the loaded map under its name for a later switch.
                        notifyLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.syridor.radiomp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                // A cancellation for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.syridor.radiomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                // A missing file in merge-and-delete mode is only recorded in preferences;
                // loadingFilename is left as is.
                if (intent.getBooleanExtra("com.syridor.radiomp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.syridor.radiomp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                // Errors in merge-and-delete mode are ignored and loadingFilename is left as is.
                if (intent.getBooleanExtra("com.syridor.radiomp3.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * A save counts only for the name in pendingSaveName. Every outcome frees that name and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridor.radiomp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamped when SAVED arrives, not when the save began, so hasUnsavedChanges
                    // returns false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syridor.radiomp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syridor.radiomp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }

            if ("com.syridor.radiomp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // still count as unsaved.
                    notifyCancelled(filename);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }

            if ("com.syridor.radiomp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syridor.radiomp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    notifyError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }
}
