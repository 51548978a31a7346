/*
 * Runs playlist jobs (load from a local file, expand a template playlist from string-array
 * resources, save to a file) one at a time on the IntentService worker thread, and reports each
 * outcome to the app through local broadcasts. A load stores its result in the static
 * currentPlaylist; an expand then uses that playlist as its template and replaces it, and a save
 * writes it out, so an expand or save only succeeds after a playlist has been set. Cancel requests
 * are handled in onStartCommand on the main thread, because onHandleIntent would only reach them
 * after the queued jobs. Every status change is also written to shared preferences, so the static
 * helpers can report progress without a running instance.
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

/**
 * Each action is queued and handled in order by onHandleIntent; the loader, expander and cancelled
 * fields belong to one service instance, while currentPlaylist is shared by all of them.
 */
public class Audio461395_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the trailing dot, so "...Audio461395.PlaylistManager." becomes the preferences file
     * name "...Audio461395.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    // Default maximum age of a loaded playlist file
    private static final long DEFAULT_MAX_AGE = 86400000; // 24 hours

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // PlaylistLoader (volatile so that cancel requests from
    // onStartCommand() are seen by the worker thread)
    private volatile Playlist.PlaylistLoader loader;

    // PlaylistExpander (as above)
    private volatile Playlist.PlaylistExpander expander;

    // External cancellation
    private volatile boolean cancelled;

    // Current status, also stored in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Puts in a max age of 0L, which makes loadPlaylist skip the age check; DEFAULT_MAX_AGE only
     * applies to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio461395_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio461395_PlaylistManager() {
        super("Audio461395_PlaylistManager");
    }

    /**
     * Lets receivers rebuild the broadcast action strings, which all start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Is this request a cancellation?
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Nothing resets this flag, so later load and expand requests handled by this same
                // instance take the cancelled branch.
                cancelled = true;

                if (loader != null) {
                    // Ask the loader to stop
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service once both loader and expander have
                // been cancelled
                stopSelf();
            }
        }

        // The cancel intent is queued as well, and reaches the empty ACTION_CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Prepare to send broadcasts to the app
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader, unless the playlist is currently being saved
        if (status != PlaylistStatus.SAVING) {
            // The loader field also holds the saving loader (see savePlaylist), so it is left
            // alone while the status is SAVING to let a save finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Same for playlist expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get filename and maximum age
                final String filename = intent
                        .getStringExtra(EXTRA_PLAYLIST_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE);
                // A null or empty name fails at once; broadcastError then adds no filename extra
                // because the name is null or left as given.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load playlist from file
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Was the request cancelled?
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // The loader tested here is the one loadPlaylist just created, so a cancel
                    // that arrives during the load is caught even when a playlist was returned.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Tell the client that the playlist was loaded
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Kept only on success; because the field is static, it stays as the template
                    // for the next EXPAND, even in a later service instance.
                    currentPlaylist = playlist;
                    bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcIntent);
                } else {
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader failed without throwing.
                    bcIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(bcIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // template in the middle of an expansion.
                final Playlist templatePlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured here because the error broadcasts further down need it after
                // expansion.
                final String templatePlaylistId = templatePlaylist.id;

                // Get string array resource IDs
                final int filesResId = intent
                        .getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                final int titlesResId = intent
                        .getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                // Get filename if the expanded playlist should be saved
                final String filename = intent
                        .getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // The expanded playlist is saved only when the boolean extra is true. A null
                // filename also passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean isSave = (!"".equals(filename))
                        && intent.getBooleanExtra(
                                EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

                // Open the string resources and expand the playlist template
                if (cancelled) {
                    // This request was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);

                } else if (templatePlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // Expand the playlist template
                        expander = new Playlist.PlaylistExpander(
                                templatePlaylist.id, templatePlaylist.name);

                        if (expander != null) {
                            final String[] files = res
                                    .getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descs = res
                                    .getStringArray(descsResId);
                            final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            expander.author = templatePlaylist.author;
                            expander.version = templatePlaylist.version;
                            expander.description = templatePlaylist.description;
                            expander.category = templatePlaylist.category;

                            // expand returns an object whose build() yields the finished Playlist;
                            // the expander stays in the field so that onStartCommand or onDestroy
                            // can cancel it while this runs.
                            newPlaylist = expander.expand(files, titles, descs,
                                    trackTypes).build();
                        }
                    }
                }

                // Was the expansion cancelled?
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the template playlist, not newPlaylist.
                    AudioService.onPlaylistExpanded(templatePlaylist);

                    if (newPlaylist != null) {
                        // Tell the client that the playlist was expanded
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a SAVE request without another expand writes this expanded
                        // playlist.
                        currentPlaylist = newPlaylist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(bcIntent);
                    }

                    if (isSave) {
                        // Runs after the EXPANDED broadcast, so clients first receive the
                        // expansion and then a SAVED or ERROR broadcast as savePlaylist changes
                        // the status.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent
                        .getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Save a playlist to a custom filename
    private void savePlaylist(Playlist playlist, String filename) {
        // Unless the filename and the playlist are both present, reject the
        // request by setting the error status
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // Needed on the expand-then-save path: onDestroy checks for SAVING before it cancels
            // the loader.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load, so a cancel request now targets this save
            // loader through its state field.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the shared error path below for failures only.
                return; // Success -- no error message is sent
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here, saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached when the playlist or filename is missing or the save threw an IOException; a
        // null filename leaves out the filename extra.
        broadcastError(filename, null);
    }

    // Load from local files
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before load, so localAge is measured from the moment loading
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Continue only if the loader was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Check to see how old this local copy is
                    long localAge = now - loader.timestamp;

                    // A playlist older than maxAge is not used
                    if (maxAge > 0 && (localAge < 0 || localAge > maxAge)) {
                        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                        // localAge 90000000 exceeds maxAge and the file is treated as stale. A
                        // timestamp in the future, giving a negative age, is stale too, and any
                        // maxAge of 0 or less turns the check off.
                        setStatus(PlaylistStatus.STALE);
                        return result; // Will be null
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (final FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for a missing, stale, failed or cancelled load; the status set above tells these
        // cases apart.
        return result;
    }

    /**
     * The volatile field serves onDestroy and the broadcasts in this instance, and the stored copy
     * serves readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(bcIntent);
    }

    private void saveStatus(String prefix,
            PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(prefix, status.name());
                // commit writes synchronously on the worker thread, so the stored status has been
                // written by the time the matching broadcast is sent.
                spe.commit();
            }
        }
    }

    /**
     * saveStatus only stores enum names, so valueOf maps them back; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = ctx.getSharedPreferences(
                Audio461395_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A static field, so it is shared by every service instance and by callers in the same
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio461395_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than a live instance, so it reflects the last status written,
     * which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the save that follows an expand, since savePlaylist sets it again.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
