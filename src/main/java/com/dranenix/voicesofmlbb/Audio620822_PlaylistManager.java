/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the PlaylistStatus in a volatile field and also commits it to private SharedPreferences,
 * so the static is...() checks can read it from any context. A load reads a file into the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources and can
 * then save it, and a save writes currentPlaylist to a file. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can stop the active loader or expander while
 * onHandleIntent is still busy.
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

public class Audio620822_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String GET_PREFIX = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.";
    /**
     * Key under which setStatus stores the status name in the PLAYLISTS_PREFS file; readStatus
     * reads the same key.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLISTS_PREFS = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.ERROR";


    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter; it is replaced after a successful load or expand, and it is what ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; error
     * broadcasts copy its name, so setStatus must run before the broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so onDestroy and a cancel act on whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so every later load or
     * expand handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelRequested;


    /**
     * Creates an Intent to Load a Playlist
     *
     * @param context  Activity context
     * @param filename Filename of the Playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent(ACTION_LOAD,
                null, context, Audio620822_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; a load intent without this extra defaults to one day instead.
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentLoad;
    }


    /**
     * Loads a Playlist from a file
     *
     * @param filename        Filename to load from
     * @param maxAgeMillisecs Maximum allowable age of the Playlist file to load
     * @return The Playlist, or null on error or if the file is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first
            // to be reached.
            try {
                // Taken before load so the time spent reading does not add to the file's age.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled or failed loader leaves playlist null and the status unchanged, and
                // onHandleIntent decides how to report that.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the file is STALE; a timestamp
                    // later than now gives a negative age and is also STALE.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0)
                            || (ageMillisecs > maxAgeMillisecs))) {

                        // Playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;

                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told about the loaded playlist before onHandleIntent stores
                    // it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fnf) {

                // Playlist file was not found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ieEx) {
                ieEx.printStackTrace();

                // Error reading Playlist file
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }


    /**
     * Reads the saved playlist manager status
     *
     * @param context Activity context
     * @return The status read, or UNKNOWN if none found
     */
    static PlaylistStatus readStatus
    (ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                context.getSharedPreferences(PLAYLISTS_PREFS, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            res = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    public static String getPrefix() {
        return GET_PREFIX;
    }

    /**
     * Sets the current in-memory Playlist so it can be saved
     *
     * @param playlist The Playlist to set
     */
    static void setCurrentPlaylist
    (Playlist playlist) {
        // Sends no broadcast and changes no status; later ACTION_SAVE or ACTION_EXPAND intents act
        // on this object.
        currentPlaylist = playlist;
    }

    /**
     * Used to save a Playlist to a file
     *
     * @param filename - The filename to save to
     */
    private void savePlaylist
    (Playlist playlist, String filename
    ) {
        // Stays true unless the save completes, so a null playlist, a null or empty filename, or
        // an IOException all end in ERROR_SAVING.
        boolean error = true;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Putting a save loader into the shared loader field is why onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {

                // Save the playlist to file
                loader.save(this, filename);

                // SAVED is stored before the broadcast so that receivers reading the status
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;

            } catch (IOException ieEx) {
                ieEx.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING and the filename, which can be null or
            // empty on this path.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the save playlist status
     *
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is also persisted so that the static checks, which only read preferences,
        // follow the service's progress.
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast a PlaylistSaved event
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error event
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at the time of the call, so callers set the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a PlaylistManager status
     *
     * @param key    - Key to save
     * @param status - Status to save
     */
    private void saveStatus
    (String key, PlaylistStatus status
    ) {
        SharedPreferences pref =
                getSharedPreferences(PLAYLISTS_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes before returning, so the stored status is in place before the next
                // step or broadcast.
                ed.commit();
            }
        }
    }

    /**
     * Gets the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if playlist manager is expanding
     */
    static boolean isExpanding
    (ContextWrapper context) {
        // Reads the persisted value, so it returns the last stored status even after the service
        // has stopped.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if playlist manager is loading or expanding
     *
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding
    (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding
    (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; only a pending or running load is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isPending()) || (loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Used for loading, expanding and saving the Playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so an empty request briefly
                // shows as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Missing extra means a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel sets these flags from the main thread while loadPlaylist runs, so
                    // they are checked before the null result is treated as a plain failure.
                    if (cancelRequested || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    } else {
                        if (playlist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; failed or
                            // cancelled loads keep the previous one.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra
                                    (EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra
                                    (EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // Captured before currentPlaylist is replaced so that error broadcasts name
                    // the playlist that was being expanded.
                    final String playlistId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not ""; a null
                    // filename with the flag set still saves, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (("".equals(filename)) || (!intent.getBooleanExtra
                                    (EXTRA_SAVE_AFTER_EXPANDING, false)))
                                    ? false : true;

                    // A cancel that arrived before this intent was handled skips the expansion
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);

                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander
                                    (currentPlaylist.id,
                                            currentPlaylist.name);

                            if (expander != null) {
                                // The four resource ids come from the intent extras and default to
                                // 0 when absent.
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built from id and name only, so the remaining
                                // playlist details are copied across by hand.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;

                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel from the main thread can
                    // interrupt the expander while it runs.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, since currentPlaylist
                        // is only replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra
                                    (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // Runs after the expanded broadcast, so receivers see EXPANDED before the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again on a valid request, and a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Will be handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here so it takes effect while another intent is being processed
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flags reach a load or
            // expand that is already running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; this does not by itself stop work that is already running, so
                // the cancel flags above are what end it.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent as usual, so a cancel intent also arrives
        // there and goes through its empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a new instance of PlaylistManager service
     */
    public Audio620822_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio620822_PlaylistManager");
    }

}
