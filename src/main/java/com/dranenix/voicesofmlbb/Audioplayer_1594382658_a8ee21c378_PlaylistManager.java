/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. The playlist being worked on is kept in the
 * static currentPlaylist: LOAD and EXPAND replace it, and SAVE writes it out. Each step records a
 * PlaylistStatus in SharedPreferences, so the static status helpers can read progress from any
 * context. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * CANCEL is handled in onStartCommand on the main thread, which can flag the running loader or
 * expander while the worker is still busy.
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

public class Audioplayer_1594382658_a8ee21c378_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
     * service instance and every later LOAD or EXPAND it handles is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist is kept after the service is destroyed and is shared with
     * the static accessors and with later instances.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1594382658_a8ee21c378_PlaylistManager(){
        super("Audioplayer_1594382658_a8ee21c378_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // method to call to load a playlist. The playlist loaded becomes the current one.
    static Intent loadIntent(Context c, String filename) {
        // The max age of 0 makes loadPlaylist accept the file whatever its age, so the one-day
        // default in onHandleIntent applies only to intents built without this extra.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.LOAD", null, c, Audioplayer_1594382658_a8ee21c378_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist newPlaylist = null;

            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored playlist: with now = 10,000 and timestamp = 4,000 the age
                    // is 6,000 ms, which is fresh under a max age of 86,400,000. A negative age
                    // (timestamp in the future) counts as stale unless the max age is 0 or less.
                    long lastModified = now - loader.timestamp;
                    // fresh?
                    if (maxAgeMillis <= 0L || (lastModified >= 0L && lastModified <= maxAgeMillis)) {
                        // Only a fresh read returns a playlist. If the loader is cancelled or has
                        // failed, null is returned and the status is left as set by the caller.
                        result = newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so listeners
                // can tell the two apart through the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // returns the last status that was written to status 'storage'
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that writeStatus fills, so it sees the last
        // status written by any instance of this service.
        SharedPreferences sp = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // returns the prefix for all actions of this service
    public static String getActionPrefix() {
        // Matches the start of every action and broadcast string used in this class, so receivers
        // can filter on it.
        return "com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.";
    }

    /**
     * Writes the static playlist that a later SAVE or EXPAND request will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets onDestroy see it. onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return keeps a successful save from falling through to the error path.
                // An IOException does fall through.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the name of the current status field, so callers must call setStatus before this
        // to report the right reason.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Updates the in-memory field and the persisted copy together, keeping the broadcast
        // extras and getStatus in agreement.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if ((editor = prefs.edit()) != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // or a broadcast goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is checked here, on the main thread, because onHandleIntent would only see it
            // after the current request finishes.
            if ("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.CANCEL".equals(action)) {
                // set cancelled flag
                cancelled = true;
                if (loader != null) {
                    // Marks the loader as cancelled so its isCancelled check reports it. The load
                    // itself is not interrupted here.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued. onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is still running or pending when the service is torn down, except
        // during a save.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another on a single worker thread, so only one load,
        // expand or save runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms (one day) is used only when the extra is absent.
                // loadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    // Blocks the worker thread until the file is read or fails.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // the operation may have been cancelled meanwhile
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist that was not cancelled means the file was stale,
                        // missing, unreadable or failed to load. The status extra below tells
                        // which, and keeps LOADING when the loader failed without throwing.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentReaction = new Intent();
                                intentReaction.setAction("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentReaction.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only when the load was both
                                // fresh and not cancelled.
                                currentPlaylist = playlist;
                                intentReaction.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                                intentReaction.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentReaction);
                            }
                        } else {
                            Intent intentReaction = new Intent();
                            intentReaction.setAction("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentReaction.addCategory(Intent.CATEGORY_DEFAULT);
                            intentReaction.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                            intentReaction.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentReaction);
                        }
                    } else {
                        // Covers the CANCEL flag as well as a loader or an earlier expander marked
                        // as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must
                // come first, or this request ends in ERROR_EXPANDING with no id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String workingId = originalPlaylist.id;
                    int filesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with the flag set it reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    Resources r = null;
                    // expansion may have been cancelled before even starting, or after starting 'onHandleIntent'
                    if (cancelled) {
                        // Cancellation requested before expansion started leaves the expander
                        // unset.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null && (r = getResources()) != null) {
                        // The expander receives the original id and name. The resource arrays read
                        // below hold the file names, titles, descriptions and track types for the
                        // expansion.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            // get resources
                            String[] filenames = r.getStringArray(filesResourceId);
                            String[] titles = r.getStringArray(titlesResourceId);
                            String[] descriptions = r.getStringArray(descriptionsResourceId);
                            String[] typesStr = r.getStringArray(trackTypesResourceId);
                            // copy specific original playlist fields to the expander
                            expander.description = originalPlaylist.description;
                            expander.category = originalPlaylist.category;
                            expander.author = originalPlaylist.author;
                            expander.artwork = originalPlaylist.artwork;
                            // run expansion
                            newPlaylist = expander.expand(filenames, titles, descriptions, typesStr).build();
                        }
                    }
                    // cancelled while expanding?
                    if (expander != null && expander.isCancelled()) {
                        // This check runs before the success check, so a cancelled expansion is
                        // reported as cancelled even if it produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingId);
                    }
                    // was expansion successful?
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, not the
                        // new one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        // notify expansion of original playlist
                        if (newPlaylist != null) {
                            Intent intentReaction = new Intent();
                            intentReaction.setAction("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentReaction.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers that call getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = newPlaylist;
                            intentReaction.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(intentReaction);
                        }
                        // save the playlist?
                        if (saveAfterwards) {
                            // The save runs on the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // Reached when the resources could not be obtained or the build returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, workingId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may be null, and
                // savePlaylist then reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.dranenix.voicesofmlbb.Audioplayer_1594382658_a8ee21c378.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }
}
