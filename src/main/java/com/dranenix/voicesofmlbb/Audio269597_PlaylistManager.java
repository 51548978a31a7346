/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static readStatus and is* helpers can query progress from
 * any context. The static currentPlaylist is the shared hand-off: a successful load sets it,
 * expand reads it and replaces it with the expanded result, and save writes it out, so an expand
 * or save needs an earlier load or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the worker and cancels the active loader or expander.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269597_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the last status under PREFKEY_STATUS; getPrefix derives a
     * dotted key prefix from the same name.
     */
    public static final String PREFS_NAME =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager";

    public static final String PREFKEY_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; CANCEL is the exception and takes effect in
     * onStartCommand before it is queued.
     */
    public final static String ACTION_LOAD =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.LOAD";

    public final static String ACTION_EXPAND =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.EXPAND";

    public final static String ACTION_SAVE =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.SAVE";

    public final static String ACTION_CANCEL =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; receivers read EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS from them.
     */
    public static final String PLAYLIST_LOADED_FROM_DISK_OR_SAVED =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_EXPANDED =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_NOT_LOADED =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_ERROR =
            "com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelRequested;

    /**
     * Holds the latest job so onStartCommand and onDestroy can cancel it from the main thread
     * while the worker runs it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any single service instance and is shared with other components
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, so it exists before the first onHandleIntent call; broadcasts reach
     * only receivers registered with LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND
     * or ERROR_LOADING; if the loader reports cancelled or failed, it returns null and leaves the
     * status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long t1, t2 = 0, diff = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist pl = null;
            try {
                t1 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    t2 = loader.timestamp;
                    // diff is the file's age in milliseconds; with maxAge 86,400,000 (one day), a
                    // file written 25 hours ago gives diff 90,000,000 and is stale, and a
                    // timestamp in the future gives a negative diff, which is also stale.
                    diff = t1 - t2;
                    // a file older than maxAgeMillis (or dated in the future) is stale
                    if ((maxAgeMillis > 0) && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Reading comes after the age check, so stale files are never parsed.
                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
                return pl;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service; an
     * absent key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored string
     * names no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFKEY_STATUS)) {
                String statusName = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException is logged and takes the same path, while success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylistToFile(Playlist pl, String filename) {
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step, so the static query helpers see the same
     * state the worker is in.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFKEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which stage failed; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public Audio269597_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio269597_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING counts as saving here because an expand with EXTRA_SAVE_AFTER_EXPANDING ends in a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left running, so the save can finish; an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 60 × 60 × 24 × 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // This check runs after loadPlaylist returns, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was already read and passed to
                    // AudioService.
                    if (cancelRequested || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_FROM_DISK_OR_SAVED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; stale, missing or
                            // failed loads leave the previous one in place.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from currentPlaylist plus four string-array
                // resources named by the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean save = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent and must name a string-array
                    // resource for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylistToFile then rejects it and
                    // reports ERROR_SAVING.
                    if ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // A pending CANCEL stops the expansion before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's name, category, description and author are
                                // copied onto the expander, so the built playlist carries them.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.name = playlist.name;
                                currentExpander.category = playlist.category;
                                currentExpander.description = playlist.description;
                                currentExpander.author = playlist.author;
                                expandedPlaylist = currentExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during expand takes precedence
                    // over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // The save runs synchronously after the broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylistToFile(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds at the time this intent is handled.
                savePlaylistToFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if ((ACTION_CANCEL.equals(action))) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
