/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one action intent
 * at a time, and reports each outcome to receivers through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static query
 * helpers can read progress from any component. The playlist itself lives in a static field: LOAD
 * fills it through broadcastLoaded, EXPAND reads it and replaces it with the expanded result, and
 * SAVE writes it to a file. A CANCEL request is caught in onStartCommand on the main thread, which
 * flags the service, cancels the active loader or expander and stops the service; onHandleIntent
 * checks those flags once the blocking work returns.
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

public class Audio269564_PlaylistManager extends IntentService {
    /**
     * Holds the loader of the most recent load or save. It is volatile because onStartCommand and
     * onDestroy set its state to CANCELLED on the main thread while onHandleIntent is still using
     * it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it to tell receivers which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every caller in the process: broadcastLoaded, the EXPAND branch and
     * setCurrentPlaylist write it, and EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and not reset on this instance, so once it is
     * set, any later LOAD reports CANCELLED_LOADING and any later EXPAND reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, always with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used by both requests and broadcasts; FILENAME and PLAYLIST_ID appear in both
     * directions, STATUS only in broadcasts.
     */
    protected static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is persisted under this key as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio269564_PlaylistManager() {
        super("Audio269564_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to perform action LOAD with the given file name,
     * with the age limit disabled.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
        // extra, onHandleIntent would fall back to a 24 hour limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Try to load a playlist from a file
     * @param fileName name of the playlist file
     * @param maxAgeMillis maximum permissible age of the file in milliseconds. A value of zero
     *                     or less disables the age limit and any age is accepted. This is the
     *                     number of milliseconds from the time the file was saved to "now" (when
     *                     this file is being opened).
     * @return the loaded playlist, or null if the file is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, fileName);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, so the status stays at LOADING.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long age = now - playlistIo.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file saved 90,000,000 ms
                    // earlier, age exceeds the limit, so the status becomes STALE and null is
                    // returned. A negative age, meaning a timestamp in the future, is also stale
                    // while a limit is in force.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it and stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from static code with any
     * ContextWrapper; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ names and the preferences name, so callers
     * can build or filter on them; the EXTRA_ keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        // A null playlist or a missing or empty file name goes straight to ERROR_SAVING, without
        // SAVING ever being recorded by this method.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so onDestroy and onStartCommand now see this save's
            // loader.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only when save returned without throwing.
                    broadcastSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preferences are kept in step so that in-process reads and readStatus
        // agree.
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus that follows on any thread sees the
                // new value; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure this is, for example ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reflects the last persisted status, not the live field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager currently loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager currently saving or expanding a playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left to finish; otherwise a pending or running loader is
        // marked CANCELLED. A running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executed in background thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null unless the expander builds a playlist, and that decides which branch reports
        // the EXPAND result.
        Playlist expandedPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the work starts, so isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was returned.
                    if (!cancelled && (playlistIo == null || !playlistIo.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, fileName);
                        } else {
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, or LOADING when the loader failed without
                            // throwing.
                            final Intent intents = new Intent();
                            intents.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intents.addCategory(Intent.CATEGORY_DEFAULT);
                            intents.putExtra(EXTRA_STATUS, status.name());
                            intents.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intents);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name is reported as a loading error without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist; its id is kept for the error broadcasts
                // below.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when the extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id of 0.
                    final int folderNameRes = intent
                            .getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int titleRes = intent
                            .getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int descriptionRes = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypeRes = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String fileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving requires the extra to be true and the name not to be empty. A null
                    // name still passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(
                            fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // A cancel that arrived before expansion skips the work and reports
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while expand is running; the playlist's metadata is copied onto
                            // it before expanding.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(folderNameRes);
                                final String[] titles = r.getStringArray(titleRes);
                                final String[] descriptions = r.getStringArray(descriptionRes);
                                final String[] trackTypes = r.getStringArray(trackTypeRes);
                                expander.folder = playlist.folder;
                                expander.name = playlist.name;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent intents = new Intent();
                            intents.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intents.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intents.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intents);
                        }

                        // The save runs after EXPANDED has been recorded and broadcast, so the
                        // final status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist records SAVING again, or ERROR_SAVING when currentPlaylist is null
                // or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, for the same reason as in the EXPAND branch: receivers read the
        // new playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
        // instead of waiting behind queued intents. stopSelf then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // super is still called, so the CANCEL intent is also queued for onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
