/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as an in-process broadcast. Each step writes a status value to SharedPreferences, so
 * other components can query progress through the static readStatus helpers without holding the
 * service. A LOAD reads a file through a PlaylistLoader and rejects data older than a maximum age.
 * An EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * can save it afterwards. The loaded or expanded playlist is kept in a static field shared with
 * callers, while CANCEL is intercepted in onStartCommand and flags the running loader or expander.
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

/**
 * Status, loader, expander and the cancel flag belong to one service instance, while
 * loadedPlaylist is static and stays set for the whole process after the service stops.
 */
public class Audio269621_PlaylistManager extends IntentService {

    /**
     * Playlist, loaded by the service
     */
    private static Playlist loadedPlaylist;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A flag which tells if the user has cancelled the task
     */
    private volatile boolean cancelled;

    /**
     * A utility method to create an intent for loading a playlist
     *
     * @param context  context
     * @param filename filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(
                "com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.LOAD",
                null, context, Audio269621_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the freshness check, because loadPlaylist only tests age
        // when maxAge > 0; without this extra the one-day default in onHandleIntent would apply.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Return the action prefix
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // The prefix begins every action and broadcast string used here, but not the extra keys,
        // which lack the Audio269621 segment.
        return "com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.";
    }

    /**
     * Returns the currently loaded playlist
     *
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Stays null until a load or expand succeeds or setCurrentPlaylist is called.
        return loadedPlaylist;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Read the service status
     *
     * @param context context
     * @return current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Reads the persisted value rather than the instance field, so it works with no running
        // service; a stored name that is not a PlaylistStatus constant makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file that saveStatus writes, so values written by the worker thread are
        // visible here.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.dranenix.voicesofmlbb.Audio269621.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Return true if the service is expanding a playlist
     *
     * @param context context
     * @return true if the service is expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the service is loading or expanding a playlist
     *
     * @param context context
     * @return true if the service is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // For example, SAVING gives false here but true in isSavingOrExpanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the service is saving or expanding a playlist
     *
     * @param context context
     * @return true if the service is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio269621_PlaylistManager() {
        // The name is given to the worker thread on which onHandleIntent runs.
        super("Audio269621_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below relies on this being set, so it must happen in onCreate, after the
        // base context is attached.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled so the worker sees it.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Every branch sets a status first, because broadcastError and the NOT_LOADED
            // broadcast copy the current status name into their STATUS extra.
            if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.LOAD".equals(action)) {

                // Persisted before work starts so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");

                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Intent resultIntent;

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns because CANCEL sets these flags from the
                    // main thread while the load runs; any one of them turns the result into
                    // CANCELLED_LOADING even if a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        // Loaded
                        if (playlist != null) {

                            if (playlist != null) {

                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers calling getCurrentPlaylist see the new one.
                                resultIntent = new Intent();
                                resultIntent.setAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set current playlist
                                setCurrentPlaylist(playlist);

                                resultIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                                resultIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(resultIntent);

                            }
                        } else {

                            // The STATUS extra tells receivers why: for example STALE or NOT_FOUND
                            // from loadPlaylist, or still LOADING when the loader reported
                            // failure.
                            resultIntent = new Intent();
                            resultIntent.setAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the playlist left by the last successful load or
                // expand.
                final Playlist toExpand = getCurrentPlaylist();

                int filesResId, titlesResId, descriptionsResId, typesResId;
                String filename;
                String playlistId = null;
                boolean save;
                Playlist expanded = null;
                Intent resultIntent;

                if (toExpand != null) {

                    // Captured early so the error broadcasts below can still name the playlist
                    // when expansion fails.
                    playlistId = toExpand.id;

                    // All four resource ids must be supplied, since the default 0 is not a valid
                    // resource id and getStringArray would throw for it.
                    filesResId =
                            intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);

                    titlesResId =
                            intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);

                    descriptionsResId =
                            intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    typesResId =
                            intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    else
                        save = false;

                    // A cancel that arrived before this point skips all resource work and leaves
                    // expanded null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // A fresh expander is made per request, taking its id and name from
                            // the source; the metadata copied below carries author, description,
                            // category and artwork over.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.category = toExpand.category;
                                expander.artwork = toExpand.artwork;

                                // If resources or the expander are null, expanded stays null and
                                // the request ends as ERROR_EXPANDING.
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Tested before the result, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING whether or not expanded was set.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, before the current playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(toExpand);

                        if (expanded != null) {

                            resultIntent = new Intent();
                            resultIntent.setAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set current playlist
                            setCurrentPlaylist(expanded);

                            resultIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving runs after the broadcast on the same thread, so status moves from
                        // EXPANDED to SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED is sent before
                        // PLAYLIST_SAVED.
                        if (save)
                            savePlaylist(expanded, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.SAVE".equals(action)) {

                // Set here as well because savePlaylist only sets SAVING after its arguments pass;
                // a null playlist or filename then goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
            } else if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while another intent is still running on the worker; this is why those fields
            // are volatile.
            if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels a pending or running loader and
                // expander once more.
                stopSelf();
            }
        }

        // CANCEL is queued too, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist.
     *
     * @param filename filename
     * @param maxAge   max age
     * @return playlist or null if it could not be loaded, is too old or loading was stopped
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        // Instantiate the loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final Playlist playlist;
                // Age is measured from before the load. For example, with maxAge 86400000 and a
                // timestamp 90000000 ms before now, age exceeds maxAge and the result is STALE; a
                // timestamp in the future gives a negative age and is also stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, not stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    // A cancelled or failed loader returns null and leaves the status at LOADING.
                    return playlist;
                } else
                    return null;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Save the playlist
     *
     * @param toSave   Playlist object to save
     * @param filename filename
     */
    private void savePlaylist(final Playlist toSave, final String filename) {

        boolean saved = false;

        if (toSave != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving; onDestroy checks for SAVING so it does not
            // mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(toSave);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                saved = true;
                // SAVED is set before the broadcast, so readers of the preferences agree with
                // PLAYLIST_SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers both an IOException and invalid arguments, where this method never set SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the status
     *
     * @param optionName  Option name
     * @param optionValue Option value
     */
    private void saveStatus(String optionName, PlaylistStatus optionValue) {

        SharedPreferences preferences = getSharedPreferences(
                "com.dranenix.voicesofmlbb.Audio269621.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(optionName, optionValue.name());
                // commit writes synchronously, which is acceptable on the worker thread and makes
                // the value visible to readStatus once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Update the status
     *
     * @param newStatus New status
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field feeds broadcastError and onDestroy, while the stored copy serves the static
        // readers.
        this.status = newStatus;

        // Save status
        saveStatus("STATUS", newStatus);

    }

    /**
     * Broadcast an error creating the playlist
     *
     * @param filename   filename
     * @param playlistId playlist id
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies whatever status was set last, so callers set the error status before calling
        // this.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a playlist saved notification
     *
     * @param filename filename
     */
    private void broadcastPlaylistSaved(String filename) {

        final Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the error broadcast, this one carries no STATUS extra.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
}
