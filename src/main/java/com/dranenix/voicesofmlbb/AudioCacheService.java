/*
 * Keeps an in-memory map of audio entries keyed by source URI for one named cache file, and runs
 * the work around it through other services: downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader and downloads for other cache files to
 * AudioCacheUpdater. Their results arrive as local broadcasts, and four inner receivers use them
 * to update the active map, the pending-download set and the foreground-download count, then
 * rebroadcast AudioCache events. A static registry shares maps by filename between this service
 * and the saver and loader. The active map is swapped by switchToCache and mergeCache. Each
 * download start raises a counter, and each end lowers it; when the counter reaches zero the map
 * is saved if it changed and the service leaves the foreground.
 */
package com.dranenix.voicesofmlbb;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by binding, which hands them this instance through ServiceBinder so they
 * can call the PlaylistHolder methods directly, or by starting it with one of the action intents
 * handled in onStartCommand.
 */
public class AudioCacheService extends Service implements PlaylistHolder {

    /**
     * Optional outside listener. cacheStatusListener calls it after the status broadcast, and only
     * when it is non-null.
     */
    private PlaylistHolder.CacheStatusListener statusListener;

    /**
     * Static registry of maps by cache filename, so it outlives any one service instance.
     * startSaver sends the saver only a filename, so the map is registered under that name before
     * the saver is started.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Built once and then reused, so each progress update changes the text and progress bar on the
     * same builder rather than building a fresh notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast and every receiver registration goes through it, so none of
     * the broadcast helpers can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private com.dranenix.voicesofmlbb.AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    private com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the active map belongs to. It is empty until the first setCurrentFile
     * call, and it is stamped on download and cancel intents so that results can be matched back
     * to the active cache.
     */
    private String currentFilename = "";
    /**
     * Load deferred until a running save ends. The saver receiver starts it after any save result,
     * and loadCache clears it when that name is loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Name being saved right now. startSaver skips a second save of the same name, and the saver
     * receiver ignores results for any other name, then resets this to empty.
     */
    private String savingFilename;
    /**
     * Name being loaded right now. loadCache skips a repeat request for it, and the loader
     * receiver clears it on a result for that name.
     */
    private String loadingFilename;
    /**
     * Compared with lastSaveTime by hasChangedSinceSave. For example, a status change at 5000 ms
     * after a save at 4000 ms reads as unsaved, and a later save stamped at 6000 ms makes it read
     * as saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs handed to the downloader that have not yet finished. The set is created lazily and put
     * back to null whenever it empties, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startDownload call that passes the pending check, lowered when a download
     * ends or the call queues nothing, and clamped at 0. Reaching 0 saves the cache if it changed and leaves the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * Capacity given to every map this service creates: in the constructor, in onCreate and in
     * switchToCache.
     */
    static int getDefaultCacheCapacity() { return 1024; }
    /**
     * Passed to every map this service creates or adopts. It turns the map's per-file delete
     * result into a DELETED broadcast on success, or an ERROR broadcast with the
     * unable_to_delete_file message on failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        public final void onFileDeleted(String filename, String filepath, boolean deleted) {
            if (deleted) {
                com.dranenix.voicesofmlbb.AudioCacheService.this.broadcastDeleted(filename, filepath);
            } else {
                com.dranenix.voicesofmlbb.AudioCacheService.this.broadcastErrorMessage(filename, com.dranenix.voicesofmlbb.AudioCacheService.this.getString(R.string.unable_to_delete_file, filepath));
            }

        }
    };
    /**
     * Active map. switchToCache and mergeCache replace it, and onDestroy sets it to null, which is
     * why the public accessors fall back to empty results.
     */
    private AudioCacheMap cacheMap;
    /**
     * Attached to each map as it becomes active. It records the change time, broadcasts the change
     * and forwards it to statusListener.
     */
    private PlaylistHolder.CacheStatusListener cacheStatusListener;

