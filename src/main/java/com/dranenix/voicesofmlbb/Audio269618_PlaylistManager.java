/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding a
 * template playlist from string-array resources, and saving. Each of these actions reports back
 * through local broadcasts in this process. Progress is kept in the status field and mirrored into
 * private SharedPreferences by updateStatus, so the static readStatus helpers can answer from any
 * component. The static loadedPlaylist links the steps: a successful load or expand stores its
 * result, a later expand uses it as the template, and a later save writes it out. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker is busy.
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

public class Audio269618_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names. PREFS is derived from it by dropping the trailing
     * dot, so changing it also renames the preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

    //******************************************************************************
    //** Properties
    //**   Public
    //******************************************************************************

    public static String getActionPrefix() {
        // Callers can rebuild broadcast names from this, such as the prefix followed by
        // broadcast.PLAYLIST_LOADED. Extra keys use EXTRA_PREFIX instead, which is not exposed.
        return ACTION_PREFIX;
    }

    /**
     * Written on the worker thread in loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy to cancel it, hence volatile. It holds the most recent
     * loader, which may already be finished.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * Holds the most recent expander from ACTION_EXPAND and stays set afterwards, so the
     * cancellation check after a later load also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Live copy of the status. Broadcasts read this field, while other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service in the process and outlives
     * onDestroy. It is set on a successful load or expand, and read as the template by
     * ACTION_EXPAND and as the source by ACTION_SAVE.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will use,
     * without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    //******************************************************************************
    //** Constant: ACTION_CANCEL
    //******************************************************************************
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    //******************************************************************************
    //** Constant: ACTION_LOAD
    //******************************************************************************
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    //******************************************************************************
    //** Constant: EXTRA_FILENAME
    //******************************************************************************
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    //******************************************************************************
    //** Constant: EXTRA_MAX_AGE_MILLISECS
    //******************************************************************************
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    //******************************************************************************
    //** Constant: BROADCAST_PLAYLIST_LOADED
    //******************************************************************************
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    //******************************************************************************
    //** Constant: EXTRA_PLAYLIST_ID
    //******************************************************************************
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    //******************************************************************************
    //** Constant: BROADCAST_PLAYLIST_NOT_LOADED
    //******************************************************************************
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    //******************************************************************************
    //** Constant: EXTRA_STATUS
    //******************************************************************************
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    //******************************************************************************
    //** Constant: ACTION_EXPAND
    //******************************************************************************
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    //******************************************************************************
    //** Constant: EXTRA_FILES_RES_ID
    //******************************************************************************
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    //******************************************************************************
    //** Constant: EXTRA_TITLES_RES_ID
    //******************************************************************************
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    //******************************************************************************
    //** Constant: EXTRA_DESCRIPTIONS_RES_ID
    //******************************************************************************
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    //******************************************************************************
    //** Constant: EXTRA_TRACK_TYPES_RES_ID
    //******************************************************************************

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * When true and a file name is given, ACTION_EXPAND writes the expanded playlist through
     * savePlaylist after broadcasting it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for each failure and cancellation. Its EXTRA_STATUS tells which one, and the file name
     * or playlist id are added only when not null.
     */
    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never cleared. Once set, every later load
     * in this service instance ends as CANCELLED_LOADING and every later expand is skipped.
     */
    private volatile boolean cancelled = false;

    public Audio269618_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio269618_PlaylistManager");
    }

    //******************************************************************************
    //** createLoadIntent
    //******************************************************************************
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context,
                             String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio269618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents from this
        // helper accept the file whatever its timestamp. The 24-hour default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    } //createLoadIntent

    /**
     * Returns the parsed playlist, or null with the status telling why: STALE, NOT_FOUND or
     * ERROR_LOADING. The status is left as it was when the loader was cancelled or failed without
     * an exception.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading, so a cancel arriving on the main thread can mark
        // this loader CANCELLED while load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the file's age is measured from when loading started.
                long millisecs = System.currentTimeMillis();

                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long diff = millisecs - playlistFile.timestamp;

                    // With maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before now,
                    // diff is 90000000, which is above the limit, so the status becomes STALE and
                    // null is returned. A timestamp later than now gives a negative diff and is
                    // also stale. A limit of 0 or less skips the check.
                    if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it hears of the playlist even if the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is an IOException, so this catch must come first to keep
                // NOT_FOUND apart from ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    } //loadPlaylist

    //******************************************************************************
    //** Constant: PREFS
    //******************************************************************************
    private static final String PREFS =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    //******************************************************************************
    //** Constant: PREF_STATUS
    //******************************************************************************
    private static final String PREF_STATUS =
            "STATUS";

    /**
     * Reads the status last persisted by updateStatus from the preferences file named
     * com.dranenix.voicesofmlbb.Audio269618.PlaylistManager. It returns UNKNOWN when nothing has
     * been stored yet, so it can be called before the service has ever run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio269618_PlaylistManager.PREFS, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(Audio269618_PlaylistManager.PREF_STATUS)) {
                // valueOf needs the stored text to match a PlaylistStatus constant name exactly.
                // Values written by putStatusPref do, since it stores value.name().
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    } //readStatus

    /**
     * Like the two checks below, this answers from the persisted status, so it reflects the last
     * updateStatus call, not whether a service thread is still working.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onHandleIntent and the broadcast helpers use it.
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    } //onCreate

    @Override
    public void onDestroy() {
        // An active save is left running. Otherwise a pending or running loader is marked
        // CANCELLED, so the check after loadPlaylist treats the load as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whenever it is pending or running, even during a save.
        if (expander != null) {
            if (expander.isPending()) {
                expander.cancel();
            } else if (expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    } //onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so at
        // most one load, expand or save runs at once in this service.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours. createLoadIntent always sets 0, so this default only
                // applies to intents built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000);

                // Set before validation, so isLoadingOrExpanding is true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                if ((fileName == null) || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null name, broadcastError leaves out the file-name extra; an empty
                    // name is still sent.
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // The load counts as cancelled if a cancel was requested, if the loader was
                    // marked CANCELLED, or if an expander left from an earlier ACTION_EXPAND was
                    // cancelled.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        // A null result carries the status that loadPlaylist left, such as STALE
                        // or NOT_FOUND, so receivers can tell why.
                        if (playlist == null) {
                            Intent outIntent = new Intent();

                            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            outIntent.putExtra(EXTRA_STATUS, status.name());
                            outIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(outIntent);
                        } else {
                            if (playlist != null) {
                                Intent outIntent = new Intent();

                                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored so that a later ACTION_EXPAND uses it as the template and
                                // ACTION_SAVE writes it.
                                loadedPlaylist = playlist;
                                outIntent.putExtra(EXTRA_FILENAME, fileName);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(outIntent);
                            }
                        }
                    } else {
                        // loadedPlaylist is not updated on this path, although loadPlaylist may
                        // already have passed the playlist to AudioService.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // The loaded playlist serves as the template: its id and name go to the expander,
                // its description, artwork, author and category are copied, and the track data
                // comes from four string-array resources.
                Playlist dummyPlaylist = loadedPlaylist;
                Playlist playlist = null;

                // Without a prior load or setLoadedPlaylist there is nothing to expand. The error
                // broadcast then carries neither a file name nor an id.
                if (dummyPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured here so the error broadcasts below can name the playlist.
                    String dummyPlaylistId = dummyPlaylist.id;
                    // Each resource ID extra falls back to 0 when absent, and getStringArray
                    // requires the ID of an existing string-array resource.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not empty. A missing name
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dummyPlaylist.id);
                    } else {
                        if (dummyPlaylist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // Assigned to the field before expanding, so an ACTION_CANCEL on
                                // the main thread can call cancel on it while it works.
                                expander = new Playlist.PlaylistExpander(dummyPlaylist.id,
                                        dummyPlaylist.name);

                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] mp3Files = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = dummyPlaylist.description;
                                    expander.artwork = dummyPlaylist.artwork;
                                    expander.author = dummyPlaylist.author;
                                    expander.category = dummyPlaylist.category;

                                    // The four arrays are passed in this order, and the expanded
                                    // result is built into a new Playlist.
                                    playlist = expander.expand(files, titles, mp3Files, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancel during expand wins even
                    // if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dummyPlaylistId);
                    } else {
                        if (playlist == null) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, dummyPlaylistId);
                        } else {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the template playlist, while loadedPlaylist
                            // below is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(dummyPlaylist);

                            if (playlist != null) {
                                Intent outIntent = new Intent();

                                outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = playlist;
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(outIntent);
                            }

                            // Runs after the EXPANDED broadcast. savePlaylist then moves the
                            // status to SAVING and on to SAVED or ERROR_SAVING, with its own
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFileName);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader used for this
                // save.
                updateStatus(PlaylistStatus.SAVING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever loadedPlaylist holds; if nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    } //onHandleIntent

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Writes the playlist to playlistFileName through a loader that wraps it. A null playlist, a
     * null name or an empty name give ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null)
                || (playlistFileName == null)
                || "".equals(playlistFileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the field so onStartCommand can mark it CANCELLED; onDestroy leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistFileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                // Returning here skips the shared failure handling below, which is reached only
                // when save throws.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    } //savePlaylist

    /**
     * Reports success with the file name. Unlike broadcastError, it carries no status extra.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        broadcastManager.sendBroadcast(intent);
    } //broadcastPlaylistSaved

    /**
     * Includes the current status name, so updateStatus must be called before this for the extra
     * to name the right failure.
     */
    private void broadcastError(String playlistFileName, String dummyPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (dummyPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, dummyPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    //******************************************************************************
    //** putStatusPref
    //******************************************************************************
    private void putStatusPref(String prefName, PlaylistStatus value) {
        // Uses the same file name as readStatus, so the writer and the reader stay in step.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, value.name());

                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcasts that follow are sent.
                editor.commit();
            }
        }
    } //putStatusPref

    /**
     * Every status change goes through here, so the volatile field used in broadcasts and the
     * persisted value used by readStatus do not diverge.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        putStatusPref(PREF_STATUS, newStatus);
    } //updateStatus

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits behind
     * the intent in progress. Cancellation is handled here so it can reach a running load or
     * expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super.onStartCommand, which queues it; its branch
                // in onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
