/*
 * Keeps one in-memory audio cache map for the current file and coordinates worker services that
 * download files, save and load maps, and update the maps of other files. Requests arrive through
 * onStartCommand or through public methods reached via the binder; work is started as separate
 * services by intent, and their results come back as local broadcasts handled by the four inner
 * receivers registered in onCreate. The receivers update item statuses, the pending-download set
 * and the active download counter, then rebroadcast outcomes under the AudioCache action names. A
 * static registry maps file names to maps so a worker started by intent can find its map by name,
 * which is why startSave registers the map before starting the saver. The foreground notification
 * starts when a download is queued and stops when the counter falls to zero, and unsaved changes
 * are flushed at that moment.
 */
package com.bellaria.laguniaspilihan;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it is shared by every instance and outlives the service; keyed by file name and
     * created lazily as a ConcurrentHashMap by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate; every broadcast sent or received here goes through this process-local
     * manager, so the broadcasting methods depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file the active map belongs to. It is the fallback for SAVE and LOAD commands
     * with no file name, and it tags download intents so FileDownloaderReceiver can tell whether a
     * result belongs to this map.
     */
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, "" when idle; startSave ignores a repeat request for this
     * name, and the saver receiver only acts on results that carry it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, "" when idle; startLoad ignores a repeat request for this
     * name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches only act on
     * results that carry it.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-empty, the saver receiver starts a load for this name once the running save ends in
     * any outcome; startLoad and a LOADED result clear it.
     */
    private String queuedFilename = "";
    /**
     * Millisecond timestamps compared by hasUnsavedChanges: lastChangeTime is stamped on each
     * status change and merge, saveStartTime when a save starts, and lastSaveTime takes
     * saveStartTime when that save reports SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URIs with a download started or reported here. Every removal path sets the field back to
     * null once the set empties, so readers must check for null, and markPending recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by one in startDownload when a download is queued and lowered when a counted download
     * finishes, is cancelled or fails; it is clamped at zero, and reaching zero flushes unsaved
     * changes and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Optional second listener; statusCallback forwards to it after sending its own broadcast.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Given to the maps this service creates or adopts; turns the map's delete outcome into a
     * DELETED broadcast or an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (filename, filePath, deleted) -> {
        if (deleted) {
            broadcastDeleted(filename, filePath);
        } else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Created at construction so the field holds a map before onCreate; onDestroy sets it to null,
     * which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Stamping lastChangeTime here makes hasUnsavedChanges true until a save started after this
     * moment completes. The STATUS_CHANGE broadcast carries the status as its enum constant name
     * plus the file key.
     */
    private AudioCacheApi.StatusListener statusCallback = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaria.laguniaspilihan.extra.STATUS", status.name());
        intent.putExtra("com.bellaria.laguniaspilihan.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(filename, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the receivers below are registered, since registration uses this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" has to match the channel id used
        // in getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY sentinel, so later writes never land on the
        // sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaching the callback makes status changes in this map mark unsaved state and
        // broadcast.
        cache.statusListener = statusCallback;
        // The null check keeps a single registration; the filter covers the five FileDownloader
        // result actions handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.laguniaspilihan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bellaria.laguniaspilihan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bellaria.laguniaspilihan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bellaria.laguniaspilihan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bellaria.laguniaspilihan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registers for the saver's three outcomes and resets savingFilename to the idle value.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Registers for the loader's four outcomes and resets loadingFilename to the idle value.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Registers for the updater's outcomes, which report downloads that were written into the
        // map of a file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; creation in onCreate does the setup.
        if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.START")) {
        } else if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
            // With no name in the intent the current file is used; if that is empty too, the name
            // stays null or empty and save or startLoad does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.LOAD_CACHE")) {
            // Same name fallback as SAVE_CACHE; startLoad ignores an empty result.
            String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);
        } else if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.DOWNLOAD")) {
            // The download extras pass straight to startDownload, whose return value is dropped
            // here.
            String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.bellaria.laguniaspilihan.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the cache key of the file to delete, not a file name.
            String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed; work is
        // started only by explicit commands or binding.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save; called when the download counter reaches zero and from onDestroy.
     */
    private void flushPendingSave() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Saves without checking for changes; an empty or null name is ignored by startSave.
     */
    final void save(String filename) {
        startSave(filename, cache);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives while the map is being detached
        // below.
        if (downloaderReceiver != null) {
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
        // The flush has to precede clearing the field, because startSave needs the map; the
        // registry keeps a reference so the saver can still reach it after the service is gone.
        flushPendingSave();
        if (cache != null) {
            // Detaching the listeners stops a map still held in the registry from calling back
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service, through which clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already running.
     * The map is registered under the name before the saver starts, because the saver receives
     * only the name and can look the map up with getRegisteredMap.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(

                            filename,
                            map
                    );

                    intent.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", filename);
                    // Recorded before starting so a duplicate request arriving meanwhile is
                    // ignored, and so the saver receiver can match the result.
                    savingFilename = filename;
                    // On SAVED this becomes lastSaveTime, so only changes made before the save
                    // began count as saved.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService from API 26 and startService below
                    // it.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or one already loading; the loader is an ordinary started
     * service and reports back through AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Starting the queued name directly makes the queued start redundant, so the queue
                // entry is cleared.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Ignores an empty name; a null map removes the name's entry instead of storing null, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * With no registered map for the name, a fresh map becomes current, is registered and a load
     * starts; when that load reports LOADED for this name, the receiver calls back here with merge
     * true and adopts the registered map. With a registered map, it takes over this service's
     * listeners and, if merge is set and it differs from the current map, receives the current map
     * through mergeFrom before replacing it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap staged = getRegisteredMap(filename);
        if (staged == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusCallback;
            registerMap(filename, cache);
            startLoad(filename);
        } else {
            staged.deleteListener = deleteListener;
            staged.statusListener = statusCallback;
            if (merge) {
                if (cache != null) {
                    if (staged != cache) {
                        staged.mergeFrom(cache);
                    }
                }
            }
            cache = staged;
        }
        // Set in both branches, so the later LOADED result matches currentFilename and is applied.
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 ms, a save started at 1200 ms, another change at 1300 ms; after
     * SAVED, lastSaveTime is 1200 and 1300 > 1200 keeps this true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily; adding a URI already present leaves it unchanged.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when no downloads are pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null) {
            if (fromUri != null) {
                if (pendingDownloads.contains(fromUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused; builder setters persist between builds, so text and progress set by
     * PROGRESS broadcasts carry into later builds until replaced.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(getString(R.string.status_downloading))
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
     * This returns true if the URI is already pending, already cached with its file present, or
     * newly queued. It returns false when there is no map, the URI is null or empty, or storage is
     * unavailable. The foreground notification is shown only when a download is queued.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first so a repeat request for an in-flight URI starts nothing and leaves the
        // download counter unchanged.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    // A cached entry counts only if its file still exists; if the file is gone,
                    // the code falls through and downloads again.
                    if (!overwrite && cache.isInCache(fromUri)) {
                        String filePath = cache.getFilePath(fromUri);
                        File cacheFile = new File(filePath);
                        if (cacheFile.exists()) {
                            // Marked READY and announced as ALREADY_IN_CACHE with the existing
                            // path, so no download runs and the counter is not raised.
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", fromUri);
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.TO_PATH", filePath);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                    // Without available storage the method returns false and leaves the item's
                    // status unchanged.
                    if (StorageChecker.isAvailable()) {
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Raised before startForeground; the matching decrement comes from a
                        // DOWNLOADED, CANCELLED or ERROR result for this URI.
                        activeDownloads++;
                        // The same notification id is reused, so concurrent downloads share one
                        // ongoing notification.
                        startForeground(
                                R.id.audio_download_notification,
                                downloadNotification
                        );
                        // QUEUED is set through the map, which also triggers statusCallback and
                        // marks unsaved state.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        // Creates the cache directory if missing; the result of mkdirs is not
                        // checked.
                        File cacheDirFile = new File(cache.getDirectory());
                        cacheDirFile.mkdirs();
                        // Storing the generated path first makes getFilePath return it for the
                        // TO_PATH extra below.
                        String generatedPath = cache.generatePath(fromUri);
                        cache.setPath(fromUri, generatedPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", fromUri);
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.TO_PATH", cache.getFilePath(fromUri));
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", autoPlay);
                        // The file name tags the request so results can be matched to this map, or
                        // routed to AudioCacheUpdater if the current file changed meanwhile.
                        intent.putExtra(
                                "com.bellaria.laguniaspilihan.extra.AUDIO_CACHE_FILENAME",
                                currentFilename
                        );
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        // The downloader receives OVERWRITE false; the overwrite argument here
                        // only decides whether the cached-file shortcut above is skipped.
                        intent.putExtra("com.bellaria.laguniaspilihan.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.bellaria.laguniaspilihan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // Marked pending after the start, so repeat requests return early at the
                        // top of this method.
                        markPending(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the map holds the URI and storage is available, even if the path is empty
     * or the later deletion fails; the outcome arrives as a DELETED or error broadcast. False for
     * a missing map, a null or empty URI, unavailable storage or an uncached URI.
     */
    public final boolean deleteCache(String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    if (StorageChecker.isAvailable()) {
                        if (cache.isInCache(fromUri)) {
                            String filePath = cache.getFilePath(fromUri);
                            if (filePath != null) {
                                if (filePath.length() > 0) {
                                    File cacheFile = new File(filePath);
                                    if (cacheFile.exists()) {
                                        // Deletion runs off the main thread; its callback clears
                                        // the downloaded flag and resets the status to READY
                                        // before broadcasting DELETED, or broadcasts an error
                                        // naming the path.
                                        AsyncFileDeleter task = new AsyncFileDeleter(
                                                deleted -> {
                                                    if (deleted) {
                                                        cache.setFlag(fromUri, false);
                                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                                        broadcastDeleted(fromUri, filePath);
                                                    } else {
                                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                                    }
                                                }
                                        );
                                        task.execute(filePath);
                                    } else {
                                        // With the file already gone, the entry is reset at once
                                        // and nothing is broadcast.
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when the map has been cleared.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        }
        return false;
    }

    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromUri, flag);
        }
    }

    public final void setPriority(String fromUri, int priority) {
        if (cache != null) {
            cache.setPriority(fromUri, priority);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /** A cached file's full path, in the cache map's directory. */
    final String getCacheFilePath(String filename) {
        // Falls back to the EMPTY sentinel's directory after onDestroy; for example, a directory
        // "/d" and name "x.mp3" give "/d/x.mp3".
        return (cache != null ? cache : AudioCacheMap.EMPTY).getDirectory() + "/" + filename;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Sent once a downloaded file is in place, from FileDownloaderReceiver or
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.DOWNLOADED");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", fromUri);
        results.putExtra("com.bellaria.laguniaspilihan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(results);
    }

    final void broadcastLoaded(String filename) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.LOADED");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(results);
    }

    /**
     * Shared by the loader and saver receivers; listeners cannot tell from the extras whether a
     * load or a save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.CANCELLED");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(results);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.DELETED");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", fromUri);
        results.putExtra("com.bellaria.laguniaspilihan.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(results);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners learn only that something
     * failed.
     */
    final void broadcastError() {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.ERROR");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILE", "");
        broadcastManager.sendBroadcast(results);
    }

    /**
     * Used for failed deletions, with the error text built from the unable_to_delete_file string
     * and the path.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.ERROR");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.ERROR_MESSAGE", errorMessage);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILE", filename);
        broadcastManager.sendBroadcast(results);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.DOWNLOADING");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", fromUri);
        results.putExtra("com.bellaria.laguniaspilihan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(results);
    }

    /**
     * Receivers get the argument in the FILE extra with no ERROR_MESSAGE; FileDownloaderReceiver
     * passes the downloader's error message text here.
     */
    private void broadcastError(String file) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.ERROR");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILE", file);
        broadcastManager.sendBroadcast(results);
    }

    private void broadcastSaved(String filename) {
        Intent results = new Intent();
        results.setAction("com.bellaria.laguniaspilihan.AudioCache.broadcast.SAVED");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(results);
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply writes in the background, and the flag persists across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must be non-null, since length is called on it directly; an empty name returns
     * false without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Results count for this map when tagged with currentFilename or when the map reports the URI
     * as downloaded; results tagged with another file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.AUDIO_CACHE_FILENAME");
            // A null tag, or one from a file that was current when the download started but no
            // longer is, makes this false.
            boolean forCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.bellaria.laguniaspilihan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is marked pending here too, so later results for it are counted
                    // against the download counter.
                    if (forCurrentFile || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.bellaria.laguniaspilihan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only results for the current file or for downloads pending here lower the
                    // counter, which keeps it matched to startDownload's increments.
                    boolean finishNotification = forCurrentFile;
                    if (forCurrentFile || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.TO_PATH");
                        // The flag is set to true here and cleared again by deleteCache after a
                        // successful deletion.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent once the file is in place; a
                        // cancelled PendingIntent is skipped without error.
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        if (!finishNotification && isPending(fromUri)) {
                            finishNotification = true;
                        }
                        // Removing the URI lets a later startDownload for it run again instead of
                        // returning early.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // At zero the pending save runs and stopForeground(true) also removes the
                        // notification; the clamp keeps extra decrements from driving the counter
                        // below zero.
                        if (finishNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag names another file, even if the block above also
                    // applied the result to this map. The updater gets the original extras plus
                    // KEY and PATH, and its SAVED result reaches AudioCacheUpdaterReceiver, which
                    // broadcasts DOWNLOADED and lowers the counter if the URI is still pending.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent(
                                            "com.bellaria.laguniaspilihan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.bellaria.laguniaspilihan.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.bellaria.laguniaspilihan.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.bellaria.laguniaspilihan.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(
                                            AudioCacheService.this,
                                            updaterIntent
                                    );
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Updates the shared notification with the file's last path segment and a determinate
            // progress bar.
            if ("com.bellaria.laguniaspilihan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.isDownloaded(fromUri)) {
                        long progress = intent.getLongExtra("com.bellaria.laguniaspilihan.extra.PROGRESS_BYTES", 0L);
                        long size = intent.getLongExtra("com.bellaria.laguniaspilihan.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.TO_PATH");
                        String filenamePart = "";
                        if (filePath != null) {
                            // Example: "/a/b/song.mp3" gives "song.mp3"; "C:\x\y.mp3" falls back
                            // to the backslash and gives "y.mp3"; a path with neither separator is
                            // shown whole.
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) {
                                index = filePath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filenamePart = filePath.substring(index + 1);
                            } else {
                                filenamePart = filePath;
                            }
                        }
                        // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap;
                        // when TOTAL_BYTES is missing it defaults to zero, giving a zero maximum.
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(filenamePart)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Reusing the foreground id replaces the ongoing notification instead of
                        // adding another.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
                return;
            }
            // Sets CANCELLED and, for a counted download, clears it from pending and lowers the
            // counter; no broadcast is sent.
            if ("com.bellaria.laguniaspilihan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Sets ERROR, forwards the downloader's message if one is present, otherwise sends the
            // generic error, then balances the counter as the other outcomes do.
            if ("com.bellaria.laguniaspilihan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorFile = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.ERROR_MESSAGE");
                        if (errorFile != null && errorFile.length() > 0) {
                            broadcastError(errorFile);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A LOADED result with MERGE_AND_DELETE folds another file's map into
     * the current file; a plain LOADED result installs the loaded map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean broadcast = false;
                        if (filename != null) {
                            if (filename.length() > 0) {
                                // Merging a file into itself is skipped, so a merge-and-delete
                                // result for the current name does nothing and sends no broadcast.
                                if (!filename.equals(currentFilename)) {
                                    AudioCacheMap otherCache = getRegisteredMap(filename);
                                    if (otherCache != null) {
                                        // The other map takes this service's listeners before it
                                        // becomes current, so its changes are broadcast and mark
                                        // unsaved state.
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.statusListener = statusCallback;
                                        if (otherCache != cache) {
                                            if (cache != null) {
                                                otherCache.mergeFrom(cache);
                                            }
                                        }
                                        cache = otherCache;
                                        // Registering the merged map under the current name makes
                                        // later saves for that name write it.
                                        registerMap(currentFilename, cache);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory, where the merged file is
                                        // deleted.
                                        File file = getFileStreamPath(filename);
                                        String absolutePath = file.getAbsolutePath();
                                        if (file.exists()) {
                                            AsyncFileDeleter task = new AsyncFileDeleter(
                                                    deleted -> {
                                                        // The result of deleting the merged file is ignored
                                                    }
                                            );
                                            task.execute(absolutePath);
                                        }
                                        // Records the merged file as gone, so isMarkedNotFound
                                        // reports true for it after deletion.
                                        markNotFound(AudioCacheService.this, filename);
                                        if (filename != null && filename.length() > 0) {
                                            if (cacheRegistry != null) {
                                                // Drops the other file's registry entry, since its
                                                // map now lives under the current name.
                                                cacheRegistry.remove(filename);
                                            }
                                        }
                                        broadcast = true;
                                    }
                                }
                            }
                        }
                        if (broadcast) {
                            // Stamping the change time makes the merged result count as unsaved,
                            // so the next flushPendingSave writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain LOADED result applies only to the current file; setCurrentFile with
                    // merge true adopts the registered map, merging the in-memory map into it when
                    // they differ.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamped so the adopted state counts as unsaved and is written by the
                        // next flush.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Cancellation is reported only for the load being tracked, and it returns the loader
            // to idle.
            if ("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.MERGE_AND_DELETE", false);
                // In the merge-and-delete case a missing file is recorded as not found with no
                // error broadcast; otherwise a missing file for the tracked load is reported as a
                // generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped; only the tracked ordinary load
                // reports an error and returns to idle.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads forwarded because they belonged to another
     * file's map; KEY is the download URI and PATH its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", false);
                    // Autoplay is deferred to this point for forwarded downloads, so playback
                    // starts after the other map was updated.
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URI still pending here
                    // lowers the counter, matching its earlier increment.
                    if (isPending(key)) {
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
                            flushPendingSave();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // Cancelled and failed updates only release the pending entry and the counter; no
            // broadcast or status change follows.
            if ("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver results count only when their name equals savingFilename; each outcome returns the
     * saver to idle and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // This marks the state as of the save's start as saved, so a change made
                        // while the save ran still counts as unsaved.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFilename = "";
                        // The queued load starts only after the running save has ended.
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoad(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Cancellation leaves lastSaveTime unchanged, so the map still counts as
                        // changed and the next flush retries the save.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoad(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A failed save also leaves lastSaveTime unchanged and reports only a
                        // generic error.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoad(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }
}
