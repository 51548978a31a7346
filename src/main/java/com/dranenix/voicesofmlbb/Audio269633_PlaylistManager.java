/*
 * Runs playlist work as queued background jobs: loading a playlist file, expanding the loaded
 * playlist from string-array resources, and saving it back to a file. Callers start the service
 * with an action intent; each job runs on the service's worker thread, updates a status that is
 * also written to shared preferences, and reports its outcome through local broadcasts. The most
 * recent loaded or expanded playlist is kept in a static field, so expand and save jobs depend on
 * an earlier successful load or on setLoadedPlaylist. A cancel intent is handled on arrival rather
 * than queued, so it can stop a job that is already running.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistLoader;
import com.dranenix.voicesofmlbb.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269633_PlaylistManager extends IntentService {

    /**
     * Action names, extra keys and broadcast names below are all built from these prefixes, so
     * senders and receivers must use the same constants to match.
     */
    private static final String BASE_TAG = "com.dranenix.voicesofmlbb.Audio269633.";
    private static final String TAG = BASE_TAG + "PlaylistManager";
    private static final String TAG_PREFIX = "com.dranenix.voicesofmlbb.Audio269633.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = BASE_TAG + "PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = TAG_PREFIX + "broadcast.";

    private static final String PLAYLIST_LOADED_INTENT = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String STATUS_KEY = "STATUS";

    private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    private static final String PLAYLIST_SAVED_INTENT = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ERROR_INTENT = BROADCAST_PREFIX + "ERROR";
    /**
     * Default freshness limit, 86,400,000 ms, used only when a load intent carries no max-age
     * extra.
     */
    private static final long DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so the playlist outlives each service instance and is shared with other code in the
     * process through the getter and setter.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio269633_PlaylistManager() {
        super("Audio269633_PlaylistManager");
    }

    public static String getPrefix() {
        return TAG_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio269633_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns the staleness check off in loadPlaylist, so intents from this
        // factory always read the file whatever its age.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status from shared preferences rather than a service field, so callers can query
     * it without a running or bound instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(TAG, 0);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                // The stored string must be a PlaylistStatus constant name, as written by
                // saveStatus, for valueOf to resolve it.
                status2 = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status2;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = readStatus(contextWrapper);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = readStatus(contextWrapper);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null for every outcome except a fresh read; the reason for that outcome is left in
     * status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp two days old give a delta of
                    // 172,800,000, which exceeds maxAge, so the status becomes STALE and nothing
                    // is read. A negative delta, meaning a timestamp later than now, is also
                    // treated as stale.
                    long lastModifiedDelta = currentTime - this.loader.timestamp;
                    if (maxAge > 0 && (lastModifiedDelta < 0 || lastModifiedDelta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; the static status helpers only
     * ever see the persisted copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * The error broadcast carries the current status name, so receivers tell failure kinds apart
     * by that extra, not by the action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_INTENT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_INTENT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Mode 0 is private mode; commit writes synchronously, so the status is stored before the next
     * step of the job runs.
     */
    private void saveStatus(String key, PlaylistStatus status2) {
        SharedPreferences preferences = getSharedPreferences(TAG, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status2.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper uses it and onHandleIntent runs only after
        // onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader holds the playlist being written, so it is left untouched
        // and only load work is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Falls back to one day when the extra is missing; intents from createLoadIntent
                // always set it to 0.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load is noticed here through the service
                    // flag or the loader's state, and the result is then discarded even if the
                    // read succeeded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_INTENT);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent2 = new Intent();
                            broadcastIntent2.setAction(PLAYLIST_NOT_LOADED_INTENT);
                            broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS_EXTRA holds the reason the load returned nothing, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent2.putExtra(STATUS_EXTRA, this.status.name());
                            broadcastIntent2.putExtra(FILENAME_EXTRA, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or setLoadedPlaylist left in
                // the static field; with none, it ends at ERROR_EXPANDING.
                Playlist playlist2 = loadedPlaylist;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // The four resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers need
                    // to supply all four.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename2 = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename gives null here, and "".equals(null) is false, so saving
                    // still follows if the flag is set; savePlaylist then reports ERROR_SAVING for
                    // the null name.
                    boolean saveAfterExpand = !"".equals(filename2) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist3 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(playlist2.id, playlist2.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] origTitles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expander gets its id and name from the constructor, and
                                // these four fields copy the rest of the source playlist's
                                // metadata into the expanded one.
                                this.expander.description = playlist2.description;
                                this.expander.category = playlist2.category;
                                this.expander.author = playlist2.author;
                                this.expander.artwork = playlist2.artwork;
                                playlist3 = this.expander.expand(filenames, origTitles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns so that a cancel arriving during expansion
                    // discards the result and is reported as CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist3 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist2);
                            if (playlist3 != null) {
                                Intent broadcastIntent3 = new Intent();
                                broadcastIntent3.setAction(PLAYLIST_EXPANDED_INTENT);
                                broadcastIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so a following save intent writes the expanded
                                // version.
                                loadedPlaylist = playlist3;
                                broadcastIntent3.putExtra(PLAYLIST_ID_EXTRA, playlist3.id);
                                this.broadcaster.sendBroadcast(broadcastIntent3);
                            }
                            // The save runs in the same job, after the EXPANDED broadcast, so
                            // receivers get the expanded event before any saved or error event.
                            if (saveAfterExpand) {
                                savePlaylist(playlist3, filename2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again and then either SAVED or ERROR_SAVING, and
                // broadcasts the result.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches the job
        // already running on the worker thread; the cancel intent is still queued afterwards, and
        // onHandleIntent does nothing with it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, so onDestroy runs and also cancels any pending or running
            // loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
