package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager for loading playlists in a background thread.
 * <p/>
 * Handles loading, cancelling, expanding and saving the current playlist. The status can be read by calling
 * readStatus(), the currently loaded playlist can be read by calling getCurrentPlaylist().
 */
public class Audio461392_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance. The expand and save actions always work on
     * whatever was last stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored to shared preferences by setStatus() so other components can query it through
     * readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread by onStartCommand() and read on the worker thread, hence
     * volatile. Nothing here resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String LOAD_ACTION = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.LOAD";
    private static final String CANCEL_ACTION = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.SAVE";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // ONE DAY = 24*60*60*1000

    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager";

    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    public Audio461392_PlaylistManager() {
        super("Audio461392_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not interrupted. The
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) { 	// don't interrupt playlist save ops!
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent to load a playlist in a background service
     *
     * @param context context of the service
     * @param name    the filename of the playlist to load
     * @return the intent for starting the service
     */
    static Intent createLoadIntent(Context context, String name) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio461392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, name);
        // 0 means any age is accepted, so loads started through this intent never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the status from the last status change sent to the PlaylistManager service
     *
     * @param context context to use for reading the saved status
     * @return PlaylistStatus enum
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        // Returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            String value = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored text no longer matches an
            // enum constant, so stored names must stay constant names.
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }

    /**
     * Returns the prefix of the names used by this manager
     *
     * @return the name prefix
     */
    public static String getKeyPrefix() {
        // For example, the preferences name followed by ".".
        return PLAYLIST_MANAGER_PREFS_NAME + ".";
    }

    /**
     * Loads the given playlist
     *
     * @param filename the filename of the playlist to load
     * @param maxAge   maximum age of the playlist to load. Pass 0 (or negative value) to accept any age
     * @return the loaded playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the load was cancelled or failed, no status is set here and the caller's
                // status stays in place.
                if (!loader.isCancelled() && !loader.hasFailed()){
                    long age = now - loader.timestamp;
                    // A non-positive maxAge accepts any age. Otherwise a timestamp in the future
                    // (negative age) is rejected. With maxAge 86,400,000, a file stamped
                    // 90,000,000 ms ago is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists reach AudioService. This happens before the caller
                        // stores the playlist as current.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
             catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the loaded playlist
     *
     * @return last loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the given playlist to the given file name.
     *
     * @param playlist The playlist to save
     * @param filename The file name to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name skips straight to the error path below, so the error broadcast may
        // carry a null filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set first so that onDestroy() does not cancel the loader during the write.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from reaching the error path.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Checks whether the PlaylistManager is in the process of expanding a playlist
     *
     * @param context context to use for reading the saved status
     * @return true if expanding the playlist, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the PlaylistManager is in the process of loading or expanding a playlist
     *
     * @param context context to use for reading the saved status
     * @return true if loading or expanding the playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }


    /**
     * Checks whether the PlaylistManager is in the process of saving or expanding a playlist
     *
     * @param context context to use for reading the saved status
     * @return true if saving or expanding the playlist, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING ||
            s == PlaylistStatus.EXPANDING;
    }


    /**
     * Sets the loaded playlist
     *
     * @param playlist Playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the status and saves it to the preferences
     *
     * @param status PlaylistStatus enum
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcast, because broadcastError() and the not-loaded
        // intent read it.
        this.status = status;
        saveStatus(PLAYLIST_STATUS_KEY, status);
    }

    /**
     * Saves the status to the preferences
     *
     * @param key  the key of the status
     * @param status the PlaylistStatus enum
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends an action to the Activity to notify that an operation failed or was cancelled.
     * The current status is sent with the EXTRA_STATUS key.
     *
     * @param filename   the filename of the playlist, or null
     * @param playlistId the id of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever the caller last set, so setStatus() must be called before this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an action to the Activity to notify that the playlist has been successfully saved.
     * The listener will be notified via onReceive and can retrieve the filename using the
     * EXTRA_FILENAME key.
     *
     * @param filename the filename where the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Stored before validation so that status readers see LOADING for the whole
                // attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);

                // A cancel intent may arrive while loadPlaylist() runs. Any of the three
                // cancellation signals turns the result into CANCELLED_LOADING.
                if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (newPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist()
                        // get the new playlist.
                        setCurrentPlaylist(newPlaylist);

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING after a completed
                        // attempt, or still LOADING if the loader failed without an exception.
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the last playlist loaded

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;
                    String[] fileNameList = null;
                    String[] trackTitlesList = null;
                    String[] trackDescriptionsList = null;
                    String[] trackTypeList = null;
                    // Each id defaults to 0, which is never a valid resource id. getStringArray()
                    // would then throw Resources.NotFoundException, which is not caught here, so
                    // all four ids are required.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    Playlist updatedPlaylist = null;

                    // A null filename also passes this check. If saving is requested,
                    // savePlaylist() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (!cancelled) {
                        Resources res = null;
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    fileNameList = res.getStringArray(fileResId);
                                    trackTitlesList = res.getStringArray(titlesResId);
                                    trackDescriptionsList = res.getStringArray(descriptionsResId);
                                    trackTypeList = res.getStringArray(typeResId);

                                    expander.name = playlist.name;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;

                                    updatedPlaylist = expander.expand(fileNameList,
                                          trackTitlesList,
                                          trackDescriptionsList,
                                          trackTypeList)
                                        .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    // A cancellation during expansion discards the built playlist and leaves the
                    // current playlist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (updatedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers see the expanded playlist.
                            setCurrentPlaylist(updatedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving happens after the expanded broadcast. Its outcome arrives as a
                        // separate SAVED or ERROR broadcast.
                        if (save) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand. The error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist currently held in the static field, not one passed in the
                // intent.
                Playlist playlist = getCurrentPlaylist();
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (playlist, filename);
                return;
            }
            else if (CANCEL_ACTION.equals(action)) {
                // cancelled via onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect at once instead of waiting behind the running load or expansion.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly is what loader.isCancelled() is checked against
                    // in onHandleIntent().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent() then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
