/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers without binding to the service. The static
 * currentPlaylist is shared by all jobs: a load or expand replaces it before broadcasting, and
 * expand and save both read it. Cancel intents bypass the queue in onStartCommand and set the
 * volatile flags and loader or expander state that the running job checks afterwards.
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

public class Audio269590_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled; // An 'expanding or loading cancelled' flag.
    /**
     * Mirrors the last value given to setStatus; broadcasts copy its name into STATUS_EXTRA and
     * onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio269590_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a playlist built by this
        // method loads however old it is.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader==null)
            return null;

        // Local copy that shadows the field and starts as ERROR_LOADING; only a
        // FileNotFoundException turns it into NOT_FOUND, and any other IOException leaves it as
        // is.
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        try {
            // The time is taken before loading, so the age counts up to when the load began.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // These early returns skip setStatus, so the stored status stays LOADING, as
            // onHandleIntent left it.
            if (loader.isCancelled() || loader.hasFailed())  // Loading was cancelled or failed.
                return null;

            long age = timeNow - loader.timestamp;
            // A timestamp in the future counts as stale too. Example: with the default one day
            // (86,400,000 ms) and a file stamped 90,000,000 ms before timeNow, age > maxAge, so
            // STALE is set and null is returned.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(status);

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE, the same file putStatus writes to.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings!=null && settings.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return  status;
    }
    public static String getPreferencePrefix() {
        // Keys built from this prefix share the name of the preferences file used for the status.
        return PREFS_NAME + ".";
    }


    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        Audio269590_PlaylistManager.currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // On null or empty input it records ERROR_SAVING and broadcasts the error; broadcastError
        // leaves a null filename out of the intent.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While status is SAVING, onDestroy does not cancel the loader, so a save already started
        // runs to its end.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader==null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    private static final String LOAD_ACTION = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.CANCEL";

    private static final String FILENAME_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age a load intent gets when it carries no
     * MAX_AGE_MILLISECS_EXTRA.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.ERROR";

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The copy in preferences lets the static readStatus helpers see the state from outside
        // the service instance.
        putStatus(PREF_STATUS, status);
    }

    public Audio269590_PlaylistManager() {
        super("Audio269590_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, ahead of any onHandleIntent call, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any expanding or loading still in progress that hasn't yet been cancelled.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending()||loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander!=null && (expander.isPending()||expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework can deliver a null intent to an IntentService, for instance when it
        // restarts the service.
        if (intent==null)
            return;

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Falls back to one day when the extra is missing; createLoadIntent always sends 0
            // instead.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);

            if (filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This blocks until the playlist was loaded: 
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after loading and wins over the result: even a playlist
            // already read is not broadcast, although loadPlaylist has set FRESH and passed it to
            // AudioService.
            if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else
                broadcastPlaylistNotLoaded(filename);
        }
        else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist put in place by an earlier load, expand or
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;

            String playlistId = (playlist!=null) ? playlist.id : null;
            if (playlist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The four string-array ids default to 0, and getStringArray throws
            // Resources.NotFoundException for id 0, so callers must pass all of them.
            final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // For a missing filename, !"".equals(null) is true, so the flag can still be set;
            // savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist!=null) {
                Resources res = getResources();
                if (res!=null) {
                    // The new expander replaces the field before expand runs, so a cancel from
                    // onStartCommand or onDestroy reaches the job in progress.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander!=null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist takes the current one's metadata: description,
                        // category, author and artwork.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrived during expand is reported ahead of the null check, so
            // receivers get CANCELLED_EXPANDING and not ERROR_EXPANDING.
            if (expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before expansion; the broadcast that follows
            // makes newPlaylist the current one.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(newPlaylist);

            // Runs after the broadcast, so by now currentPlaylist already holds the expanded
            // playlist being saved.
            if (saveAfterExpanding)
                savePlaylist(newPlaylist, filename);
        }
        else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        }
        else if (CANCEL_ACTION.equals(action)) {
            // Nothing to be done. The flag is tested by the running IntentService.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits behind the current job, so a cancel has to act here to reach that
        // job.
        if (intent!=null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (loader!=null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander!=null)
                expander.cancel();

            // super.onStartCommand still enqueues the cancel intent, and onHandleIntent ignores
            // it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME_EXTRA, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;

        if (playlist!=null) {
            intent.putExtra(FILENAME_EXTRA, playlistFilename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // status is the field, so this is the last value passed to setStatus in this service.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with loading, the shared playlist is swapped before receivers are told.
        currentPlaylist = playlist;

        if (playlist!=null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Every error broadcast carries the status name so receivers can tell cancellation from
        // failure; the filename and id are added only when not null.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (playlistFilename!=null)
            intent.putExtra(FILENAME_EXTRA, playlistFilename);
        if (playlistId!=null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                // value must not be null, since name() is called on it; commit writes
                // synchronously, so readStatus sees the value straight away.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
