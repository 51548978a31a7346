/*
 * Loads a playlist from storage, expands the current playlist from string-array resources and
 * saves it, handling one intent at a time on the IntentService worker thread. Each step records
 * its progress through setStatus, which keeps a volatile field and a SharedPreferences copy in
 * step, so other components can poll the static readStatus helpers. A loaded or expanded playlist
 * goes into the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or a
 * setCurrentPlaylist call has to come first. Results go out as local broadcasts, while
 * onStartCommand sets cancellation flags on the main thread during a running job.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269637_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, and every broadcast in this class is sent through it, so results stay
     * inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; it is set after a successful load or expansion
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread is using it; a new loader replaces it on each load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio269637_PlaylistManager() {
        super("Audio269637_PlaylistManager");
    }

    /**
     * The maximum age of 0 makes loadPlaylist skip the age check; if the extra were missing,
     * onHandleIntent would apply a 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent messageIntent = new Intent("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.LOAD", null, context, Audio269637_PlaylistManager.class);
        messageIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
        messageIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return messageIntent;
    }

    /**
     * Returns null when the loader was cancelled or failed, the file was missing or unreadable, or
     * the stored copy is too old; the last three set a status, but a cancelled or failed load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return playlist;

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        try {
            // Taken before the load starts, so the age is measured from when loading began.
            long nowTimeInMillisecs = System.currentTimeMillis();
            playlistStore.load(this, playlistFilename);    // LOADS the actual playlist
            if ( ! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                long playlistAgeInMillisecs = (nowTimeInMillisecs - playlistStore.timestamp);
                // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // the age is over the limit and STALE is set; a negative age, from a timestamp in
                // the future, also counts as stale.
                if (maxAgeInMillisecs > 0L && (playlistAgeInMillisecs < 0L || playlistAgeInMillisecs > maxAgeInMillisecs)) {
                    // the stored playlist is older than allowed
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // The status is only chosen in the catch blocks so that both failure paths share the
            // single setStatus call below.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio269637_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING before storage
     * is touched; otherwise the playlist is written through a new loader that wraps it, and
     * PLAYLIST_SAVED or ERROR is broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy, which skips cancelling while
        // saving, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Reads the persisted value rather than the field, so any context can call it without a
     * running service; it gives UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager", android.content.Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled; otherwise only a running or pending loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeInMillisecs = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60 * 60 * 24)); // 24 hours
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMillisecs);
                // Cancellation is checked before the result, so a CANCEL that arrives during
                // loading gives CANCELLED_LOADING and an error broadcast even if a playlist came
                // back.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // Playlist failed to load (did not exist, IO error loading etc.)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers the cause: NOT_FOUND, ERROR_LOADING, STALE,
                    // or LOADING when the loader was cancelled or failed without throwing.
                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on currentPlaylist; if nothing has been loaded, it reports
                // ERROR_EXPANDING at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null; // only used for the contents of the broadcast intents
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Each resource id falls back to 0 when its extra is missing.
                final int filesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFilename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean doSave = ! "".equals(playlistFilename) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                Resources resources;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (playlist == null || (resources = getResources()) == null) {
                    expandedPlaylist = null;
                } else {
                    // The expander takes the id and name, then the description, category, author
                    // and artwork of the current playlist, and builds the expanded playlist from
                    // the four resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander == null) {
                        expandedPlaylist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        playlistExpander.author = playlist.author;
                        playlistExpander.artwork = playlist.artwork;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Expander cancellation is checked first, so a cancel that lands during expansion
                // reports CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the optional save, so savePlaylist writes the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (doSave) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.CANCEL".equals(action)) {
                ;   // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
     * running on the worker thread; every intent, CANCEL included, is still passed to super to be
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The CANCEL intent itself is still queued by super, where onHandleIntent does nothing
            // with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers must call this before broadcastError, because the broadcast reads the status field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String statusName, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor prefsEditor = sp.edit();
        if (prefsEditor == null)
            return;
        prefsEditor.putString(statusName, newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the new value once
        // setStatus returns.
        prefsEditor.commit();
    }

    /**
     * Sends ERROR with the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of the action and broadcast names used here, so receivers can build or
     * filter them; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.";
    }

}
