/*
 * Loads, expands and saves playlists on an IntentService worker thread, reports each outcome
 * through local broadcasts, and keeps a status name in private SharedPreferences so other
 * components can poll it with readStatus and the is* helpers. A load goes through loadPlaylist,
 * which checks the file's age before reading it. An expand builds a new playlist from four
 * string-array resources on top of the static currentPlaylist and can save the result afterwards.
 * A cancel is caught in onStartCommand on the main thread, which flags the volatile fields the
 * worker thread is checking. The status field is only changed through setStatus, which also stores
 * it.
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

public class Audio269563_PlaylistManager extends IntentService {
    /**
     * Serves as the prefix of every action and broadcast action and as the SharedPreferences file
     * name that readStatus and saveStatus share.
     */
    private static final String PRODUCT_ID = "com.dranenix.voicesofmlbb.Audio269563.PlaylistManager";

    /**
     * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = PRODUCT_ID + ".action.LOAD";
    private static final String ACTION_EXPAND = PRODUCT_ID + ".action.EXPAND";
    private static final String ACTION_SAVE = PRODUCT_ID + ".action.SAVE";
    private static final String ACTION_CANCEL = PRODUCT_ID + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PRODUCT_ID + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PRODUCT_ID + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PRODUCT_ID + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PRODUCT_ID + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PRODUCT_ID + ".broadcast.ERROR";

    /**
     * Extras use their own prefix, not PRODUCT_ID, so senders and receivers must use these
     * constants.
     */
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These four are volatile because onStartCommand and onDestroy on the main thread read or
     * change them while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio269563_PlaylistManager() { super("Audio269563_PlaylistManager"); }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would use the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio269563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read, and
     * the status tells which; a loader that reports cancel or failure without throwing leaves the
     * status at LOADING. Example: maxAge 86400000 and a timestamp two days old give an age of
     * 172800000, which is over the limit, so the status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the timestamp is later than the start of the load, and
                    // it is treated as stale too.
                    long ageInMilliSecs = loadStartedAt - loader.timestamp;
                    if (maxAgeMilliSecs > 0L
                            && (ageInMilliSecs < 0L || ageInMilliSecs > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PRODUCT_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets receivers match every action and broadcast of this service by one prefix.
     */
    public static String getActionPrefix() {
        return PRODUCT_ID + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a successful save returns early after broadcasting SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts, while the stored copy is what readStatus
     * sees from other components.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PRODUCT_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; a null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return Audio269563_PlaylistManager.currentPlaylist; }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save in progress can finish; a pending
        // or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked whatever loadPlaylist returned, using the flag set
                    // by onStartCommand as well as both worker objects.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent finished = new Intent();
                            finished.setAction(ACTION_PLAYLIST_LOADED);
                            finished.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            finished.putExtra(EXTRA_FILENAME, filename);
                            finished.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(finished);
                        }
                    } else {
                        // The status extra tells receivers why there is no playlist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                        // throwing.
                        Intent finished = new Intent();
                        finished.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        finished.addCategory(Intent.CATEGORY_DEFAULT);
                        finished.putExtra(EXTRA_STATUS, status.name());
                        finished.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(finished);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that cancel and error broadcasts name the source
                // playlist.
                String playlistId = current.id;
                // A missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for it, so all four extras must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not, since
                // "".equals(null) is false; savePlaylist then rejects the null name with
                // ERROR_SAVING after the expansion has already been broadcast.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(current.id,
                                current.name);
                        if (expander != null) {
                            // The four arrays are passed together to expand, which pairs their
                            // entries to build the tracks.
                            String[]
                                files = res.getStringArray(filesResId),
                                titles = res.getStringArray(titlesResId),
                                descriptions = res.getStringArray(descriptionsResId),
                                trackTypes = res.getStringArray(trackTypesResId);
                            // Folder, category, description and author are copied from the current
                            // playlist, so the expanded one keeps its metadata.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.folder = current.folder;
                            currentExpander.category = current.category;
                            currentExpander.description = current.description;
                            currentExpander.author = current.author;
                            playlist = currentExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist is replaced by the expanded result just below.
                    AudioService.onPlaylistExpanded(current);
                    if (playlist != null) {
                        Intent finished = new Intent();
                        finished.setAction(ACTION_PLAYLIST_EXPANDED);
                        finished.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        finished.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finished);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get that broadcast
                    // before the SAVED or error one.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the work in progress. stopSelf then ends the
     * service once queued work is done, which triggers onDestroy. The cancel intent is still
     * queued by super and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
