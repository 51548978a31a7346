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
 * Audio manager for loading, expanding, and saving playlists.
 */
public class Audio269638_PlaylistManager extends IntentService {

    /**
     * Prefix of the intent extra names.
     */
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

    /**
     * Name of the preferences that hold the status.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269638.PlaylistManager";

    /**
     * Current playlist shared with the callers of this service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Expands a playlist definition into a playlist list.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Latest status of this service that can be queried and which also indicates
     * the last completed action that triggered a broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * Broadcast manager for this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an instance.
     */
    public Audio269638_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio269638_PlaylistManager");
    }

    /**
     * Returns an intent for loading a playlist file.
     * 
     * @param context
     *            Application context.
     * @param filename
     *            Playlist to load.
     * @return New intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                Audio269638_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio269638_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX
                + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX
                + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the specified playlist file unless it is older than the given age.
     * 
     * @param filename
     *            Playlist file to load.
     * @param msecsAge
     *            Maximum file age in milliseconds, or a non-positive value for
     *            no limit.
     * @return Playlist read from file, or null.
     */
    private Playlist loadPlaylist(final String filename, long msecsAge) {
        // Stays null on every failure path; callers test for null.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the file age is measured from when the load started.
                long modStamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long msecsFileAge = modStamp - loader.timestamp;
                // A non-positive limit disables the check. A negative age, meaning a modification
                // time in the future, also counts as stale. Example: limit 86400000, file changed
                // 25 h ago gives 90000000 > 86400000, so the result is STALE and null.
                if (msecsAge > 0
                        && (msecsFileAge < 0 || msecsFileAge > msecsAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the specified context's playlist manager status.
     * 
     * @param cw
     *            Context.
     * @return Status enum, or UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw
                .getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a unique prefix string that is used with intent action names.
     * 
     * @return Intent actions prefix.
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.";
    }

    /**
     * Sets the current playlist instance.
     * 
     * @param playlist
     *            Instance to set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the value is shared by every instance and outlives a single service run.
        Audio269638_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the specified playlist file.
     * 
     * @param currentPlaylist
     *            Playlist to save.
     * @param filename
     *            File to save to.
     */
    private void savePlaylist(final Playlist currentPlaylist,
            final String filename) {
        // Null or empty arguments report ERROR_SAVING and broadcast without touching any file.
        if ((currentPlaylist == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Marked before writing so isSaving and onDestroy see the save in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The failure status below is reached only by an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the latest status value and stores the same value in this context's
     * preferences.
     * 
     * @param value
     *            Enum value.
     */
    private void setStatus(final PlaylistStatus value) {
        // broadcastError reads this field, so the status must be set before that broadcast is
        // built.
        status = value;
        saveStatus("STATUS", value);
    }

    /**
     * Broadcasts a playlist saved message.
     * 
     * @param filename
     *            Filename used for the playlist.
     */
    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio269638_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX
                + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the specified key - value pair to this context's preferences.
     * 
     * @param key
     *            Preferences key.
     * @param value
     *            Enum value.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the latest status with the specified optional playlist info in
     * case of an error.
     * 
     * @param filename
     *            Optional playlist filename.
     * @param playlistId
     *            Optional playlist ID.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio269638_PlaylistManager.getActionPrefix()
                + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX
                + "extra.STATUS", status.name());
        // Filename and playlist id are added only when non-null, so receivers must allow either to
        // be missing.
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX
                    + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX
                    + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns cached current playlist instance.
     * 
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio269638_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks whether the playlist manager is currently expanding a playlist.
     * 
     * @param context
     *            Context to check.
     * @return Result of check.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Audio269638_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is currently loading or expanding a
     * playlist.
     * 
     * @param context
     *            Context to check.
     * @return Result of check.
     */
    static boolean isLoading(final ContextWrapper context) {
        // Derived from the persisted status, so the result reflects the last value written even
        // after the service has stopped.
        final PlaylistStatus value = Audio269638_PlaylistManager.readStatus(context);
        return value == PlaylistStatus.LOADING
                || value == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is currently saving or expanding a
     * playlist.
     * 
     * @param context
     *            Context to check.
     * @return Result of check.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus value = Audio269638_PlaylistManager.readStatus(context);
        return value == PlaylistStatus.SAVING
                || value == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends all broadcasts, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio269638_PlaylistManager.getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                // Set first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");
                // With the extra missing, the limit is 86400000 ms (24 h). createLoadIntent always
                // sends 0, which turns the age check off.
                final long msecsAge = intent.getLongExtra(
                        EXTRA_PREFIX
                                + "extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, msecsAge);
                // Checked after loading, so a playlist read just before a cancel is dropped
                // instead of broadcast.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(Audio269638_PlaylistManager.getActionPrefix()
                                        + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist
                        // already gets the new playlist.
                        Audio269638_PlaylistManager.currentPlaylist = playlist;
                        broadcast
                                .putExtra(
                                        EXTRA_PREFIX
                                                + "extra.FILENAME",
                                        filename);
                        broadcast
                                .putExtra(
                                        EXTRA_PREFIX
                                                + "extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    Intent brc = new Intent();
                    brc.setAction(Audio269638_PlaylistManager.getActionPrefix()
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    brc.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
                    brc.putExtra(EXTRA_PREFIX
                            + "extra.STATUS", status.name());
                    brc.putExtra(EXTRA_PREFIX
                            + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(brc);
                }
                return;
            }
            if ((Audio269638_PlaylistManager.getActionPrefix()
                    + "action.EXPAND").equals(action)) {
                // isLoading, isSaving and isExpanding all report true during this state.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts name the playlist that was being
                // expanded.
                String playlistId = original.id;
                // A missing resource id extra yields 0, which Resources.getStringArray rejects
                // with Resources.NotFoundException.
                final int filesResId = intent
                        .getIntExtra(EXTRA_PREFIX
                                + "extra.FILES_RES_ID", 0);
                final int titlesResId = intent
                        .getIntExtra(EXTRA_PREFIX
                                + "extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent
                        .getIntExtra(EXTRA_PREFIX
                                + "extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent
                        .getIntExtra(EXTRA_PREFIX
                                + "extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");
                // A null filename passes the empty-string test. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saving = !"".equals(filename)
                        && intent.getBooleanExtra(
                                EXTRA_PREFIX
                                        + "extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist playlist = null;
                // A pending cancel skips expansion entirely; the error names the original playlist
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                original.id, original.name);
                        if (expander != null) {
                            final String[] filenames = res
                                    .getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            final String[] types = res
                                    .getStringArray(typesResId);
                            expander.description = original.description;
                            expander.category = original.category;
                            expander.author = original.author;
                            expander.artwork = original.artwork;
                            playlist = expander.expand(filenames, titles,
                                    descriptions, types).build();
                        }
                    }
                }

                // A cancelled expander ends the expansion, even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(Audio269638_PlaylistManager.getActionPrefix()
                                        + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist
                        // already gets the expanded playlist.
                        Audio269638_PlaylistManager.currentPlaylist = playlist;
                        broadcast
                                .putExtra(
                                        EXTRA_PREFIX
                                                + "extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens only after EXPANDED has been broadcast, and it writes the
                    // expanded playlist.
                    if (saving) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ((Audio269638_PlaylistManager.getActionPrefix()
                    + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");
                // The static current playlist is saved; when none is set, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if ((Audio269638_PlaylistManager.getActionPrefix()
                    + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent handles one intent at a
        // time on the worker thread. A cancel must therefore be caught here. Queued behind a
        // running load, it would only be seen after that load ended.
        if (intent != null
                && (Audio269638_PlaylistManager.getActionPrefix() + "action.CANCEL")
                        .equals(intent.getAction())) {
            // Nothing in this class resets the flag. Every later LOAD or EXPAND handled by this
            // same instance ends as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
