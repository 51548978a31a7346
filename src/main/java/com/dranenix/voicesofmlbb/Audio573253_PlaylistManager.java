/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load goes through loadPlaylist, which rejects data older than a maximum age. An expand builds a
 * new playlist from four string-array resources plus the current playlist's metadata. A save
 * writes a playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static is* helpers can read it from other components, and a static field
 * holds the current playlist across service instances.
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

public class Audio573253_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int. It applies only
     * when a load intent lacks the max-age extra; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Shared by loads and saves: each replaces it, so cancel and onDestroy act on whichever loader
     * was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request in onStartCommand; the shown code never clears it, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each IntentService instance, which stops once its queue is empty.
     * Successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;


    public Audio573253_PlaylistManager() {
        super("Audio573253_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check, because loadPlaylist only tests age when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public static String getPrefsName() {
        return "com.dranenix.voicesofmlbb.Audio573253.PlaylistManager.";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every send*Broadcast method can rely on
        // broadcaster being set.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a load that is still running
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel an expansion that is still running
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; an explicit 0 means no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name fails at once, before any loader is created;
                // sendErrorBroadcast then omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Loaded or not-loaded is reported only if no cancel arrived and the loader did
                // not fail. A failed loader, or an expansion cancelled earlier in this instance,
                // ends as CANCELLED_LOADING.
                if (!cancelled
                        && (loader == null || !loader.hasFailed())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        sendLoadedBroadcast(filename, playlist);
                    } else {
                        // A null result carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                        sendNotLoadedBroadcast(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so a broadcast that replaces it
                // later in this branch does not change what is expanded here.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId;
                final int fileResourceId;
                final int titleResourceId;
                final int descriptionResourceId;
                final int trackTypeResourceId;
                final String fileNameAndPath;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                playlistId = currentPlaylist.id;
                // Callers must supply all four array IDs. A missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileNameAndPath = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(fileNameAndPath)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        // Stored in the field so that a cancel request or onDestroy on the main
                        // thread can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            String[] files = rsrc.getStringArray(fileResourceId);
                            String[] titles = rsrc.getStringArray(titleResourceId);
                            String[] descriptions = rsrc.getStringArray(descriptionResourceId);
                            String[] trackTypes = rsrc.getStringArray(trackTypeResourceId);
                            // Name, category, description and source come from the current
                            // playlist; only the tracks come from the resource arrays.
                            expander.name = currentPlaylist.name;
                            expander.category = currentPlaylist.category;
                            expander.description = currentPlaylist.description;
                            expander.source = currentPlaylist.source;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, because a cancel can arrive mid-expansion. A
                // cancel takes priority even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion; the broadcast
                    // below then replaces the static playlist with the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expandedPlaylist != null) {
                        sendExpandedBroadcast(expandedPlaylist);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileNameAndPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String fileNameAndPath = intent.getStringExtra(EXTRA_FILENAME);
                // May pass a null playlist or filename; savePlaylist turns either into an
                // ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, fileNameAndPath);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loads without failure or cancellation and is fresh enough;
     * otherwise it returns null, and the status field says why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Example: timestamp 1,000 and now 86,402,000 give an age of 86,401,000, which
                    // exceeds the 86,400,000 default, so the result is STALE.
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // when a limit is set.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The data is read only after the age check passes, so stale data is never
                        // parsed.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException unfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return result;
    }

    /**
     * Validates its input, wraps the playlist in a new loader and reports SAVED or ERROR_SAVING by
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave,
                              String fileNameAndPath) {
        if (playlistToSave == null ||
                (fileNameAndPath == null || "".equals(fileNameAndPath))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileNameAndPath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field, where onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            boolean saveSuccess = false;
            try {
                loader.save(this, fileNameAndPath);
                // Only reached if save returns normally; exceptions other than IOException
                // propagate out of onHandleIntent.
                saveSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (saveSuccess) {
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileNameAndPath);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileNameAndPath, null);
            }
        }
    }

    /**
     * Reads the persisted status, so the result reflects the last status written by any instance,
     * even after the service has stopped. It returns UNKNOWN if nothing is stored, and valueOf
     * throws IllegalArgumentException on a name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Keeps the field and the stored copy in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.Audio573253.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value. It blocks only the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Static and unsynchronized: the worker thread writes it through the send methods, while other
     * components read or set it directly.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.LOADING ||
                result == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.SAVING ||
                result == PlaylistStatus.EXPANDING);
    }


    private void sendLoadedBroadcast(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = loadedPlaylist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendExpandedBroadcast(Playlist resultPlaylist) {
        if (resultPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = resultPlaylist;

            intent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell a stale playlist from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must handle
     * either one being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request stops any running load or expansion
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before super queues the intent. That lets
            // these flags interrupt work the worker thread is already doing; the queued CANCEL
            // intent itself does nothing in onHandleIntent.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Requests the service to stop, which leads to onDestroy; the intent is still handed
            // to super below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
