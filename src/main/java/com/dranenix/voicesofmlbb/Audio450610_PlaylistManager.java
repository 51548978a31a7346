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
 * Background playlist manager. Loads, saves and expands playlists in the background.
 *
 */
public class Audio450610_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so changing it renames all of
     * them at once.
     */
    static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.";

    // Extras use a prefix without the "Audio450610" part.
    static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

    /**
     * The worker thread handles LOAD, SAVE and EXPAND. CANCEL is acted on in onStartCommand,
     * before it is queued; when its turn comes, no branch matches it.
     */
    static final String ACTION_LOAD = ACTION_PREFIX  + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX  + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX  + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX  + "action.CANCEL";

    /**
     * All of these are sent through LocalBroadcastManager, so they reach only receivers in this
     * process.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX  + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX  + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the enum name under this key. readStatus parses it back with valueOf, so
     * renaming a constant makes an already stored name throw.
     */
    static final String STATUS_KEY = "STATUS";

    // Preferences file used to write and read the status.
    static final String PLAYLIST_MANAGER_PREFS = "com.dranenix.voicesofmlbb.Audio450610.PlaylistManager";

    /**
     * This is used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    static final long DEFAULT_EXPAND_PLAYLIST_MAX_AGE_MILLIS =  86400000; // One day.

    /**
     * Holds the shared playlist so any activity can use it after loading.
     */
    private static Playlist sharedPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this instance. Once set, later LOAD and EXPAND requests
     * report cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Sets up Audio450610_PlaylistManager.
     */
    public Audio450610_PlaylistManager() {
        super("Audio450610_PlaylistManager");
    }

    /**
     * Creates an intent that will cause Audio450610_PlaylistManager to load a playlist file
     * when started.
     * @param context Context that will start the service.
     * @param filename Playlist file name without the path.
     * @return Intent that will cause Audio450610_PlaylistManager to load the specified playlist file
     * when started.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(Audio450610_PlaylistManager.ACTION_LOAD, null, context,
                Audio450610_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audio450610_PlaylistManager.EXTRA_FILENAME,
                filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is.
        loadPlaylistIntent.putExtra(Audio450610_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadPlaylistIntent;
    }

    /**
     * Loads playlist from a file.
     * @param filename File name to load playlist from, without the path.
     * @param maxAgeMillis Maximum age of the saved playlist, in milliseconds.
     * @return Loaded playlist or null if it can't load it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // open can end cancelled or failed without throwing. Then null is returned and
                // status stays as the caller set it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // A negative age (a timestamp in the future) counts as stale, like one beyond the
                // limit. With maxAge 86,400,000, a file modified 90,000,000 ms ago gives STALE and
                // a null playlist.
                long timeFromLastModification = now - loader.timestamp;

                if (maxAgeMillis > 0 && (timeFromLastModification < 0 || timeFromLastModification > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh read, not about a stale or failed
                    // one.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status of the Playlist Manager.
     * @param context Package context.
     * @return Status of the Playlist Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This is the preferences file putStatus writes, so callers can read the status without a
        // reference to the running service.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the shared playlist so any activity can access it after loading.
     * @param playlist Playlist to share.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves playlist to a file.
     * @param playlist Playlist to save.
     * @param filename File name to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier load, so a cancel now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for invalid arguments or after an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the state of the Playlist Manager.
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts from this instance; the preference copy feeds readStatus.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Sends a broadcast when the specified playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast when an error occurs.
     * @param filename Optional - File name of the playlist being loaded, saved, or expanded.
     * @param playlistId Id of the Playlist that caused the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason. Filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the shared playlist, so any activity can access it after loading.
     * @return The shared playlist, or null if none has been set.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns whether a playlist is being expanded.
     * @param context Package context.
     * @return Whether a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns whether a playlist is being loaded or expanded.
     * @param context Package context.
     * @return Whether a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns whether a playlist is being saved or expanded.
     * @param context Package context.
     * @return Whether a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is set only here; every broadcast below relies on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or save started while status is not
        // SAVING is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Loads a playlist from file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent; createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPAND_PLAYLIST_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading, so a playlist read before the cancel
                    // is dropped and never shared.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast that a playlist has been loaded.
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is replaced before the broadcast, so receivers
                            // calling getSharedPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast that a playlist has not been loaded due to some error.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if
                        // the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the shared playlist with the tracks given in resources.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier load or from setSharedPlaylist;
                // otherwise it ends in ERROR_EXPANDING.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = sourcePlaylist;
                    final String playlistId = playlist.id;

                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an unknown id, so all four extras must be
                    // set.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel can reach it while tracks are added
                            // and built.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] audioFiles = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source playlist's author, image,
                                // description and category.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                playlist = expander
                                        .expand(audioFiles, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked even when a playlist was built, so a cancel during expansion
                    // discards the result.
                    if (expander != null && expander.isCancelled()) { // Has cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Broadcast that a playlist has been expanded.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. savePlaylist then moves status
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been shared, savePlaylist gets null and ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling CANCEL here, on the main thread, lets it reach a loader or expander that is
        // busy on the worker thread. Otherwise it would wait until the current intent finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
