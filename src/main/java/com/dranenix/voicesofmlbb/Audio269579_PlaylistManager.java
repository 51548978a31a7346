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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it takes effect while a job is running. Each
 * status change is also persisted, so readStatus works without a service instance.
 */
public class Audio269579_PlaylistManager
        extends IntentService {
    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";

    // "Action" constants:
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // "Extra" constants:
    private static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                        = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "PLAYLIST_ID";

    // "Broadcast"
    private static final String BROADCAST_PREFIX                    = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED           = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED       = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                     = BROADCAST_PREFIX + "ERROR";

    // Shared Preference names
    private static final String SHARED_PREFS_NAME  = "com.dranenix.voicesofmlbb.Audio269579.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    // One day:
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /*
     * Fields:
     */

    private volatile PlaylistStatus   status               = PlaylistStatus.UNKNOWN;
    private volatile boolean          cancelled;

    private LocalBroadcastManager                broadcastManager;

    private volatile Playlist.PlaylistLoader     loader;
    private volatile Playlist.PlaylistExpander   expander;

    /**
     * Static, so the playlist outlives each service instance; callers reach it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist        loadedPlaylist;


    /**
     * A convenience method for sending an intent to perform a LOAD action. It confines the knowledge
     * of the intent's contents to this class.
     *
     * @param  context   The calling Activity's context.
     * @param  filename  The fully-qualified name of the playlist file in application-private storage
     *                   from which to load the playlist.
     * @return           The LOAD intent to be sent to startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the staleness check
        return intent;
    }

    /**
     * Attempts to load (deserialize) the playlist from a file in application-private storage.
     *
     * @param  filename    Name of the file.
     * @param  maxAgeMillis  Maximum age of the file, in milliseconds; if the file is older, then it
     *                       is considered too stale to be worth loading.
     * @return             The deserialized Playlist, or null if there was an error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return null;
        }

        try {
            // A negative age (clock moved back, or a file timestamp in the future) is treated as
            // stale whenever a limit is set.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed()) {
                // Note: do not change status to anything other than cancelled, because the
                //       cancellation caller has already done so and we wouldn't want to step on it.
                return playlist;
            }
            final long fileAgeMillis = currentTimeMillis - loader.timestamp;
            // Example: maxAgeMillis 86400000 and a file modified 25 h ago gives age 90000000, so
            // the status is STALE. A maxAgeMillis of 0 or less skips the check.
            if((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                // File is too stale; we'll need to get a fresh version:
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears about the playlist before the caller sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e) {
            // It's OK; the file probably just wasn't there yet:
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Attempts to serialize the given Playlist to a file in application-private storage.
     *
     * @param  playlist  The playlist to be saved.
     * @param  filename  The name to be assigned to the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // Try to save; send a broadcast if successful; if there was an error, broadcast the error:
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing so that onDestroy leaves the loader alone and does not
        // abandon the write.
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing, so a CANCEL during the write targets this
        // instance.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper callerContext) {

        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        // 0 is Context.MODE_PRIVATE.
        final SharedPreferences settings = callerContext.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if((settings != null) && settings.contains(SHARED_PREF_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist x) {
        loadedPlaylist = x;
    }

    /**
     * Keeps the in-memory status, which broadcasts read, and the persisted status, which
     * readStatus reads, in step. Call it before any broadcast that reports status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * Sends a broadcast that the playlist was saved.
     *
     * @param filename    Name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes synchronously, so the status is stored before the following
                // broadcast goes out. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast reporting the current (error) status.
     *
     * @param filename      Name of the playlist file, or null.
     * @param playlistId    Id of the playlist, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which failure happened; setStatus must
        // run first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper callerContext) {
        return (readStatus(callerContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper callerContext) {
        final PlaylistStatus savedStatus = readStatus(callerContext);
        return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper callerContext) {
        final PlaylistStatus savedStatus = readStatus(callerContext);
        return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }


    /*
     * Overrides of base methods:
     */

    // Constructor:
    public Audio269579_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio269579_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is only set here; every broadcast method depends on onCreate having
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is never marked cancelled here; a running expander is cancelled
        // regardless.
        if(status != PlaylistStatus.SAVING) {
            if((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename is validated, so isLoadingOrExpanding
            // reports true from the start.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A CANCEL may arrive during loadPlaylist. It overrides whatever status that set, and
            // an error is broadcast instead of LOADED/NOT_LOADED.
            if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If the load was successful, then we have a Playlist:
            if(playlist != null) {
                // Send a notification that the playlist was loaded:
                broadcastPlaylistLoaded(filename, playlist);
            }

            // Tell the Activity that this Playlist couldn't be loaded:
            else {
                // The broadcast includes the status (STALE, NOT_FOUND, ERROR_LOADING…) so the
                // receiver can decide whether to fetch a fresh copy.
                broadcastPlaylistNotLoaded(filename);
            }

        }

        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static loadedPlaylist serves as the template; without one, this ends in
            // ERROR_EXPANDING with no id.
            final Playlist templatePlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if(templatePlaylist != null) {
                // The resource ids default to 0, which is never a valid resource id, so all four
                // extras must be supplied for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when requested and the filename is not empty. A null
                // filename passes here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this point skips the expansion.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                }

                else if(templatePlaylist != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.description);
                        if(expander != null) {

                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the template's attributes to the expander:
                            expander.author = templatePlaylist.author;
                            expander.artwork = templatePlaylist.artwork;
                            expander.description = templatePlaylist.description;
                            expander.category = templatePlaylist.category;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over its result: nothing is broadcast as expanded or
                // saved.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                }
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the template; broadcastPlaylistExpanded below then
                    // replaces loadedPlaylist with the expanded playlist.
                    AudioService.onPlaylistExpanded(templatePlaylist);

                    if(expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }

                    // Saving follows the EXPANDED broadcast, so status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                // Send a broadcast if an expanded Playlist was not created:
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                }
            }
            // There is no template playlist to expand:
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes the static loadedPlaylist; if it is null, the result is ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        // This won't happen (the cancellation is performed in onStartCommand):
        else if(ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Handles a CANCEL intent right away by cancelling the running jobs and stopping this service.
     *
     * @param intent   Contains a reference to the intent generating this call.
     * @param flags    Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId  A unique integer representing this specific request to start. Use with stopSelfResult(int).
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Set first so the worker's checks see the cancel even when no loader or expander
                // exists yet.
                cancelled = true;
                if(loader != null) {
                    // loadPlaylist's isCancelled check picks up this state after openFile returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Broadcast methods:
     */

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // loadedPlaylist is replaced before sending, so a receiver calling getLoadedPlaylist gets
        // the expanded playlist. Only the id travels in the intent.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As above: the loaded playlist is stored before receivers are told its id.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
