/*
 * Keeps a per-URL audio download cache for one named cache file at a time and drives it through
 * helper services, reporting every outcome as local broadcasts. Requests arrive as start commands
 * or through the AudioCacheApi methods. Downloads go to FileDownloader, maps are written by
 * AudioCacheSaver and read by AudioCacheLoader, and downloads meant for another cache file are
 * handed to AudioCacheUpdater. Their result broadcasts return to the four inner receivers, which
 * update currentMap, downloadingUrls and activeDownloads, and clear the savingFileName and
 * loadingFileName guards. Maps are passed to the other services by name through the static
 * registry, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.telretra.wahiliaudiobible;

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
 * Exposed to bound clients through CacheBinder, which onBind builds around this instance, so the
 * public final methods below are the bound API. Every method on it works on whatever map is
 * current at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. The state listener, every broadcast helper and all receiver
     * registrations use it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name in savingFileName. hasChanged
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every map state change and after each load or merge. For example, a change at
     * 3000 ms after a save at 2000 ms makes hasChanged true until the next SAVED.
     */
    private long lastChangeTime;
    /**
     * Raised once for each download that enqueueDownload actually queues, and lowered when that
     * download ends. When it drops to zero, the map is saved if changed and the foreground
     * notification is removed. Each decrement clamps it at zero.
     */
    private int activeDownloads;
    /**
     * The name the current map is registered and saved under. It stays empty until setCurrentFile,
     * and while it is empty, saves with no explicit name do nothing because startSaver rejects
     * empty names.
     */
    private String currentFileName;
    /**
     * Guards against starting a second save of the same name. It is cleared by any SAVED,
     * CANCELLED or ERROR from the saver for that name, and in onDestroy.
     */
    private String savingFileName;
    /**
     * Same guard for the loader. It is cleared on LOADED for the current file, on CANCELLED, on
     * FILE_NOT_FOUND, on non-merge ERROR, and in onDestroy.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts the loader for this name once the current save
     * ends, then empties it. startLoader also empties it when it starts that name directly.
     */
    private String pendingFileName;
    /**
     * URLs whose downloads are in flight. The set is created lazily and set back to null whenever
     * its last URL is removed, so every reader checks for null first.
     */
    private Set<String> downloadingUrls;
    private AudioCacheMap currentMap;
    private AudioCacheListener externalListener;
    /**
     * Attached as stateListener to every map that becomes current, so state changes in any of them
     * are stamped and broadcast.
     */
    private AudioCacheListener mapStateListener;
    /**
     * Receives delete results from the map and turns them into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it outlives service instances. It is created on first registration as a
     * ConcurrentHashMap and keyed by cache file name. The saver is given only a name, so the map
     * has to be registered before the saver starts.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    public AudioCacheService() {
        super();
        currentFileName = "";
        pendingFileName = "";
        // Built in the constructor, so a map can be created before onCreate runs. It only
        // broadcasts, and broadcasting needs localBroadcast from onCreate.
        mapListener = new AudioCacheMap.AudioCacheMapListener() {

            @Override
            public void onDeleteResult(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    // The error text comes from a string resource that takes the file path as its
                    // argument.
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // This first map gets no stateListener here. onCreate attaches one before any command can
        // change state.
        currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        mapStateListener = new AudioCacheListener() {
            @Override
            public void onStateChanged(String from, CacheItem.CacheState state) {
                // Every state change counts as an unsaved edit, and this stamp is what
                // saveIfChanged and ONLY_IF_CHANGED test.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state travels as the enum constant's name, so receivers must map it back
                // with CacheItem.CacheState.valueOf.
                intent.putExtra("com.telretra.wahiliaudiobible.extra.STATUS", state.name());
                intent.putExtra("com.telretra.wahiliaudiobible.extra.FILE", from);
                localBroadcast.sendBroadcast(intent);
                // Runs after the broadcast, and only when a listener has been set.
                if (externalListener != null) {
                    externalListener.onStateChanged(from, state);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run first, because the receiver registrations below and every broadcast depend on
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensure the audio map and its state listener are initialized.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Reattached on every onCreate, because onDestroy detaches the listeners from the map it
        // drops.
        currentMap.stateListener = mapStateListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a recreated service registers it again exactly once.
        if (downloaderReceiver == null) {
            // The five FileDownloader outcomes, all handled by FileDownloaderReceiver. An action
            // missing here would leave activeDownloads and the notification stuck.
            IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telretra.wahiliaudiobible.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telretra.wahiliaudiobible.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telretra.wahiliaudiobible.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with an empty guard, so the first startSaver call for any name goes
                // through.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Results of AudioCacheUpdater, which finishes downloads forwarded for cache files other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. Unknown actions fall through
        // to the return.
        String action = intent.getAction();
        if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.START")) {
        } else if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver rejects the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save runs only if some state change is newer than the last
            // confirmed save.
            if (intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Ignored if the name is empty or already loading.
            startLoader(fileName);
        } else if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
            // OVERWRITE true skips the already-cached check in enqueueDownload and downloads
            // again.
            boolean overwrite = intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.telretra.wahiliaudiobible.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
            deleteCache(url);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each queued download calls this, so the counter matches the notification's users. Progress
     * updates reuse the same notification id and replace what startForeground shows.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the current name, so with no current file startSaver rejects the empty name and nothing
     * happens.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, currentMap);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Skips empty names, a null map, or a name whose save is still running. For example, two
     * SAVE_CACHE commands for "a" in a row start only one saver until its result clears
     * savingFileName. The map is registered first so the saver can look it up by name, and
     * ContextCompat starts it as a foreground service on API 26 and later.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Package-visible because the receivers call it. Clearing a matching pendingFileName keeps a
     * finished save from starting the same load a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry under that name. An empty or null name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (mapRegistry == null)
                mapRegistry = new ConcurrentHashMap<>();
            if (mapRegistry != null) {
                if (map != null) {
                    mapRegistry.put(fileName, map);
                } else {
                    mapRegistry.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getRegisteredMap(String fileName) {
        // Returns null for an empty name, before anything has been registered, or for an unknown
        // name.
        return fileName != null && fileName.length() > 0 && mapRegistry != null ? mapRegistry.get(fileName) : null;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map. Names marked
     * not found and the current name are skipped. fileName must be non-null. The loader's LOADED
     * result with MERGE_AND_DELETE leads to mergeAndDeleteMap.
     */
    public final void requestMerge(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
            intent.putExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers and saves the current map under the current name before setCurrentFile moves to
     * another one.
     */
    private void persistCurrent() {
        registerMap(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    private void switchFile(String fileName, boolean merge) {
        final AudioCacheMap map = getRegisteredMap(fileName);
        // No map is registered under this name yet: start with a new map, which takes the
        // entries of the one it replaces when merge is true, register it right away so later
        // lookups by name find it, and ask AudioCacheLoader to fill it. The LOADED broadcast then
        // calls switchFile again with merge set to true.
        if (map == null) {
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.stateListener = mapStateListener;
            if (merge && previous != null)
                currentMap.mergeFrom(previous);
            registerMap(fileName, currentMap);
            startLoader(fileName);
        } else {
            // A registered map may have had its listeners removed by onDestroy, so both are
            // reattached before it becomes current. Merging copies the old current map into it,
            // except when they are the same object.
            map.mapListener = mapListener;
            map.stateListener = mapStateListener;
            if (merge && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // Set in both branches. The loader receiver accepts LOADED only for this name, so it must
        // already match when the loader replies.
        currentFileName = fileName;
    }

    /**
     * Cases: the same name returns at once. From an empty name, the entries gathered so far are
     * merged into the new file's map. From a named file, the old map is saved and the new one
     * starts without a merge. An empty name is ignored and a null one throws.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchFile(fileName, false);
        }
    }

    private boolean hasChanged() {
        // Strictly greater, so a change and a save stamped in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void trackDownload(String url) {
        if (downloadingUrls == null)
            downloadingUrls = new ArraySet<>();
        downloadingUrls.add(url);
    }

    final boolean isDownloading(String url) {
        // False for a null URL and whenever the set is null, which is how an empty set is kept.
        return downloadingUrls != null && url != null && downloadingUrls.contains(url);
    }

    /**
     * Shorthand that never overwrites and never autoplays.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update changes the same notification, and
        // setOnlyAlertOnce keeps it from alerting again.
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
     * Returns true if the URL is already downloading, or is cached and its file exists, in which
     * case READY and ALREADY_IN_CACHE are sent. A cached entry whose file has gone falls through
     * and downloads again. Offline, or with an empty URL, it returns false and changes nothing.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isDownloading(url))
            return true;
        boolean queued = false;
        if (currentMap != null && url != null && url.length() > 0) {
            if (!overwrite && currentMap.isCached(url)) {
                // Already in cache
                String path = currentMap.getFilePath(url);
                // Ensure file is really present
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(url, path);
                    return true;
                }
            }
            if (NetworkHelper.isOnline()) {
                currentMap.setState(url, CacheItem.CacheState.QUEUED);
                // The download target directory must exist before FileDownloader writes into it. A
                // false result from mkdirs is not checked.
                new File(currentMap.getDirectory()).mkdirs();
                // The temporary path is stored in the map, while the downloader is given the final
                // file path as TO_PATH.
                String tempPath = currentMap.generateTempPath(url);
                currentMap.setTempPath(url, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", url);
                intent.putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", currentMap.getFilePath(url));
                intent.putExtra("com.telretra.wahiliaudiobible.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", autoplay);
                // Tags the download with its cache file. Receivers compare it with currentFileName
                // to decide whether the result belongs to the current map.
                intent.putExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.telretra.wahiliaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // Always false here, even when the caller passed overwrite true, because that
                // choice was already used above.
                intent.putExtra("com.telretra.wahiliaudiobible.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                // Responses of type text/html are to be refused by the downloader, so an HTML page
                // is not stored as audio.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.telretra.wahiliaudiobible.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a queued download posts the notification and counts in activeDownloads.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showDownloadNotification(notification);
                startService(intent);
                // Tracked only after the downloader has been started, so the result receivers can
                // find it and decrement the counter once.
                trackDownload(url);
                queued = true;
            }
        }
        return queued;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The outcome returns later as a CANCELLED
     * broadcast, which updates the state and counters, so nothing changes here.
     */
    public final void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.telretra.wahiliaudiobible.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", url);
                intent.putExtra("com.telretra.wahiliaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }


    public final boolean deleteCache(final String path) {
        // Needs a non-empty key, a current map, network access and a cached entry, otherwise it
        // returns false. It returns true once those hold, even though deletion finishes later on
        // the task.
        if (currentMap != null && path != null && path.length() > 0 && NetworkHelper.isOnline() && currentMap.isCached(path)) {
            final String filePath = currentMap.getFilePath(path);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // On success, the cached flag is cleared and the state is set to
                            // READY, so the item looks downloadable again, and then DELETED is
                            // sent.
                            if (success) {
                                currentMap.setFlag(path, false);
                                currentMap.setState(path, CacheItem.CacheState.READY);
                                broadcastDeleted(path, filePath);
                            } else {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // If the file does not exist remove its association like it was deleted
                    currentMap.setFlag(path, false);
                    currentMap.setState(path, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors delegate to the current map. After onDestroy the map is null, and they
     * return an empty string, an empty item or false, while the setters do nothing.
     */
    public final String getDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String url) {
        if (currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasFile(String url) {
        if (currentMap != null) {
            return currentMap.hasFile(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (currentMap != null) {
            return currentMap.isCached(url);
        }
        return false;
    }

    public final void setFlag(String url, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(url, flag);
        }
    }

    public final void setValue(String url, int value) {
        if (currentMap != null) {
            currentMap.setValue(url, value);
        }
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(url, state);
        }
    }

    public final void setValue(String url, int value, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setValue(url, value, state);
        }
    }

    public final String getFilePath(String url) {
        if (currentMap != null) {
            return currentMap.getFilePath(url);
        }
        return "";
    }

    public final String getTempPath(String url) {
        if (currentMap != null) {
            return currentMap.getTempPath(url);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late broadcast reaches a half-destroyed service. Resetting
        // savingFileName before saveIfChanged keeps a save that is still running from blocking
        // this last one.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling into this dead instance.
            currentMap.stateListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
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
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, each holding this service.
        return new CacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Sent both for downloads of the current file and for ones the updater finished, with the
     * source URL and the stored path.
     */
    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", from);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used when enqueueDownload finds the file already present, so callers can play it without
     * waiting for a download.
     */
    private void broadcastAlreadyCached(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", from);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", from);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no text or URL is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with a message and the key or URL it concerns.
     */
    final void broadcastErrorMessage(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.telretra.wahiliaudiobible.extra.FILE", from);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Remembers in private preferences, as "notfound_" plus the name, that a cache file could not
     * be loaded. No method here removes the key, so requestMerge skips that name from then on.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the mark set by markNotFound. Empty or null names count as not marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Runs after a merge load. The map loaded under fileName takes the current entries, becomes
     * current and is registered under the current name. The old file is deleted, marked not found
     * and removed from the registry. Example: while on "main", merging "old" leaves "main" holding
     * both sets of entries and "old" gone. Returns true only when a map was registered under
     * fileName.
     */
    private boolean mergeAndDeleteMap(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getRegisteredMap(fileName);
            if (map != null) {
                if (map != null) {
                    map.mapListener = mapListener;
                    map.stateListener = mapStateListener;
                    if (map != currentMap && currentMap != null)
                        map.mergeFrom(currentMap);
                    currentMap = map;
                    registerMap(currentFileName, currentMap);
                }
                // The cache file lives in the app's private files directory, so it is resolved
                // with getFileStreamPath.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored. The not-found mark below keeps the name from
                    // being merged again even if deletion fails.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(path);
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (mapRegistry != null) {
                        mapRegistry.remove(fileName);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * "/a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a bare name is returned unchanged, and
     * null gives an empty string. The backslash is looked for only when there is no forward slash.
     */
    private static String getFileName(String filePath) {
        if (filePath == null)
            return "";
        // Determine last slash (support both / and \)
        int slash = filePath.lastIndexOf('/');
        if (slash < 0)
            slash = filePath.lastIndexOf('\\');
        if (slash >= 0)
            return filePath.substring(slash + 1);
        return filePath;
    }

    /**
     * The value passed to every AudioCacheMap constructor in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. All
     * three outcomes untrack the key and decrement the counter when it was tracked. Only SAVED
     * also fires autoplay and announces DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws here. That is
                                // ignored, so autoplay is simply skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // For example, with one active download the counter falls from 1 to 0. The
                        // map is then saved if changed and stopForeground(true) removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download not tracked here is still announced, so listeners learn about
                        // it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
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
     * Handles FileDownloader outcomes. sameFile is true when the download was tagged with the
     * current cache file. Events for another file are applied to the current map only if it
     * already holds that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloaderFileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = downloaderFileName != null && downloaderFileName.equals(currentFileName);
            if ("com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A download for another cache file is not tracked here unless the current map
                    // already has that URL.
                    if (!sameFile && !currentMap.hasFile(url))
                        return;
                    String path = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.TO_PATH");
                    currentMap.setState(url, CacheItem.CacheState.DOWNLOADING);
                    if (downloadingUrls == null) {
                        downloadingUrls = new ArraySet<>();
                    }
                    // Tracks the URL even when this instance did not queue it, so later outcomes
                    // can untrack it.
                    downloadingUrls.add(url);
                    Intent downloading = new Intent();
                    downloading.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", url);
                    downloading.putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloading);
                }
            }
            // Not chained to the DOWNLOADING test with else, but each intent carries one action,
            // so only one branch runs.
            if ("com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameFile || currentMap.hasFile(url)) {
                        String path = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.TO_PATH");
                        // The flag marks the entry as holding a file, and DOWNLOADED is its new
                        // state.
                        currentMap.setFlag(url, true);
                        currentMap.setState(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the URL is removed from the set below, because
                        // afterwards isDownloading would always be false.
                        boolean eligibleForRemoval = sameFile || isDownloading(url);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        if (eligibleForRemoval) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameFile) {
                        // Forward downloads for another cache file to the updater service
                        String path = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.TO_PATH");
                        String cacheFileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME");
                        // Forwarded only when the cache file name, URL and path are all present.
                        // For a download that belongs to another file but is also in the current
                        // map, both this and the branch above run.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent update = new Intent("com.telretra.wahiliaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            update.putExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            update.putExtra("com.telretra.wahiliaudiobible.extra.KEY", url);
                            update.putExtra("com.telretra.wahiliaudiobible.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameFile || currentMap.hasFile(url)) {
                        // Both default to 0 when missing, and a total of 0 gives a progress bar
                        // with a maximum of 0.
                        long downloaded = intent.getLongExtra("com.telretra.wahiliaudiobible.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telretra.wahiliaudiobible.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.TO_PATH");
                        // Update download status notification
                        String fileName = path != null ? getFileName(path) : "";
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // The casts keep the low 32 bits, so for example 5,000,000 of 10,000,000
                        // bytes shows as given. Sizes above Integer.MAX_VALUE bytes wrap.
                        builder.setContentText(fileName).setProgress((int) total, (int) downloaded, false);
                        Notification notification = builder.build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameFile || currentMap.hasFile(url)) {
                        // The state changes to CANCELLED even if this instance did not track the
                        // URL. The counter is lowered only when it did, or when the download is
                        // for the current file.
                        currentMap.setState(url, CacheItem.CacheState.CANCELLED);
                        if (sameFile || isDownloading(url)) {
                            if (downloadingUrls != null) {
                                downloadingUrls.remove(url);
                                if (downloadingUrls.isEmpty())
                                    downloadingUrls = null;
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
            } else if ("com.telretra.wahiliaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameFile || currentMap.hasFile(url)) {
                        // The state is set to ERROR before broadcasting, so a listener reacting to
                        // the broadcast already sees it.
                        currentMap.setState(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // The same extras as broadcastErrorMessage: the message and the URL.
                            error.putExtra("com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.telretra.wahiliaudiobible.extra.FILE", url);
                            localBroadcast.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        // Same untracking and counter rule as the other outcomes, so every ended
                        // download lowers activeDownloads once.
                        if (sameFile || isDownloading(url)) {
                            if (downloadingUrls != null) {
                                downloadingUrls.remove(url);
                                if (downloadingUrls.isEmpty())
                                    downloadingUrls = null;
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
     * Acts only on results for the name in savingFileName, so results for any other save are
     * ignored. Each outcome clears the guard and then starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the result arrives, so a state change made while the save was
                    // running has an earlier time and hasChanged then reports false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.telretra.wahiliaudiobible.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(saved);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE results go to mergeAndDeleteMap. A plain load is
     * applied only if its name is still the current file, and cancellations and errors only if the
     * name matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean deleted = mergeAndDeleteMap(fileName);
                        if (deleted) {
                            // The merged map differs from any saved file, so stamping a change
                            // makes the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // Adopts the map registered under the name, and with merge true copies
                            // in the entries the interim map gathered while loading.
                            switchFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                // A merge source that does not exist is marked so requestMerge never asks for it
                // again, and no error is broadcast.
                if (intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
                // Errors from merge loads are ignored, so the current file's state and guards are
                // left alone.
                if (!intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
