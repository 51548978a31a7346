/*
 * Runs playlist loading, expansion from resource string arrays, and saving as jobs on the
 * IntentService worker thread, one intent at a time. Each outcome goes out as a local broadcast.
 * Progress is also written as a PlaylistStatus name into a private SharedPreferences file, so the
 * static helpers can report it from any ContextWrapper. A loaded or expanded playlist is parked in
 * a static field that the expand and save actions read, so a load (or setLoadedPlaylist) must come
 * before either of them. CANCEL intents are acted on from the main thread through the volatile
 * loader, expander and flag fields the worker checks.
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

public class Audio461391_PlaylistManager extends IntentService
{
    /**
     * Extra keys for intents sent to the service and for its broadcasts; the filename extra is
     * used in both directions.
     */
    public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name() of the current PlaylistStatus in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    /**
     * Status file and key read by readStatus and written by writeStatus; the stored value is
     * always a PlaylistStatus name.
     */
    static final String STATUS_PREF_NAME = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager";
    static final String STATUS_PREF_KEY = "STATUS";

    static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, CANCEL does its work in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last status written; read by onDestroy and the broadcasts on other
     * threads, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Loader of the current load or save job, kept so a cancel from the main thread can mark its
     * state CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current expand job, kept so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the load and expand paths after and before their work.
     */
    private volatile boolean cancelRequested;

    // A Playlist can't be put into an Intent or a Bundle, so it is handed over through this field.
    private static Playlist loadedPlaylist;

    public Audio461391_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio461391_PlaylistManager");
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix()
    {
    	return "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, so a load started this way skips the staleness check; intents lacking
     * the extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio461391_PlaylistManager.ACTION_LOAD, null, context, Audio461391_PlaylistManager.class);
        intent.putExtra(Audio461391_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio461391_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio461391_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(Audio461391_PlaylistManager.STATUS_PREF_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(Audio461391_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Audio461391_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return(Audio461391_PlaylistManager.loadedPlaylist);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return(Audio461391_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, as is isSaving below.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio461391_PlaylistManager.readStatus(context);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audio461391_PlaylistManager.readStatus(context);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and the preference together; commit() writes synchronously, so the stored
     * status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.writeStatus(Audio461391_PlaylistManager.STATUS_PREF_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(Audio461391_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method relies on this, so it must run before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled only when the service is not saving, so a save
        // in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isPending() || this.playlistFile.isRunning())
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isRunning())
                this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancelling is handled here so that it takes effect while onHandleIntent is still busy with an earlier intent

        if (intent != null) {
            // Runs on the main thread, so it can reach a job that onHandleIntent is running on the
            // worker.
            final String action = intent.getAction();

            if (Audio461391_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Set first so the worker sees the cancel even when no loader or expander exists
                // yet.
                this.cancelRequested = true;

                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();

                // stopSelf() without a start id asks the service to stop, which runs onDestroy and
                // its cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio461391_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio461391_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Audio461391_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                                                    86400000);   /* default is lifetime of 1 day */

                // A null or empty filename gives ERROR_LOADING and an error broadcast without a
                // filename extra when it is null.
                if (filename != null && ! "".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is judged after loadPlaylist returns, from the flag, the loader
                    // or an expander, and replaces whatever status the load set, such as FRESH.
                    if (this.cancelRequested || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        // Not cancelled

                        if (playlist != null) {
                            if (playlist != null) {
                                // Also stores the playlist in the static field for receivers to
                                // fetch.
                                this.broadcastLoaded(playlist, filename);
                            }
                        }
                        else
                            this.broadcastNotLoaded(filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audio461391_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlistExpanded = null;

                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the static field holds; when it is null the
                // error broadcast carries neither filename nor id.
                Playlist playlist = Audio461391_PlaylistManager.loadedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(Audio461391_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio461391_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio461391_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio461391_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio461391_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = (! "".equals(filename)) ? intent.getBooleanExtra(Audio461391_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before expansion begins skips the expander entirely.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Assigned to the field before expanding so a cancel on the main
                                // thread can stop it midway.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (this.expander != null) {
                                    // The four arrays come from the resource ids in the intent's
                                    // extras and are passed to expand together.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    // The loaded playlist's metadata and shuffle mode are carried over to the expander
                                    this.expander.description = playlist.description;
                                    this.expander.category = playlist.category;
                                    this.expander.author = playlist.author;
                                    this.expander.shuffleMode = playlist.shuffleMode;
                                    // The expanded playlist is the result of build() on what
                                    // expand returns.
                                    playlistExpanded = this.expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander outweighs any result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else {
                        if (playlistExpanded != null) {
                            // After success the status is EXPANDED; an optional save then moves it
                            // on to SAVING and SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // Replaces the static loaded playlist with the expanded one before the
                            // broadcast is sent.
                            this.broadcastExpanded(playlistExpanded);

                            if (save)
                                this.savePlaylist(playlistExpanded, filename);
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio461391_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves the playlist in the static field; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio461391_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(Audio461391_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if (Audio461391_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
    {
        Playlist playlist = null;
    	// Stored in the field before load so a CANCEL arriving during the load can mark it.
    	Playlist.PlaylistLoader playlistFile = new Playlist.PlaylistLoader();
        this.playlistFile = playlistFile;
        PlaylistStatus status;

        if (playlistFile != null) {
            try {
            	// Taken before load, so the time spent loading counts toward the age.
            	long nowMillisecs = System.currentTimeMillis();
            	playlistFile.load(Audio461391_PlaylistManager.this, filePath);

                // Returns null without touching the status, which stays LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    playlist = null;
                else {
                    boolean stale = false;
                    long ageMillisecs = nowMillisecs - playlistFile.timestamp;

                    // Example: with a max of 86400000 and a timestamp 90000000 ms before now, the
                    // age exceeds the limit and the file is STALE; a timestamp in the future gives
                    // a negative age and is stale too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                        stale = true;

                    if (stale) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The contents are read only once the file is known to be fresh.
                        playlist = playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass.
                status = PlaylistStatus.NOT_FOUND;
                this.setStatus(status);
            }
            catch (IOException ex) {
            	ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                this.setStatus(status);
            }
        }
       return(playlist);
    }

    /**
     * Every path that does not reach SAVED ends in ERROR_SAVING and an error broadcast naming
     * filePath, including a null playlist or an empty path.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
        PlaylistStatus status;

        if (playlist != null && filePath != null && !"".equals(filePath)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Held in the field while saving; onDestroy leaves a loader alone while the status is
            // SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);

            if (this.playlistFile == null)
                return;

            try {
                this.playlistFile.save(this, filePath);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filePath);
                // Returns early so the error reporting below runs only on failure.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        status = PlaylistStatus.ERROR_SAVING;
        this.setStatus(status);
        this.broadcastError(filePath, null);

        return;
    }

    /**
     * Only the id and filename travel in the intent; the playlist itself is reached through
     * getLoadedPlaylist.
     */
    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio461391_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sendBroadcast so any receiver already finds it in the static field.
            Audio461391_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(Audio461391_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(Audio461391_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports why nothing was loaded, using the status loadPlaylist left.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filePath);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio461391_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the playlist is stored before the broadcast is sent.
            Audio461391_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(Audio461391_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(Audio461391_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the path that was written.
        intent.putExtra(Audio461391_PlaylistManager.EXTRA_FILENAME, filePath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra reflects the latest setStatus call, so callers set the status before
     * calling this; a null filePath or playlistId is simply left out of the intent.
     */
    private void broadcastError(String filePath, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio461391_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio461391_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filePath != null)
            intent.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null)
            intent.putExtra(Audio461391_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }
}
