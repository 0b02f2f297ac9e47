package com.mivorio.dev686881.app880142;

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

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Keys of downloads counted in activeDownloads. The set is null rather than empty when nothing
     * is pending; isPending and removePending both accept that.
     */
    private Set<String> pendingDownloads;
    private long savedTime;
    private long savingTime; // when the tracked save began; SAVED makes it the savedTime
    private long modifiedTime; // set whenever an item status changes or a cache is loaded

    private StatusListener listener; // optional status listener

    LocalBroadcastManager localBroadcastManager; // local broadcast manager

    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String savingFileName;
    private String loadingFileName;

    private String currentFileName = ""; // fileName of loaded cache
    private String queuedFileName = ""; // fileName of queued cache to load

    /**
     * Registry of cache maps keyed by cache file name, shared by every instance of this service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Receives results of deletes started by AudioCacheMap itself and turns them into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success)
                sendDeleted(key, path);
            else
                sendError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Creates and registers a new entry in cacheMaps (if needed)
     * If map is null, removes it instead
     * @param filename of cache
     * @param map associated audio cache
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.isEmpty())
            return;

        // The registry is created lazily on first registration and is static, so it outlives a
        // single service instance. getCache treats a missing registry as empty.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null) // unlikely
            return;

        // A null map is how an entry is dropped. ConcurrentHashMap rejects null values, so removal
        // is the only option.
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns audio cache associated with a file
     * @param filename of cache
     * @return cache item
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.isEmpty())
            return null;

        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Forwards map status changes as a local STATUS_CHANGE broadcast carrying the state name and
     * key, then to the optional listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Every status change marks the cache modified, so the next saveCurrentCache actually
            // writes it.
            modifiedTime = System.currentTimeMillis();

            // send status change as local broadcast
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev686881.app880142.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev686881.app880142.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // also notify listener (if any)
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Saves the current cache to its file if it was modified since the last save.
     */
    private void saveCurrentCache() {
        // double-check whether saving is necessary
        if (!isModified())
            return;

        // savedTime advances only when AudioCacheSaverReceiver gets SAVED for this name, so the
        // cache stays modified until the save is acknowledged.
        startSaving(currentFileName, cacheMap);
    }

    /**
     * Records in the private "AudioCacheService" preferences that fileName must not be merged
     * again; mergeCache reads the same "notfound_" key. apply() writes to disk asynchronously, but
     * the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + fileName, true); // remember that this file should not be merged again
        editor.apply();
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;

        // don't bother saving cache to the same file again
        if (fileName.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // register the map under the file name so the saver can find it
        registerCache(fileName, map);

        saveIntent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);

        // savingFileName stays set until the saver reports SAVED, CANCELLED or ERROR for this
        // name. Until then repeat saves of the same file are dropped. A different name replaces
        // it, and the earlier save's result is then ignored by AudioCacheSaverReceiver.
        savingFileName = fileName;
        savingTime = System.currentTimeMillis();

        // start Saver
        ContextCompat.startForegroundService(this, saveIntent);

    }

    /**
     * Sets the current cache to use.
     *
     * If no cache is registered in memory for this file, a blank cache is created and loading
     * of the file is started.
     *
     * @param fileName of cache to use
     * @param mergePrevious if true, merges the previous cache into an existing in-memory cache
     */
    private void setCurrentCache(String fileName, boolean mergePrevious) {
        // The static registry is checked first, so a map kept from an earlier selection of this
        // file is reused instead of reloaded.
        AudioCacheMap registered = getCache(fileName);

        if (registered == null) {
            // With no map yet, this starts from an empty one, registers it under the name and
            // loads the file asynchronously. Items added before the load finishes go into this
            // map.
            cacheMap = new AudioCacheMap(deleteListener);

            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap); // make cache persistent for now
            startLoading(fileName);
        }
        else {
            // Callbacks are reattached because onDestroy clears them on the map it releases, while
            // the registry keeps that map alive.
            registered.deleteCallback = deleteListener;
            registered.statusListener = cacheStatusListener;
            // With mergePrevious true, items of the previous map are merged into the reused one.
            // The reference check keeps a map from merging into itself.
            if (mergePrevious && cacheMap != null && registered != cacheMap)
                registered.mergeFrom(cacheMap);
            cacheMap = registered; // set audio cache immediately
        }

        currentFileName = fileName; // set filename immediately -- file is loaded asynchronously
    }

    private boolean isModified() {
        // Modified means a status change or load happened after the last acknowledged save. Both
        // stamps are wall-clock milliseconds.
        return modifiedTime > savedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setContentText and setProgress change this shared builder, which
        // is why download() resets the text to empty each time.
        if (notificationBuilder == null) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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

    private void removePending(String path) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(path);

            // don't keep an empty set around
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void savePending() {
        // activeDownloads counts downloads that hold the foreground notification. It is clamped at
        // zero, so an extra completion cannot drive it negative. When it reaches zero the cache is
        // saved and the notification is removed.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // save active cache to file, then leave the foreground state
            saveCurrentCache();

            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'. For
     * example, "/music/a/song.mp3" gives "song.mp3", C:\x\y.mp3 gives "y.mp3", a name with no
     * separator is returned as is, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";

        int p = path.lastIndexOf('/');
        if (p < 0)
            p = path.lastIndexOf('\\');

        if (p >= 0)
            path = path.substring(p + 1);
        return path;
    }

    private void saveCache(String fileName) {
        // save the current cache under this file name
        startSaving(fileName, cacheMap);
    }

    private void addPendingDownload(String path) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }

    /**
     * Sends error signal
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts loading an AudioCache file.
     *
     * Triggers the loader service to start loading the file in the background.
     * The result arrives through AudioCacheLoaderReceiver.
     *
     * If loading is already in progress for this file, does nothing.
     *
     * @param fileName of file to load
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);

            // flag loading in progress, and start it
            loadingFileName = fileName;
            startService(intent);

            // reset queued item name if it is the same
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Sets the progress level for a particular item
     * @param key to update (e.g. track URI)
     * @param progress progress value
     */
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets the file status associated with a key
     * @param key of item to set flag of
     * @param newState state to set it to
     */
    public final void setStatus(String key, CacheItem.CacheState newState) {
        if (cacheMap != null) {
            cacheMap.setState(key, newState);
        }
    }

    final void sendDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets an item cached/uncached
     * @param key of item
     * @param flag true if cached
     */
    public final void setCacheFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    /**
     * Starts downloading an item into the cache.
     *
     * If downloading is not possible, returns false
     *
     * If an active download for this item is already in progress, returns true
     * @param url of item
     * @param overwrite whether to overwrite cached copy, if it exists
     * @param autoplay whether to start playing it immediately when download finishes
     * @param intent for starting playback when download finishes (only used if autoplay is true)
     * @return true if the item is cached, pending or queued for download
     */
    public final boolean download(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent intent) {
        // if already enqueued, do nothing
        if (isPending(url))
            return true;

        // show notification while a download is in progress
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised once for every call that gets past the pending check, and the
        // service is in the foreground from here on. A return that queues no download lowers it
        // again through savePending.
        activeDownloads++;
        // This uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            // if track is already in cache, don't queue it again
            String dest;
            // With overwrite false, an item flagged as cached is reused only if its file still
            // exists on disk. A flag whose file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isInCache(url)) {
                dest = cacheMap.getPath(url);
                // make sure the file exists in cache
                if (new File(dest).exists()) {
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    // send signal of item already in cache
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", url);
                    cachedIntent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", dest);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    savePending();
                    return true;
                }
            }

            // if no connection, don't bother pre-caching yet
            if (!ConnectionSettings.isConnected()) {
                savePending();
                return false;
            }
            // The item is marked QUEUED and given a fresh path before the downloader starts, so
            // the TO_PATH sent below is the path recorded in the map.
            cacheMap.setState(url, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            dest = cacheMap.newPath(url);
            cacheMap.setPath(url, dest);
            Intent intentDownload = new Intent(this, FileDownloader.class);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", url);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", cacheMap.getPath(url));
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.ACCEPT_HEADER", "audio/*");
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache current at request time. FileDownloaderReceiver
            // compares it with currentFileName when results come back.
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null)
                intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT", intent);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            // text/html is passed to the downloader as an unacceptable response type.
            mimeTypes.add("text/html");
            intentDownload.putStringArrayListExtra("com.mivorio.dev686881.app880142.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intentDownload);

            // add to set of pending downloads
            addPendingDownload(url);

            return true;
        }

        savePending();
        return false;
    }

    final void sendDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a file into a temporary cache and merges it with the master cache
     *
     * If the filename is blank, does nothing.
     *
     * If it is the name of the current cachefile, there is no need to merge it.
     *
     * @param fileName of cache to merge
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {

            // don't bother loading cache files that do not exist
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                // A file flagged by markNotFound is never requested again. The flag is set after a
                // successful merge, or when the loader reports FILE_NOT_FOUND for a merge.
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                    fileNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }

            // don't merge the current file with itself
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                // MERGE_AND_DELETE makes AudioCacheLoaderReceiver fold this file into the current
                // cache and then delete the file.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends error signal along with a key associated with the item causing the error
     * Does not send status change (caller must do this)
     * @param key to item causing error
     * @param message (should be already localized)
     */
    final void sendError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Selects a file for active cache
     *
     * If the active cache has a filename, it is first saved.
     *
     * @param fileName of cache to select
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            // see if current filename exists
            if (cacheMap != null) {
                // do nothing if it's the same
                if (fileName.equals(currentFileName))
                    return;

                // if the old filename exists and is not null, save current cache before setting the new one
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Order matters here. The old map is registered and its save is started while
                    // cacheMap still refers to it, because saveCache always saves cacheMap.
                    registerCache(currentFileName, cacheMap); // associate current cachemap with filename
                    saveCache(currentFileName); // save the old file
                    setCurrentCache(fileName, false); // switch cache to new file (do not merge)
                }
                else
                    setCurrentCache(fileName, true); // no file yet -- merge previous items (in case items were added)
            }
            else
                setCurrentCache(fileName, false); // cacheMap is not currently set -- nothing to merge
        }
    }

    /**
     * Returns true if download is pending (queued or active) for the specified path
     * @param path to check
     * @return true if pending
     */
    final boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Adds an item to the download queue.
     * @param path to enqueue
     * @return true if the item is cached, pending or queued for download
     */
    public final boolean enqueueDownload(String path) {
        return download(path, false, false, null);
    }

    /**
     * Cancels a download in progress
     * @param path of item
     */
    public final void cancelDownload(String path) {
        if (cacheMap == null || path == null || path.length() <= 0)
            return;

        final CacheItem.CacheState state = cacheMap.getState(path);
        // Only QUEUED or DOWNLOADING items are cancelled. The state itself changes later, when the
        // downloader broadcasts CANCELLED.
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            // Like a download request, the cancel carries the current cache file name, so its
            // CANCELLED result is matched the same way.
            Intent intentDownload = new Intent("com.mivorio.dev686881.app880142.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", path);
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.TIMESTAMP", System.currentTimeMillis());
            intentDownload.putExtra("com.mivorio.dev686881.app880142.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intentDownload);
        }
    }

    /**
     * Deletes a cached item
     * Returns false if the item is not in cache or there is no connection
     * @param path of item
     */
    public final boolean deleteCached(final String path) {
        if (cacheMap == null || path == null || path.length() <= 0 || !ConnectionSettings.isConnected())
            return false;

        if (!cacheMap.isInCache(path))
            return false;

        // try to delete file, and update cacheMap upon success
        final String fullPath = cacheMap.getPath(path);
        // An item with no recorded path is reported as handled and left unchanged.
        if (fullPath == null || fullPath.length() <= 0)
            return true;
        if (!new File(fullPath).exists()) { // file does not exist, so just remove the item
            cacheMap.setFlag(path, false);
            cacheMap.setState(path, CacheItem.CacheState.READY);
        } else {
            // delete file on a separate thread. Update status upon completion
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        // mark item as uncached
                        cacheMap.setFlag(path, false);
                        cacheMap.setState(path, CacheItem.CacheState.READY);
                        sendDeleted(path, fullPath);
                    } else
                        sendError(path, getString(R.string.unable_to_delete_file, fullPath));
                }
            }).execute(fullPath);
        }

        return true;
    }

    /**
     * Returns information on a file, if it exists or creates a new blank entry if it does not
     * @param key of item (e.g. URI)
     * @return audio cache item
     */
    public final CacheItem getCacheItem(String key) {
        // Without a map this falls back to CacheItem.empty().
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns true if an item exists for this key
     * @param key of item
     * @return true if exists
     */
    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    /**
     * Returns whether item is in cache
     * @param key to item
     * @return true if in cache
     */
    public final boolean isInCache(String key) {
        return cacheMap != null ? cacheMap.isInCache(key) : false;
    }

    /**
     * Returns cache path associated with a key
     * @param key of item
     * @return path to cached file
     */
    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionSettings.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The field initializer already built a map. It is replaced only when missing or when it
        // is the shared EMPTY instance, so the status listener is not set on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        cacheMap.statusListener = cacheStatusListener;

        // Notification channels exist from Android O on. This id must match the one in
        // getNotificationBuilder, or the foreground notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            final String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (downloaderReceiver == null) {
            // setup filter for file downloader
            final IntentFilter filterDownloader = new IntentFilter("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADED");
            filterDownloader.addAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADING");
            filterDownloader.addAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.PROGRESS");
            filterDownloader.addAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.CANCELLED");
            filterDownloader.addAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.ERROR");
            filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filterDownloader);
        }
        if (saverReceiver == null) {
            // setup receiver for AudioCacheSaver service
            final IntentFilter filterSaver = new IntentFilter("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filterSaver);
                // The in-progress names start empty, so the first save or load of any file goes
                // through.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // setup receiver for AudioCacheLoader service
            final IntentFilter filterLoader = new IntentFilter("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filterLoader);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // setup receiver for AudioCacheUpdater service
            final IntentFilter filterUpdater = new IntentFilter("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filterUpdater);
            }
        }
    }

    @Override
    public void onDestroy() {

        // unregister receivers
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

        // save cache to file
        saveCurrentCache();

        // destroy objects
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone. Clearing its
            // callbacks stops it from calling into the destroyed instance, and setCurrentCache
            // reattaches them when the map is reused.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        // chain to base method
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check passed intent for load, save, etc
        final String action = intent.getAction();
        // START and SET_ITEM only bring the service up; no work is done for them.
        if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.SAVE_CACHE")) {

            String cacheFileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");

            // if a filename is not specified, default to current file
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFileName = currentFileName;

            // check for "only if modified" param. If true, only save the cache file if the cache has been modified.
            final boolean onlyIfModified = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED skips the save when nothing changed since the last acknowledged
            // save. A missing name with no current file reaches startSaving empty and is ignored
            // there.
            if (!onlyIfModified || isModified())
                saveCache(cacheFileName);

        } else if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.LOAD_CACHE")) {

            String cacheFileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");

            // if a filename is not specified, default to current file
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFileName = currentFileName;
            // startLoading ignores a blank name and a file that is already loading.
            startLoading(cacheFileName);

        } else if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev686881.app880142.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // service should not be restarted automatically if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * Applies downloader broadcasts to the current map and keeps activeDownloads and
     * pendingDownloads in step with finished, cancelled and failed downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // only treat the download as belonging to the loaded cache if the cache file names match
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.AUDIO_CACHE_FILENAME");
            // A download carries the cache file name that was current when it was requested. If
            // another file has been selected since, the names differ, and the event applies here
            // only when the loaded map already holds the key.
            final boolean cacheFileLoaded = cacheFileName != null && cacheFileName.equals(currentFileName);

            // if file belongs to loaded cachefile, set status to DOWNLOADING
            if ("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"); // URL or path
                if (path != null && path.length() > 0 && (cacheFileLoaded || cacheMap.hasItem(path))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.TO_PATH"); // URL or path
                    cacheMap.setState(path, CacheItem.CacheState.DOWNLOADING);

                    // add to pending set for tracking active downloads, in case the service was restarted while downloading
                    addPendingDownload(path);

                    // send broadcast downloading signal
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", path);
                    downloadingIntent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // if file belongs to loaded cachefile, set to DOWNLOADED
            if ("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"); // URL or path
                if (path != null && path.length() > 0 && (cacheFileLoaded || cacheMap.hasItem(path))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.TO_PATH"); // URL or path
                    cacheMap.setFlag(path, true);
                    cacheMap.setState(path, CacheItem.CacheState.DOWNLOADED);

                    // if intent contains an autoplay Pending intent, execute it
                    if (intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // play the new file
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException; playback is then skipped.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // see if this item was previously added to pending set (or is currently loaded)
                    boolean decrNotification = cacheFileLoaded || isPending(path);

                    // remove from pending in case service restarted during download (prevents accumulation errors over time)
                    removePending(path);

                    // send broadcast downloaded signal
                    sendDownloaded(path, toPath);

                    // update notification with activeDownload state
                    if (decrNotification)
                        savePending();
                }

                // let AudioCacheUpdater update the cache file if it is not the current cache
                if (!cacheFileLoaded) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.TO_PATH"); // URL or path
                    // Cache file name, key and target path must all be non-empty; otherwise
                    // nothing is recorded for the other cache file.
                    if (cacheFileName != null && !cacheFileName.isEmpty() && path != null && !path.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent intentUpdater = new Intent("com.mivorio.dev686881.app880142.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            intentUpdater.putExtras(intent.getExtras());
                        intentUpdater.putExtra("com.mivorio.dev686881.app880142.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        intentUpdater.putExtra("com.mivorio.dev686881.app880142.extra.KEY", path);
                        intentUpdater.putExtra("com.mivorio.dev686881.app880142.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                    }
                }
            }

            // if file belongs to loaded cachefile, update progress
            if ("com.mivorio.dev686881.app880142.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"); // URL or path
                if (path != null && path.length() > 0 && (cacheFileLoaded || cacheMap.hasItem(path))) {
                    long curBytes = intent.getLongExtra("com.mivorio.dev686881.app880142.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.mivorio.dev686881.app880142.extra.TOTAL_BYTES", 0);

                    String title = "";
                    String pathTo = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.TO_PATH"); // URL or path
                    if (pathTo != null)
                        title = fileNameOf(pathTo);

                    // show the download progress in the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)maxBytes, (int)curBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // if file belongs to loaded cachefile, mark it cancelled
            if ("com.mivorio.dev686881.app880142.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"); // URL or path
                if (path != null && path.length() > 0 && (cacheFileLoaded || cacheMap.hasItem(path))) {
                    cacheMap.setState(path, CacheItem.CacheState.CANCELLED);

                    // see if this item was previously added to pending set (or is currently loaded)
                    boolean decrNotification = cacheFileLoaded || isPending(path);

                    // remove from pending in case service restarted during download (prevents accumulation errors over time)
                    removePending(path);

                    // update notification with activeDownload state
                    if (decrNotification)
                        savePending();
                } else if (isPending(path)) {
                    // a download for another cache file is only counted off
                    removePending(path);
                    savePending();
                }
            }

            // if file belongs to loaded cachefile, mark the error
            if ("com.mivorio.dev686881.app880142.FileDownloader.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"); // URL or path
                if (path != null && path.length() > 0 && (cacheFileLoaded || cacheMap.hasItem(path))) {
                    cacheMap.setState(path, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // send error signal carrying the message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev686881.app880142.extra.FILE", path);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        sendError();

                    // see if this item was previously added to pending set (or is currently loaded)
                    boolean decrNotification = cacheFileLoaded || isPending(path);

                    // remove from pending in case service restarted during download (prevents accumulation errors over time)
                    removePending(path);

                    // update notification with activeDownload state
                    if (decrNotification)
                        savePending();
                } else if (isPending(path)) {
                    // a download for another cache file is only counted off
                    removePending(path);
                    savePending();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                // Only the result for the save currently tracked is acted on. Results for a name
                // that was replaced, or whose result already arrived, are dropped.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // record the time used to determine the last time the cache was saved: when
                    // the save began, so changes made while it ran still count as unsaved
                    savedTime = savingTime;

                    // send signal
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev686881.app880142.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // load queued file, if any
                    // if queued filename is null or blank, do nothing.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A queued load waits until the tracked save ends. SAVED, CANCELLED and
                        // ERROR each release it.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }

                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // send signal
                    sendCancelled(fileName);
                    savingFileName = "";

                    // load queued file, if any
                    // if queued filename is null or blank, do nothing.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // send signal
                    sendError();
                    savingFileName = "";

                    // load queued file, if any
                    // if queued filename is null or blank, do nothing.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // don't merge with the current file (it is already loaded)
                        if (!fileName.equals(currentFileName)) {
                            // take over the loaded cache, merging the current cache into it
                            AudioCacheMap fileCache = getCache(fileName);
                            if (fileCache != null) {
                                if (fileCache != null) {
                                    // The loaded map becomes the current cache. It takes over the
                                    // callbacks, receives the items of the map it replaces, and is
                                    // registered under the current file name.
                                    fileCache.deleteCallback = deleteListener;
                                    fileCache.statusListener = cacheStatusListener;
                                    if (fileCache != cacheMap && cacheMap != null) // don't merge with itself
                                        fileCache.mergeFrom(cacheMap);
                                    cacheMap = fileCache;
                                    registerCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted from there, and the
                                // delete result is ignored.
                                final File fileInfo = getFileStreamPath(fileName);
                                final String fullPath = fileInfo.getAbsolutePath();

                                // delete the merged cache file off-thread
                                if (fileInfo.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(fullPath);
                                }

                                // the merged file should not be merged again
                                markNotFound(AudioCacheService.this, fileName);

                                // drop the merged cache from the registry
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                modifiedTime = System.currentTimeMillis(); // set modified to indicate loaded items should be saved
                                sendLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // This picks up the map registered under the name and merges the in-memory
                        // map into it when the two differ.
                        setCurrentCache(fileName, true);

                        // remove queued marker (only clear it if it matches)
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        // send status for selected file
                        modifiedTime = System.currentTimeMillis(); // set modified to indicate loaded items should be saved
                        sendLoaded(fileName);

                        // reset "loading in progress" flag, now that cache has been loaded
                        loadingFileName = "";
                    }

                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // send signal
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded so mergeCache never asks for it again,
                // and no error is broadcast.
                if (mergeAndDelete) {
                    // mark file as not found so it is not merged again
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // send signal -- no status change
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are not reported. Only the tracked plain load sends
                // ERROR.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    // send signal -- no status change
                    sendError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The updater reports downloads that finished while another cache file was current.
            // Only keys still in the pending set lower the download count, so each download is
            // counted down once.
            if ("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.KEY");
                if (key != null && key.length() > 0) {
                    // continue either playback or sending signal
                    String path = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.PATH");

                    // if intent contains an autoplay Pending intent, execute it
                    if (intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app880142.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // play the new file.
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // could not start playback
                            }
                        }
                    }

                    // see if this item was previously added to pending set
                    if (isPending(key)) {
                        // remove from pending in case service restarted during download (prevents accumulation errors over time)
                        removePending(key);

                        // send broadcast downloaded signal
                        sendDownloaded(key, path);

                        // update notification with activeDownload state
                        savePending();
                    } else // send broadcast downloaded signal as-is
                        sendDownloaded(key, path);
                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove from pending to prevent accumulation of active downloads over time
                    removePending(key);

                    // update bookkeeping
                    savePending();
                }
            } else if ("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove from pending to prevent accumulation of active downloads over time
                    removePending(key);

                    // update bookkeeping
                    savePending();
                }
            }
        }
    }

}
