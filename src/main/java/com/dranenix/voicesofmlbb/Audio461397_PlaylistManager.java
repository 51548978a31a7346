/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step records its status in a volatile field and in shared preferences, so
 * callers can poll it through readStatus and the is helpers even after the service has stopped.
 * LOAD reads a file through a PlaylistLoader and keeps it only if its timestamp is within the max
 * age. EXPAND rebuilds the static current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome becomes the current playlist or is announced
 * by local broadcast. CANCEL is acted on in onStartCommand on the calling thread, by flagging the
 * service and cancelling the live loader and expander, which the worker checks after its calls
 * return.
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

public class Audio461397_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy and in the STATUS extra of
     * error broadcasts. It always matches the last value written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader from another thread while
     * the worker uses it; loadPlaylist and savePlaylist each replace it with a fresh instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears it, so once a CANCEL arrives, any LOAD or EXPAND that this
     * instance handles afterwards reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it, so receivers
     * must be registered with the same process-local manager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with the package's callers
     * through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio461397_PlaylistManager() {
        super("Audio461397_PlaylistManager");
    }

    /**
     * Prefix for action and broadcast names only; the extras use a different literal prefix
     * without the Audio461397 segment, written out at each use.
     */
    public static String getPrefix() {
        return "com.dranenix.voicesofmlbb.Audio461397.PlaylistManager.";
    }

    // Static Intent creation methods

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio461397_PlaylistManager.class);
        // A max age of 0 makes loadPlaylist skip the age check, so intents built here never use
        // the 24-hour default that onHandleIntent applies when the extra is absent.
        int maxAge = 0;
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) maxAge);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Default is 24 hours
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 3600L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel that
                    // lands during the load discards even a playlist that was read successfully.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers a stale, missing or unreadable file, and a loader
                        // that failed. In the failed case the status is still LOADING, and that
                        // name goes into the STATUS extra.
                        if (playlist != null) {
                            // Broadcast it
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Audio461397_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so a receiver
                                // can fetch it with getCurrentPlaylist as soon as the
                                // PLAYLIST_LOADED broadcast arrives.
                                Audio461397_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                // Do local; nothing outside our process here
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast this too
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audio461397_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever is current, so a LOAD or setCurrentPlaylist must come
                // first; with nothing current it ends in ERROR_EXPANDING with no filename or id.
                Playlist playlist = Audio461397_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing resource-id extra gives 0, which getStringArray cannot resolve
                    // and answers with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because only "" is excluded. Saving is
                    // then attempted, and savePlaylist rejects the null and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Set the playlist up
                    Playlist expanded = null;
                    // Checked before any work, so a cancel that arrives before this intent is
                    // dequeued skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // Set this up and expand it
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the current playlist's id and name, so the
                                // expanded playlist keeps the same id as the one it replaces.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The modes and the playlist's metadata are carried over to the
                                    // expanded playlist.
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over any result the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast it
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audio461397_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that look up the PLAYLIST_ID find it.
                            Audio461397_PlaylistManager.setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            // Do local; nothing outside our process here
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // We can save it now
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the persisted status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save it
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                Playlist playlist = Audio461397_PlaylistManager.getCurrentPlaylist();
                // A null current playlist or a missing filename is handled inside savePlaylist,
                // which broadcasts an ERROR with ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader held in the shared field, so onDestroy can see it;
     * onDestroy leaves it alone while the status is SAVING. A failed precondition or an
     * IOException falls through to the ERROR_SAVING broadcast, which carries the filename.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that no longer matches a
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audio461397.PlaylistManager", 0);
        if (sp != null) {
            String key = "STATUS";
            if (sp.contains(key)) {
                String statusName = sp.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.Audio461397.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns a playlist only when it is fresh; in every other case it returns null and leaves the
     * reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before the load, so the time the load takes is not counted in the age.
                long nowms = System.currentTimeMillis();
                loader.load(this, filename);
                // If not cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if in range of ages
                    long loaderAge = nowms - loader.timestamp;
                    // For example, with a timestamp 2 hours old the age is 7,200,000 ms, which is
                    // within 86,400,000, so the result is FRESH. A timestamp in the future gives a
                    // negative age and STALE, and a max age of 0 or less accepts any age.
                    if (maxAgeInMilliseconds <= 0 || (loaderAge >= 0 && loaderAge <= maxAgeInMilliseconds)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Also reached when the loader was cancelled or failed; the result is then null
                // and the status stays LOADING.
                return result;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio461397_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is the current field, so callers must call setStatus before this. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast it
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio461397_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent
                    .putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio461397_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio461397_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't tell it to cancel if it is saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while SAVING so that a write in progress is not cut short.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
