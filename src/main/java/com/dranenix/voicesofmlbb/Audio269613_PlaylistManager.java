/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome to in-app receivers through LocalBroadcastManager. Every
 * request moves a PlaylistStatus that is kept both in a volatile field and in a private
 * SharedPreferences file, so other components can check progress through the static readStatus
 * helpers without binding to the service. A load reads a stored playlist into the static
 * currentPlaylist. An expand builds a larger playlist from four string-array resources with
 * currentPlaylist as its source, and may save the result. A save writes currentPlaylist to a file,
 * while cancel requests are acted on in onStartCommand on the main thread so they can reach a
 * loader or expander the worker is busy with.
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

public class Audio269613_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are suffixes; each is joined to getActionPrefix() before use, so
     * a full action reads as the prefix followed by, for example, "action.LOAD".
     */
    private static final String ACTION_LOAD               = "action.LOAD";
    private static final String ACTION_EXPAND             = "action.EXPAND";
    private static final String ACTION_SAVE               = "action.SAVE";
    private static final String ACTION_CANCEL             = "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED  = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR           = "broadcast.ERROR";
    /**
     * Key under which the status enum name is stored in the shared preferences file.
     */
    private static final String PLAYLISTMANAGER_STATUS    = "STATUS";
    private static final String EXTRA_FILENAME            = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID         = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the status name in not-loaded and error broadcasts so receivers can tell failure
     * kinds apart.
     */
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio269613_PlaylistManager.class);
        intent.setAction(getActionPrefix() + ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its final '.', the same name
        // storeStatus writes to; with no stored status the result stays UNKNOWN.
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PLAYLISTMANAGER_STATUS))
            result = PlaylistStatus.valueOf(sharedPref.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio269613_PlaylistManager() {
        super("Audio269613_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every broadcast helper can rely on it being
        // set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the object writing the file, so it is left alone; otherwise
        // a running or pending load is marked cancelled. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 86400000 ms, which is 24 hours; intents from
                // createLoadIntent always supply 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                // An empty or missing filename ends the request with ERROR_LOADING; the error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel can arrive on the main thread during
                // loadPlaylist; any of the three flags turns the request into CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is replaced before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new playlist; status stays FRESH as set in
                // loadPlaylist.
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // Status here holds the reason from loadPlaylist: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set through setCurrentPlaylist.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // All four resource ids must be supplied, since each is passed to getStringArray,
                // which throws for an id that names no array.
                final int playlistFilesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFile           = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding        = false;
                // Only an empty-string filename disables saving here; a null filename still reads
                // the flag, and savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(outputFile))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before expansion starts skips the work and leaves playlist
                // null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and name, and the following lines copy
                        // author, artwork, description and category so the built playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(playlistFilesResId);
                            final String[] titles = resources.getStringArray(playlistTitlesResId);
                            final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel received during expand wins over any result that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, moving status from EXPANDED to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, outputFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(pl, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy; the cancel intent is still passed to super and later reaches onHandleIntent,
     * which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the loader is cancelled, fails, finds a stale file, or hits an I/O error;
     * status records which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // Example: now 1,000,000 and timestamp 940,000 give age 60,000, accepted under a max
            // age of 86,400,000; a timestamp later than now gives a negative age, rejected unless
            // the max age is 0 or less.
            long now = System.currentTimeMillis(), lastModified = 0L, age = 0L;
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            lastModified = loader.timestamp;
            age = now - lastModified;
            // A non-positive max age accepts the stored playlist regardless of its age
            if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only when a fresh playlist was read.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and also becomes the field onDestroy checks, which
            // skips it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together, so the service's own broadcasts and the
     * static readStatus helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PLAYLISTMANAGER_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
            getActionPrefix().substring(0, getActionPrefix().length() - 1),
            Context.MODE_PRIVATE
        );
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, unlike apply, so the stored status is current
                // before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the loader's save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
