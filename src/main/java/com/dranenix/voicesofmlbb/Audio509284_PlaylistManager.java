/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Each stage's PlaylistStatus is kept in a volatile field and also committed to private
 * SharedPreferences, so the static readStatus helpers can query it from other components. The
 * static currentPlaylist links the actions: LOAD sets it, EXPAND uses it as a template and
 * replaces it with the expanded result, and SAVE writes it to a file. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags the loader, the expander and the cancelled
 * field that the worker checks before or after its work.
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

public class Audio509284_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. Each successful LOAD and EXPAND replaces
     * it, SAVE and EXPAND read it, and setCurrentPlaylist can also set it directly.
     */
    private static Playlist currentPlaylist = null;

    // Intent actions
    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.CANCEL";

    public Audio509284_PlaylistManager() {
        super("Audio509284_PlaylistManager");
    }

    /**
     * The ACTION_ constants are this prefix plus "action.", and every broadcast sent here uses
     * this prefix plus "broadcast.", so receivers filter on values such as prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.";
    }

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread. After construction setStatus is its only writer, which keeps the SharedPreferences
     * copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent, so every broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Persisting the status through saveStatus lets readStatus report it to code that has no
     * access to this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status );
    }

    /**
     * These hold the objects doing the current expansion and the current load or save, so the
     * main-thread cancel paths can reach them. Both loadPlaylist and savePlaylist replace loader.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    @Override
    public void onDestroy()
    {
        // A running save is left alone. savePlaylist sets SAVING before it creates its loader, so
        // a loader seen while the status is SAVING is saving and is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent for one intent at a time on a worker thread, so a
        // queued cancel would wait behind the very work it should stop. It is acted on here
        // instead and is then still passed to super.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks this
     * extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent( Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD,
                null, context, Audio509284_PlaylistManager.class );
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or throws while
     * reading. Only the last three set a status, so after a cancel or a failure the status stays
     * LOADING, as onHandleIntent set it.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age compares the stored timestamp with the moment the
                // load began.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return newPlaylist;
                }
                long age = now - loader.timestamp;
                // A negative age means the stored timestamp is later than now. Example: with
                // maxAge 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE; with
                // maxAge 0 any age passes.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
                newPlaylist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. The value is whatever setStatus last
     * committed, whether from this service instance or an earlier one.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so observers see it even
                // for a request that is rejected just below.
                this.setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // A missing extra means 86,400,000 ms (24 hours), while intents from
                // createLoadIntent carry 0.
                long maxAge = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel sources overrides a loaded playlist. The playlist is
                    // then discarded and the outcome is reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(Audio509284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist() sees the new playlist.
                                currentPlaylist = playlist;
                                result.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                                result.putExtra(
                                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(Audio509284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load gave nothing: for example
                            // STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a loader that
                            // failed.
                            result.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
                            result.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus( PlaylistStatus.EXPANDING );
                // The last loaded or expanded playlist serves as the template. Its id, name,
                // author, category, description and artwork are copied into the expander.
                Playlist playlistTemplate = Audio509284_PlaylistManager.currentPlaylist;
                if (playlistTemplate == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                } else {
                    // Captured up front so that both error broadcasts below can name the playlist.
                    String playlistId = playlistTemplate.id;
                    // Resource ids of the four string arrays passed to expand(). A missing extra
                    // gives 0.
                    int filesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving, but a null one does not. In that case
                    // savePlaylist reports ERROR_SAVING.
                    boolean performSave = !"".equals(filename) ?
                            intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                            false;
                    Playlist playlist = null;
                    // A cancel received before expansion starts skips the expansion, and playlist
                    // stays null.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlistTemplate.id);
                    } else {
                        if (playlistTemplate != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlistTemplate.id,
                                        playlistTemplate.name);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesArrayResId);
                                    String[] titles = res.getStringArray(titlesArrayResId);
                                    String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                    String[] trackTypes = res.getStringArray(trackTypesArrayResId);

                                    expander.author = playlistTemplate.author;
                                    expander.category = playlistTemplate.category;
                                    expander.description = playlistTemplate.description;
                                    expander.artwork = playlistTemplate.artwork;

                                    playlist = expander.expand( filenames, titles, descriptions, trackTypes )
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand() or build()
                    // discards the playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the template here, before currentPlaylist is
                        // switched to the expanded playlist.
                        AudioService.onPlaylistExpanded(playlistTemplate);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(Audio509284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template, so a later SAVE or
                            // EXPAND works on it.
                            currentPlaylist = playlist;
                            result.putExtra(
                                    "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving runs inline on this worker thread after the EXPANDED broadcast.
                        // It moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (performSave) {
                            savePlaylist(playlist, filename );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistId);
                    }
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                    // savePlaylist sets SAVING again itself. It sets ERROR_SAVING instead if
                    // currentPlaylist is null or the filename is null or empty.
                    this.setStatus( PlaylistStatus.SAVING );
                    savePlaylist( currentPlaylist,
                            intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // Nothing needs to be done here because cancelling is handled elsewhere.
            }
        }
    }

    /**
     * Shared by the SAVE action and by save-after-expand. It ends with either a PLAYLIST_SAVED
     * broadcast or an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the loader field is replaced, so that onDestroy sees SAVING and does not
        // cancel this save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audio509284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * STATUS is always included so receivers can tell which stage failed. FILENAME and PLAYLIST_ID
     * are added only when known; expansion errors, for example, carry only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio509284_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( keyName, status.name() );
                // commit() writes synchronously, so the status is stored before setStatus returns
                // and readStatus called elsewhere sees it.
                prefsEditor.commit();
            }
        }
    }
}
