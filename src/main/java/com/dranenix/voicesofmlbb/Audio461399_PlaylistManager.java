/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome as a local broadcast with
 * filename, playlist id or status extras. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any context without a service instance. A
 * successful load or expansion is kept in the static currentPlaylist, which later EXPAND and SAVE
 * requests work on, so a LOAD or setCurrentPlaylist call must come first. Cancel requests are
 * caught in onStartCommand on the main thread; they flag the running loader or expander and stop
 * the service.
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
 * An IntentService that handles asynch Playlist requests and tracking.
 */
public class Audio461399_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read on the main thread by onDestroy, hence volatile;
     * broadcastError copies its name into the error broadcast, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current EXPAND request; it is replaced only when an expansion starts, so it
     * can still hold the expander of an earlier request.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance reports a cancelled status until the service is created again.
     */
    private volatile boolean cancelled;
    /* Playlist most recently loaded, expanded or set from outside; shared through the static accessors. */
    private static Playlist currentPlaylist;
    /* used for sending local broadcasts about the playlist */
    private LocalBroadcastManager broadcaster;



    /**
     * IntentService needs a name for its worker thread, passed here.
     */
    public Audio461399_PlaylistManager() {
        super("Audio461399_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file; the max age of 0 makes loadPlaylist skip the
     * staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.LOAD", null, context, Audio461399_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when the loader is cancelled or fails or
     * when the file is stale, missing or unreadable; the last three cases set a status naming the
     * reason. On success it sets FRESH and notifies AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the file's age is measured from when the request
                // started rather than after a slow read.
                long mostRecentCheck = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled or failed loader returns null without setting a status, so the
                // caller sees whatever status was last set, usually LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                // check to see if < maxAge
                long lastLoadMillis = mostRecentCheck - loader.timestamp;
                // Example: with maxAge 86,400,000 ms (24 hours) and a file stamped 25 hours ago,
                // lastLoadMillis is 90,000,000, above maxAge, so the result is STALE; a timestamp
                // in the future gives a negative age and is STALE too. A maxAge of 0 or less skips
                // the check entirely.
                if (maxAge > 0
                    && (lastLoadMillis < 0 || lastLoadMillis > maxAge)) {
                    // The file is older than we want.  Don't try to load.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The contents are read only after the age check has passed, so a stale file is
                // never read.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // playlist == null
            }
            catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
                // playlist == null
            }
        }
        return playlist;
    }

    /* Just read the status from the last execution */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Returns UNKNOWN when no status has been stored yet; the stored string must be an exact
        // PlaylistStatus constant name, since valueOf throws IllegalArgumentException for any
        // other text.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusDesc = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusDesc);
        }
        return status;
    }


    /**
     * Common prefix of the action and broadcast names used in this class, for callers that build
     * or match those strings.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.";
    }

    /* to allow outside initialization */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // The return after a successful save is what keeps the error status and broadcast
            // below from running.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * All status changes go through here, so the field and the persisted copy read by readStatus
     * change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Writes under the same preferences file and key that readStatus reads; commit finishes the
     * write before returning, so a status query made right afterwards sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit(); // commit synchronously
            }
        }
    }

    /**
     * Shared error report for failed and cancelled requests: the STATUS extra holds the current
     * status, and the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from the last recorded state even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any request is handled, since every broadcast helper
        // uses it; onCreate runs before the first intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Reached after stopSelf from a CANCEL intent or once the queue is empty; marking the loader
     * and builder cancelled lets a request still on the worker thread report cancellation instead
     * of success.
     */
    @Override public void onDestroy() {
        // a running save is left to finish; a running load is cancelled
        if (this.status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the current loader
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel(); // cancel the current builder
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; LOAD, EXPAND and SAVE each set an
     * in-progress status first, so the static queries report it while the work runs.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // load the playlist from file
                final String playlistFileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // A missing extra means a 24-hour limit (86,400,000 ms); createLoadIntent supplies
                // 0 instead, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

                // Cancellation is checked even when a playlist was loaded, so a CANCEL arriving
                // mid-load suppresses the loaded broadcast and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast that the playlist is loaded
                        Intent msg = new Intent();
                        msg.setAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load, and it
                        // is set before the broadcast is sent so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);
                        msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                }
                else { // playlist == null
                    // The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without an
                    // exception.
                    Intent msg = new Intent();
                    msg.setAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);
                    broadcaster.sendBroadcast(msg);
                }
            } // action playlist load finished
            else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the playlist
                Playlist playlist = null;
                final boolean savePlaylist;
                // Read once, so the expansion works from one snapshot even if setCurrentPlaylist
                // replaces the static meanwhile; playlistId is kept for the error broadcasts
                // further down.
                final Playlist oldPlaylist = currentPlaylist;
                final String playlistId = (oldPlaylist != null ? oldPlaylist.id : null);
                if (oldPlaylist != null) { // we require an existing playlist

                    // resource ids of the string arrays that describe the tracks
                    final int fileResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
                    // missing, null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    savePlaylist = (!"".equals(filename)
                        && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received earlier stops the expansion before any resource arrays are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // build a playlist from the files defined in the resource arrays
                            this.builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.builder != null) {
                                String[] fileNames = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy the playlist's own fields to the new playlist
                                builder.name = oldPlaylist.name;
                                // Together with the id and name given to the constructor, these
                                // copied fields carry the old playlist's identity over, while the
                                // tracks come from the four resource arrays.
                                builder.description = oldPlaylist.description;
                                builder.category = oldPlaylist.category;
                                builder.version = oldPlaylist.version;

                                playlist = builder.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else { // currentPlaylist == null
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked after the build, so a cancel arriving while expand ran discards the new
                // playlist and currentPlaylist keeps the old one.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        // broadcast that the playlist is expanded
                        Intent msg = new Intent();
                        msg.setAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // we update our cached currentPlaylist here.
                        currentPlaylist = playlist;
                        // send it the new playlist id to stay in sync
                        msg.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                    // When saving, savePlaylist sends PLAYLIST_SAVED or an error broadcast itself
                    // and replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        // save the expanded playlist; the save broadcasts on success or error
                        savePlaylist(playlist, intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                }
                else { // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } // action playlist expand finished
            else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist set, savePlaylist reports
                // ERROR_SAVING. SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // try to save the current playlist to disk;
                // the save will broadcast on success or error
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
            } // action playlist save finished
            else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand handles this
            }
        }
    }


    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here so that they take effect while
        // an earlier intent is still being handled
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                // stopSelf ends the service, so onDestroy runs; requests still queued behind the
                // running one are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it later reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
