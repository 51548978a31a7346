/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action built on the shared action prefix, and reports each
 * outcome to in-process listeners through local broadcasts. Every phase change goes through
 * setStatus, which keeps it in a field and also commits it to shared preferences, so the static
 * status helpers can check progress without a service instance. A load reads a file through a
 * loader and may hand the playlist to AudioService; an expand builds a new playlist from resource
 * string arrays on top of the static current playlist and may then save it. Cancel requests are
 * caught in onStartCommand on the main thread before they are queued, and they flag the volatile
 * fields that the worker checks after each step.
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
public class Audio599072_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the expander of the latest expand, for the same cross-thread cancelling as the loader.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every later request
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; expand and save read it, and the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before onHandleIntent, so every broadcast method can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio599072_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio599072_PlaylistManager");
    }

    public static String getActionPrefix() {
        // The trailing dot is stripped elsewhere to form the shared preferences file name.
        return "com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.";
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, c,
                Audio599072_PlaylistManager.class);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the expiry check in loadPlaylist, so the file is read
        // whatever its timestamp; the 24-hour default in onHandleIntent applies only when this
        // extra is missing.
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Load playlist
     *
     */
    private Playlist loadPlaylist(String filename, long expiryMilliseconds) {
        // Returns null unless the file loads and is fresh; the status field tells the caller which
        // case occurred.
        Playlist playlist=null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile!=null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If load leaves the loader cancelled or in error, the playlist stays null and the
                // status is left as it was, normally LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: a file stamped 30 minutes ago has an age of 1,800,000 ms, which is
                    // within the 86,400,000 ms default, so it counts as fresh; a negative age
                    // (timestamp in the future) is stale unless expiry is 0 or less.
                    long fileAge = currentTime - playlistFile.timestamp;
                    if (expiryMilliseconds <= 0L || (fileAge >= 0L && fileAge <= expiryMilliseconds)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and the compiler rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix without its final dot, in private mode 0, and
        // it matches the one persistStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), 0);
        if (preferences!=null && preferences.contains("STATUS")) {
            // valueOf needs the stored text to be a constant name, which persistStatus guarantees
            // by writing name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus from any instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save playlist
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile==null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first, so broadcasts that read status.name() agree with the persisted
        // value.
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), 0);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor!=null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled, but not while a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so the status helpers
                // report loading right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                final long expiryMilliseconds = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // cache valid for 24 hours

                // A missing or empty filename ends the request without touching the loader.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, expiryMilliseconds);
                    // Cancellation is checked before the result, so a cancelled request sends an
                    // error broadcast even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // same broadcast message as for ERROR_LOADING
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader that left
                        // LOADING; the broadcast carries the status name so receivers can tell
                        // these apart.
                        broadcastNotLoaded(filename);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy hides the static field for the rest of the branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                final int filesId =  intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                final int namesId =  intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId =  intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId =  intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =  intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is true and the filename is not empty; a null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveLoadedPlaylist = (!("".equals(filename)) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes id and name from the current playlist, and the lines
                        // below copy folder, description, category and author, so the new playlist
                        // keeps its identity and metadata.
                        playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistBuilder!=null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] names = res.getStringArray(namesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] types = res.getStringArray(typesId);
                            playlistBuilder.folder = currentPlaylist.folder;
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.category = currentPlaylist.category;
                            playlistBuilder.author = currentPlaylist.author;
                            newPlaylist = playlistBuilder.expand(files, names, descriptions, types).build();
                        }
                    }
                }

                // As with loading, cancellation wins over a built playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    // broadcastExpanded makes the new playlist current before the optional save
                    // runs.
                    broadcastExpanded(newPlaylist);
                    if (saveLoadedPlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; the playlist saved is whatever is current at
                // that moment.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker is
            // still busy; stopSelf then leads to onDestroy.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers that call
        // getCurrentPlaylist see the loaded one.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers are told.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after save returns without an exception.
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when non-null, so receivers must handle either
        // extra being absent.
        if (filename!=null) {
            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
