/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. Each request moves a status
 * through setStatus, which keeps it in the instance and in SharedPreferences, so the static isXxx
 * helpers can query progress from any ContextWrapper. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in a static field
 * that expand and save read back, so a load must succeed before an expand or a save can work.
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

public class Audio454019_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status, written by storeStatus and read by
     * readStoredStatus.
     */
    static final String PLAYLIST_MANAGER_PREFS_NAME            = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager";
    static final String BROADCAST_PLAYLIST_LOADED              = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED          = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED               = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED            = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR               = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.ERROR";
    static final String STATUS_STORED_PLAYLIST_STATUS_KEY      = "STATUS";
    static final String ACTION_LOAD                            = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND                          = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE                            = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL                          = "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.CANCEL";
    /**
     * The extra keys use a different prefix from the action and broadcast names, so
     * getActionPrefix does not match them.
     */
    static final String EXTRA_STATUS                           = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME                         = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID                      = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS                = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID                     = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID                    = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID              = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID               = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING             = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because the worker thread writes them, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that a playlist loaded by one request stays available to later expand and save
     * requests, and to other classes through the accessors below.
     */
    private static Playlist loadedPlaylist;

    public Audio454019_PlaylistManager() {
        super("Audio454019_PlaylistManager");
    }

    /**
     * Shared leading part of every ACTION_ and BROADCAST_ string above, for example ACTION_LOAD
     * ends in "action.LOAD" after it.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.";
    }

    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only for positive ages, so this intent loads a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        Audio454019_PlaylistManager.loadedPlaylist = playlist;
    }    

    /**
     * These checks read the stored status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;	
    } 
    
    /**
     * Reads the last status stored by the service, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // A key that was never written gives UNKNOWN; otherwise valueOf expects a constant name,
        // as written by storeStatus through name().
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = STATUS_STORED_PLAYLIST_STATUS_KEY;
            if (prefs.contains(key))
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }    
    
    private void setStatus(final PlaylistStatus newPlaylistStatus) {
        this.status = newPlaylistStatus;
        storeStatus(STATUS_STORED_PLAYLIST_STATUS_KEY, newPlaylistStatus);
    }    
    
    /**
     * Receivers tell error kinds apart, such as NOT_FOUND or CANCELLED_EXPANDING, from the
     * EXTRA_STATUS value; filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is not cancelled here, so saving can finish during teardown;
        // pending or running loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still inside a load or expansion; the same intent
            // later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // The cancelled flag belongs to this instance, so it lasts only until the service
                // is destroyed and recreated.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }	

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // A cancel that arrived during loading wins over the result, so a playlist read just
            // before the cancel is still reported as cancelled.
            if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers can fetch the playlist through
                // getLoadedPlaylist when they get the id.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS is whatever loadPlaylist left, for example STALE or NOT_FOUND, so
                // receivers can tell why nothing was loaded.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works only on a playlist left by an earlier successful load or expansion.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String unexpandedPlaylistId = playlist.id;
            Resources resources = null;
            // Each array id defaults to 0, so callers must supply all four; getStringArray throws
            // Resources.NotFoundException for an id it cannot find.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // The flag is read for a null filename too, and savePlaylist then reports ERROR_SAVING
            // for it; an empty filename skips saving.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else if ((resources = getResources()) != null
                && (playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                String[] filesArray = resources.getStringArray(filesResId);
                String[] titlesArray = resources.getStringArray(titlesResId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                playlistExpander.author = playlist.author;
                playlistExpander.category = playlist.category;
                playlistExpander.description = playlist.description;
                playlistExpander.artwork = playlist.artwork;
                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
            }

            // If a cancel came in during expand, the expanded result is thrown away and
            // loadedPlaylist keeps the unexpanded playlist.
            if (playlistExpander != null
                && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the shared playlist before broadcasting means that a later ACTION_SAVE
                // writes the expanded version.
                loadedPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    // Saving after expansion sends its own SAVED or error broadcast, after the
                    // EXPANDED one.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently shared; if none was loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(Audio454019_PlaylistManager.loadedPlaylist,filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Loads a playlist from the given file via the {@link Playlist.PlaylistLoader}.
     * A playlist older than maxAgeMillisecs (when positive) is reported as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request and
                // not from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load leaves playlist null and status unchanged, so the
                // caller sends NOT_LOADED with the status still LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With a one-day limit of 86400000, a file stamped 25 hours ago has an age of
                    // 90000000 and counts as stale. A timestamp in the future gives a negative
                    // age, which is also treated as stale.
                    if (maxAgeMillisecs > 0
                       && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }    
    
    /**
     * Saves a playlist to the given file via the {@link Playlist.PlaylistLoader}.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error broadcast at the end.
        boolean saveNeeded = (playlist != null 
                              && filename != null
                              && !"".equals(filename));
        
        if (saveNeeded) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy targets this save, and
            // onDestroy leaves it running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the shared error path below, which is reached only by invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }    
}
