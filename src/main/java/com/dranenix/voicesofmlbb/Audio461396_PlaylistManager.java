/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each step's PlaylistStatus is recorded both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. A load
 * reads a named file through a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus four string-array
 * resources, replaces currentPlaylist and can then save it; a save writes currentPlaylist to a
 * file. Outcomes go out as local broadcasts, and cancel intents are caught in onStartCommand so
 * they reach the loader or expander that is already running.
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
public class Audio461396_PlaylistManager extends IntentService {
    /**
     * Static fields initialise in declaration order, and calling the static getActionPrefix here
     * works because it only returns a literal; senders and receivers must build these strings the
     * same way.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use their own literal prefix, not getActionPrefix, so receivers must read them
     * with these exact strings.
     */
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is persisted in this file under PREF_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio461396.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save, so a cancel arriving on the main thread can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. No shown code clears it, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every caller in the process and outlives any one service
     * instance; expand and save both read it.
     */
    private static Playlist currentPlaylist;

    public Audio461396_PlaylistManager() {
        super("Audio461396_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, unlike intents without this
     * extra, which default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the playlist couldn't be loaded or if it's older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Captured before the load starts, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                storage.load(this, playlistFileName);
                // If the loader was cancelled or failed, null is returned and the status stays
                // LOADING. The caller then checks isCancelled() to report a cancel.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMsecs = now - storage.timestamp;
                    // With a one-day limit (86400000) and a file timestamp two days old, the age
                    // is 172800000 and exceeds the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    // A limit of 0 skips this test.
                    if (maxAgeMillisecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch produces a non-null result.
                        result = storage.read(this); // Convert to a Playlist
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean success = false;
        // A null playlist, or a null or empty filename, skips the save entirely and falls through
        // to the error path below.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, playlistFileName);
                success = true;
                // SAVED is written before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                // Save error will be broadcast in the code below
            }
        }
        // Reached on bad input or an IOException; the filename may be null, in which case
        // broadcastError leaves it out.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio461396.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit() in writeStatusPref writes synchronously, so the persisted status matches the
        // field once this returns.
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // A mode of 0 is MODE_PRIVATE.
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileNameOrNull, String playlistIdOrNull) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so callers must call setStatus with the error kind before
        // calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileNameOrNull != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileNameOrNull);
        }
        if (playlistIdOrNull != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        // Needs localBroadcastManager, which is set in onCreate.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        // Reads the persisted status, not the field, so it works from any ContextWrapper without a
        // service instance.
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; IntentService delivers intents to onHandleIntent only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked CANCELLED, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so pollers see it for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilenameOrResId = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilenameOrResId == null || "".equals(playlistFilenameOrResId)) {
                    // Error: Can't find anything to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilenameOrResId, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilenameOrResId, maxAgeMillisecs);
                    // Checked before the null result, because loadPlaylist also returns null when
                    // cancelled; a cancel flag left by an earlier expand in this instance also
                    // lands here.
                    if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Load or expand was stopped within this thread
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilenameOrResId, null);
                    } else if (playlist == null) {
                        // Couldn't load playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or LOADING if the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilenameOrResId);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before sending, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilenameOrResId);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so a setCurrentPlaylist call during expansion
                // does not change the source.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int tilesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than "". A null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        // Cancelled by user
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(tilesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the built playlist
                                // keeps the same name, author, description and artwork.
                                expander.name = playlist.name;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over a null result, so a stopped expansion reports
                    // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was stopped within this thread
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        // Couldn't expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Success
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one before the
                            // broadcast goes out.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast; savePlaylist then overwrites the
                        // status with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                } else {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander now running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass still queues every intent, including the cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
