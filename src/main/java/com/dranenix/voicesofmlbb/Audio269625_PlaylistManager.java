/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result through local broadcasts whose actions start with getActionPrefix().
 * Callers build intents such as the one from createLoadIntent, and onHandleIntent dispatches on
 * the action. A load or expand replaces the static current playlist, which a later expand or save
 * reads. Each status change goes into a volatile field and is committed to SharedPreferences, so
 * the static getStatus queries can read it from other components. Cancel requests skip the queue
 * in onStartCommand and flag whichever loader or expander is running.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269625_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status and is the prefix of every action
     * string, so getStatus in another component reads the same file this service writes.
     */
    private static final String NAME = "com.dranenix.voicesofmlbb.Audio269625.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action strings matched in onHandleIntent and onStartCommand; CANCEL does its work only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = NAME + ".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance: a successful load or expand sets it, and the
     * next expand or save reads it, as can other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns expander and loader while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this instance; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public Audio269625_PlaylistManager() {
        super("Audio269625_PlaylistManager");
	}

    // for constructing Intents to make requests of the PlaylistManager

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent to this service with ACTION_LOAD. The max age of 0 makes loadPlaylist
        // accept a file of any age, so the one-day default in onHandleIntent applies only to load
        // intents that lack this extra.
        Intent intent = new Intent(Audio269625_PlaylistManager.ACTION_LOAD,
                null, context, Audio269625_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Used to implement {@link #ACTION_LOAD ACTION_LOAD}.
     *
     * Load the file and convert it to a Playlist, setting the status to FRESH.
     *
     * If the file is older than maxAgeMillis the status is set to STALE and null is returned.
     * A maxAgeMillis of zero or less accepts files of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the load began,
                // not from after a slow read.
                long now = System.currentTimeMillis();
        		// load can end cancelled or failed without throwing; in that case the method
        		// returns null and leaves the status as the caller set it.
        		loader.load(this, filename);

                // do nothing when cancelled
                if (  loader.isCancelled() || loader.hasFailed() )
                    return playlist;

                long fileAgeMillis = now - loader.timestamp;
                // only use the file if it is recent enough.
                if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                    // Example: maxAgeMillis 86,400,000 and a timestamp two days old give an age of
                    // 172,800,000, which is over the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // try to create a Playlist object from the loaded file.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent makes it current
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException x) {
                // A missing file maps to NOT_FOUND and other I/O errors map to ERROR_LOADING. Both
                // return null, which onHandleIntent reports as PLAYLIST_NOT_LOADED carrying this
                // status.
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus committed to the preferences file named NAME (mode 0 is
     * MODE_PRIVATE), and returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAME, 0);

        if ( (prefs != null) && (prefs.contains( PREF_STATUS )) ) {
            status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ));
        }
        return status;
    }

    /**
     * Each broadcast action is this prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, so receivers must filter on the full string.
     */
    public static String getActionPrefix()                {return NAME + ".";              }

    static void setCurrentPlaylist(Playlist playlist)     {Audio269625_PlaylistManager.currentPlaylist = playlist; return;         }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded or expanded yet), or a null or empty filename, fails at
        // once with ERROR_SAVING and an error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and is held in the field; while the status is SAVING,
            // onDestroy leaves it unmarked.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        return;
    }

    /**
     * The field serves broadcastError and onDestroy in this instance, and the preference copy
     * serves the static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
        return;
    }

    /**
     * EXTRA_STATUS carries the status field as it is at send time, so every caller calls setStatus
     * first. The filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Returns the playlist last set by this service.
     */
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * These helpers read the persisted preference, not an instance field, so they need no
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) ==  PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status ==  PlaylistStatus.LOADING) || (status ==  PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status ==  PlaylistStatus.SAVING) || (status ==  PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every handler path ends in sendBroadcast
        // on this manager; these broadcasts stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an ongoing load or expand operation.
     * The loader is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. A load or expand still running or pending is flagged.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
            if ( loader.isRunning() || loader.isPending() ) {
                // mark the loader as cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null) && ( expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an Intent. The intent indicates what the client wants this service to do.
     * This version performs an Intent-specific action:
     * <ul>
     * <li>with action {@link Audio269625_PlaylistManager#ACTION_LOAD ACTION_LOAD}
     * loads a playlist from the named file and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED</li>
     * <li>with action {@link Audio269625_PlaylistManager#ACTION_EXPAND ACTION_EXPAND}
     * expands the current playlist from resource arrays, broadcasts PLAYLIST_EXPANDED
     * and optionally saves the result</li>
     * <li>with action {@link Audio269625_PlaylistManager#ACTION_SAVE ACTION_SAVE}
     * saves the current playlist to the named file</li>
     * </ul>
     * @param intent The Intent specifies the action to come.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so loads, expands and
        // saves never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                // LOADING is stored before the filename is checked, so a null or empty filename
                // moves the status straight to ERROR_LOADING.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // Checks the shared flag as well as the loader, so a CANCEL taken by
                    // onStartCommand during the load wins even if loadPlaylist already returned a
                    // playlist.
                    if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        // the load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent echo = new Intent();
                            echo.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            echo.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets the newly loaded playlist.
                            setCurrentPlaylist(playlist);

                            echo.putExtra(EXTRA_FILENAME, filename);
                            echo.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(echo);
                        }
                        return;
                    } else {
                        // A null result without a cancel (stale, missing, unreadable or failed) is
                        // reported with the current status, so receivers can tell these cases
                        // apart.
                        Intent echo = new Intent();
                        echo.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        echo.addCategory(Intent.CATEGORY_DEFAULT);
                        echo.putExtra(EXTRA_STATUS, status.name());
                        echo.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(echo);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last set by a load or an expand; if there is
                // none, it fails with ERROR_EXPANDING.
                Playlist compactPlaylist = getCurrentPlaylist();
                if (compactPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String compactPlaylistId = compactPlaylist.id;
                Playlist expandedPlaylist = null;
                String[] tracks = null;
                String[] titles = null;
                String[] artists = null;
                String[] shortTypes = null;

                // A resource ID missing from the intent defaults to 0, which getStringArray
                // rejects with Resources.NotFoundException.
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int artists_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename stops saving here. A null filename with the flag set
                // still reaches savePlaylist, which rejects it with ERROR_SAVING.
                boolean toBeSaved = ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
                if (cancelled ) {
                    // a cancel was requested
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                    return;
                }
                else if (compactPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand or build runs.
                        expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                        if (expander != null) {
                            tracks = res.getStringArray(files_id);
                            titles = res.getStringArray(titles_id);
                            artists = res.getStringArray(artists_id);
                            shortTypes = res.getStringArray(types_id);
                            expander.description  = compactPlaylist.description;
                            expander.category = compactPlaylist.category;
                            expander.author = compactPlaylist.author;
                            expander.artwork = compactPlaylist.artwork;
                            // The expander receives the four arrays plus metadata copied from the
                            // compact playlist, and build yields the expanded playlist,
                            // constructed with the compact playlist's id and name.
                            expandedPlaylist = expander.expand(tracks, titles, artists, shortTypes).build();
                        }
                    }
                }
                // A result from a cancelled expander is discarded before it can become current.
                if ((expander != null) && ( expander.isCancelled() ) ) {
                    // the expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                    return;
                }
                if (expandedPlaylist != null ) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the compact playlist first. The expanded playlist
                    // replaces it as current only afterwards, just before PLAYLIST_EXPANDED is
                    // sent.
                    AudioService.onPlaylistExpanded(compactPlaylist);
                    if (expandedPlaylist != null) {
                        Intent echo = new Intent();
                        echo.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        echo.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);
                        echo.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(echo);
                    }
                    // Saving follows the broadcast and moves the status from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (toBeSaved) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current, which may be a loaded compact playlist or
                // an expanded one.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, so a CANCEL
        // reaches a load or expand already running on the worker thread.
        if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
            cancelled = true;

            // ask the loader or expander to stop
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels again. The cancel intent is
            // still passed to super, which queues it, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
