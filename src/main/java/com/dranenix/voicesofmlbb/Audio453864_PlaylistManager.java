/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent's action. A load reads
 * a file through a PlaylistLoader and checks its age. An expand builds a fuller playlist from four
 * string-array resources through a PlaylistExpander, and a save writes the shared playlist through
 * a new PlaylistLoader. The current playlist lives in the static loadedPlaylist, and each step's
 * status is kept both in a field and in shared preferences, where the static query helpers read
 * it. Cancel requests are caught in onStartCommand so they can reach a loader or expander that is
 * already running.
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
public class Audio453864_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel request and never cleared here, so every later load or expand handled
     * by this instance reports cancellation. A save does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader was created last, for a load or a save, so a cancel or onDestroy acts
     * on the current file operation.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Static, so callers of getLoadedPlaylist and later service instances in the same process see
     * the same playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The in-memory status that broadcastError and the not-loaded broadcast send. setStatus must
     * therefore run before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Request actions, matched in onHandleIntent; ACTION_CANCEL is also matched in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Status is persisted under PREF_STATUS in this preferences file, so readStatus can report it
     * without a running service.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * A max age of 0 turns the age check off, because loadPlaylist only tests age when
     * maxAgeMillis > 0. The one-day default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453864_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio453864_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio453864_PlaylistManager");
    }


    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. The status then tells these cases apart, except the cancelled or failed loader,
     * which leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before load() so the age counts from the start of the request.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // fileHandler.timestamp is populated by fileHandler.load()
                    long fileAge = now - fileHandler.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                    // fileAge exceeds the limit and the result is STALE. A timestamp in the future
                    // gives a negative age and counts as stale too.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Read only after the age check, so a stale file is never parsed.
                    playlist = fileHandler.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fex) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects a catch that an earlier one already covers.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any context in the app, since it reads preferences, not the field. It returns
     * UNKNOWN if no status has been written, and valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Use the prefs of whichever service writes the status, which is currently this one.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every request and broadcast action constant starts with this string, so callers can match
     * all of them by prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.";
    }

    /**
     * ACTION_SAVE writes whatever this field holds when the request is handled.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio453864_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the SAVING step and goes straight to
     * ERROR_SAVING. An IOException from save() also ends in ERROR_SAVING with an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler lets onDestroy see this save in progress and avoid marking it
            // cancelled.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts on this thread; the preference serves the static readStatus
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name in the intent tells receivers which step failed, for example ERROR_SAVING or
     * CANCELLED_EXPANDING. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }


    /**
     * Null until a load or setLoadedPlaylist succeeds. A failed or cancelled load keeps the
     * earlier playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, so a status written by an earlier process still counts.
        boolean expanding = readStatus(context) == PlaylistStatus.EXPANDING;
        return  expanding;
    }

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

        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Don't interrupt the file handler while it is saving.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                // The loader is cancelled by writing its state directly, while the expander below
                // uses cancel().
                if (fileHandler.isPending() || fileHandler.isRunning()) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled while pending or running, the loader only while loading or
        // saving.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist, as the intent's action asks.
     * <p/>
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf()}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or an unknown action changes no status and sends nothing.
        String action;
        String filename;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 gives 86,400,000 ms, one day, when the extra is
                // absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was read: it is then dropped and
                    // loadedPlaylist keeps its old value. A cancelled loader or expander also
                    // counts.
                    if (cancelled
                            || fileHandler != null && fileHandler.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Only a non-null playlist replaces the shared one.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist itself is shared through a static field;
                                // the broadcast only carries its id.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra explains the missing playlist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before any checks, so isExpanding reports true even while
                // the request is rejected.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the later steps see one playlist even though the static field
                // can be replaced.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = unexpandedPlaylist.id;
                    // Each of the four ids must name a string-array resource. getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        expandedPlaylist = null;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand() runs, so a cancel request on the
                            // main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The folder and the metadata are copied across because the constructor takes
                                // only id and name.
                                expander.folder = unexpandedPlaylist.folder;
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.author = unexpandedPlaylist.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result: an expander cancelled while expand() ran is
                    // reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getLoadedPlaylist gets the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    // No playlist is loaded, so there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input. With no loaded playlist the
                // status goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() has already set cancelled = true.
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, while onHandleIntent may still be busy with
     * an earlier one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here so that work already running on the worker thread can be stopped.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag makes the load or expand now running, and every later one, report
            // cancellation when it checks afterwards.
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation of the
            // loader and expander.
            stopSelf();
        }
        // The super call still queues the cancel intent, so it also reaches onHandleIntent, where
        // it does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