    /**
     * Runs before onCreate, so the first map gets only the delete listener here. Its status
     * listener is attached in onCreate, once the broadcast manager exists for broadcastCacheStatus
     * to use.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), this.deleteListener);
        this.cacheStatusListener = new PlaylistHolder.CacheStatusListener() {
            public final void onStatusChanged(String key, CacheItem.CacheState status) {
                // Stamping every status change makes hasChangedSinceSave true, so the next idle
                // point or onDestroy starts a save.
                com.dranenix.voicesofmlbb.AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                com.dranenix.voicesofmlbb.AudioCacheService.this.broadcastCacheStatus(key, status);
                if (com.dranenix.voicesofmlbb.AudioCacheService.this.statusListener != null) {
                    com.dranenix.voicesofmlbb.AudioCacheService.this.statusListener.onStatusChanged(key, status);
                }

            }
        };
    }

    /**
     * Like the other map accessors below, this does nothing when there is no active map, for
     * example after onDestroy.
     */
    public final void setCacheProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    /**
     * Ignores an empty name and a repeat of the current name. When no file was chosen before, it
     * switches with merging, so entries collected in the unnamed map are kept. Otherwise it saves
     * the current file first and then switches without merging. Trace: with current "" a call with
     * "a" merges into "a", and a later call with "b" saves "a" and then switches to "b". With no
     * active map, it switches straight away.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                // A null or empty current name means the active map belongs to no file yet, so
                // nothing is saved here.
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.switchToCache(filename, true);
                    return;
                }

                // The save starts before the map is swapped, so saveCurrentCache registers and
                // saves the old map under the old name.
                this.saveCurrentCache();
            }

            this.switchToCache(filename, false);
        }

    }

    /**
     * Asks the loader to read another cache file with the MERGE_AND_DELETE flag. The loader
     * receiver routes the reply to mergeCache. Names already marked not found, and the current
     * file, are skipped so they are not requested again.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (filename.equals(this.currentFilename)) {
                return;
            }

            // Started with startService rather than loadCache, so loadingFilename is left
            // untouched and a normal load of the same name is not blocked.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }

    }

    /**
     * These lookups return false or an empty string when there is no active map, rather than
     * failing.
     */
    public final boolean isInCache(String key) {
        return this.cacheMap != null ? this.cacheMap.contains(key) : false;
    }

    public final boolean hasLocalFile(String key) {
        return this.cacheMap != null ? this.cacheMap.isDownloaded(key) : false;
    }

