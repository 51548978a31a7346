/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Callers send an
 * intent whose action is the action prefix plus LOAD, EXPAND, SAVE or CANCEL, and onHandleIntent
 * dispatches on that action. Each step writes a PlaylistStatus both to a volatile field and to
 * SharedPreferences. The static query methods read the stored copy from any context, while error
 * and not-loaded broadcasts carry the field's value. A static field holds the most recent loaded
 * or expanded playlist, and EXPAND and SAVE act on it, so a LOAD or a setLoadedPlaylist call must
 * come first.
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
 * Saves, expands and loads playlists on a background thread.
 */
public class Audio461400_PlaylistManager extends IntentService {

    // The last playlist that was loaded or expanded.
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each EXPAND; onStartCommand and onDestroy may cancel it from the main thread
     * while expand runs on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the current load or save so that CANCEL or onDestroy can mark it
     * cancelled mid-operation.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every LOAD or EXPAND this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none of them may run earlier.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Used as a convenience for kicking off an intent using the correct package / class name
     * for this class.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        // The context-and-class constructor makes the intent explicit, so it is delivered to this
        // service.
        Intent intent = new Intent(
            getActionPrefix() + "action.LOAD",
            null, context,
            Audio461400_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so intents built here
        // load a file of any age; without this extra, onHandleIntent would fall back to its
        // 86400000 ms default.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Constructor creates an instance of <code>PlaylistManager</code> with a
     * background thread name.
     */
    public Audio461400_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio461400_PlaylistManager");
    }


    /**
     * Loads a <code>Playlist</code> from the given file if the file is not older than
     * <code>maxFileAgeMillisecs</code> (a value of 0 or less means no limit).
     *
     * @param fileName Name of file that should be loaded.
     * @param maxFileAgeMillisecs Maximum allowed age of the file.
     */
    private Playlist loadPlaylist(final String fileName, final long maxFileAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent loading is not added to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // Neither case sets a status, so it stays at LOADING and onHandleIntent decides
                // between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Cancelled or failed, so there is nothing to return.
                    return playlist;
                } else {
                    long fileAge = now - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age and also counts as stale.
                    // Example: max 60000, file written 90000 ms ago, age 90000 > 60000, so STALE
                    // is stored and null is returned before read is called.
                    if (maxFileAgeMillisecs > 0
                        && (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here on the worker thread, before onHandleIntent
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, because FileNotFoundException is
                // its subclass and would otherwise be reported as a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the last stored status for the <code>PlaylistManager</code>.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.dranenix.voicesofmlbb.Audio461400.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String storedValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // storeStatus writes only status.name(), so values written by this class parse.
            status = PlaylistStatus.valueOf(storedValue);
        }
        return status;
    }


    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.";
    }


    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Saves the specified <code>Playlist</code> using the specified file name.
     *
     * @param playlist <code>Playlist</code> that should be saved.
     * @param fileName Name of the file.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // An empty name is rejected like null; the error broadcast then omits FILENAME when the
        // name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see the loader; onDestroy skips cancelling it
            // while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    // SAVED is stored before the broadcast, so a receiver that queries the status
                    // sees the final value.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }


    /**
     * Saves the specified status and stores it with <code>SharedPreferences</code> for this
     * class.
     *
     * @param status Status of the <code>PlaylistManager</code>.
     */
    private void setStatus(final PlaylistStatus status) {
        // Both copies are written on every change: the field feeds broadcasts from this instance
        // and the stored copy feeds the static queries.
        this.status = status;
        storeStatus("STATUS", status);
    }


    /**
     * Helper method that broadcasts that the playlist was saved.
     */
    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Stores a named string value in <code>SharedPreferences</code> for this class.
     *
     * @param name Name of the value.
     * @param status Status value.
     */
    private void storeStatus(final String name, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.dranenix.voicesofmlbb.Audio461400.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }


    /**
     * Helper method that broadcasts an error together with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first for the broadcast to name
        // the right outcome.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns null until a load, an expansion or setLoadedPlaylist stores a playlist; the value is
     * static, so it is shared by every instance of this service in the process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Indicates whether the play list is currently expanding.
     * @param contextWrapper Context used to read the stored status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Uses the persisted status rather than the field, so it works without the service
        // instance, but it reflects the last status written, which can remain after the service
        // has stopped.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Indicates whether the play list is currently loading or expanding.
     * @param contextWrapper Context used to read the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Indicates whether the <code>Playlist</code> is currently saving or expanding.
     * @param contextWrapper Context used to read the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, because all broadcasts go through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // One last chance to cancel the operation.
        if (status != PlaylistStatus.SAVING
            && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // The loader's state is set directly, while the expander is stopped through cancel();
            // the SAVING check above leaves a running save untouched.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: validate the file name, load, then send exactly one result: an error for
            // cancellation, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // name check.
                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                    intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxFileAgeMillisecs
                    = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist.
                    final Playlist playlist = loadPlaylist(fileName, maxFileAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is discarded, loadedPlaylist is left unchanged and
                    // CANCELLED_LOADING is reported.
                    if (cancelled
                        || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getLoadedPlaylist gets
                            // this playlist.
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
                            intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Set before the null check, so the status is EXPANDING even when expansion fails
                // at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four array ids come from the intent; a missing one defaults to 0 and is
                    // passed unchanged to getStringArray.
                    int filesArrayId =
                        intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesArrayId =
                        intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsArrayId =
                        intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesArrayId =
                        intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName =
                        intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand =
                        !"".equals(fileName) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and name, and
                            // folder, author, description and artwork are then copied onto it
                            // before expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesArrayId);
                                expander.folder = playlist.folder;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand, so a CANCEL that arrives while expand runs takes
                    // precedence over its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers and later SAVE or EXPAND intents use it.
                            loadedPlaylist = expandedPlaylist;
                            intent2.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpand) {
                            // The save runs on this same worker thread, so its SAVED or error
                            // broadcast is sent after PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so the error carries neither a file name nor an id.
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName =
                    intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; null leads to ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(loadedPlaylist, fileName);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing when receiving this action by itself. The cancelled flag has
                // already been set by onStartCommand().
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits behind queued work, so cancelling here reaches a load or expansion
        // that is still running.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Set the cancelled flag as soon as possible.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below; if it is handled, onHandleIntent
            // does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
