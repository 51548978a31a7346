/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by each Intent's action, and reports every outcome as a local broadcast. A load reads a
 * file through a PlaylistLoader, checks its age and, on success, stores the Playlist in a static
 * field. An expand builds a fuller Playlist from that stored one plus four string-array resources,
 * replaces the stored one and can then save it; a save writes whatever is stored. Each step
 * persists its status to shared preferences, so static helpers can query progress from any
 * context. A cancel action is acted on in onStartCommand on the main thread, setting volatile
 * flags that the worker checks after its blocking calls.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dranenix.voicesofmlbb.PlaylistStatus.*;

/**
 * This service handles the loading, expanding and saving of the current Playlist
 */
public class Audio269596_PlaylistManager extends IntentService {
    /**
     * Action strings matched in onHandleIntent and onStartCommand; each begins with the value
     * getNamePrefix returns.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL_PLAYLIST_OPS_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR_FQCN =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys, shared by request Intents and outgoing broadcasts; unlike the action strings
     * they lack the "Audio269596." segment, so they do not start with getNamePrefix.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the status under the single key STATUS.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME =
            "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    // Default maximum age of a saved playlist: one day.
    private static final long PLAYLIST_SAVE_EXPIRY = 86400000L;

    /**
     * Volatile because onDestroy runs on the main thread and reads it while the worker thread
     * writes it through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save or expand; volatile so a cancel on the main thread reaches the
     * instance the worker is using now.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager localBroadcast;
    /**
     * Only ever set to true, by the cancel action, so once set it turns every later load and
     * expand in this service instance into a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance: a load or expand stores it here and later expand
     * and save requests read it, possibly in a new instance.
     */
    private static Playlist loadedPlaylist;