    public final String getLocalPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(key) : "";
    }

    public final void markDownloaded(String key, boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, value);
        }

    }

    /**
     * Plain request: no forced re-download, no autoplay and no PendingIntent to fire.
     */
    public final boolean download(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk or newly queued, and false for
     * an empty key, no map or no storage. The foreground notification is raised first, which adds
     * one to activeDownloads. Each early exit calls endEarlyDownload to take that back, while a
     * queued download leaves it for the downloader receiver to take back when the download ends.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(key)) {
            return true;
        } else {
            // Shown before any check, so even a request that turns out to need no download briefly
            // enters the foreground. The text is blank until progress arrives.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            String toPath;
            if (this.cacheMap != null && key != null && key.length() > 0) {
                // A download is skipped only when the map marks the key as downloaded and the file
                // is still there. If the file has gone, the code falls through and downloads it
                // again to a newly created path.
                if (!overwrite && this.cacheMap.isDownloaded(key)) {
                    toPath = this.cacheMap.getPath(key);
                    // The file is found, so the state goes to READY and listeners get
                    // ALREADY_IN_CACHE with the existing path instead of a download.
                    if ((new File(toPath)).exists()) {
                        this.cacheMap.setState(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, toPath);
                        this.endEarlyDownload();
                        return true;
                    }
                }

                // Without storage the request fails and the count is restored.
                if (CachePreferences.isStorageAvailable()) {
                    // QUEUED lets cancelDownload act on the entry before the downloader reports
                    // DOWNLOADING.
                    this.cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                    new File(this.cacheMap.getDirectory()).mkdirs();
                    // The path is created and stored in the map before the intent is built,
                    // because the TO_PATH extra reads it back from the map.
                    toPath = this.cacheMap.createPath(key);
                    this.cacheMap.setPath(key, toPath);
                    Intent intent1 = new Intent(this, FileDownloader.class);
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", key);
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.TO_PATH", this.cacheMap.getPath(key));
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.ACCEPT_HEADER", "audio/*");
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", autoplay);
                    // The current cache name travels with the download. The receiver compares it
                    // with currentFilename to decide whether the result belongs to the active map.
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", intent);
                    }

                    intent1.putExtra("com.dranenix.voicesofmlbb.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent1.putStringArrayListExtra("com.dranenix.voicesofmlbb.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(intent1);
                    // Marked pending only after the service starts, so a repeat call for the same
                    // key returns true at the top without raising the count a second time.
                    this.addPendingDownload(key);
                    return true;
                }
            }

            this.endEarlyDownload();
            return false;
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null ? this.pendingDownloads.contains(key) : false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state change and the count decrement
     * happen later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getState(key);
            // Other states are ignored, so cancelling a finished or failed entry sends nothing to
            // the downloader.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dranenix.voicesofmlbb.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", key);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns true once the entry qualifies (map present, key set, storage available, marked
     * downloaded), even if the stored path is empty or the asynchronous delete later fails. The
     * outcome is reported through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 && CachePreferences.isStorageAvailable() && this.cacheMap.isDownloaded(key)) {
            final String filepath = this.cacheMap.getPath(key);
            if (filepath != null && filepath.length() > 0) {
                File fileToDelete = new File(filepath);
                if (fileToDelete.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        // Runs when the delete task finishes. Only a successful delete clears the
                        // downloaded flag and sets the state back to READY.
                        public final void onDeleteResult(boolean successful) {
                            if (successful) {
                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                                com.dranenix.voicesofmlbb.AudioCacheService.this.broadcastDeleted(key, filepath);
                            } else {
                                com.dranenix.voicesofmlbb.AudioCacheService.this.broadcastErrorMessage(key, com.dranenix.voicesofmlbb.AudioCacheService.this.getString(R.string.unable_to_delete_file, filepath));
                            }

                        }
                    })).execute(filepath);
                } else {
                    // The file is already gone, so the entry is reset at once without a DELETED
                    // broadcast.
                    this.cacheMap.setDownloaded(key, false);
                    this.cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }

            // Reached for every entry that passed the first check, whichever branch ran.
            return true;
        } else {
            return false;
        }
    }

    public final void setCacheStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, status);
        }

    }

    public final void setCacheProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndState(key, progress, status);
        }

    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can read the result without a
     * null check.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * The registry is created on first use. A null map removes the name, and a null or empty name
     * is ignored, so removal and addition share one entry point.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    // Lets callers unregister a name by passing a null map.
                    caches.remove(filename);
                }
            }
        }

    }

    /**
     * Null for an empty name, an unknown name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    // Remembers cache files that were not found so they are not merged again.
    private static void markNotFound(Context context, String filename) {
        // Stores true under the key "notfound_" plus the filename in the private
        // "AudioCacheService" preferences. apply() writes to disk in the background, while the
        // in-memory value is visible to isMarkedNotFound at once.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Reads the same key that markNotFound writes and defaults to false, so a name that was never
     * marked can still be merged.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }

        return false;
    }

    /**
     * Needs a non-empty name and a map. The map is registered under the name before the saver
     * starts, so the saver can find it by that name. A save already running for the same name is
     * not started again.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Repeat saves are collapsed until the saver receiver clears savingFilename.
            if (filename.equals(this.savingFilename)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registration has to come first: the intent carries only the filename.
            registerCache(filename, cache);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * With no registered map for the name, a fresh empty map becomes active, is registered and is
     * loaded asynchronously. When the loader's LOADED arrives for the current name, this runs
     * again with merge true. If the registry then holds a different map from the active one, the
     * active map's entries are merged into it and it takes over. currentFilename is set last,
     * after the map is in place.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        // Registered maps come from earlier switches, registerCache or the saver and loader
        // services that share the registry.
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), this.deleteListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            registerCache(filename, this.cacheMap);
            this.loadCache(filename);
        } else {
            // An adopted map may have been built without this service's listeners, so both are
            // reattached before it becomes active.
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.cacheStatusListener;
            // Merges only when asked, and never a map into itself. The registered map receives the
            // active map's entries, so nothing recorded while the file loaded is lost.
            if (merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cache;
        }

        // Set after the swap, so download intents and loader results are stamped and matched
        // against the map that is now active.
        this.currentFilename = filename;
    }

    // Merges a loaded cache into the current one, then deletes its file.
    private boolean mergeCache(final String filename) {
        // Returns false for an empty name, the current file or a name with no registered map.
        // Otherwise the loaded map takes in the active map's entries, becomes active under the
        // current name, and the loaded file is deleted, marked not found and unregistered.
        if (filename != null && filename.length() > 0) {
            if (filename.equals(this.currentFilename)) {
                return false;
            }

            // The loader is expected to have registered the map it read under this name before
            // broadcasting LOADED.
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = this.deleteListener;
                    cache.statusListener = this.cacheStatusListener;
                    // The loaded map receives the active map's entries, so current state is kept.
                    if (cache != this.cacheMap && this.cacheMap != null) {
                        cache.mergeFrom(this.cacheMap);
                    }

                    this.cacheMap = cache;
                    // Registered under the current name, so later saves write the merged contents
                    // into the active file, not the one being removed.
                    registerCache(this.currentFilename, this.cacheMap);
                }

                // Resolves the name inside the app's private files directory. The delete result is
                // ignored.
                File file = this.getFileStreamPath(filename);
                final String filepath = file.getAbsolutePath();
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public final void onDeleteResult(boolean successful) {
                        }
                    })).execute(filepath);
                }

                // Marked so that mergeAndDelete never asks for this file again, even if deletion
                // failed.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Sets up the broadcast manager, preferences and notification channel, makes sure a usable map
     * has its status listener, and registers each of the four receivers once.
     */
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        CachePreferences.init(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channel id "audio_cache" matches the builder in getNotificationBuilder. Low importance,
        // hidden on the lock screen, with no badge, lights or vibration, so download progress
        // stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, since entries must not be recorded into
        // the shared sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), this.deleteListener);
        }

        // The status listener is attached here because broadcastCacheStatus needs the broadcast
        // manager set just above.
        this.cacheMap.statusListener = this.cacheStatusListener;
        // Each receiver is created only when its field is null, so a repeat onCreate does not
        // register it twice. Every filter adds the DEFAULT category that the related broadcasts
        // carry.
        if (this.downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.dranenix.voicesofmlbb.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dranenix.voicesofmlbb.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dranenix.voicesofmlbb.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dranenix.voicesofmlbb.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dranenix.voicesofmlbb.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new com.dranenix.voicesofmlbb.AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The save guard starts empty, so the first save of any name goes ahead.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new com.dranenix.voicesofmlbb.AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when a client binds again after
     * all have unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the map is released, so no broadcast can reach a receiver
     * that dereferences cacheMap after it is set to null.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts the saver with the current map when changes are unsaved. startSaver registers the
        // map, so the saver can still reach it after the field is cleared below.
        this.saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to keep it from
        // calling back into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to the current name when no filename is given, and DOWNLOAD and DELETE forward the
     * FROM_URI extra. START_NOT_STICKY means Android does not restart the service on its own after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startid) {
        switch (intent.getAction()) {
            case "com.dranenix.voicesofmlbb.AudioCache.action.START":
                break;
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last save. Without it, the save always starts.
            case "com.dranenix.voicesofmlbb.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || this.hasChangedSinceSave()) {
                    this.saveCache(filename);
                }
                break;
            }
            // Goes through loadCache, so a load already running for the same name is not repeated.
            case "com.dranenix.voicesofmlbb.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                this.loadCache(filename);

                break;
            }
            case "com.dranenix.voicesofmlbb.AudioCache.action.SET_ITEM":
                break;
            // The AUTOPLAY_INTENT extra, if present, is a PendingIntent that is fired when the
            // download completes.
            case "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD":
                this.startDownload(intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI"), intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.OVERWRITE", false), intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT"));
                break;
            case "com.dranenix.voicesofmlbb.AudioCache.action.DELETE":
                this.deleteCache(intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Binds the active map to the current name in the registry, then starts the save.
     */
    private void saveCurrentCache() {
        registerCache(this.currentFilename, this.cacheMap);
        this.saveCache(this.currentFilename);
    }

    /**
     * Strictly greater, so equal timestamps read as saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Runs when the download count reaches zero and in onDestroy, so idle points and shutdown save
     * only when something changed.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFilename, this.cacheMap);
        }

    }

    /**
     * A set, so adding a key twice is harmless. This matters because both startDownload and the
     * DOWNLOADING broadcast add the key.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Every call raises the count, and each raise must be matched by one decrement in
     * endEarlyDownload or in a receiver. The fixed notification id lets progress updates replace
     * this notification.
     */
    private void showForegroundNotification(Notification n) {
        ++this.activeDownloads;
        // Repeat calls with the same id update the one foreground notification rather than adding
        // another.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Lowers the count raised by showForegroundNotification for a startDownload call that queues
     * nothing, so the count reaches 0 again when the queued downloads end.
     */
    private void endEarlyDownload() {
        --this.activeDownloads;
        // Clamping at zero keeps an extra decrement from driving the count negative. The save and
        // stopForeground then run again, which both tolerate.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Built once with the "audio_cache" channel, marked ongoing and set to alert only once, so the
     * many progress updates that reuse it make no repeated sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns the text after the last path separator found by the first lookup, or after the last
     * backslash if that lookup finds nothing. A string with neither is returned unchanged, and
     * null gives "".
     */
    private static String getFileName(String filename) {
        if (filename == null) {
            return "";
        } else {
            // Slash-separated paths are tried first. Only when none is found does the backslash
            // search below run.
            int lastSlashIndex = filename.lastIndexOf(47);
            if (lastSlashIndex < 0) {
                lastSlashIndex = filename.lastIndexOf('\\');
            }

            // A separator at the very end gives an empty name.
            if (lastSlashIndex >= 0) {
                filename = filename.substring(lastSlashIndex + 1);
            }

            return filename;
        }
    }

    /**
     * Saves the active map under the given name. startSaver ignores a null or empty name.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Skips null or empty names and a name already loading. loadingFilename is set before the
     * service starts, so a second request arriving meanwhile is dropped.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // A deferred load for this name is now running, so the pending marker is cleared.
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }

    }

    /**
     * The status travels as its enum name, for example "DOWNLOADING", with the key in the FILE
     * extra.
     */
    private void broadcastCacheStatus(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.STATUS", status.name());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for the active map's downloads and again after the updater records a download for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file already on disk was kept, with its path, so they can use it without
     * waiting for a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads. Only the cache filename is sent.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after deleteCache's own delete and after the map's delete listener reports
     * success.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load has been adopted, and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message plus the key in the FILE extra.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, with an empty FILE and no message, for save and load failures that have
     * no key to report.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * stamped with another cache file. Only keys still pending here affect the pending set and the
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result needs a non-empty key. Autoplay fires before the DOWNLOADED
            // broadcast.
            if ("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is caught and skipped, so a stale autoplay request
                    // costs only the playback.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Pending keys were counted by showForegroundNotification and are released
                    // here. Other keys only get the broadcast, so the count is not lowered twice.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, filepath);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // The key was not pending here, for example because FileDownloaderReceiver
                        // already removed it, so only the DOWNLOADED broadcast is sent.
                        AudioCacheService.this.broadcastDownloaded(key, filepath);
                    }
                }
            } else {
                String key;
                // A cancel or error from the updater only releases a pending key. There is no
                // broadcast for it.
                if ("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else if ("com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles saver results only for the name in savingFilename, so results from an older save are
     * ignored. Every accepted result clears the guard and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                // A SAVED result stamps the save time and is rebroadcast under the AudioCache
                // action.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamped when the result arrives. Any later status change makes
                    // hasChangedSinceSave true again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.dranenix.voicesofmlbb.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // A load deferred while the save ran starts now, so it reads the file that was
                    // just written.
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * A normal LOADED is adopted only when it is for the current file. Merge-and-delete replies go
     * to mergeCache. Cancel, not-found and error results for normal loads are matched against
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag comes back from mergeAndDelete's request and separates merge
                    // replies from normal loads.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Merging takes the entries gathered while the file loaded into the loaded
                        // map, and that map then becomes active.
                        AudioCacheService.this.switchToCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }

                        // Marked as changed so the merged result is written back at the next save
                        // point.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in merge mode is marked so it is not requested again. In normal
                // mode, only the load being tracked reports an error.
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.MERGE_AND_DELETE", false);
                // The mark is made whatever the name, since only markNotFound's own check guards
                // it here.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge requests are dropped without a broadcast. Normal-load errors
                // are reported only for the tracked name.
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.MERGE_AND_DELETE", false);
                // loadingFilename is cleared only for the tracked name, so errors for other names
                // leave the current load guard alone.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles downloader broadcasts. A result counts as active when its stamped cache name equals
     * currentFilename, and other results are applied to the active map only when it already holds
     * the key. cacheMap is used without a null check because the receiver is unregistered in
     * onDestroy before the map is released.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.AUDIO_CACHE_FILENAME");
            // The stamp is the currentFilename captured when the download was queued. After a
            // switch to another file, results for the old file read as inactive.
            boolean active = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            String key;
            String filepath;
            if ("com.dranenix.voicesofmlbb.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI");
                // Needs a key that is active or already in the map.
                if (key != null && key.length() > 0 && (active || AudioCacheService.this.cacheMap.contains(key))) {
                    filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Marked pending again here, so a download the downloader reports without
                    // startDownload having marked it still gets released when it ends.
                    AudioCacheService.this.addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dranenix.voicesofmlbb.extra.TO_PATH", filepath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // The map is updated first when the result belongs to it. A result stamped with
            // another cache file is also handed to the updater below.
            if ("com.dranenix.voicesofmlbb.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (active || AudioCacheService.this.cacheMap.contains(key)) {
                        filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // Worked out before the key is removed from the pending set below, since
                        // isPending would be false afterwards.
                        boolean countAsCompleted = active || AudioCacheService.this.isPending(key);
                        boolean autoplay = intent.getBooleanExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // The pending entry is removed whether or not the download was counted.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, filepath);
                        // Inactive downloads that were not pending were never counted here, so the
                        // count is left alone.
                        if (countAsCompleted) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file; let the updater record it there.
                    if (!active) {
                        // The updater gets a copy of all the downloader's extras plus the cache
                        // filename, key and path, and runs as a foreground service. Its result
                        // comes back through AudioCacheUpdaterReceiver.
                        filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.TO_PATH");
                        // All three values must be present. Otherwise the other cache file is not
                        // updated.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && filepath != null && !filepath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dranenix.voicesofmlbb.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the extras carries the AUTOPLAY flag and PendingIntent
                                // on, so the updater's SAVED result can still start playback.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dranenix.voicesofmlbb.extra.KEY", key);
                            updateIntent.putExtra("com.dranenix.voicesofmlbb.extra.PATH", filepath);
                            // Started this way so the updater can run in the foreground even when
                            // the app is not visible.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else {
                String key2;
                // Only updates the notification: the content text is the file name from the target
                // path, and the bar shows bytes received against the total. For example, 500000 of
                // 2000000 bytes fills a quarter of the bar.
                if ("com.dranenix.voicesofmlbb.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI");
                    if (key != null && key.length() > 0 && (active || AudioCacheService.this.cacheMap.contains(key))) {
                        long progress = intent.getLongExtra("com.dranenix.voicesofmlbb.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.dranenix.voicesofmlbb.extra.TOTAL_BYTES", 0L);
                        filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.TO_PATH");
                        // An empty name is shown when no path is given.
                        key2 = filepath != null ? getFileName(filepath) : "";
                        // Uses the same notification id as startForeground, so this replaces the
                        // foreground notification in place.
                        Notification progressNotification = AudioCacheService.this.getNotificationBuilder().setContentText(key2).setProgress((int) total, (int) progress, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                } else if ("com.dranenix.voicesofmlbb.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    // An entry in the map is set to CANCELLED, and a counted download is released.
                    // Either condition on its own is enough for the matching step.
                    key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI");
                    if (key != null && key.length() > 0 && (active || AudioCacheService.this.isPending(key) || AudioCacheService.this.cacheMap.contains(key))) {
                        // Only entries the active map owns or already holds get the CANCELLED
                        // state.
                        if (active || AudioCacheService.this.cacheMap.contains(key)) {
                            AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        }
                        // The release mirrors the DOWNLOADED branch, so the count drops once per
                        // counted download.
                        if (active || AudioCacheService.this.isPending(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.dranenix.voicesofmlbb.FileDownloader.broadcast.ERROR".equals(action)) {
                    // Like the cancel branch, but the state becomes ERROR. The downloader's
                    // ERROR_MESSAGE, when present, is sent in the FILE extra of the AudioCache
                    // ERROR broadcast, and the generic error is sent otherwise.
                    key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FROM_URI");
                    if (key != null && key.length() > 0 && (active || AudioCacheService.this.isPending(key) || AudioCacheService.this.cacheMap.contains(key))) {
                        if (active || AudioCacheService.this.cacheMap.contains(key)) {
                            AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        }
                        // The local variable here holds the error message, not a path.
                        filepath = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                        if (filepath != null && filepath.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dranenix.voicesofmlbb.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.dranenix.voicesofmlbb.extra.FILE", filepath);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastGenericError();
                        }

                        // The download is released only if it was active or pending, matching the
                        // DOWNLOADED and CANCELLED branches.
                        if (active || AudioCacheService.this.isPending(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }
}
