/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents whose actions start with getActionPrefix. LOAD reads a file
 * through a PlaylistLoader and publishes the result as the static current playlist. EXPAND builds
 * a new playlist from that one plus four string-array resources, and can then save it. SAVE writes
 * the current playlist. Each status change goes through setStatus, which also persists it so
 * static helpers can query it, and outcomes are sent as local broadcasts; CANCEL is intercepted in
 * onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio509283_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so every later intent handled by the same instance sees it as set.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the expander or loader that the
     * worker thread is currently using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last persisted status; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. Replaced after a successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio509283_PlaylistManager() {
        super("Audio509283_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(new StringBuilder(getActionPrefix()).append("action.LOAD").toString(), null, context, Audio509283_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; on null it leaves a
     * status explaining why, except on cancel or failure, where the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus status;
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL arriving mid-load can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            long timeNow = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load returns without setting a status; onHandleIntent then
            // checks the cancel flags itself.
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                return null;
            }
            // timeNow now holds the saved data's age in milliseconds.
            timeNow -= this.loader.timestamp;
            // Example: maxAge 86400000 and age 3600000 gives FRESH; age 90000000 gives STALE and a
            // null return. A negative age, meaning a future timestamp, also counts as stale unless
            // maxAge is 0 or less.
            if (maxAge <= 0 || (timeNow >= 0 && timeNow <= maxAge)) {
                playlist = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e2) {
            e2.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    /**
     * Reads the status persisted by putStatus, so any component with a context can query it
     * without the service instance. A missing key yields UNKNOWN; a stored string that is not a
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Shared by action and broadcast names; onStartCommand spells out the same prefix plus
     * action.CANCEL as a literal.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persisting on every change keeps readStatus, and the is... helpers below, in step with this
     * instance.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        putStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(new StringBuilder(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers call setStatus first; every call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(new StringBuilder(getActionPrefix()).append("broadcast.ERROR").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a pending or running loader is marked cancelled by setting
        // its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String stringExtra;
            Playlist loadPlaylist;
            // Each branch compares the action with the prefix plus a suffix; an unknown action
            // falls through and does nothing.
            if ((new StringBuilder(getActionPrefix()).append("action.LOAD").toString()).equals(action)) {
                // Persisted before validation so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                stringExtra = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                // When the intent has no max age, 86400000 ms (24 hours) is used.
                loadPlaylist = loadPlaylist(stringExtra, intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Checked after the load, so a CANCEL received during it wins even over a
                // successful result, and nothing is published.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (loadPlaylist != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction(new StringBuilder(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    setCurrentPlaylist(loadPlaylist);
                    intent3.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", stringExtra);
                    intent3.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent3);
                    return;
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(new StringBuilder(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader reported failure.
                    intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent2);
                    return;
                }
            } else if ((new StringBuilder(getActionPrefix()).append("action.EXPAND").toString()).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // The caller must supply all four ids; 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        playlist = null;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand can cancel
                            // it.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Only the tracks come from the resource arrays; the id, name and
                                // metadata are copied from the loaded playlist.
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.category = loadedPlaylist.category;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked after expand, so a cancelled expander wins even when
                    // a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(new StringBuilder(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // Replacing the current playlist before saving means any later SAVE
                            // also writes the expanded version.
                            setCurrentPlaylist(playlist);
                            intent4.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                }
                // Reached only when there is no current playlist, so playlistId is still null and
                // the error broadcast carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ((new StringBuilder(getActionPrefix()).append("action.SAVE").toString()).equals(action)) {
                // SAVE always writes whatever is current; with no current playlist or filename it
                // ends in ERROR_SAVING.
                PlaylistStatus playlistStatus = PlaylistStatus.SAVING;
                setStatus(playlistStatus);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
                return;
            } else if ((new StringBuilder(getActionPrefix()).append("action.CANCEL").toString()).equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the job it should stop. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
