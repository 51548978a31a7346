/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in the volatile field and
 * in shared preferences under "STATUS", so other components can query progress through the static
 * readers such as isLoadingOrExpanding without holding the service. Results go out as local
 * broadcasts carrying the filename, the status name or the playlist id. A successful load or
 * expand stores its playlist in the static currentPlaylist, which later EXPAND and SAVE requests
 * read. CANCEL is handled early in onStartCommand on the main thread, where it flags the in-flight
 * loader or expander and stops the service.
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

public class Audioplayer_1614426298_4c39a358be_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are the action prefix plus "broadcast." and a name, so receivers can build
     * filters from getActionPrefix; every broadcast here also carries the DEFAULT category.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.broadcast.ERROR";
    /**
     * Max age in milliseconds used only when a LOAD intent has no MAX_AGE_MILLISECS extra; intents
     * from createLoadIntent always carry 0, so the default does not apply to them.
     */
    private static final long DEFAULT_MAX_AGE = 0x5265c00L;
    /**
     * Static, so it is shared with callers through getCurrentPlaylist/setCurrentPlaylist and is
     * not tied to one service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy on the main
     * thread can mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by a CANCEL intent and not cleared anywhere here, so work already queued on this
     * instance sees it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1614426298_4c39a358be_PlaylistManager() {
        super("Audioplayer_1614426298_4c39a358be_PlaylistManager");
        // The starting UNKNOWN is kept only in memory; nothing is written to preferences until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. Age is the start time
     * minus the file's saved timestamp: saved at 1000, started at 5000, max age 3000 gives age
     * 4000, which exceeds 3000, so STALE is set and null is returned. A timestamp later than the
     * start (negative age) is also stale. If the loader reports cancelled or failed, null is
     * returned and status stays LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        PlaylistStatus playliststatus;
        Playlist playlist;
        playlist = null;
        long l1;
        long l2;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null)
            return playlist;
        try {
            // Captured before load, so the age counts from when the request began rather than when
            // reading finished.
            l1 = System.currentTimeMillis();
            playlistFile.load(this, s);
            if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                l2 = l1 - playlistFile.timestamp;
                // a max age of zero or less accepts a saved playlist of any age
                if(l > 0L && (l2 < 0L || l2 > l)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch(FileNotFoundException filenotfoundexception) {
            playliststatus = PlaylistStatus.NOT_FOUND;
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
        return playlist;
    }

    /**
     * The explicit 0 max age turns off the staleness check in loadPlaylist and overrides
     * DEFAULT_MAX_AGE.
     */
    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.LOAD", null, context, Audioplayer_1614426298_4c39a358be_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status from the same private preferences file that putStatus writes, so any
     * context in the app can see what the service last recorded; UNKNOWN is returned when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614426298_4c39a358be_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls straight to ERROR_SAVING
     * with an error broadcast; an IOException from save reaches the same lines. Only success
     * returns early with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if(playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            try {
                playlistFile.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            } catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Keeps the field and the persisted copy in step; the broadcast helpers read the field, so
     * status must be set before they are called.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    /**
     * The STATUS extra is the status set just before, for example CANCELLED_LOADING; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String s) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", s);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a readStatus made right after setStatus returns sees the new
     * value.
     */
    private void putStatus(String s, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager", 0);
        if(sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be ready before the first
        // onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of saving is not marked cancelled here; a pending or running
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = com.dranenix.voicesofmlbb.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String s1 = intent.getAction();
            if("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.LOAD".equals(s1)) {
                // Recorded first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; an explicit 0 disables the
                // age check.
                long l = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
                if(s == null || "".equals(s)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s, null);
                    return;
                }
                Playlist playlist = loadPlaylist(s, l);
                // Cancellation outranks a result: a playlist loaded just before a cancel is
                // dropped and never becomes current.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                    return;
                }
                // STATUS holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader failed.
                if(playlist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", s);
                    broadcaster.sendBroadcast(intent1);
                    return;
                }
                Intent intent1 = new Intent();
                intent1.setAction(ACTION_PLAYLIST_LOADED);
                intent1.addCategory("android.intent.category.DEFAULT");
                // Stored before broadcasting so a receiver calling getCurrentPlaylist gets the new
                // playlist.
                currentPlaylist = playlist;
                intent1.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", s);
                intent1.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(intent1);
                return;
            }
            // EXPAND builds a new playlist from the current one plus four string-array resources;
            // without a current playlist it ends with ERROR_EXPANDING.
            if("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.EXPAND".equals(s1)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistid;
                if(playlist != null) {
                    playlistid = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four array ids must be given by the caller; getStringArray throws
                // Resources.NotFoundException for an id with no resource, such as the default 0.
                int filesId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                int i = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                int j = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int k = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the extra set to true and a non-empty filename; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean flag = !"".equals(s) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else
                if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander starts from the current playlist's id and name, and its
                        // metadata is copied from the current playlist before the arrays are
                        // expanded.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(playlistExpander != null) {
                            String as[] = resources.getStringArray(filesId);
                            java.lang.String as1[] = resources.getStringArray(i);
                            String as2[] = resources.getStringArray(j);
                            String as3[] = resources.getStringArray(k);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.artwork = playlist.artwork;
                            expanded = playlistExpander.expand(as, as1, as2, as3).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Catches a cancel that onStartCommand delivered while expand was running on this
                // thread.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistid);
                    return;
                }
                if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(expanded != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before receivers are told
                        // its id.
                        currentPlaylist = expanded;
                        intent1.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    // Saving runs in the same request, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if(flag) {
                        savePlaylist(expanded, s);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistid);
                    return;
                }
            } else
            if("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.SAVE".equals(s1)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; with none, savePlaylist ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
                return;
            } else
            if("com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.CANCEL".equals(s1))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // running work at once instead of waiting behind it; the intent is still handed to super,
        // and onHandleIntent returns on it without doing anything.
        if(intent != null && "com.dranenix.voicesofmlbb.Audioplayer_1614426298_4c39a358be.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = com.dranenix.voicesofmlbb.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