    public Audio269596_PlaylistManager() {
        super("Audio269596_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it and onCreate runs before any
        // onHandleIntent.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are not currently in the process of saving then it
        // is safe to cancel any current load. If we are saving
        // then we could save incomplete files.
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped by writing its state field directly; during SAVING the loader
            // is the one writing the file, so it is left running.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;

            }
        }
        // The expander is cancelled whatever the status, since expanding writes no file.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts this service to perform a file load of the Playlist data.
     *
     * @param context  Context.
     * @param filename String filename of the file to load.
     * @return Intent for starting the service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST_FQCN, null, context, Audio269596_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A max age of 0 fails the expiryLen > 0 test in loadPlaylistFromFile, so a file of any
        // age loads; a load Intent without this extra falls back to the one-day default.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST_FQCN.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                long expiryLen = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_SAVE_EXPIRY);
                // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
                if (filename != null && "".equals(filename) == false) {
                    // This local shadows the static field; the static one is only updated through
                    // setLoadedPlaylist after the cancel check passes.
                    final Playlist loadedPlaylist = loadPlaylistFromFile(filename, expiryLen);

                    // Checked after the blocking load returns; a cancel wins even over a playlist
                    // that was read, replacing the FRESH status with CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED_FQCN);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // for the benefit of the expansion of this Playlist
                                Audio269596_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                localBroadcast.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result leaves the status loadPlaylistFromFile set, STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader reports
                            // failure, and that name travels in the broadcast.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED_FQCN);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST_FQCN.equals(action)) {
                setStatus(EXPANDING);
                // Expanding needs a Playlist stored by an earlier successful load or expand in
                // this process; without one the request ends in ERROR_EXPANDING.
                Playlist fileBasisPlaylist = loadedPlaylist;

                Playlist expandedPlaylist = null;
                if (fileBasisPlaylist != null) {
                    String playlistInfoString_PlaylistID = fileBasisPlaylist.id;
                    boolean saveAfter = false;
                    // Each id defaults to 0 when absent, so callers must supply all four
                    // string-array resource ids for getStringArray to find them.
                    int filesResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descRes =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A missing filename gives null, and "".equals(null) is false, so saveAfter
                    // can still be true; savePlaylistFile then reports ERROR_SAVING.
                    saveAfter = "".equals(filename) == false && intent
                            .getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request ran skips building altogether.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, fileBasisPlaylist.id);
                    } else if (fileBasisPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander per request, seeded with the source playlist's id,
                            // name and the four metadata fields copied below.
                            expander = new PlaylistExpander(fileBasisPlaylist.id,
                                    fileBasisPlaylist.name);
                            if (expander != null) {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                expander.source = fileBasisPlaylist.source;
                                expander.description = fileBasisPlaylist.description;
                                expander.category = fileBasisPlaylist.category;
                                expander.author = fileBasisPlaylist.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // a cancelled expansion takes precedence over any result it produced
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistInfoString_PlaylistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService is told before the EXPANDED broadcast goes out to
                            // receivers.
                            AudioService.onPlaylistExpanded(fileBasisPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED_FQCN);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // the expanded Playlist replaces the loaded one
                                Audio269596_PlaylistManager.setLoadedPlaylist(
                                        expandedPlaylist);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                localBroadcast.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the persisted status
                            // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylistFile(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistInfoString_PlaylistID);
                        }
                    }
                } else {
                    // Nothing stored to expand, so the error broadcast carries neither filename
                    // nor playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST_FQCN.equals(action)) {
                setStatus(SAVING);
                // We get the filename and save
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Saves the currently stored Playlist, which is the expanded one if an expand
                // succeeded after the load.
                Playlist saveList = loadedPlaylist;
                savePlaylistFile(saveList, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL_PLAYLIST_OPS_FQCN.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the Intent arrives, while
            // onHandleIntent waits in the worker queue, so this is what reaches a load or expand
            // already in progress.
            if (PLAYLIST_MANAGER_ACTION_CANCEL_PLAYLIST_OPS_FQCN.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the cancel Intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Persisting the status lets getStatus and the isBusy* checks read it from any context, without
     * a reference to the running service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance; the persisted copy is what getStatus and the isBusy
        // checks read.
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        // Reads the persisted value rather than the field, so it gives the last status any
        // instance wrote, even with the service not running, and UNKNOWN if none was ever written.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
                String statusString = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name the enum lacks; saveStatus
                // only ever writes name() of a constant.
                value = PlaylistStatus.valueOf(statusString);
            }
        }

        return value;
    }

    /**
     * @return the prefix shared by this service's actions, broadcasts and preferences.
     */
    public static String getNamePrefix() {
        // Matches the action, broadcast and preference names above, but not the extra keys.
        return "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.";
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast carrying the current status as an error.
     *
     * @param filename   The name of the playlist file.
     * @param playlistID The unique id of the playlist.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR_FQCN);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed, e.g. CANCELLED_LOADING versus
        // ERROR_EXPANDING.
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED_FQCN);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void savePlaylistFile(Playlist playlist, String filename) {
        boolean savedOk = false;
        // A null playlist or a null or empty filename writes nothing and falls through to the
        // ERROR_SAVING path below.
        if (playlist == null || filename == null || "".equals(filename)) {

        } else {
            setStatus(SAVING);
            // Stored in the field so onDestroy sees a save loader and, with status SAVING, leaves
            // it to finish.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // savedOk turns true only if save returns without IOException; SAVED and its
                    // broadcast follow in the same try block.
                    loader.save(this, filename);
                    savedOk = true;
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedOk = false;
                }
            }
        }
        if (savedOk == false) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylistFromFile(String filename, long expiryLen) {
        Playlist returnedPlaylist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so how long the load itself takes does not
                // count toward the file's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {

                } else {
                    // With the default expiry of 86 400 000 ms, a file whose timestamp is 90 000
                    // 000 ms old gives 90 000 000 > 86 400 000 and is STALE; a negative age, a
                    // timestamp later than now, is also STALE.
                    long timePassedSinceSave = currentTime - loader.timestamp;
                    if (expiryLen > 0 &&
                            (timePassedSinceSave < 0 || timePassedSinceSave > expiryLen)) {
                        setStatus(STALE);

                    } else {
                        // The Playlist is only read once the file is known to be fresh.
                        returnedPlaylist = loader.read(this);
                        setStatus(FRESH);

                        Playlist playlistToCache = returnedPlaylist;
                        // AudioService gets the playlist before onHandleIntent runs its cancel
                        // check and broadcasts.
                        AudioService.onPlaylistLoaded(playlistToCache);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return returnedPlaylist;
    }

    /**
     * Static accessors for the playlist shared between service instances and other code in the
     * package.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio269596_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the persisted status, so the answer holds across service instances and contexts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both loading and saving; an expand follows a load and can go on
     * to save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING
                || status == EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == EXPANDING);
    }
}
