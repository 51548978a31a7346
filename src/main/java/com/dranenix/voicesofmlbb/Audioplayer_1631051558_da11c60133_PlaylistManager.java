/*
 * Runs playlist load, expand, save and cancel requests one at a time on a background thread, and
 * reports each outcome through local broadcasts. Clients build intents (createLoadIntent for
 * loads). onStartCommand handles cancel requests at once on the main thread, and onHandleIntent
 * sends the rest to loadPlaylist, the expansion step or savePlaylist. Every status change goes
 * through setStatus, which persists it to shared preferences so static helpers such as readStatus
 * and isExpanding can answer from any component. The loaded or expanded playlist lives in a static
 * field that ACTION_SAVE writes out and that getCurrentPlaylist exposes.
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
public class Audioplayer_1631051558_da11c60133_PlaylistManager extends IntentService {
    // ACTION prefix for intents
    private static final String ACTION_PREFIX =
            "com.dranenix.voicesofmlbb.Audioplayer_1631051558_da11c60133.PlaylistManager.";
    // SharedPreferences file key
    private static final String SHARED_PREFERENCES_FILE_KEY =
            "com.dranenix.voicesofmlbb.Audioplayer_1631051558_da11c60133.PlaylistManager";
    // SharedPreferences key of the saved status
    private static final String STATUS_KEY = "STATUS";
    // prefix for intent extras
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";
    /**
     * Static so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty; later expand and save requests and getCurrentPlaylist depend on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    // Broadcast actions
    private static final String BROADCAST_ACTION_LOAD =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOAD =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_SAVE =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_EXPAND =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Set by onStartCommand on the main thread when a cancel intent arrives, and read by the load
     * and expand paths on the worker thread.
     */
    private volatile boolean cancelled;
    private static final String FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra holding the largest accepted age of the saved file in milliseconds; zero or a negative
     * value turns off the age check in loadPlaylist.
     */
    private static final String MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // extras
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Extra asking the expand path to write the expanded playlist to the FILENAME extra
     * afterwards.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1631051558_da11c60133_PlaylistManager() {
        super("Audioplayer_1631051558_da11c60133_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1631051558_da11c60133_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero makes the maxAge > 0 test in loadPlaylist fail, so a file of any age is read.
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when the loader is cancelled or fails, the
     * file is missing or unreadable, or it is older than maxAge. In the missing, unreadable and
     * stale cases the reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Sampled before loading, so the age is measured from when the request started.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = currentTime - playlistLoader.timestamp;

                    // Example: maxAge 60000 and a timestamp 90000 ms before currentTime give
                    // fileAge 90000, which is more than maxAge, so STALE is set and null is
                    // returned. A negative fileAge, from a timestamp after currentTime, also
                    // counts as stale.
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException clause because FileNotFoundException is a
                // subclass; a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when no service instance is
     * running; returns UNKNOWN when nothing has been stored yet. The stored string goes through
     * valueOf, so it must be a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
        // get the shared preferences saved if any
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = STATUS_KEY;
            if (prefs.contains(key)) {
                returnVal = PlaylistStatus.valueOf(prefs.getString(key,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnVal;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without touching storage. Otherwise success sets SAVED and broadcasts the filename, and an
     * IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The single place that changes status; every call also stores it in preferences so readStatus
     * sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_SAVE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with the error so receivers can tell which stage failed; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(STATUS, status.name());
        if (filename != null) {
            msg.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the service's state only as of its
     * last setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Must run before any intent is handled, since every result path sends a broadcast through
        // this manager.
        super.onCreate();
        // Get a LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled, but not while status is SAVING, so a
        // save in progress is not flagged cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Default used only when the extra is absent; createLoadIntent always sets zero.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading returns, so a cancel that arrived during the load is
                // reported as CANCELLED_LOADING instead of a result.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast playlist is loaded
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_ACTION_LOAD);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    msg.putExtra(FILENAME, filename);
                    msg.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                    return;
                }
                // set fail message
                Intent msg = new Intent();
                msg.setAction(BROADCAST_ACTION_NOT_LOAD);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // status holds why loading failed, for example STALE, NOT_FOUND or ERROR_LOADING,
                // or still LOADING when the loader failed without throwing.
                msg.putExtra(STATUS, status.name());
                msg.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(msg);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on currentPlaylist; without an earlier successful load or
                // expansion it ends with ERROR_EXPANDING.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist2.id;
                // The four ids default to zero when absent and go straight to getStringArray, so
                // callers must supply valid string-array resources.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than the empty
                // string. A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                } else {
                    /*
                    Can only expand when a successful playlist exists
                    */
                    if (playlist2 != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist2.id,
                                    playlist2.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata, so the expanded playlist
                                // keeps the same author, description, category and artwork.
                                playlistExpander.author = playlist2.author;
                                playlistExpander.description = playlist2.description;
                                playlistExpander.category = playlist2.category;
                                playlistExpander.artwork = playlist2.artwork;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion is reported as
                // CANCELLED_EXPANDING rather than as a result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    // broadcast playlist is expanded
                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_EXPAND);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later ACTION_SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        msg.putExtra(PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so receivers get that result first;
                        // status then moves through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // set the fail error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier load or expand. The cancel intent is still
     * passed on to the superclass and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if action is cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
