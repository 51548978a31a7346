/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a named playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts built from the action and extra
 * constants. The static currentPlaylist carries a loaded or expanded playlist to later requests
 * and to other classes. Every state change passes through setStatus, which keeps the status both
 * in a field and in a private SharedPreferences file, so the static is…Expanding checks need only
 * a ContextWrapper. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander while the worker is still busy.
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

public class Audio269636_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME =
            "com.dranenix.voicesofmlbb.Audio269636";
    public static final String ACTION_CLASS_NAME =
            "PlaylistManager";

    /**
     * Actions and broadcasts use this prefix, e.g.
     * "com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.action.LOAD". Receivers must filter
     * on the full string.
     */
    public static final String ACTION_PREFIX = PACKAGE_NAME + "." + ACTION_CLASS_NAME + ".";

    /**
     * The preferences file is named like the action prefix without its trailing dot; the only key
     * this class writes to it is KEY_STATUS.
     */
    private static final String PREFERENCES_FILE_NAME =
            PACKAGE_NAME + "." + ACTION_CLASS_NAME;

    /**
     * This prefix leaves out "Audio269636", so EXTRA_FILENAME is
     * "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME". Senders must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.dranenix.voicesofmlbb." + ACTION_CLASS_NAME + ".extra.";

    /**
     * Request actions: onHandleIntent handles LOAD, EXPAND and SAVE, while CANCEL takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outgoing broadcasts are sent only through LocalBroadcastManager, so they reach only
     * receivers registered with this app's LocalBroadcastManager, and each carries
     * CATEGORY_DEFAULT.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The four resource-id extras read as 0 when absent, and a missing max age becomes a one-day
     * default.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Holds the name() of a PlaylistStatus constant, which readStatus turns back into the enum
     * with valueOf.
     */
    public static final String KEY_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Each load, save or expand replaces these. They are volatile because onStartCommand and
     * onDestroy read them on the main thread while onHandleIntent assigns them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Builds a LOAD request with max age 0, which turns off the age check in loadPlaylist. Any
     * readable file is then accepted, unlike a LOAD without the extra, which gets the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio269636_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Whether the playlist loading or expansion is cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio269636_PlaylistManager() {
        super("Audio269636_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and passes the age
     * check; otherwise it returns null. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, but on
     * cancel or reported failure the status stays whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long ageMillisecs =
                                now - playlistLoader.timestamp;
                        // A max age of 0 or less skips the check, and a timestamp later than now
                        // (negative age) counts as stale. Example: with max 86,400,000 and a file
                        // stamped 90,000,000 ms ago, the age exceeds the max, so the status
                        // becomes STALE, read is skipped and null is returned.
                        if (maxAgeMillisecs > 0 &&
                                (ageMillisecs < 0 ||
                                        ageMillisecs >
                                                maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = playlistLoader.
                                    read(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService hears of the load here, before onHandleIntent stores
                            // the playlist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME,
                        MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio269636_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the path runs SAVING, then save, then SAVED with
     * PLAYLIST_SAVED, and an IOException gives ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader object also performs saves. Storing it in the field lets onDestroy see
            // it, and onDestroy leaves it uncancelled while the status is SAVING.
            playlistLoader =
                    new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preference together. commit() writes synchronously, so the static
     * readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so each caller must run setStatus first. The filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the preference rather than a field, so callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Because the loader also saves, it is not marked cancelled while the status is SAVING.
        // The expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                        playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so the static queries report
                // loading at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns. A cancel flagged from onStartCommand, or
                    // an expander left cancelled by an earlier EXPAND, yields CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                            (playlistExpander != null &&
                                playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers can fetch
                            // it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load gave nothing: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; if there is none, the result is ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must name string-array resources: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveOnceExpanded = ("".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id,  playlist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's description,
                                // author, category and version; the id and name go in through the
                                // constructor.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.version = playlist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancelled run throws away
                    // any built playlist and broadcasts CANCELLED_EXPANDING.
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so receivers
                            // reading getCurrentPlaylist get the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveOnceExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then sets SAVED or ERROR_SAVING; with no current playlist the
                // result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so the cancel reaches the work already
        // on the worker thread instead of queuing behind it. super still queues the CANCEL intent,
        // which onHandleIntent ignores.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service, which then runs onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
