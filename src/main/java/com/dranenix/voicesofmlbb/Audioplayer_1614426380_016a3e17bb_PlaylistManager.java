/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. It calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist from four string-array resources,
 * and stores the result in the static currentPlaylist that other callers read. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can query progress from any context. Expanding and saving start from currentPlaylist, so a load
 * must succeed first. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the loader and expander the worker is using.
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

public class Audioplayer_1614426380_016a3e17bb_PlaylistManager extends IntentService {

    private static final String TAG = "Audioplayer_1614426380_016a3e17bb_PlaylistManager";
    private static final String PACKAGE_NAME = "com.dranenix.voicesofmlbb";
    private static final String SERVICE_NAME = PACKAGE_NAME + ".Audioplayer_1614426380_016a3e17bb.PlaylistManager";
    /**
     * Every action and broadcast name starts with SERVICE_NAME plus a dot, which is the prefix
     * getActionPrefix returns for matching them.
     */
    private static final String ACTION_LOAD = SERVICE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = SERVICE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = SERVICE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = SERVICE_NAME + ".action.CANCEL";
    private static final String BROADCAST_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = SERVICE_NAME + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One preferences file, named after the service, holds the single STATUS key that setStatus
     * writes and readStatus reads.
     */
    private static final String PLAYLIST_PREFERENCES_NAME = SERVICE_NAME;
    private static final String STATUS_PREFERENCES_KEY = "STATUS";
    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;  // one day

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read and cancel them on the main thread; fileStore gets a new loader on every load and every
     * save.
     */
    private volatile Playlist.PlaylistLoader fileStore = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Kept in step with preferences by setStatus; broadcastError and the not-loaded broadcast send
     * this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once set, later load and expand intents
     * handled by this instance end in a cancelled status.
     */
    private volatile boolean cancelRequested = false;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1614426380_016a3e17bb_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return SERVICE_NAME + ".";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent theIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614426380_016a3e17bb_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist read the file whatever its timestamp.
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return theIntent;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException on text that
     * is not a constant name, but the key is only written through putStatus using name().
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = aContext.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper aContext) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(aContext);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so either check reports busy while an
     * expand runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        boolean loading = false;
        PlaylistStatus status = readStatus(aContext);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        boolean saving = false;
        PlaylistStatus status = readStatus(aContext);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise it returns null and leaves the reason in status. A cancelled or
     * failed load sets no status here, so status stays LOADING.
     */
    private Playlist loadPlaylist(String aFilename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long currentMillis = System.currentTimeMillis();
                fileStore.load(this, aFilename);
                // if the loader was cancelled while reading, return null for the playlist and the status will be set later
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before
                    // currentMillis gives fileAge 3600000, which passes and yields FRESH.
                    long fileAge = currentMillis - fileStore.timestamp;
                    // A timestamp later than currentMillis gives a negative age and counts as
                    // STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts and sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {  // file is older than allowed so set status to stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
     * SAVED and its broadcast follow only after save returns without IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        try {
            if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
                setStatus(PlaylistStatus.SAVING);
                // Assigned to fileStore so onDestroy can see it; onDestroy leaves it alone while
                // status is SAVING.
                fileStore = new Playlist.PlaylistLoader(aPlaylist);
                if (fileStore != null) {
                    fileStore.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(aFilename);
                }
            } else {  // could not save because of bad parameters
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(aFilename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus in another component right after this returns
     * sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Call before any broadcast, because broadcastError reads the status field.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        putStatus(STATUS_PREFERENCES_KEY, status);
    }

    private void broadcastSaved(String aFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell which failure or cancel happened; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
            intent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every outcome path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and wins over a playlist
                    // that was already read, which is then dropped.
                    if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {  // we have a playlist to send back using a broadcast
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The only place a load replaces currentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING when the loader failed without an exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {  // could not load because of bad parameters
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist promPlaylist = currentPlaylist;
                String promPlaylistId = null;
                Playlist expandedPlaylist = null;
                // Expanding needs a current playlist; without one it broadcasts an error with
                // neither filename nor id and stops.
                if (promPlaylist != null) {
                    promPlaylistId = promPlaylist.id;  // used in case of error broadcast
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Callers must supply all four string-array ids; a missing extra yields 0, which
                // getStringArray cannot resolve and for which it throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID
                        , 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save; a null filename still reaches
                // savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                // Catches a cancel that arrived before the expansion started.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, promPlaylistId);
                } else if (promPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(promPlaylist.id, promPlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist so the built playlist
                            // keeps it next to the expanded tracks.
                            expander.author = promPlaylist.author;
                            expander.description = promPlaylist.description;
                            expander.artwork = promPlaylist.artwork;
                            expander.category = promPlaylist.category;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand wins over any result it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, promPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, since
                    // currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(promPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Runs on the same worker call after the expanded broadcast, so status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {  // could not expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, promPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                ;  // do nothing here because the command was handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // don't interfere with file writes but interrupt file reads and expanding
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                // Sets the loader state directly; onHandleIntent and loadPlaylist see it through
                // isCancelled once load returns.
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled even while saving.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its further cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
