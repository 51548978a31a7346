/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Results go out as
 * LocalBroadcastManager intents. Each step also writes a PlaylistStatus name to SharedPreferences,
 * so other components can poll progress through the static readers. LOAD and EXPAND replace the
 * static shared playlist, which EXPAND and SAVE then read. A CANCEL intent is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after its long steps.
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

public class Audioplayer_1587819933_8522b276e3_PlaylistManager extends IntentService {
    /**
     * Holds the last loaded or expanded playlist, or one set through setSharedPlaylist. It is
     * static so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can reach the loader or
     * expander that is in progress and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1587819933_8522b276e3_PlaylistManager() {
        super("Audioplayer_1587819933_8522b276e3_PlaylistManager");
        // The field starts as UNKNOWN, but the preferences keep their previous value until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getPrefsName() {
        return "com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
     * maxAgeInMillis > 0. Any file that loads without failure is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.LOAD", null, context, Audioplayer_1587819933_8522b276e3_PlaylistManager.class);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, not the instance field, so any component holding a
     * ContextWrapper can call them whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on without running a
     * LOAD first.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent, because every broadcast path
        // depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless a save is under way, since
        // savePlaylist reuses the loader field for writing. The expander is cancelled whenever it
        // is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Cancel requests are handled here so they take effect while onHandleIntent is still busy.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The flag and the cancel markers are set at once, while the worker may still be busy. The
        // intent is still passed to super, so it is queued and later reaches the final branch of
        // onHandleIntent, which has no effect.
        if (intent != null && "com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are read, so pollers see the new state
                // straight away.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
                // createLoadIntent always sends 0.
                final long maxAgeInMillis = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // ERROR broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is tested before the result, so a cancel wins even when a
                    // playlist was read. The expander test can match an expander left over from an
                    // earlier EXPAND in the same instance.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is set before the broadcast, so receivers can
                            // fetch it through getSharedPlaylist using the id they are given.
                            Audioplayer_1587819933_8522b276e3_PlaylistManager.sharedPlaylist = playlist;
                            loadedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // loadPlaylist left the reason in status: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader reported failure. For example, a file
                        // saved 25 hours ago, checked against the default max age, gives STALE
                        // here.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist. When there is none, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                final Playlist playlist = Audioplayer_1587819933_8522b276e3_PlaylistManager.sharedPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // every one.
                    final int filesResID = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename2 = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test. savePlaylist then rejects the null name
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and name and copies
                            // its metadata. It then takes the four resource arrays and builds a
                            // new playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so an expansion cancelled from
                    // onStartCommand or onDestroy is reported as CANCELLED_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is persisted and AudioService is notified before the shared
                        // playlist is replaced and PLAYLIST_EXPANDED is sent.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1587819933_8522b276e3_PlaylistManager.sharedPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expansion broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist checks for a null shared playlist or a missing filename, and
                // reports ERROR_SAVING in either case.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1587819933_8522b276e3_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Creates a new loader for each call and loads the file. Only when the loader neither failed
     * nor was cancelled does it check age against the loader's timestamp, and it calls read only
     * when the file is fresh. It returns null in every other case.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    final long age = currentTime - this.playlistLoader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale. For
                    // example, with a max age of 86400000 and an age of 90000000, the status
                    // becomes STALE and no playlist is returned.
                    if (maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e2) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the loader field. Because status is
     * SAVING while save runs, onDestroy leaves that loader alone. Success sets SAVED and sends
     * PLAYLIST_SAVED; an IOException sets ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes both to the field, used for broadcast extras and onDestroy, and to
     * the preferences, used by the static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatusToPrefs("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure and cancellation uses the same ERROR action, and the STATUS extra tells them
     * apart. The filename and id are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(final String key, final PlaylistStatus value) {
        // Uses the same preferences name as readStatus. Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1587819933_8522b276e3.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so the new status is already stored when setStatus
                // returns on the worker thread.
                e.commit();
            }
        }
    }
}
