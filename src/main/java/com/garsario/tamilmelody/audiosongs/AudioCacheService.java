package com.garsario.tamilmelody.audiosongs;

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
 * AudioCacheService maintains the cache of loaded, saved and downloaded audio files
 *
 */
public class AudioCacheService extends Service implements CacheApi {
    // Registered caches by file name
    private static Map<String, AudioCacheMap> caches;
    // Local broadcast manager used for all notifications
    LocalBroadcastManager broadcastManager;

    // Used by FileDownloader
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    // Used by AudioCacheSaver
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    // Used by AudioCacheLoader
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    // Used by AudioCacheUpdater
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    // The file name of the current audio list, used as the cache key
    String currentFileName = "";
    // Tracks the current file being saved
    private String savingName;
    // File to load once the current save has finished
    private String queuedSaveName = "";
    // Tracks the current file being loaded
    private String loadingName;
    // Time of the last change to the current cache
    private long lastChangeTime;
    // Time of the last save of the current cache
    private long lastSaveTime;
    // Track download progress
    private int downloadCount;
    // Tracks items download requests pending
    private Set<String> downloadingKeys;
    // NotificationManager handles display of the download service Notification
    private NotificationManager notificationManager;
    // NotificationBuilder builds the download notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Removal Listener to report on cache items getting removed
     */
    private AudioCacheMap.RemovalListener removeListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String fromUri, String toPath, boolean queueCleanup) {
            // queueCleanup=true means the item's file was handled and clients get DELETED.
            // Otherwise an error naming the path is broadcast with the URI as the FILE extra.
            if (queueCleanup) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The file could not be deleted
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    // activeCache is the cache of the current audio list
    AudioCacheMap activeCache = new AudioCacheMap(defaultCacheSize(), removeListener);
    /**
     * Listener for client notification on state changes
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change advances lastChangeTime, so any state transition makes
            // hasChangedSinceSave true until a save started after it replies SAVED.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast out a local broadcast
            Intent intent = new Intent();
            intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.STATUS", status.name());
            intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // Replay as live callback as well.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };
    /**
     * listener is an optional external client callback
     */
    private StatusListener listener;

    /**
     * Default cache size for audios
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Show a download notification
     *
     * @param notification The notification build instance that must already
     *                     be preset with notification details.
     */
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more outstanding download. The receivers count it down, clamp it at
        // zero, and stop the foreground state when it reaches zero. Reusing the same id replaces
        // the notification instead of adding one.
        downloadCount++;
        // Display a notification about us starting. We put an icon in the status bar.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register an AudioCacheMap with AudioCacheService using a key,
     * or remove the registration if the cache is null
     *
     * @param key   The retrieval key for the cache
     * @param cache The AudioCacheMap object to register
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        // A null or empty key is ignored. ConcurrentHashMap rejects null values, so a null cache
        // means removing the registration. The map is static and shared by every instance of this
        // service.
        if (key != null && key.length() > 0) {
            if (caches == null) { // Lazy initialization
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Record in shared preferences that the cache for a given filename is not in disk
     *
     * @param context  Android context
     * @param filename The cache filename that is not in disk.
     */
    private static void markNotFound(Context context, String filename) {
        // A null or empty filename is ignored. The flag is stored as "notfound_" plus the filename
        // in a private preferences file named after this class. For example, "songs" gives
        // "notfound_songs". apply() writes asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start an audio cache file saving
     *
     * @param filename The filename to save to
     * @param data     The data to save to the file
     */
    private void startSaving(String filename, AudioCacheMap data) {
        // A save request for the filename already being saved is dropped. savingName is cleared by
        // the saver's SAVED, CANCELLED or ERROR reply, or by onDestroy.
        if (filename != null && filename.length() > 0 && data != null) {
            if (!filename.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so the saver
                // can reach the data through getCache(filename).
                registerCache(filename, data);
                intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME", filename);
                // The saver hands this back with SAVED, so changes made while it runs stay unsaved
                intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TIMESTAMP", System.currentTimeMillis());
                savingName = filename;
                // Start the save service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Get a registered audio cache map
     *
     * @param key The retrieval key for the cache map to get
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null for a null or empty key, before anything is registered, or when nothing is
        // registered under the key.
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && caches != null) {
            result = caches.get(key);
        }
        return result;
    }

    /**
     * Save the current cache if it has changed since it was last saved
     */
    private void saveCurrent() {
        // Nothing is written unless a status change or load happened after the last successful
        // save.
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, activeCache);
        }
    }

    /**
     * Broadcast that an item is already in the cache
     *
     * @param fromUri The url of the item
     * @param toPath  The path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check wether the cache has changed and needs to be saved to long term memory
     *
     * @return boolean Returns true if the cache has changed since last save.
     */
    private boolean hasChangedSinceSave() {
        // Both values are wall-clock milliseconds, and the comparison is strict. A change stamped
        // in the same millisecond as the save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Get the notification builder - instantiate it the first time
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is reused, so values set on it stay for later builds. startDownload resets
        // the content text to "", but the progress values remain from the last PROGRESS update.
        // The channel id must match the one created in onCreate.
        if (notificationBuilder == null) {
            //Build the notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Track a new download request associated with the given download key
     *
     * @param key The url being downloaded
     */
    private void addDownloading(String key) {
        // Lazily recreated because the receivers null the set whenever it empties.
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    /**
     * Ask AudioCacheSaver to save the currently loaded cache data to long term storage.
     *
     * @param filename The filename associated with the data to save
     */
    final void saveCache(String filename) {
        // The active map is saved under the given name, whether or not that name is
        // currentFileName.
        startSaving(filename, activeCache);
    }

    /**
     * Sets the priority to a cached audio item
     *
     * @param key      The URI of the audio item to change
     * @param priority The new priority to set.
     */
    public final void setItemPriority(String key, int priority) {
        if (activeCache != null) {
            activeCache.setPriority(key, priority);
        }
    }

    /**
     * Sets the state and priority for a cached audio item.
     * This is mostly a convenience for atomically setting the new state and priority
     * without the risk of changing states between setting.
     *
     * @param key      The URI of the audio item to change
     * @param priority The new priority to set
     * @param status   The new status to set.
     */
    public final void setItemStateWithPriority(String key, int priority, CacheItem.Status status) {
        if (activeCache != null) {
            activeCache.setStateWithPriority(key, priority, status);
        }
    }

    /**
     * Sets the state for a cached audio item.
     *
     * @param key    The URI of the audio item to change
     * @param status The new status to set.
     */
    public final void setItemState(String key, CacheItem.Status status) {
        if (activeCache != null) {
            activeCache.setState(key, status);
        }
    }

    /**
     * Broadcast a download success
     *
     * @param fromUri The url to download from
     * @param toPath  The path to download to
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to an existing or new AudioCacheMap.
     *
     * @param filename The filename of the cache to switch to
     * @param take     true to merge the current cache into an existing one
     */
    final void switchCache(String filename, boolean take) {
        AudioCacheMap otherCache = AudioCacheService.getCache(filename);
        // An unregistered filename gets a fresh empty map, which is registered at once, and then a
        // load is started. When the loader reports LOADED for this file, switchCache finds the
        // registered map and takes the other branch.
        if (otherCache == null) {
            // We just create a new cache
            activeCache = new AudioCacheMap(defaultCacheSize(), removeListener);
            // Change the listener
            activeCache.statusListener = statusListener;
            registerCache(filename, activeCache);
            //Load this in
            loadCache(filename);
        } else {
            // Registered maps outlive any one service instance, and onDestroy nulls their
            // listeners. Both listeners are reattached before the map becomes active so events
            // reach this instance.
            otherCache.removalListener = removeListener; // Reset the remove listener
            otherCache.statusListener = statusListener; // Reset the status listener
            // With take set, entries of the previously active map are merged into the registered
            // one. Merging a map into itself is skipped.
            if (take && activeCache != null && otherCache != activeCache) {
                // Merge in any data from the old cache
                otherCache.merge(activeCache);
            }
            // Switch to the existing cache
            activeCache = otherCache;
        }
        // Downloads started after this point carry the new name as AUDIO_CACHE_FILENAME, and the
        // receivers compare replies against it.
        currentFileName = filename;
    }

    /**
     * Start an audio download if not already pending
     *
     * @param fromUri      The URI to download from
     * @param overwrite    If true, download again even if already cached
     * @param autoPlay     Start playing after the download is successful if true
     * @param onCompletion Should invoked upon completion unless null
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onCompletion) {
        // A repeated request returns true without a second notification or count increment. The
        // key stays pending until a DOWNLOADED, CANCELLED or ERROR reply removes it.
        if (isPendingDownload(fromUri)) {
            // This currently has a download pending.  Don't request the same file
            // more than once.
            return true;
        }
        boolean result = false;
        // OK, let's now check if we have an active cache set up to parse and save to:
        if (activeCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached record is reused only if the file still exists on disk. A record whose file
            // has gone falls through and is downloaded again.
            if (!overwrite && activeCache.isCached(fromUri)) {
                // Reuse the cached file if it is still on disk
                String toPath = activeCache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    activeCache.setState(fromUri, CacheItem.Status.READY);
                    // Reply to the response broadcast
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a connection nothing is scheduled, the item state is left as it was, and the
            // result stays false.
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the request goes out. The downloader's DOWNLOADING reply
                // moves it on to DOWNLOADING.
                activeCache.setState(fromUri, CacheItem.Status.QUEUED);
                String localPath = activeCache.getDirectory();
                // The mkdirs result is ignored. It returns false when the directory already
                // exists, too.
                new File(localPath).mkdirs();
                // Set the download to go to a local application file
                String toPath = activeCache.createPath(fromUri);
                // Associate the cache
                activeCache.setPath(fromUri, toPath);
                // Schedule a request to a FileDownloader
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI", fromUri);
                // Now we let the FileDownloader know where to save this to
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH", activeCache.getPath(fromUri));
                // Specify the acceptable content
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.ACCEPT_HEADER", "audio/*");
                // Whether to autoplay
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY", autoPlay);
                // The audio cache list model to return to
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Mark the timestamp now
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (onCompletion != null) {
                    downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY_INTENT", onCompletion);
                }
                // The overwrite argument only bypasses the reuse check above. The downloader is
                // always sent false here.
                downloaderIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.garsario.tamilmelody.audiosongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a scheduled download shows the notification, as only its reply counts it down.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Start the notification required for downloads.
                showForegroundNotification(notification);
                startService(downloaderIntent);
                // Add to the downloading that we are downloading this audio
                addDownloading(fromUri);
                // Reply that we have scheduled it
                result = true;
            }
        }
        return result;
    }

    /**
     * Get the path to where the cached audio data is stored
     *
     * @return String The path to the audio cache.
     */
    public final String getCachePath() {
        String result = "";
        if (activeCache != null) {
            result = activeCache.getDirectory();
        }
        return result;
    }

    /**
     * Ask AudioCacheLoader to load the associated filename cache data from long term storage
     *
     * @param filename The filename associated with the data to load
     */
    final void loadCache(String filename) {
        // A load for the file already being loaded is dropped. loadingName is cleared by the
        // loader's replies for the current file and by onDestroy.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME", filename);
                loadingName = filename;
                startService(intent);
                // A queued load for this file is cleared because it is now running.
                if (filename.equals(queuedSaveName)) {
                    queuedSaveName = "";
                }
            }
        }
    }

    /**
     * Broadcast that a cached file was deleted
     *
     * @param fromUri The url of the resource
     * @param toPath  The path of the deleted file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set/Unset the cached status of an audio item
     *
     * @param key        The URI of the audio item to change
     * @param downloaded Set to true if downloaded, false otherwise.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (activeCache != null) {
            activeCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Broadcast a notification of an error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error is reported with an empty FILE extra, so clients cannot tie it to a file.
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification of an error
     *
     * @param filename     The filename reporting the error
     * @param errorMessage The error message to send
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks whether we've had a pending download scheduled for this key
     *
     * @param fromUri The url to check if already downloading
     * @return boolean Returns true if we already have this download scheduled
     */
    final boolean isPendingDownload(String fromUri) {
        // False for a null URI or when nothing is pending.
        return downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri);
    }

    public final boolean downloadItem(String key) {
        // A plain download: no overwrite, no autoplay, no completion intent.
        return startDownload(key, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        boolean result = false;
        // First check if we have an existing active list:
        if (activeCache != null) {
            if (key != null && key.length() > 0) {
                // Deletion is only attempted while connected, and only for items cached on disk.
                // The return value is true once the item is cached, even when the path is empty or
                // the file still has to be deleted.
                if (ConnectivityChecker.isConnected()) {
                    // Only items cached on local disk are deleted
                    if (activeCache.isCached(key)) {
                        final String path = activeCache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File otherFile = new File(path);
                            if (otherFile.exists()) {
                                // Delete the file in the background
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    // This runs after the background delete finishes. It uses
                                    // whatever activeCache is at that moment, which may differ
                                    // from the map that started the delete.
                                    @Override
                                    public final void onDeleted(boolean result) {
                                        if (result) {
                                            // Mark as no longer downloaded
                                            activeCache.setDownloaded(key, false);
                                            // After a delete the item is no longer downloaded and
                                            // is set back to READY, so it can be downloaded again.
                                            activeCache.setState(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone
                                activeCache.setDownloaded(key, false);
                                activeCache.setState(key, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets a cached audio item
     *
     * @param key The URI of the audio item to get
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (activeCache != null) {
            result = activeCache.getItem(key);
        } else {
            // Without an active map, callers get CacheItem.empty() instead of null.
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Checks if this cache has the item, regardless if cached to local disk
     *
     * @param key The URI of the audio item to check
     * @return boolean True, if the item is in the cache in memory
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (activeCache != null) {
            result = activeCache.hasItem(key);
        }
        return result;
    }

    /**
     * Checks if this cache has the item cached to local disk
     *
     * @param key The URI of the audio item to check
     * @return boolean True, if the item is cached on local disk
     */
    public final boolean isItemCached(String key) {
        boolean result = false;
        if (activeCache != null) {
            result = activeCache.isCached(key);
        }
        return result;
    }

    /**
     * Gets the local path of a cached audio item
     *
     * @param key The URI of the audio item
     * @return String The local path, or an empty string without a cache
     */
    public final String getItemPath(String key) {
        String result = "";
        if (activeCache != null) {
            result = activeCache.getPath(key);
        }
        return result;
    }

    /**
     * Gets the file name of a cached audio item
     *
     * @param key The URI of the audio item
     * @return String The file name, or an empty string without a cache
     */
    public final String getItemFileName(String key) {
        String result = "";
        if (activeCache != null) {
            result = activeCache.getFileName(key);
        }
        return result;
    }

    /**
     * Broadcast a load success
     *
     * @param filename The filename loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancel
     *
     * @param filename The filename cancelled
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each onBind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The channel must exist before
        // startDownload posts to "audio_cache". IMPORTANCE_LOW shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(mChannel);
        }
        // activeCache is declared before statusListener, so when the field initializer builds the
        // map, statusListener is still null. That is why the listener can only be attached here. A
        // map equal to AudioCacheMap.EMPTY is replaced with a fresh one of the default size.
        if (activeCache == null || activeCache == AudioCacheMap.EMPTY) {
            activeCache = new AudioCacheMap(defaultCacheSize(), removeListener);
        }
        activeCache.statusListener = statusListener;
        // Register FileDownloader broadcast listener
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the FileDownloaderReceiver object
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter); // Register receiver for the intent filter
            }
        }
        // Register AudioCacheSaver broadcast listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the AudioCacheSaverReceiver object
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter); // Register receiver for the intent filter
                // savingName is cleared together with registering the receiver that resets it.
                savingName = "";
            }
        }
        // Register AudioCacheLoader broadcast listener
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the AudioCacheLoaderReceiver object
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter); // Register receiver for the intent filter
                // loadingName is cleared together with registering the receiver that resets it.
                loadingName = "";
            }
        }
        // Register AudioCacheUpdater broadcast listener
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the AudioCacheUpdaterReceiver object
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter); // Register receiver for the intent filter
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister FileDownloaderReceiver:
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister AudioCacheSaverReceiver:
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingName is cleared before saveCurrent runs below. Otherwise startSaving would
            // drop the final save whenever a save of the same file was still marked in progress.
            savingName = "";
        }
        // Unregister AudioCacheLoaderReceiver:
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        // Unregister AudioCacheUpdaterReceiver:
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current cache if it has changed
        saveCurrent();
        // Registered maps stay reachable through the static caches map after this service is gone.
        // The listeners are detached so they no longer call back into a destroyed instance.
        if (activeCache != null) {
            activeCache.statusListener = null; // Disconnect from the status listener
            activeCache.removalListener = null; // Disconnect from the removal listener
        }
        activeCache = null; // Clear the cache
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.START")) {
            // Nothing else to do
        } else if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
            // Validate the filename
            if (filename == null || filename.length() == 0) {
                // look for the current filename
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Handle saving the current cache.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the cache is saved even when nothing changed.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
            // Validate the filename
            if (filename == null || filename.length() == 0) {
                // look for the current filename
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Handle loading of the current cache.
            loadCache(filename);
        } else if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
            // Handle download of the URL in an asynchronous manner:
            startDownload(fromUri,
                    intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garsario.tamilmelody.audiosongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
            // Handle delete of the file
            deleteItem(fromUri);
        }
        // Not restarted if the process is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Rebind on next client bind
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.AUDIO_CACHE_FILENAME");
            // Only a download started for the current cache file is a match
            boolean isMatch = (fileName != null && fileName.equals(currentFileName));
            if ("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for other cache files are still applied here when the active map
                    // already holds the URI.
                    if (isMatch ||
                            activeCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH");
                        // Update the state from downloading from queued
                        activeCache.setState(fromUri, CacheItem.Status.DOWNLOADING);
                        // Start downloading
                        addDownloading(fromUri);

                        // Now broadcast we have started downloading
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch ||
                            activeCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH");
                        // Mark as downloaded
                        activeCache.setDownloaded(fromUri, true);
                        // Change the state to downloaded
                        activeCache.setState(fromUri, CacheItem.Status.DOWNLOADED);
                        // The completion intent is fired only when autoplay was requested. A
                        // cancelled PendingIntent is ignored so the download is still recorded.
                        if (intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY", false)) {
                            PendingIntent onCompletion = intent.getParcelableExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY_INTENT");
                            if (onCompletion != null) {
                                try {
                                    onCompletion.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only count down downloads that this service tracks
                        boolean remove = (isPendingDownload(fromUri) || isMatch);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                // The set is dropped when it empties, and addDownloading recreates
                                // it on demand. Callers must treat null as "nothing pending".
                                downloadingKeys = null;
                            }
                        }
                        // Broadcast the downloaded item
                        broadcastDownloaded(fromUri, toPath);
                        // Remove one from the progress
                        if (remove) {
                            // The count is clamped at zero. When the last tracked download ends,
                            // the cache is saved if it changed and the foreground notification is
                            // removed.
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                // Save the current cache if it has changed
                                saveCurrent();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded through an AudioCacheUpdater
                    if (!isMatch) {
                        String toPath = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Transfer any autoplay related settings through
                            if (intent != null) {
                                // All incoming extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first. The three puts below then overwrite any same-named
                                // keys, so they must stay after putExtras.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.garsario.tamilmelody.audiosongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || activeCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.garsario.tamilmelody.audiosongs.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.garsario.tamilmelody.audiosongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.TO_PATH");
                        String basename = "";
                        // Takes the text after the last '/', or after the last '\' if there is no
                        // '/'. For example, "/a/b/song.mp3" gives "song.mp3". A path with neither
                        // separator is used whole.
                        if (toPath != null) {
                            int last = toPath.lastIndexOf('/');
                            if (last < 0) {
                                last = toPath.lastIndexOf('\\');
                            }
                            if (last >= 0) {
                                basename = toPath.substring(last + 1);
                            } else {
                                basename = toPath;
                            }
                        }
                        // Build the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) contentLength, (int) progress, false)
                                .build();
                        // Update the notification to display the latest progress
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || activeCache.hasItem(fromUri)) {
                        // Set the state
                        activeCache.setState(fromUri, CacheItem.Status.CANCELLED);
                        // Only count down downloads that this service tracks
                        boolean remove = isMatch || (isPendingDownload(fromUri));
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // Remove one from the progress
                        if (remove) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                // Save the current cache if it has changed
                                saveCurrent();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || activeCache.hasItem(fromUri)) {
                        // Set the state on error
                        activeCache.setState(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Pass the error message on as the file extra
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error text travels in the FILE extra here, unlike
                            // broadcastErrorMessage, which uses ERROR_MESSAGE.
                            broadcast.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // No error message from the source so report a general error
                            broadcastError();
                        }
                        // Only count down downloads that this service tracks
                        boolean remove = isMatch || (isPendingDownload(fromUri));
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // Remove one from the progress
                        if (remove) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                // Save the current cache if it has changed
                                saveCurrent();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                // Only the reply for the save this service started is honored. A reply for any
                // other filename is ignored and leaves savingName set.
                if (filename != null && filename.equals(savingName)) {
                    // Reset the save time to when the save started
                    lastSaveTime = intent.getLongExtra("com.garsario.tamilmelody.audiosongs.extra.TIMESTAMP", 0);
                    // Propagate the save message
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garsario.tamilmelody.audiosongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingName = "";
                    // Trigger any pending load requests
                    if (queuedSaveName != null && queuedSaveName.length() > 0) {
                        loadCache(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // Propagate the cancellation message
                    broadcastCancelled(filename);
                    savingName = "";
                    // Trigger any pending load requests
                    if (queuedSaveName != null && queuedSaveName.length() > 0) {
                        loadCache(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // Propagate the error message
                    broadcastError();
                    savingName = "";
                    // Trigger any pending load requests
                    if (queuedSaveName != null && queuedSaveName.length() > 0) {
                        loadCache(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A load done only to merge the file into the current cache and delete it
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load only acts when its file differs from currentFileName
                    // and a map is registered under it. Otherwise nothing is swapped and no LOADED
                    // broadcast is sent.
                    if (mergeAndDelete) {
                        boolean swapped = false;
                        if (filename != null && filename.length() > 0) {
                            // We must merge this with the current cache
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap otherCache = AudioCacheService.getCache(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        otherCache.removalListener = removeListener; // Reset the remove listener
                                        otherCache.statusListener = statusListener; // Reset the status listener
                                        if (otherCache != activeCache && activeCache != null) {
                                            // Merge in any data from the old cache
                                            otherCache.merge(activeCache);
                                        }
                                        // Switch to the existing cache
                                        activeCache = otherCache;
                                        // The merged map is registered under currentFileName
                                        // before the entry for filename is removed below. The merged
                                        // data therefore stays reachable under the active name.
                                        registerCache(currentFileName, activeCache);
                                    }
                                    // Delete the merged cache file
                                    File currentFile = getFileStreamPath(filename);
                                    String path = currentFile.getAbsolutePath();
                                    if (currentFile.exists()) {
                                        // The result of the deletion is ignored
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean result) {
                                            }
                                        }).execute(path);
                                    }
                                    // Mark it as not found in the local disk cache
                                    markNotFound(AudioCacheService.this, filename);
                                    // And just destroy the stored link
                                    if (filename != null && filename.length() > 0 && caches != null) {
                                        // After the merge the old name no longer has a registered
                                        // map or a stored file. It is also recorded in preferences
                                        // as not found.
                                        caches.remove(filename);
                                    }
                                    swapped = true;
                                }
                            }
                        }
                        if (swapped) {
                            // Mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast the loaded action
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Switch to the loaded cache and then broadcast loaded
                        switchCache(filename, true);
                        if (filename.equals(queuedSaveName)) {
                            queuedSaveName = "";
                        }
                        // Mark the cache as changed
                        // Marking the cache as changed makes the next saveCurrent persist the
                        // merged result.
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast the loaded action
                        broadcastLoaded(filename);
                        // Null this out for the next load
                        loadingName = "";
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    // Propagate the cancellation message
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded in preferences.
                // loadingName is left untouched and no error is broadcast. markNotFound ignores a
                // null or empty filename.
                if (mergeAndDelete) {
                    // Record that the file to merge is missing
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingName)) {
                    // Propagate the error message
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.MERGE_AND_DELETE", false);
                // Loader errors for merge-and-delete loads are not reported to clients.
                if (!mergeAndDelete && filename != null && filename.equals(loadingName)) {
                    // Propagate the error message
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the key of the updated item
                String key = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.PATH");
                    // To autoplay on file download
                    if (intent.getBooleanExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY", false)) {
                        PendingIntent onCompletion = intent.getParcelableExtra("com.garsario.tamilmelody.audiosongs.extra.AUTOPLAY_INTENT");
                        if (onCompletion != null) {
                            // If the intent can't be sent, it is ignored
                            try {
                                onCompletion.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only updates this service is tracking count down the outstanding downloads.
                    // Every update is still broadcast as downloaded.
                    boolean wasDownloading = isPendingDownload(key);
                    if (wasDownloading) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // Broadcast the updated item now
                        broadcastDownloaded(key, path);
                        // This always reduces progress
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // Save the current cache if it has changed
                            saveCurrent();
                            // Remove the notification
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast the updated item now
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the key of the updated item
                String key = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only tracked keys count down. No broadcast is sent for cancelled updates.
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // This always reduces progress
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // Save the current cache if it has changed
                            saveCurrent();
                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the key of the updated item
                String key = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only tracked keys count down. No broadcast is sent for updater errors.
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // This always reduces progress
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // Save the current cache if it has changed
                            saveCurrent();
                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
