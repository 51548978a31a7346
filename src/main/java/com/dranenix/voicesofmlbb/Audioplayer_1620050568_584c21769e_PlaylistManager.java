/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome
 * through local broadcasts and mirroring its progress into a private SharedPreferences status.
 * onStartCommand catches cancel requests on the main thread before they are queued, while
 * onHandleIntent dispatches load, expand and save requests one at a time. The static
 * loadedPlaylist is the shared hand-off: the load and expand broadcasts set it, and the expand and
 * save actions read it. An expand therefore needs an earlier successful load or expand. Other
 * components poll the stored status through readStatus and the helpers built on it.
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

public class Audioplayer_1620050568_584c21769e_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string is built from this prefix, so receivers must filter on
     * these constants rather than retyped strings.
     */
    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audioplayer_1620050568_584c21769e.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only as the default maximum age when a load intent
     * lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long TWENTYFOUR_HOURS_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Name of the private preferences file that holds the last status under the key STATUS; public
     * so other components can open the same file.
     */
    public static final String PLAYLIST_PREFS = "com.dranenix.voicesofmlbb.Audioplayer_1620050568_584c21769e.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * These carry array resource ids for an expand and are read with getIntExtra defaulting to 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true by a cancel intent and never reset here, so every later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance; written only by the loaded and expanded
     * broadcast helpers.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist loaded) { Audioplayer_1620050568_584c21769e_PlaylistManager.loadedPlaylist = loaded; }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620050568_584c21769e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text always comes from name()
     * in saveStatus, so valueOf sees a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            String stringValue = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            rv = PlaylistStatus.valueOf(stringValue);
        }
        return rv;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the preferences in step so readStatus in other components sees the same
     * value; the field is also what error broadcasts report.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }

    public Audioplayer_1620050568_584c21769e_PlaylistManager() {
        super(Audioplayer_1620050568_584c21769e_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is cancelled unless a save is in progress, so destruction does
     * not interrupt a write; a live expander is cancelled in any state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a cancel reaches a load or
     * expand already busy in onHandleIntent. The cancel intent still goes to super and later
     * arrives at onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }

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

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always passes
                // 0, which disables the age check.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTYFOUR_HOURS_MILLISECS);

                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeInMillisecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped instead of broadcast. The expander test can see one left
                    // over from an earlier expand in this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFile, playlist);
                    } else {
                        // A null result without cancellation means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, or the loader failed and the status stayed
                        // LOADING; the broadcast carries that status.
                        broadcastPlaylistNotLoaded(playlistFile);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // With no earlier load or expand this is null, and the request ends as
                // ERROR_EXPANDING with neither file nor id.
                Playlist oldPlaylist = Audioplayer_1620050568_584c21769e_PlaylistManager.getLoadedPlaylist();
                if (oldPlaylist != null) {
                    String playlistID = oldPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(outputFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before the expansion started, so no resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander gets the old id and name, and the lines below copy
                            // the remaining metadata so the new playlist keeps it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] oldFileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeAbbreviations = res.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;

                                newPlaylist = expander.expand(oldFileNames, titles, descriptions,
                                        trackTypeAbbreviations).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the old playlist before
                        // broadcastPlaylistExpanded swaps the static reference to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);

                        // Saving happens after the broadcast, so loadedPlaylist already holds the
                        // new playlist. The status then moves from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static reference holds; if nothing was loaded it is null and
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = Audioplayer_1620050568_584c21769e_PlaylistManager.getLoadedPlaylist();
                savePlaylist(playlistToSave, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancelling or failing and its
     * timestamp is within the age limit. For example, with a max age of 86,400,000 and a timestamp
     * 90,000,000 ms old, the age exceeds the limit, so the status becomes STALE and null is
     * returned. A negative age, meaning a timestamp ahead of the clock, is also treated as stale.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeInMillisecs) {

        Playlist rv = null;
        // Assigned to the field before loading so that a cancel or onDestroy on the main thread
        // can mark it cancelled mid-load.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the age.
                long now = System.currentTimeMillis();

                storage.load(this, playlistFile);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageInMillisecs = now - storage.timestamp;

                    if (maxAgeInMillisecs > 0l &&
                            (ageInMillisecs < 0l || ageInMillisecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rv = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it
                        // and publishes it through setLoadedPlaylist.
                        AudioService.onPlaylistLoaded(rv);
                    }
                }
            } catch (FileNotFoundException fNFE) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOE) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                iOE.printStackTrace();
            }
        }

        return rv;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it
     * replaces storage with a loader wrapping the playlist; because the status is SAVING,
     * onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFile) {
        boolean noPlaylistToSave =  playlistToSave == null || playlistFile == null || "".equals(playlistFile);
        if (noPlaylistToSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlistToSave);
            if (storage != null) {
                try {
                    storage.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFile);
                } catch (IOException iOE) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                    iOE.printStackTrace();
                }
            }
        }
    }

    /**
     * The static playlist is set before sending, so receivers calling getLoadedPlaylist from the
     * broadcast see the new one.
     */
    private void broadcastPlaylistLoaded(String playlistFile, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Audioplayer_1620050568_584c21769e_PlaylistManager.setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, playlistFile);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Always carries the current status name so receivers can tell which stage failed; the file
     * and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The load path reaches this only with a non-empty file name, so the null guard does not fire
     * there.
     */
    private void broadcastPlaylistNotLoaded(String playlistFile) {
        if (playlistFile != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, playlistFile);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The new playlist replaces the static one, and the old one is not kept here; only the id goes
     * into the broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Audioplayer_1620050568_584c21769e_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        if (playlistFile != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, playlistFile);
            broadcaster.sendBroadcast(intent);
        }
    }


    /**
     * commit writes synchronously; it is reached only from onHandleIntent paths, so the write runs
     * on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
