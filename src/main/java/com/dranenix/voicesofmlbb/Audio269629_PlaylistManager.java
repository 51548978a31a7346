/*
 * Runs playlist jobs (load, expand, save, cancel) on a background service and reports each outcome
 * through local broadcasts. LOAD, EXPAND and SAVE intents are queued and handled one at a time in
 * onHandleIntent, while CANCEL is caught in onStartCommand so it can reach a job already in
 * progress. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so
 * EXPAND needs an earlier LOAD or setLoadedPlaylist call. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, which lets the static helpers answer status queries without
 * a service instance.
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

public class Audio269629_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared with package callers through getLoadedPlaylist and setLoadedPlaylist
     * and outlives a single service instance within the process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it points at whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * An instance field, so a new service instance started after a cancel begins uncancelled.
     */
    private volatile boolean cancelled;

    public Audio269629_PlaylistManager() {
        super("Audio269629_PlaylistManager");
    }

    /**
     * The action strings share this prefix; the extra keys use a different one and do not begin
     * with it.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.";
    }

    /* package */ static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.LOAD", null, context,
            Audio269629_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in flight the loader field holds the save loader, so it is left alone
        // rather than marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                    .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86400000 ms, that is 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(
                    "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                // Here fileName may be null; broadcastError then leaves out the FILENAME extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is still dropped and not stored.
                    if (cancelled ||
                        ((loader != null && loader.isCancelled()) ||
                            ((expander != null && expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver can read it at
                            // once through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader was cancelled or reported failure without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                            "com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS",
                            status.name());
                        broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                            fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.EXPAND".equals(action)) {
                // The zero defaults stay in place when no playlist is loaded, and that path ends
                // in ERROR_EXPANDING.
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                int trackTypesResourceId = 0;
                String fileName = "";
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistID = "";
                if (sourcePlaylist != null) {
                    playlistID = sourcePlaylist.id;
                    filesResourceId = intent.getIntExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResourceId = intent.getIntExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResourceId = intent.getIntExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResourceId = intent.getIntExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent
                        .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, since "".equals(null) is false, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent
                        .getBooleanExtra(
                            "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name);
                            if (expander != null) {
                                // All four resource IDs must name string arrays;
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an ID that does not exist.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The source playlist's metadata is carried over to the expander
                                // before the resource arrays go to expand.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions,
                                    trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel arriving during expand wins over a built playlist, matching the
                    // order used for LOAD.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, not the expanded one
                        // built above.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so status moves from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing file name or no loaded playlist ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(loadedPlaylist, intent
                    .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
            } else if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * IntentService runs onHandleIntent on one worker thread and queues intents, so a CANCEL
     * handled there would wait until the current job ended; catching it here on the main thread
     * lets it flag the running loader and expander right away.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.action.CANCEL".equals(action)) {
                // Set before flagging loader and expander so onHandleIntent sees the cancel even
                // if it checks between them.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancel for a loader
                // or expander still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the queue; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader finished and the file is fresh enough; otherwise
     * it returns null and the reason is left in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus loadStatus;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // Example: maxAge 86400000 and timestamp 3600000 ms before now gives age
                    // 3600000, which is fresh; a timestamp later than now gives a negative age,
                    // which counts as stale unless maxAge is 0 or less.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A cancelled or failed load leaves the status unchanged
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the broader IOException so a missing file
                // gets its own status.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Saves through a loader that wraps the playlist and stores that loader in the shared field,
     * which onDestroy checks against SAVING.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field serves this instance; the preference lets the static helpers read the status from
     * any context.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status read here is the one set just before each call, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcast
            .putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /* package */ static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /* package */ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
            .getSharedPreferences("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs
                    .getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    private void writeStatusPref(String preference, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269629.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, playlistStatus.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
