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
 * This service handles the loading, expansion and saving of the Playlist. Only one thread is
 * allowed to do any of these activities at any given time.
 * It sends out the following local broadcasts (register to receive them using LocalBroadcastManager):
 *   PLAYLIST_LOADED - after a playlist has been loaded
 *   PLAYLIST_NOT_LOADED - when no playlist could be loaded
 *   PLAYLIST_SAVED - after a playlist has been saved
 *   PLAYLIST_EXPANDED - after a playlist has been expanded
 *   ERROR - sent in case of an error. Check the PlaylistStatus to determine the error type
 *
 * Start this service with one of the actions defined below.
 */
public class Audio269605_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, since the service is recreated for
     * each new start. The main activity and the loaded and expanded broadcast senders share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent runs on the worker thread while onDestroy and onStartCommand
     * run on the main thread. setStatus mirrors it to the preferences so other components can read
     * it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set, it stays true for the rest of this instance; a new instance starts with false.
     */
    private volatile boolean cancelled; // Set when the service receives a CANCEL action.

    /**
     * The same field holds the loader for both reading and writing, so cancelling acts on
     * whichever was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every broadcast helper uses this without a null check, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager; // Not final because must be set in onCreate

    public Audio269605_PlaylistManager() {
        super("Audio269605_PlaylistManager");
    }

    /**
     * A start intent for loading a playlist, whatever its age.
     *
     * @param context The context for (re)starting this service.
     * @param loadFileName The playlist file to load.
     * @return An intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String loadFileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio269605_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, loadFileName);
        // A maximum age of 0 turns off the age check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * @return The PlaylistManager's current status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Used when the preferences are unavailable or no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PlaylistManagerPreferences.STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name. setStatus only writes name(), so stored values match as long as enum constants
            // keep their names.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PlaylistManagerPreferences.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @return The name of the preferences that hold information about the service's status,
     *         followed by a dot.
     */
    public static String getPreferencesName() { return PREFERENCES_NAME + "."; }

    /**
     * Sets the expanded playlist currently used by the main activity.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only the reference is stored; the caller and this service share the same object.
        currentPlaylist = playlist;
    }

    /**
     * @return The expanded playlist currently used by the main activity.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates that the Playlist Manager is expanding a playlist.
     * @param contextWrapper The context to read the status from.
     * @return Whether the Playlist Manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status rather than the instance field, so it works from any component.
        // The value is the last one written and persists across service instances.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates that the Playlist Manager is loading or expanding a playlist.
     * @param contextWrapper The context to read the status from.
     * @return Whether the Playlist Manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates that the Playlist Manager is saving or expanding a playlist.
     * @param contextWrapper The context to read the status from.
     * @return Whether the Playlist Manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the current status and stores it in the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is what broadcasts report in EXTRA_STATUS, so it is set first.
        status = newStatus;
        // commit() writes synchronously, so the new status is in storage before any broadcast that
        // follows it. Receivers calling readStatus then see it.
        writeStatusPreference(PlaylistManagerPreferences.STATUS, newStatus);
    }

    /**
     * Expands the current playlist from the given string array resources. Sends a PLAYLIST_EXPANDED
     * local broadcast and optionally saves the expanded playlist.
     *
     * @param filesResId The resource ID of the audio files string array to construct the playlist items.
     * @param titlesResId The resource ID of the titles string array to construct the playlist items.
     * @param descriptionsResId The resource ID of descriptions string array to construct the playlist items.
     * @param tracksTypesResId The resource ID of track types string array to construct the playlist items.
     * @param saveToPlaylistFile The name of the playlist file to save the expanded playlist to.
     * @param saveAfterLoading Whether the expanded playlist should be saved to file.
     */
    private void doExpand(int filesResId, int titlesResId, int descriptionsResId, int tracksTypesResId, String saveToPlaylistFile, boolean saveAfterLoading) {
        Playlist expandedPlaylist = null;
        // The current playlist is the template: its id, name and fields are kept, and its items
        // are built from the resource arrays.
        Playlist emptyPlaylist = currentPlaylist;

        // Without a current playlist there is nothing to expand; the error carries neither a file
        // name nor an id.
        if (emptyPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }

        // Taken now so error broadcasts can name the playlist even when expansion produces
        // nothing.
        String expandedPlaylistId = emptyPlaylist.id;

        // A cancel received before this intent ran ends expansion before any resource is read.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, emptyPlaylist.id);
        } else {
            Resources resources = getResources();

            if (resources != null) {
                expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);

                if (expander != null) {
                    // getStringArray throws Resources.NotFoundException for an unknown id,
                    // including the 0 used when an extra is missing. The exception is not caught
                    // here.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypesStrings = resources.getStringArray(tracksTypesResId);

                    // The expanded playlist takes the template's metadata; the references
                    // are shared, not copied.
                    expander.description = emptyPlaylist.description;
                    expander.category = emptyPlaylist.category;
                    expander.author = emptyPlaylist.author;
                    expander.artwork = emptyPlaylist.artwork;

                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
                }
            }
        }

        // Cancellation is checked before the result, so a cancel during expand() wins even if a
        // playlist was produced.
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, expandedPlaylistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Set the AudioService's playlist
            AudioService.onPlaylistExpanded(emptyPlaylist);

            // The broadcast goes out before saving, so listeners get the expanded playlist even if
            // the save then fails. Saving then moves the status to SAVED or ERROR_SAVING.
            sendPlaylistExpandedBroadcast(expandedPlaylist);

            if (saveAfterLoading) {
                savePlaylist(expandedPlaylist, saveToPlaylistFile);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, expandedPlaylistId);
        }
    }

    /**
     * @param playlist The expanded playlist just before the PLAYLIST_EXPANDED broadcast is send.
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending so receivers calling getCurrentPlaylist get this playlist;
            // only its id travels in the intent.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Tries to load the saved playlist file.
     *
     * @param loadFileName The name of the playlist file to load from.
     * @param stalePlaylistMaxAge The maximum age in milliseconds for a saved playlist to be useable.
     * @return The loaded playlist or null if none.
     */
    private Playlist loadPlaylist(String loadFileName, long stalePlaylistMaxAge) {
        Playlist result = null;
        // The field is replaced so onDestroy and a cancel reach this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // Taken before reading, so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();

            loader.load(this, loadFileName);

            // If loading was cancelled or aborted, don't return the playlist.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Returns without changing the status; onHandleIntent then decides between
                // not-loaded and cancelled.
                return null;
            }

            // Don't return the playlist if it is older than maxAge
            long playlistAge = now - loader.timestamp;

            // A max age of 0 or less disables the check. With the default 86,400,000 ms, a
            // playlist saved 25 hours ago (age 90,000,000 ms) is stale. A timestamp in the future
            // gives a negative age and is stale too.
            if ((stalePlaylistMaxAge > 0) && ((playlistAge < 0) || (playlistAge > stalePlaylistMaxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the loaded playlist as well as the broadcast receivers.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own status, separate from read errors. Both return null,
            // leading to PLAYLIST_NOT_LOADED unless cancelled.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Sends a PLAYLIST_LOADED local broadcast.
     *
     * @param savedPlaylist The playlist just before the PLAYLIST_LOADED broadcast is sent.
     * @param loadFileName The file name just before the PLAYLIST_LOADED broadcast is sent.
     */
    private void sendPlaylistLoadedBroadcast(Playlist savedPlaylist, String loadFileName) {
        if (savedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending so receivers calling getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = savedPlaylist;

            broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String loadFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the expanded playlist to a file and sends a PLAYLIST_SAVED local broadcast.
     *
     * @param expandedPlaylist The expanded playlist to save.
     * @param saveToPlaylistFile The file to save the playlist to.
     */
    private void savePlaylist(Playlist expandedPlaylist, String saveToPlaylistFile) {
        // A null playlist, such as ACTION_SAVE with no current playlist, or a null or empty file
        // name ends the save before any writing.
        if ((expandedPlaylist == null) || ((saveToPlaylistFile == null) || "".equals(saveToPlaylistFile))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(saveToPlaylistFile, null);
            return;
        }

        // Set again because doExpand arrives here with status EXPANDED. onDestroy relies on SAVING
        // to leave a write running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(expandedPlaylist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, saveToPlaylistFile);

            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(saveToPlaylistFile);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(saveToPlaylistFile, null);
        }
    }

    /**
     * @param fileName The name of the file the playlist has just been saved to.
     */
    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only non-null extras are added, so receivers must treat the file name and id as optional;
     * the status is always present.
     */
    private void sendErrorBroadcast(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes one preference entry.
     *
     * @param entryName The name of the entry.
     * @param entryValue The value of the entry.
     */
    private void writeStatusPreference(String entryName, PlaylistStatus entryValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(entryName, entryValue.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers broadcasts only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load that is still in progress, unless the Playlist Manager is saving, and an
     * expansion that is still in progress.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the service is restarted; nothing is done
        // then.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so readers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);

                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes 0 to
                // turn the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_TIME);

                if ((loadFileName == null) || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(loadFileName, null);
                    return;
                }

                Playlist savedPlaylist = loadPlaylist(loadFileName, maxAge);

                // Any cancel wins over the result: the service-wide flag, the loader's state or
                // the expander's state.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (savedPlaylist != null) {
                        sendPlaylistLoadedBroadcast(savedPlaylist, loadFileName);
                    } else {
                        sendPlaylistNotLoadedBroadcast(loadFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(loadFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A missing extra gives 0, which is not a valid resource id, so doExpand's
                // getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descritpionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveToPlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                doExpand(filesResId, titlesResId, descritpionsResId, trackTypesResId, saveToPlaylistFile, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was last set, loaded or expanded; null gives
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String saveToPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, saveToPlaylistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the calling thread, because onHandleIntent runs intents one at
        // a time. A queued cancel would only be seen after the running work ended.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service regardless of other pending starts;
            // onDestroy then cancels again.
            stopSelf();
        }

        // The cancel intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager";
    /**
     * Keys inside the preferences file named by PREFERENCES_NAME.
     */
    private interface PlaylistManagerPreferences {
        String STATUS = "STATUS";
    }

    // Default maximum age of a loaded playlist: one day in milliseconds
    private static final long PLAYLIST_EXPIRATION_TIME = 86400000L;

    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.SAVE";
    /**
     * Public so other components can send a cancel to the running service.
     */
    public static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.ERROR";

    /**
     * Public so callers can supply the resource arrays for ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
}
