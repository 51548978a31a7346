/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to in-process receivers through local broadcasts. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and also writes it to private shared
 * preferences; other components read it back with readStatus and the is… helpers. EXPAND and SAVE
 * both work on the static current playlist, which is set by a successful load, a successful expand
 * or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, and the worker
 * checks the resulting flags once loading or expanding returns.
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

public class Audio269608_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio269608_PlaylistManager() {
        super(TAG);
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. It starts as UNKNOWN for each new service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader ran last. savePlaylist reuses this field, so it can also hold the
     * loader of a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class. It therefore stays true for the
     * rest of this service instance, and later LOAD or EXPAND intents handled by the same instance
     * report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives individual service instances and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper can rely on this
        // being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING. The field may hold the loader
        // writing the file, and only a load should be marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop service after canceling loading or expanding playlist
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, files older than 24 hours count as stale. A value of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any one of the three cancellation signals is enough to report
                    // CANCELLED_LOADING, whether or not a playlist came back.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // playlist has been loaded
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                Audio269608_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // if loading is unsucceeded (playlist is null) just inform the listeners.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING when the loader was cancelled or
                            // failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Unable to load a null or an empty filename
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist with tracks from resource arrays
                this.setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the whole expansion works on this one snapshot
                // even if the field changes.
                Playlist source = Audio269608_PlaylistManager.currentPlaylist;
                if (source != null) {
                    // Kept so the error broadcasts after expansion can name the source playlist
                    // even when target stays null.
                    String sourceId = source.id;
                    Playlist target = null;
                    // Each missing resource extra defaults to 0. The four ids must name existing
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int messagesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean shouldBeSaved = (!"".equals(targetFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else if (source != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The new expander replaces the field before expanding, so a CANCEL or
                            // onDestroy arriving during expand cancels this one.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                final String[] files = r.getStringArray(messagesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The source metadata is copied onto the expander so the built
                                // playlist carries it over.
                                this.expander.author = source.author;
                                this.expander.category = source.category;
                                this.expander.description = source.description;
                                this.expander.artwork = source.artwork;
                                target = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // After expanding the playlist...
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // ...CANCEL
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourceId);
                    } else {
                        if (target != null) {
                            // ...SUCCEED
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, before the expanded one
                            // replaces it as current.
                            AudioService.onPlaylistExpanded(source);
                            Playlist expandedPlaylist = target;
                            if (expandedPlaylist != null) {
                                // Playlist is expanded. Just inform the listeners.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so later EXPAND or SAVE intents work on it.
                                Audio269608_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. If it fails, receivers
                            // get a later ERROR broadcast carrying the filename.
                            if (shouldBeSaved) savePlaylist(target, targetFilename);
                        } else {
                            // ...OR FAIL, due to playlist being null.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, sourceId);
                        }
                    }
                } else {
                    // Nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There was no current playlist, so the error carries neither a filename nor a
                    // playlist id.
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING and
                // an error broadcast.
                this.savePlaylist(Audio269608_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh; every other outcome returns null and leaves
     * the reason in status. Example: with a 24-hour limit (86,400,000 ms), a file stamped 25 hours
     * ago gives a delta of 90,000,000 ms, which exceeds the limit, so the status becomes STALE and
     * null is returned. A timestamp in the future gives a negative delta and is also treated as
     * stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        // A fresh loader replaces the field on each call, so cancellation from onStartCommand or
        // onDestroy reaches the load in progress.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // this is the current time in milliseconds
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // When the loader was cancelled or failed without throwing, the result stays null
                // and the status stays LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long deltaMilliSecs = now - this.loader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((deltaMilliSecs < 0) || (deltaMilliSecs > maxAgeMilliSecs))) {
                        // The file's timestamp lies in the future or the file is too old.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is fresh -> load the playlist
                        result = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on this fresh path.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first or it
                // would never be reached.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * success becomes true only when save returns without throwing. Every other path, including
     * invalid arguments, ends with ERROR_SAVING and an error broadcast naming the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that does the writing. It also replaces the
            // loader field, which onDestroy leaves alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Both writes are needed: the field feeds the broadcasts from this service, and the
        // preference lets other components read the state via readStatus.
        this.status = newStatus;
        this.writeStatus(PREF_STATUS, newStatus);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is in the preferences before
                // setStatus returns. This blocks only the worker thread, because setStatus is
                // called only from onHandleIntent and the helpers it calls.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from the status name, for example CANCELLED_EXPANDING
        // or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        // Load and save errors pass a filename, while expand errors pass a playlist id. Either may
        // be absent, as in the empty-expand case.
        if (filename != null) {
            // Saving or loading a playlist by filename
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            // Expanding a playlist
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gives other classes direct access to the shared playlist set by loads and expands.
     */
    static Playlist getCurrentPlaylist() {
        return Audio269608_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio269608_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports UNKNOWN when no status has ever been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio269608_PlaylistManager.PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(Audio269608_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (result);
    }

    /**
     * Each helper reads the persisted status, so it reflects the last setStatus call even across
     * service instances.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(final Context context, String filename) {
        // An explicit intent aimed at this service, carrying the LOAD action.
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio269608_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the staleness check in loadPlaylist, so any existing file is
        // read.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // no age limit
        return (result);
    }

    /**
     * Exposed so callers can build or match action strings under this service's namespace.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.";

    private static final String TAG = "Audio269608_PlaylistManager";

    /**
     * Private preferences file that holds only the status key.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269608.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The broadcast actions share this prefix. Receivers must register for them with
     * LocalBroadcastManager, because they are sent only within the process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
}
