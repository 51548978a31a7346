/*
 * Runs playlist load, expand and save requests one at a time as an Android IntentService, and
 * reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. LOAD reads a playlist file through Playlist.PlaylistLoader.
 * EXPAND rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can chain into a save, and SAVE writes the current playlist. Every
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers
 * can query progress without the service instance. The static currentPlaylist carries one
 * request's result to the next, and CANCEL is handled early in onStartCommand by setting volatile
 * fields that the worker checks.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269557_PlaylistManager
extends IntentService {
    /**
     * The name passed to IntentService is used for the worker thread that runs onHandleIntent.
     */
    public Audio269557_PlaylistManager() {
        super("Audio269557_PlaylistManager");
    }

    /**
     * Uses a maximum age of 0, which loadPlaylist treats as no age limit, so a saved playlist of
     * any age is accepted; an intent without this extra gets the 86400000 ms (24 hour) default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.LOAD", null, context,
                Audio269557_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished uncancelled, did not fail and the data is
     * within maxAgeMillis, and null otherwise. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader leaves the LOADING status set by the caller. The
     * new loader is stored in the field before use so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.fileHandler = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader handler = this.fileHandler;
        Playlist playlist = null;
        if (handler != null) {
            PlaylistStatus failure;
            try {
                long now = System.currentTimeMillis();
                this.fileHandler.load(this, fileName);
                if (!this.fileHandler.isCancelled() && !this.fileHandler.hasFailed()) {
                    // With maxAgeMillis 86400000, a timestamp 3600000 ms before now gives age
                    // 3600000 and the playlist is used; a timestamp 1000 ms after now gives age
                    // -1000 and it is rejected.
                    long age = now - this.fileHandler.timestamp;
                    // a saved playlist older than the allowed age, or dated in the future, is not used
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // read comes after the age check, so a stale result is never returned or
                    // passed to AudioService.
                    playlist = this.fileHandler.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by storeStatus, so it works from any component and after the
     * service has stopped; with no stored value it returns UNKNOWN. Mode 0 is
     * Context.MODE_PRIVATE. valueOf throws IllegalArgumentException for a string that is not a
     * PlaylistStatus name, which storeStatus never writes.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager",
                0);
        return preferences != null && preferences.contains("STATUS")
                ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * Prefix of the action and broadcast strings used here; the extra keys start with a different
     * prefix that lacks the Audio269557 segment.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that SAVE writes and EXPAND uses as its source; it is held in
     * memory only.
     */
    static void setPlaylist(Playlist playlist) {
        Audio269557_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty fileName, or an IOException all end in ERROR_SAVING and an
     * error broadcast, which leaves out the fileName when it is null. Success moves the status
     * from SAVING to SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileHandler = new Playlist.PlaylistLoader(playlist);
            if (this.fileHandler == null) {
                return;
            }
            try {
                this.fileHandler.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory status, used for the STATUS extra in broadcasts, in step with the
     * persisted one that getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller moves on to its
     * next step or broadcast.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager",
                0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included so receivers can tell which step failed; fileName
     * and playlistId are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report whatever the last setStatus stored,
     * and that value can outlast the service itself.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast helper can
        // rely on this being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, fileHandler holds the saving loader, so the SAVING check keeps a save in
        // progress from being cancelled; a pending or running load is cancelled by setting its
        // state directly.
        if (this.status != PlaylistStatus.SAVING && this.fileHandler != null
                && (this.fileHandler.isPending() || this.fileHandler.isRunning())) {
            this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than 86400000 ms (24 hours) are rejected as
                // STALE.
                long maxAgeMillis = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A CANCEL can arrive while loadPlaylist runs, so the flags are checked
                    // afterwards; any of the three cancellation signals gives CANCELLED_LOADING
                    // even when a playlist was read.
                    if (!this.cancelled && (this.fileHandler == null || !this.fileHandler.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced before sending, so a receiver
                                // calling getPlaylist sees the new playlist.
                                Audio269557_PlaylistManager.currentPlaylist = playlist;
                                loaded.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                                        fileName);
                                loaded.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                this.broadcastManager.sendBroadcast(loaded);
                            }
                            return;
                        }
                        // A null result without cancellation is reported as PLAYLIST_NOT_LOADED
                        // rather than as an error, carrying the status loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        notLoaded.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // A null or empty fileName never reaches the loader and is reported as
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or
                // setPlaylist; without one it ends in ERROR_EXPANDING with no id.
                Playlist source = Audio269557_PlaylistManager.currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // The four IDs must name string-array resources; 0 is not a valid resource ID,
                    // so a missing extra makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A null fileName passes this test because equals(null) is false, so with
                    // SAVE_AFTER_EXPANDING set the save is attempted and savePlaylist reports
                    // ERROR_SAVING; an empty name skips the save.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        playlist = null;
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and name and copies its
                            // other metadata, so the expanded playlist keeps that identity while
                            // its contents come from the four arrays.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expander.author = source.author;
                                expander.version = source.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // onStartCommand or onDestroy can cancel the expander while expand runs, so
                    // cancellation is checked after it returns; the source id captured earlier
                    // identifies the playlist in the error.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory("android.intent.category.DEFAULT");
                            Audio269557_PlaylistManager.currentPlaylist = playlist;
                            expanded.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(expanded);
                        }
                        // The save starts only after the PLAYLIST_EXPANDED broadcast, so receivers
                        // see the expanded playlist before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; with none set, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio269557_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancel requests are acted on in onStartCommand
            "com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as each intent arrives, before IntentService queues it, so a CANCEL takes effect
        // while an earlier request is still inside onHandleIntent.
        if (intent != null
                && "com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag stops later stages of the current request. Setting the loader state and
            // cancelling the expander stop work already running, and stopSelf leads to onDestroy.
            this.cancelled = true;
            if (this.fileHandler != null) {
                this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on, so it also reaches onHandleIntent, where it starts
        // no work.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with getPlaylist and
     * setPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for the current load or save; volatile because the worker thread assigns it
     * while onStartCommand and onDestroy read it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so it affects every later request this service instance
     * handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
