/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one LOAD, EXPAND or SAVE
 * intent at a time, and reports each result as a local broadcast. CANCEL is handled on the main
 * thread in onStartCommand instead. Every step records a PlaylistStatus twice: in a volatile field
 * used by this instance's broadcasts, and in private SharedPreferences, so the static helpers can
 * report progress from any ContextWrapper. A successful load or expand stores the playlist in the
 * static loadedPlaylist. EXPAND and SAVE read that playlist, so a LOAD (or setLoadedPlaylist) has
 * to come first.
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

public class Audio269628_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys are package-visible so callers can build intents. Unlike the action and broadcast
     * names, they do not start with getActionPrefix().
     */
    static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key in the preferences file whose value is a PlaylistStatus name, written by putStatus and
     * parsed by readStatus.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFERENCES_FILE_NAME = "com.dranenix.voicesofmlbb.Audio269628.PlaylistManager";
    /**
     * Static, so the playlist survives between intents and after the IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays true for the life
     * of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileHandler;
    private LocalBroadcastManager broadcastManager;

    public Audio269628_PlaylistManager() {
        super("Audio269628_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as accepting any age. The 24-hour
     * default in onHandleIntent therefore applies only to LOAD intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are null or have no STATUS key. A stored value that is
     * not a constant name would make Enum.valueOf throw, but putStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS)) {
            String s = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    /**
     * All action and broadcast names above begin with this string plus a dot.
     */
    public static String getActionPrefix() {
        return PREFERENCES_FILE_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is fresh
     * enough. It returns null otherwise, having set STALE, NOT_FOUND or ERROR_LOADING, or leaving
     * LOADING unchanged when the loader reports failure without throwing.
     */
    private Playlist loadPlaylist(String playlistFileName, long oldestDesiredCreationDateMs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();

        if (fileHandler != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                long before = System.currentTimeMillis();
                fileHandler.load(this, playlistFileName);
                boolean validPlaylist = !fileHandler.isCancelled();
                if (validPlaylist && !fileHandler.hasFailed()) {
                    long creationDateLong = fileHandler.timestamp;
                    long age = before - creationDateLong;
                    // A negative age means the stored timestamp is later than now. Such a file is
                    // never fresh unless the maximum age is non-positive. Example: before
                    // 10,000,000, timestamp 9,000,000 gives age 1,000,000 ms, fresh under the
                    // 86,400,000 ms default.
                    boolean veryOld = age < 0L;
                    // A non-positive maximum age accepts a playlist of any age.
                    boolean fresh = (oldestDesiredCreationDateMs <= 0) || (!veryOld && age <= oldestDesiredCreationDateMs);

                    // A stale file is not read; the null result makes onHandleIntent broadcast
                    // NOT_LOADED with status STALE.
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfx) {
                // This catch must stay above the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they reflect the last status
     * written by any instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = (readStatus(context) == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        boolean result = (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        boolean result = (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader that is saving is left alone here, while a pending or running load loader is
        // marked cancelled. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                if (fileHandler.isPending() || fileHandler.isRunning()) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action not matched below, including CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any work so that isLoadingOrExpanding reports it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day).
                long oldestDesiredCreationDateMs = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
                // A null or empty name fails at once. broadcastError omits a null name but
                // includes an empty one.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, oldestDesiredCreationDateMs);
                    // Cancellation from any source wins over the result. Even a playlist that was
                    // read is then neither stored nor broadcast, although loadPlaylist may already
                    // have notified AudioService.
                    boolean cancelledStatus = cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled());

                    if (cancelledStatus) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist == null) {
                        broadcastPlaylistNotLoaded(playlistFileName);
                    } else {
                        broadcastPlaylistLoaded(playlistFileName, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                // Expansion needs a playlist already stored by a previous load or by
                // setLoadedPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;

                    // All four resource ids must be supplied, since each goes straight to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name still passes this check. savePlaylist then rejects it,
                    // ending with ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(playlistFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets id and name first, then the remaining metadata.
                            // The four arrays are passed as files, titles, descriptions, types.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] trackFileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() takes precedence over any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the playlist as it was before expansion. The
                            // broadcast below stores expandedPlaylist as the loaded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(expandedPlaylist);

                            // Saving runs only after the EXPANDED broadcast, so receivers see
                            // EXPANDED before SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored; a null playlist or file name
                // produces ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Success returns early. A failed guard or an IOException falls through to the ERROR_SAVING
     * broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set again because the EXPAND path arrives here with status EXPANDED. SAVING also
            // keeps onDestroy from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);

            try  {
                if (fileHandler == null) {
                    return;
                } else {
                    fileHandler.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds EXTRA_STATUS in this instance's broadcasts, so it is set before each
     * broadcast call. The preference feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS, status);
    }

    /**
     * Carries the status so receivers can tell a stale file from a missing or unreadable one.
     */
    private void broadcastPlaylistNotLoaded(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so by the time setStatus returns, the status is in storage
     * for readStatus.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist) {
        Intent intent;        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending so any receiver that calls getLoadedPlaylist finds the new
        // playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS tells receivers which step failed or was cancelled. The file name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
