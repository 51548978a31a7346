/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread, records
 * each step as a PlaylistStatus in a field and in private shared preferences, and reports results
 * through local broadcasts. Request intents pick a branch in onHandleIntent by their action, while
 * a cancel request is acted on in onStartCommand on the main thread by setting the volatile
 * cancelled flag and cancelling the active loader or expander, which the worker checks after each
 * step. The current playlist sits in a static field: a load or expansion replaces it, and a save
 * writes it out. Static status helpers read the stored value, so other components can learn
 * whether work is under way without binding to the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio453869_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is set before the loaded or expanded broadcast
     * goes out, so receivers can read it at once.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel request; the load branch checks it after loading, and the expand
     * branch checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which must run before any broadcast helper is called.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS = "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager";


    /**
     * Actions with the .action. prefix are requests to this service; the .broadcast. ones are sent
     * back through the LocalBroadcastManager.
     */
    private static final String LOAD_PLAYLIST_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.CANCEL";
    private static final String ERROR_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys shared by request intents and the broadcasts sent back, so receivers read the filename
     * and playlist id with the same keys.
     */
    private static final String FILENAME_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";


    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis is positive; a load intent without this extra falls back to the one-day default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(LOAD_PLAYLIST_ACTION, null,
                ctx, Audio453869_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        // Request to load the playlist, even if it's stale.
        i.putExtra(MAX_AGE_EXTRA, (long) 0);
        return i;
    }

    /**
     * Loads the playlist stored in the specified file.
     *
     * @param filename    The name of the playlist file
     * @param maxAgeMillis The max age in milliseconds of the stored playlist;
     *                    no age check is made if it is not positive
     * @return {@link Playlist} representing the contents of the playlist
     * file. Null if the playlist could not be loaded or if it is older
     * than a positive maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        // Kept in the field rather than a local so that a cancel from onStartCommand or onDestroy
        // can reach the running loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the load, so age is measured from the start of the request.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader sets no status and returns null, leaving the status
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000, currentTime 5000, maxAgeMillis 3000 gives age 4000,
                    // which is above 3000, so the status becomes STALE and null is returned
                    // without reading. A negative age, meaning a timestamp later than now, is also
                    // treated as stale.
                    long age = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here on the worker thread; currentPlaylist is set
                        // only later, in onHandleIntent, after the cancel check.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string comes from saveStatus as a
     * constant's name(), so valueOf maps it back; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences pf = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pf != null) {
            if (pf.contains(STATUS_KEY)) {
                s = PlaylistStatus.valueOf(pf.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    public static String getPrefix() {
        // Same prefix as the action strings above.
        return "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * Null or empty filenames and IOExceptions fall through to ERROR_SAVING plus an error
     * broadcast; a successful save returns early, so the tail runs only on failure. The loader
     * field is replaced by one that wraps pl, and onDestroy leaves it alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step; commit in saveStatus writes synchronously, so
     * the static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(STATUS_KEY, s);
    }

    /**
     * These helpers read only the persisted preference, not the instance field, so they work from
     * any component with a context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean expanding = false;
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean loadingOrExpanding = false;
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean savingOrExpanding = false;
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status sent is whatever the field holds, so every caller calls setStatus first; null
     * filename or id extras are left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * commit blocks until the write is done; it is called mostly from the worker thread via
     * setStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pf = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pf != null) {
            SharedPreferences.Editor ed = pf.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio453869_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio453869_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress can finish; otherwise a
        // pending or running loader or expander is cancelled before teardown.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked when the service is started with certain requests,
     * e.g., load playlist, save playlist etc. Request to cancel an
     * operation is handled in {@link #onStartCommand}.

     * @param intent Describes the work to be done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);


                // If a cancel has occurred while loading, then do not
                // broadcast the loaded playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != pl) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets this playlist.
                        Audio453869_PlaylistManager.currentPlaylist = pl;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No playlist was produced.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;

                // The expansion uses the current playlist as its template; without one the branch
                // ends with ERROR_EXPANDING at once.
                Playlist pl = Audio453869_PlaylistManager.currentPlaylist;
                String templatePlaylistId = null;
                if (pl != null) {
                    // Saving the id of the current playlist in advance
                    // in case the instance gets replaced while expanding.
                    templatePlaylistId = pl.id;
                    filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    // Will be null, "" or a non-empty filename string
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, so saveAfterExpanding can be true and the
                    // later save then ends in ERROR_SAVING; only an empty string turns saving off
                    // here.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                } else {
                    // A template playlist was not found.
                    // Broadcast an error and return.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }

                Playlist expandedPl = null;

                // If a cancel has occurred before expanding, then broadcast
                // an error and do not expand.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                } else if (pl != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            // All four resource ids must name string arrays, since an id left at
                            // the default 0 is not a valid resource for getStringArray.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The template's metadata is copied onto the expander so that the
                            // built playlist carries it.
                            expander.category = pl.category;
                            expander.description = pl.description;
                            expander.name = pl.name;
                            expander.author = pl.author;
                            expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the expander was cancelled even after the playlist
                // expansion completed, then return immediately without saving
                // the playlist.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }

                if (null != expandedPl) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (expandedPl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template as the current one before
                        // the broadcast.
                        Audio453869_PlaylistManager.currentPlaylist = expandedPl;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a second
                    // broadcast reports the save.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPl, intent.getStringExtra(FILENAME_EXTRA));
                    }
                } else {
                    // No playlist was produced.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
                return;
            }

            if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio453869_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA));
                return;
            }

            // Cancel intents still reach this queue because onStartCommand passes them to super,
            // so they are ignored here.
            if (CANCEL_ACTION.equals(action)) {
                // It is handled in onStartCommand(). Nothing to do here.
                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // the worker is still busy with an earlier request.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels whatever loader or expander is
                // still pending or running.
                stopSelf();
            }
        }
        // Super still queues the intent for onHandleIntent, including a cancel intent, which that
        // method ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
