/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step goes through setStatus, which keeps the status in a field and
 * also commits it to a private preferences file, so the static readStatus helpers can query
 * progress from other components without a service instance. The static currentPlaylist links the
 * actions: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes
 * whatever it holds. CANCEL acts at once in onStartCommand on the main thread by flagging the
 * loader and expander; onDestroy cancels them too, except during a save.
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
 * IntentService queues intents and runs onHandleIntent for one at a time on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audioplayer_1620050080_fa7f21d266_PlaylistManager extends IntentService {

    // Actions
    private static final String LOAD        = getActionPrefix() + "action.LOAD";
    private static final String EXPAND      = getActionPrefix() + "action.EXPAND";
    private static final String SAVE        = getActionPrefix() + "action.SAVE";
    private static final String CANCEL      = getActionPrefix() + "action.CANCEL";

    // Broadcast Intents
    private static final String PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR               = getActionPrefix() + "broadcast.ERROR";

    // Extra parameters to limit risk of collisions.
    private static final String FILENAME                    = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS           = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING        = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS                      = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID                 = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID                = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID               = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID         = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID          = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The prefix ends in a dot; readStatus and writeStatusPref strip that last character to name
     * the preferences file, so both must keep using this same expression.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audioplayer_1620050080_fa7f21d266.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread. broadcastError sends status.name(), so each caller sets the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN; // Up to date status flag.
    /**
     * Set only by a CANCEL intent and never reset, so once cancelled, every later request handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled              = false;                  // Flag to cancel operation.
    private volatile Playlist.PlaylistLoader loader = null;                   // For reading and writing the playlist file.
    private volatile Playlist.PlaylistExpander expander    = null;           // For expanding the playlist.
    // Broadcast manager of the local application context.
    private LocalBroadcastManager broadcastManager;

    // Static working variables.
    private static Playlist currentPlaylist = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1620050080_fa7f21d266_PlaylistManager() {
        super("Audioplayer_1620050080_fa7f21d266_PlaylistManager");
    }

    /**
     * A convenience method for {@link Context#startService}. Creates a
     * load-playlist intent for the given file name, without a maximum age.
     * @see android.content.Intent
     */
     static Intent createLoadIntent(Context context, String filename) {
        // Zero turns the age check off, because loadPlaylist tests maxAgeMillis > 0. The one-day
        // default in onHandleIntent applies only when this extra is absent, which never happens
        // for intents built here.
        final long unspecifiedMaxAge = 0L;
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1620050080_fa7f21d266_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, unspecifiedMaxAge);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error.
     * On cancellation or loader failure it sets no status, so the status stays LOADING as set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before the load, so age counts from the start of the request.
            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before NOW give age
            // 90,000,000 > 86,400,000, so the result is STALE; a timestamp in the future gives a
            // negative age and is STALE too.
            final long NOW = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            long age = NOW - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // The file is too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The file is read only after the age check, so a stale playlist is never parsed or
            // registered with AudioService.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // Register this new playlist with the audio service.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException x) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read a status value from a shared preference in the application's special
     * private shared preference file.
     * @param context the application's context
     * @return the last status saved to the preference
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the key was never written. Enum valueOf throws
        // IllegalArgumentException for a stored string that names no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is shared by every instance of this service in the
        // process; EXPAND and SAVE read it as their input.
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist that was last expanded, loaded or saved.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the currently selected playlist is expanding.
     * @param context the application's context.
     * @return true if the current playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted preference, not the instance field, so the answer reflects the last
        // status written by any instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the currently selected playlist is loading or expanding.
     * @param context the application's context.
     * @return true if the current playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the currently selected playlist is saving or expanding.
     * @param context the application's context.
     * @return true if the current playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress finishes; a
        // pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is set before validation, so the error path replaces it with
                // ERROR_LOADING before broadcasting.
                setStatus(PlaylistStatus.LOADING);
                // Retrieve extra parameters defining the load request.
                final String filename = intent.getStringExtra(FILENAME);

                // Default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Report the cancellation of the request.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || expander != null && expander.isCancelled()) {
                    // Cancellation is checked after the load returns and outranks its result, so a
                    // cancelled request never sends PLAYLIST_LOADED even if a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Record the current playlist and remember it.
                        currentPlaylist = playlist;
                        bcast.putExtra(FILENAME, filename);
                        bcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    Intent bcast = new Intent();
                    bcast.setAction(PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
                    // after a loader failure it is still LOADING.
                    bcast.putExtra(STATUS, status.name());
                    bcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                }

            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;

                // Retrieve extra parameters defining the expand request.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                // Each id is passed to getStringArray below, which reads a string-array resource.
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // Saves only when the flag is true and the file name is not empty. A null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // The new expander replaces any earlier one in the field, so
                        // onStartCommand and onDestroy cancel this one; metadata is copied from
                        // the source playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;

                            // The four arrays go to expand together, and build produces the new
                            // playlist.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // A cancelled expander outranks any result it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expanded != null) {

                    // AudioService is notified with the source playlist, while currentPlaylist
                    // becomes the expanded one below.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service.
                    AudioService.onPlaylistExpanded(playlist);


                    if (expanded != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here a SAVE writes the expanded playlist.
                        currentPlaylist = expanded;
                        bcast.putExtra(PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(bcast);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so the status moves on to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or name is
                // rejected by savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);

            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so onDestroy, seeing SAVING,
     * leaves it alone; a CANCEL still marks it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // PLAYLIST_SAVED is sent only after save returns without an IOException.
            broadcastPlaylistSaved(filename);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together, so readStatus in other components matches
     * what this instance reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * Write a status value to a shared preference in the application's
     * dedicated private shared preference file.
     * @param name preference key.
     * @param status value to be stored to persistent memory.
     */
    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(name, status.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // the next broadcast is sent.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errbcast = new Intent();
        errbcast.setAction(ERROR);
        errbcast.addCategory(Intent.CATEGORY_DEFAULT);
        errbcast.putExtra(STATUS, status.name());
        if (filename != null) {
            errbcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errbcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errbcast);
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while the worker is busy. The intent is
     * still queued by super, and onHandleIntent ignores it; stopSelf asks the system to stop the
     * service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                // If there is a loader ... tell it to cancel transferring.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // If there is an expander ... tell it to cancel expanding.
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
