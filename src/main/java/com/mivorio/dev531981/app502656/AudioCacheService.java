/*
 * Runs a background audio cache: an in-memory AudioCacheMap of downloaded items, named by a cache
 * filename, which this service fills by starting FileDownloader and persists or restores by
 * starting AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests arrive as
 * onStartCommand actions or as calls on the bound public methods. Results come back as local
 * broadcasts, which the four inner receivers turn into map state changes and re-sent AudioCache
 * broadcasts. Maps are shared through a static registry keyed by filename. loadingFilename,
 * savingFilename and pendingDownloads stop the same load, save or download from being started
 * twice while it is in flight. onCreate must run first, because it sets the broadcast manager that
 * every broadcast helper uses.
 */
package com.mivorio.dev531981.app502656;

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
 * Acts as the AdLoader implementation. Its item setters, download and delete calls all act on
 * whichever map cacheMap points to at the moment of the call.
 */
public class AudioCacheService extends Service implements AdLoader {
    /**
     * Capacity argument passed to every AudioCacheMap this service constructs; getDefaultCacheSize
     * exposes the same value to other classes.
     */
    private static final int AUDIO_CACHE_SIZE = 1024;
    /**
     * Registry shared by every instance, keyed by cache filename. It stays null until the first
     * registerCacheMap call with a non-empty name, and findCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private StatusListener statusListener;
    /**
     * Empty means no cache file has been chosen yet. setCurrentFilename uses that state to carry
     * the entries gathered so far into the first named map.
     */
    private String currentFilename = "";
    /**
     * Name of the plain load in flight. startLoader will not restart it, and the loader receiver
     * only reacts to CANCELLED, FILE_NOT_FOUND and ERROR for this name. It is null until onCreate
     * sets it to "".
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaver skips a second request for the same name, and the
     * saver receiver ignores results for any other name. It is reset to "" when a result arrives
     * or the receiver is registered or removed.
     */
    private String savingFilename;
    /**
     * Load to run once the current save reports back. The saver receiver starts it, and
     * startLoader clears it when it launches that same name directly.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service builds or adopts. It turns a map-driven file deletion into a
     * DELETED broadcast with key and path, or, when the file stayed, an ERROR broadcast carrying
     * the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(String str, String localPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(str, localPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };
    /**
     * Active map. selectCache and mergeCache replace it, onCreate rebuilds it when it is null or
     * the EMPTY sentinel, and onDestroy nulls it, which turns the item setters into no-ops.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteListener);
    /**
     * Together with lastChangeTime this forms the dirty flag. It is only set when the saver
     * confirms SAVED for the in-flight name.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change of the active map and after each completed load. Example: a
     * change at 1000 ms and a save at 1200 ms leave the map clean; a further change at 1300 ms
     * makes hasUnsavedChanges true again.
     */
    private long lastChangeTime;
    /**
     * Number of outstanding foreground-notification requests. showForegroundNotification raises
     * it, finishDownload lowers it and clamps it at zero, and the service leaves the foreground
     * only when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service started or saw begin. It is set back to null when it
     * empties, so isPending and removePending check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Installed as statusListener on whichever map becomes active. It stamps lastChangeTime, so
     * any state change marks the cache for saving, then sends STATUS_CHANGE with the enum name and
     * key, and finally forwards the change to the optional statusListener field.
     */
    private AdLoader.StatusListener broadcastingListener = new AdLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.STATUS", cacheState.name());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(fileName, cacheState);
        }
    };

    /**
     * Lets other classes size their maps the same way this service does.
     */
    static int getDefaultCacheSize() {
        return AUDIO_CACHE_SIZE;
    }

    /**
     * Both this notification and the PROGRESS updates use R.id.audio_download_notification, so
     * progress notify calls replace this notification in place. Each call must be balanced by one
     * finishDownload, or the service stays in the foreground.
     */
    private void showForegroundNotification(Notification build) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, build);
    }

    /**
     * Records a download that finished for a cache file other than the active one. A null or empty
     * cache name, key or path makes it return without starting anything. The updater is started as
     * a foreground service with the download's own extras plus the cache name, key and path.
     */
    static void startUpdater(AudioCacheService cacheService, String cacheFilename, String key, String fullPath, Intent intent) {
        if (cacheFilename == null || cacheFilename.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (fullPath != null && !fullPath.isEmpty()) {
            Intent newIntent = new Intent("com.mivorio.dev531981.app502656.AudioCacheUpdater.action.SET_DOWNLOADED", null, cacheService.getApplicationContext(), AudioCacheUpdater.class);
            // Copying the download intent's extras first lets AUTOPLAY and AUTOPLAY_INTENT travel
            // with the request. The three puts that follow then override any extras of the same
            // name.
            if (intent != null) newIntent.putExtras(intent.getExtras());
            newIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            newIntent.putExtra("com.mivorio.dev531981.app502656.extra.KEY", key);
            newIntent.putExtra("com.mivorio.dev531981.app502656.extra.PATH", fullPath);
            ContextCompat.startForegroundService(cacheService, newIntent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes that name's entry, which is how
     * mergeCache and other callers unregister a cache.
     */
    public static void registerCacheMap(String str, AudioCacheMap cacheMap) {
        if (str != null && str.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(str, cacheMap);
                } else {
                    cacheMaps.remove(str);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String str) {
        return str != null && str.length() > 0 && cacheMaps != null ? cacheMaps.get(str) : null;
    }

    // Remembers that a cache file could not be found so it is not loaded again
    private static void markNotFound(Context context, String fileName) {
        // A null or empty name writes nothing.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    // loadAndMerge reads the same "notfound_" key, so once the flag is set that
                    // file is never requested for merging again. apply writes the change
                    // asynchronously.
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save under this name is still in
     * flight. The map is registered first so that it can be reached through findCacheMap under
     * that name. savingFilename is set before the start so that repeated calls drop out until the
     * saver receiver clears it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", fileName);
            savingFilename = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a new one (with useDefaultMap, holding the current map's contents)
     * is registered at once and filled by an asynchronous load that reports back through LOADED.
     * With a registered map, this service takes over its listeners, and with useDefaultMap the
     * current map's contents are merged into it first.
     */
    private void selectCache(String fileName, boolean useDefaultMap) {
        // Trace for the first named cache "a": no map is registered, so a fresh map absorbs the
        // old one and is registered as "a", and a load starts. When LOADED for "a" arrives, this
        // runs again, finds that same map, and only re-attaches the listeners.
        AudioCacheMap map = findCacheMap(fileName);
        if (map == null) {
            AudioCacheMap defaultMap = cacheMap;
            // The previous map is kept in defaultMap only as a merge source. It keeps its old
            // registry entry, if it had one.
            cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteListener);
            if (useDefaultMap && defaultMap != null) cacheMap.mergeFrom(defaultMap);
            cacheMap.statusListener = broadcastingListener;
            registerCacheMap(fileName, cacheMap);
            // Registration happens before the load starts, so the later LOADED callback takes the
            // branch that adopts an existing map instead of creating a second one.
            startLoader(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = broadcastingListener;
            // The identity check stops a map from merging into itself, which is what happens when
            // the LOADED callback reselects the map already in use.
            if (useDefaultMap && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = fileName;
    }

    /**
     * Handles a MERGE_AND_DELETE load of another cache file. The loaded map absorbs the active
     * map's entries, becomes the active map, and is registered under currentFilename. The other
     * file is then deleted, flagged not-found and unregistered. Example: active "main", loaded
     * "old" gives a map holding both sets, registered as "main", with "old" gone from disk and
     * registry. It returns false, so no LOADED broadcast goes out, when the name is empty, is the
     * current one, or has no registered map.
     */
    static boolean mergeCache(AudioCacheService service, String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFilename)) {
            AudioCacheMap map = findCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = service.deleteListener;
                    map.statusListener = service.broadcastingListener;
                    if (map != service.cacheMap && service.cacheMap != null)
                        map.mergeFrom(service.cacheMap);
                    service.cacheMap = map;
                    registerCacheMap(service.currentFilename, service.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs asynchronously, and its result is ignored.
                File file = service.getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                // The flag is written whether or not the file existed, so loadAndMerge will not
                // ask the loader for this name again.
                markNotFound(service, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the last active download finishes and from onDestroy. It starts a save of the
     * active map under currentFilename only when changes have happened since the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of a download when startDownload finds the item cached and its file present;
     * receivers get the key and its existing path.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as a confirmed save counts as
     * already saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each setContentText or setProgress call changes the shared
     * builder. The "audio_cache" channel id matches the channel onCreate registers on API 26 and
     * later.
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
     * Removing an absent URI is harmless, and the set is replaced by null once it is empty.
     */
    static void removePending(AudioCacheService service, String fromUri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fromUri);
            if (service.pendingDownloads.isEmpty()) service.pendingDownloads = null;
        }
    }

    /**
     * Example: two downloads raise the counter to 2. The first finish leaves 1 and the
     * notification stays. The second finish reaches 0, saves if dirty, and removes the
     * notification. Surplus calls, such as a CANCELLED for the current cache file that this
     * instance never started, go to -1 and are clamped back to 0.
     */
    static void finishDownload(AudioCacheService service) {
        service.activeDownloads--;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    // Returns the part after the last '/' or, failing that, the last '\'
    static String getFileName(String str) {
        if (str == null) return "";
        int lastIndexOf = str.lastIndexOf(47);
        if (lastIndexOf < 0) lastIndexOf = str.lastIndexOf(92);
        // Example: "dir/sub/track.mp3" gives "track.mp3", and a string with neither separator
        // comes back unchanged.
        return lastIndexOf >= 0 ? str.substring(lastIndexOf + 1) : str;
    }

    /**
     * Saves the active map under the given name even when it differs from currentFilename.
     * setCurrentFilename relies on this to save the outgoing map under its old name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Duplicates are absorbed by the set, so the DOWNLOADING broadcast can add a URI that
     * startDownload already added.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores empty names and a name whose load is already in flight. It uses startService, not a
     * foreground start, and clears queuedFilename when that queued name is the one now loading.
     */
    final void startLoader(String str) {
        if (str != null && str.length() > 0 && !str.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", str);
            loadingFilename = str;
            startService(loadIntent);
            if (str.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Each of the item setters below delegates to the active map and does nothing after onDestroy
     * has nulled it. Changes to state go through the map's statusListener.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.CacheState newState) {
        if (cacheMap != null) cacheMap.setProgressAndState(fromUri, progress, newState);
    }

    public final void setItemState(String fromUri, CacheItem.CacheState newState) {
        if (cacheMap != null) cacheMap.setState(fromUri, newState);
    }

    /**
     * Sent once a download is recorded, either by this map directly or through AudioCacheUpdater
     * for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(fromUri, cached);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists, or when a download
     * was started. It returns false for a null map, an empty URI, or storage that is not writable.
     * A cached entry whose file has vanished falls through to a fresh download, and overwrite
     * forces that path as well.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) return true;

        if (cacheMap == null || uri == null || uri.length() <= 0) return false;

        if (!overwrite && cacheMap.isCached(uri)) {
            String cachePath = cacheMap.getFilePath(uri);
            if (new File(cachePath).exists()) {
                // The state goes to READY, not DOWNLOADED, because no new download took place.
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, cachePath);
                return true;
            }
        }

        if (StorageUtils.isStorageWritable()) {
            cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
            // The result of mkdirs is not checked, and the directory may already exist.
            new File(cacheMap.getDirectory()).mkdirs();
            // A new file name is assigned before getFilePath is read below, so TO_PATH points at
            // the name just chosen.
            String tempFilename = cacheMap.createFileName(uri);
            cacheMap.setFileName(uri, tempFilename);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", cacheMap.getFilePath(uri));
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache active right now. FileDownloaderReceiver compares
            // this tag with currentFilename on completion to decide between updating this map and
            // handing off to AudioCacheUpdater.
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev531981.app502656.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The notification is raised, and the counter incremented, before the downloader
            // starts, so the matching finishDownload from the result broadcast always finds a
            // count to lower.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(downloadIntent);
            addPending(uri);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or name is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to fold another cache file into the active one; its LOADED broadcast then
     * goes to mergeCache. Names flagged not-found and the current name are skipped.
     * loadingFilename is left alone, so this runs alongside a plain load, and the receiver ignores
     * errors from these merge loads.
     */
    public final void loadAndMerge(String fileName) {
        Intent loadAndMergeIntent;
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFilename)) {
                loadAndMergeIntent = new Intent(this, AudioCacheLoader.class);
                loadAndMergeIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", fileName);
                loadAndMergeIntent.putExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE", true);
                startService(loadAndMergeIntent);
            }
        }
    }

    /**
     * Unlike broadcastError, this carries a message in ERROR_MESSAGE and puts the key in FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Cases: an empty or unchanged name does nothing. With no current name, the gathered entries
     * carry into the new cache. With a current name, the outgoing map is registered and saved
     * under that name first, and the new cache then starts empty or adopts its registered map.
     * With a null map, the new cache is selected without merging.
     */
    public final void setCurrentFilename(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Null-safe in both the set and the argument.
     */
    final boolean isPending(String str) {
        return pendingDownloads != null && str != null && pendingDownloads.contains(str);
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns the same result as
     * startDownload.
     */
    public final boolean enqueueDownload(String str) {
        return startDownload(str, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The state and pending set are not
     * touched here; FileDownloaderReceiver's CANCELLED branch updates them.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheState = cacheMap.getState(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev531981.app502656.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.mivorio.dev531981.app502656.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * The argument is an item key, the same one isCached and getFilePath take. It returns true
     * once a cached item on writable storage is accepted, even when the path is empty or the
     * asynchronous delete later fails. That outcome arrives as DELETED or ERROR.
     */
    public final boolean deleteCache(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0 && StorageUtils.isStorageWritable()
                && cacheMap.isCached(fileName)) {
            final String localPath = cacheMap.getFilePath(fileName);
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(fileName, false);
                                cacheMap.setState(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, localPath);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(new String[]{localPath});
                } else {
                    cacheMap.setCached(fileName, false);
                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once the map is gone, so callers get an item object rather
     * than null.
     */
    public final CacheItem getCacheItem(String str) {
        return cacheMap != null ? cacheMap.getItem(str) : CacheItem.empty();
    }

    /**
     * Uses hasItem, so it reports map membership, while isCached below reports the map's cached
     * flag.
     */
    public final boolean isDownloaded(String str) {
        return cacheMap != null && cacheMap.hasItem(str);
    }

    public final boolean isCached(String str) {
        return cacheMap != null && cacheMap.isCached(str);
    }

    public final String getCachePath(String str) {
        return cacheMap != null ? cacheMap.getFilePath(str) : "";
    }

    public final String getTempPath(String str) {
        return cacheMap != null ? cacheMap.getTempPath(str) : "";
    }

    /**
     * Sent after a plain load of the current file or a successful merge. FILENAME names the loaded
     * file.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Every bind gets a fresh ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is set first because every helper and receiver registration uses it.
     * Each receiver is registered once, guarded by its null field. Registering the saver and
     * loader receivers also resets their in-flight names, so results from before creation are
     * ignored.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced by a real map, so that listener assignment and item
        // updates have somewhere to go.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = broadcastingListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no result broadcast reaches a map that is being detached. The final
     * save starts after the saver receiver is gone, so this instance never sees its reply. The
     * listeners are cleared because the registry may still hold this map, and further changes must
     * not call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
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
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START only brings the service up, and SET_ITEM is accepted with no
     * effect. SAVE_CACHE and LOAD_CACHE fall back to the current name when none is given, and
     * DOWNLOAD and DELETE forward their extras. START_NOT_STICKY means the system does not restart
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev531981.app502656.AudioCache.action.START")) {
            String cacheFilename;
            if (action.equals("com.mivorio.dev531981.app502656.AudioCache.action.SAVE_CACHE")) {
                cacheFilename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                // When no name is given and no current name exists either, the name stays null or
                // empty, and startSaver then ignores it.
                if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    cacheFilename = currentFilename;
                }
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
                // hasUnsavedChanges is true.
                if (!intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(cacheFilename);
                }
            } else if (action.equals("com.mivorio.dev531981.app502656.AudioCache.action.LOAD_CACHE")) {
                cacheFilename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    cacheFilename = currentFilename;
                }
                startLoader(cacheFilename);
            } else if (!action.equals("com.mivorio.dev531981.app502656.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev531981.app502656.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    /**
     * Handles replies about downloads recorded into another cache file. SAVED fires autoplay and
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all clear the URI from the pending set and
     * finish its notification when it is still pending. Replies for URIs that are not pending
     * change nothing except the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String uri;
            if ("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String localPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips playback; the DOWNLOADED
                                // broadcast below still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        removePending(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, localPath);
                        finishDownload(AudioCacheService.this);
                        return;
                    }
                    broadcastDownloaded(uri, localPath);
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(AudioCacheService.this, uri);
                    finishDownload(AudioCacheService.this);
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(AudioCacheService.this, uri);
                    finishDownload(AudioCacheService.this);
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Acts on a URI only when the download was tagged with the current cache file or the active
     * map already holds that URI. For DOWNLOADED results from another cache file, it also starts
     * AudioCacheUpdater so the tagged file records the result. When the active map lacks the URI,
     * the pending entry and notification count stay for AudioCacheUpdaterReceiver's SAVED branch
     * to clear.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String localPath;
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the cache file currently in use
            boolean isCurrentService = cacheFilename != null && cacheFilename.equals(currentFilename);

            String fromUri;
            if ("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentService || cacheMap.hasItem(fromUri))) {
                    localPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.TO_PATH");
                    // The URI is added to pending here, so a download started by another instance
                    // or before a restart still gets its notification finished later.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", localPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            String key;
            String fullPath;
            if ("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentService || cacheMap.hasItem(fromUri)) {
                        localPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.TO_PATH");
                        // The cached flag is set before the state, so STATUS_CHANGE listeners that
                        // query isCached already see true.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The decision is taken before removePending, which would otherwise make
                        // isPending false for every URI.
                        boolean finishNotification = false;
                        if (isCurrentService || isPending(fromUri)) {
                            finishNotification = true;
                        }
                        removePending(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, localPath);
                        if (finishNotification) finishDownload(AudioCacheService.this);
                    }
                    if (!isCurrentService) {
                        // The download belongs to another cache file, so record it there
                        localPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.TO_PATH");
                        // Example: a download started under "a" completes after the user switched
                        // to "b". The map of "b" is updated only if it holds the URI, while the
                        // updater records it into "a".
                        startUpdater(AudioCacheService.this, cacheFilename, fromUri, localPath, intent);
                    }
                }
                return;
            }
            // Missing byte counts default to 0.
            if ("com.mivorio.dev531981.app502656.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentService || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev531981.app502656.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev531981.app502656.extra.TOTAL_BYTES", 0);
                    fullPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.TO_PATH");
                    if (fullPath != null) {
                        // Example: TO_PATH "/x/cache/abc.mp3" at 500 of 2000 bytes shows "abc.mp3"
                        // with a bar one quarter full, replacing the foreground notification in
                        // place.
                        key = AudioCacheService.getFileName(fullPath);
                    } else {
                        key = "";
                    }
                    Notification notification2 = AudioCacheService.this.getNotificationBuilder().setContentText(key)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification2);
                }
                return;
            }
            // The item is marked CANCELLED. The notification count drops only for the current
            // cache file or a pending URI, which keeps it paired with the increment made in
            // startDownload.
            if ("com.mivorio.dev531981.app502656.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentService || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentService || isPending(fromUri)) {
                        removePending(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
                return;
            }
            if ("com.mivorio.dev531981.app502656.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentService || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // The downloader's message is forwarded in the FILE extra. Without one,
                    // broadcastError sends an empty FILE.
                    key = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                    if (key != null && key.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILE", key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentService || AudioCacheService.this.isPending(fromUri)) {
                        removePending(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * A LOADED merge goes to mergeCache, and a plain LOADED is applied only when it names the
     * current file. FILE_NOT_FOUND on a merge load flags the name so it is not retried, while on
     * the in-flight plain load it becomes an ERROR broadcast. CANCELLED and ERROR act only on the
     * in-flight plain load, and merge errors are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            boolean mergeAndDelete;
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(AudioCacheService.this, filename)) {
                            // Marking the merged map dirty ensures the next saveIfChanged writes
                            // the combined entries under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Passing true lets entries gathered while the load ran merge into the
                        // loaded map, if the loader registered a different map under this name.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                } else {
                    broadcastError();
                    loadingFilename = "";
                    return;
                }
            } else if ("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if ((!intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE", false)
                        && filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Results count only for the in-flight savingFilename. SAVED updates lastSaveTime, which
     * clears the dirty flag until the next change, and re-broadcasts SAVED. CANCELLED and ERROR
     * leave lastSaveTime alone, so the changes stay dirty and a later saveIfChanged retries. Every
     * outcome frees the slot and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev531981.app502656.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only after the save has reported, so it does not run
                    // while the save is still writing.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }
}
