/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent sets a PlaylistStatus
 * and dispatches to handleActionLoad, handleActionExpand or handleActionSave. Every status change
 * goes both into a volatile field and into shared preferences, so other components can poll it
 * through the static is… helpers. The most recent loaded or expanded playlist sits in a static
 * field that outlives each service instance. Expanding always starts from that field, and
 * ACTION_SAVE writes it, so a load or setLastPlaylist has to come first. Cancellation arrives on
 * the main thread in onStartCommand and is seen by the worker through the volatile flag and the
 * loader or expander state.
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

public class Audioplayer_1627147575_f2e852dce8_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key that setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager";
    /**
     * Used only to build the default maximum age of one day, 86400 × 1000 = 86,400,000 ms, when a
     * load intent carries no age extra.
     */
    private static final int SECONDS_PER_DAY = 86400;
    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate before any intent is handled; broadcasts sent through it reach only
     * receivers registered in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
     * change it on the main thread. savePlaylist also reuses this field for a loader that wraps
     * the playlist being written.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL on the main thread and checked by the worker after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written; the error and not-loaded broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives the service stopping while the process lives. It is written by a
     * successful load, by a successful expansion and by setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * commit writes synchronously, so readStatus from another component sees the new value once
     * setStatus returns.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(name, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) return status;

        String currentStatusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(currentStatusName);

        return status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627147575_f2e852dce8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * IntentService needs a no-argument constructor; the string names the worker thread.
     */
    public Audioplayer_1627147575_f2e852dce8_PlaylistManager() {
        super("Audioplayer_1627147575_f2e852dce8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not marked cancelled while status is SAVING, because savePlaylist has put its
     * writing loader into the same field. Only a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the background work
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker. The cancel intent is still passed to super and queued, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is one day; the L suffix keeps 86400 × 1000 in long
                // arithmetic.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SECONDS_PER_DAY * 1000L);
                handleActionLoad(filename, maxAge);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename always turns saving off. A null filename does not, but
                // savePlaylist then rejects null with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever lastPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                handleActionSave(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void handleActionLoad(String filename, long maxAge) {
        // A missing or empty name fails at once; broadcastError leaves a null filename out of the
        // intent.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // If cancelled we stop processing and only report the cancellation
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // The status in this broadcast tells why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
        if (playlist == null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } else {
            broadcastPlaylistLoaded(playlist, filename);
        }
    }

    /**
     * Builds a new playlist from four string-array resources, copying author, description, artwork
     * and category from lastPlaylist. On success it replaces lastPlaylist, broadcasts the new id
     * and, if asked, saves the result. With no lastPlaylist it reports ERROR_EXPANDING without a
     * playlist id.
     */
    private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Playlist playlistToExpand = getLastPlaylist();
        String playlistToExpandId = null;
        if (playlistToExpand != null) playlistToExpandId = playlistToExpand.id;
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        Playlist result = null;

        // Cancellation is checked here only before the expander is created; a cancel that lands
        // during expand is caught by the isCancelled check further down.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
        } else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {

                // Stored in the field before expand runs, so onStartCommand and onDestroy can
                // cancel it mid-expansion.
                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                if (playlistExpander != null) {

                    // Each id is passed straight to getStringArray; the intent's default for a
                    // missing extra is 0.
                    String[] filesArray = resources.getStringArray(filesResId);
                    String[] titlesArray = resources.getStringArray(titlesResId);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                    playlistExpander.author = playlistToExpand.author;
                    playlistExpander.description = playlistToExpand.description;
                    playlistExpander.artwork = playlistToExpand.artwork;
                    playlistExpander.category = playlistToExpand.category;

                    result = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
        }

        // A cancelled expander wins over any result, so a playlist built just before the cancel is
        // dropped and not broadcast.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpandId);
            return;
        }

        if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist as it was before expansion, not result.
            AudioService.onPlaylistExpanded(playlistToExpand);

            if (result != null) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing lastPlaylist here means a later ACTION_SAVE writes the expanded
                // version.
                lastPlaylist = result;
                intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(intent);
            }

            // The save runs in the same worker call, so status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                handleActionSave(result, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistToExpandId);
        }
    }

    private void handleActionSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }

    /**
     * Returns null on cancel, failure, staleness or exception, and each case leaves its own status
     * for the not-loaded broadcast. now is taken before load, so the age runs from the start of
     * the call. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds
     * maxAge and the result is STALE. A timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel or error, null is returned; a cancel leaves the status as it was, an error
            // sets ERROR_LOADING.
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
            long age = now - playlistLoader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // FRESH is set only after read returns; an IOException from read falls to the catch
            // and leaves ERROR_LOADING.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader held in playlistLoader, and the SAVING status keeps onDestroy
     * from cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component
     * with a Context can call them even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field before persisting, so a broadcast sent right after reports the same value
     * that was stored.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", status);
    }

    public static String getPrefsName() {
        return "com.dranenix.voicesofmlbb.Audioplayer_1627147575_f2e852dce8.PlaylistManager.";
    }

    /**
     * EXTRA_STATUS carries the specific failure state. A null filename or playlist id is left out
     * rather than put as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only place a load replaces lastPlaylist; playlist must be non-null because its id is
     * read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code seed the playlist that a later expand or save works on, without loading it
     * through this service.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
