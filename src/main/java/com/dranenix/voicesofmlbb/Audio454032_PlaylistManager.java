package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a Playlist, and reports the results
 * back through local broadcast intents.
 * <p>
 * The current state of the service is kept in shared preferences, so that
 * callers can check whether a playlist is being loaded, expanded or saved.
 * <p>
 * Note: since this is an IntentService, only one request can be processed at a time,
 * any subsequent requests queue up until the previous request is completed.
 * Clients can send an intent with the action CANCEL to cause any request to be cancelled.
 */

public class Audio454032_PlaylistManager extends IntentService {

    /** The Playlist that was last loaded or expanded by this service. */
    private static Playlist sharedPlaylist;

    /** Reference to the currently running Playlist Loader, if any. */
    private volatile Playlist.PlaylistLoader loader;

    /** Reference to the currently running Playlist Expander, if any. */
    private volatile Playlist.PlaylistExpander expander;

    /** Local tracking of if this IntentService is to be cancelled, which is set through a CANCEL intent. */
    private volatile boolean cancelled;

    /** Keeps a reference to the local broadcast manager. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Keeps track of the current state of this IntentService. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Long constant set to the number of milliseconds in 24 hours */
    public static final long MILLISECS_IN_DAY = 86400000L;

    /** Constructor calls the superclass's constructor. */
    public Audio454032_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio454032_PlaylistManager");
    }

    /**
     * Creates a new ACTION_LOAD intent, with the given context and filename.
     * The max age is set to zero, so a playlist of any age is loaded.
     * @param context the Context to be passed to the intent that creates a service
     * @param filename the Filename of the playlist xml to load
     * @return a new LOAD intent with the provided parameters
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service only.
        Intent loadIntent = new Intent(Audio454032_PlaylistManager.ACTION_LOAD, null, context, Audio454032_PlaylistManager.class);
        loadIntent.putExtra(Audio454032_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to MILLISECS_IN_DAY.
        loadIntent.putExtra(Audio454032_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Helper method loads up the playlist file, and generates a Playlist object.
     * <p>
     * Note: this should only run on a separate thread, in this service.
     * <p>
     * @param menuPlaylistFilename the name of the playlist XML file to be loaded
     * @param maxAge if positive, max number of milliseconds allowed since the playlist was last created
     * @return the Playlist object created by reading the xml stream, or null
     */
    private Playlist loadPlaylist(String menuPlaylistFilename, long maxAge) {
        Playlist playlist = null;

        // Each load replaces this.loader, so a CANCEL only reaches the loader of the current
        // request.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                this.loader.load(this, menuPlaylistFilename);
                // If the loader is already cancelled or failed, nothing is loaded and the status
                // stays as the caller set it. The caller then sees a null playlist.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a timestamp 5000 ms before now gives an age of 5000, which passes a
                    // max age of 86400000. A timestamp in the future gives a negative age, which
                    // is rejected as STALE whenever maxAge is positive.
                    long age = now - this.loader.timestamp;
                    // If max age is set, check that the playlist is newer than the max age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes sharedPlaylist and
                        // sends ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Set status to indicate the playlist was too old, to prevent the playlist from getting loaded.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // The playlist file didn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The method returns null after this, and onHandleIntent reports that with
                // EXTRA_STATUS set to ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Retrieves the saved status from shared preferences.
     *
     * @param context the Context of the calling activity
     * @return the PlaylistStatus which indicates the current state of this IntentService
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A preferences file without the key reads as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(Audio454032_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException unless the stored string is an exact
            // PlaylistStatus name, which putStatus writes through name().
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Actions and broadcasts share this prefix. Extra keys use the different prefix spelled out in
     * each constant.
     */
    public static String getActionPrefix() { return "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager."; }

    /** Intent ACTION constant to load the playlist. */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** Intent ACTION constant to save the playlist. */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** Intent ACTION constant to expand the currently loaded playlist. */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** Intent ACTION constant to cancel the running request. */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Intent extra key for setting the playlist's filename, used for loading, expanding and saving a playlist file. */
    public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

    /** Intent extra key for the string array resource id of the descriptions used when expanding a playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra key for the string array resource id of the titles used when expanding a playlist. */
    public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra key for the string array resource id of the files used when expanding a playlist. */
    public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra key for the string array resource id of the track types used when expanding a playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra key for setting whether the currently loaded playlist should be saved after expanding it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra key for setting the playlist's max age in milliseconds before the playlist is considered stale or old. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent ACTION constant to tell the activity that the playlist has been loaded, from local broadcast receivers. */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Intent ACTION constant to tell the activity that the playlist has been expanded, from local broadcast receivers. */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Intent ACTION constant to tell the activity that the playlist has been saved, from local broadcast receivers. */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Intent ACTION constant to tell the activity if there there was some kind of error, from local broadcast receivers. */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Intent ACTION constant to tell the activity that no playlist was loaded, from local broadcast receivers. */
    public static final String EXTRA_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Intent EXTRA key constant for the id of the loaded or expanded playlist. */
    public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent EXTRA key constant for the current status of this service. */
    public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences that hold the status of this service. */
    private static final String PREFERENCES = "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager";


    /**
     * Helper method saves the given playlist to the given playlist file.
     * <p>
     * Note: this should only run on a separate thread, in this IntentService.
     * <p>
     * @param playlist the playlist object to be saved
     * @param filename the full path name of the file where the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING, and the error
        // broadcast may then carry no filename.
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the save begins, so onDestroy does not cancel the loader while
            // it writes.
            setStatus(PlaylistStatus.SAVING);
            // The saving loader takes the place of any earlier one, so a CANCEL during the save
            // targets it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * The field feeds EXTRA_STATUS in broadcasts. The preference lets readStatus see the state
     * from outside this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The key must match the "STATUS" key that readStatus reads.
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(bi);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the worker
                // thread goes on.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status last passed to setStatus, so callers set the status before they
        // broadcast.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(bi);
    }

    /**
     * Allows activities to get access to the Playlist object containing
     * all the loaded or expanded data.
     *
     * @return the Playlist object last loaded or expanded by this service
     */
    static Playlist getSharedPlaylist() {
        // Static, so it is shared by every caller and outlives a service instance. It stays null
        // until a load or expand succeeds.
        return sharedPlaylist;
    }

    /**
     * Updates the playlist member.
     *
     * @param playlist the new playlist
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns whether this service is currently expanding.
     * Checks whether the shared preference STATUS is EXPANDING.
     *
     * @param audio454032 the Context that is used to retrieve shared preferences
     * @return true if this service is currently expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper audio454032) {
        // These checks read the stored preference, not the field, so they work without a reference
        // to the running service.
        return readStatus(audio454032) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether this service is currently loading.
     * Checks whether the shared preference STATUS is LOADING or EXPANDING.
     *
     * @param audio454032 the Context that is used to retrieve shared preferences
     * @return true if this service is loading or currently expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper audio454032) {
        PlaylistStatus status = readStatus(audio454032);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether this service is currently saving.
     * Checks whether the shared preference STATUS is SAVING or EXPANDING.
     *
     * @param audio454032 the Context that is used to retrieve shared preferences
     * @return true if this service is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper audio454032) {
        PlaylistStatus status = readStatus(audio454032);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast methods can rely on this.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     * Cancels loader or expander if they are currently running.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a loader still loading is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles actions ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, and ACTION_CANCEL.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and such a request does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request that is
                // rejected passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String menuPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a playlist older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if (menuPlaylistFilename != null && !"".equals(menuPlaylistFilename)) {
                    Playlist playlist = loadPlaylist(menuPlaylistFilename, maxAge);

                    // The cancelled flag, a cancelled loader or a cancelled expander all count as
                    // cancellation, and each takes priority over a loaded playlist.
                    if (cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(menuPlaylistFilename, null);
                    } else if (playlist != null) {
                        // Let listeners know that the loaded playlist is available.
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before the broadcast, so receivers that call
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;
                            bi.putExtra(EXTRA_FILENAME, menuPlaylistFilename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        // This action is sent when no playlist came back. EXTRA_STATUS tells why,
                        // for example STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bi = new Intent();
                        bi.setAction(EXTRA_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, menuPlaylistFilename);
                        this.broadcastManager.sendBroadcast(bi);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(menuPlaylistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)){
                // Expanding works on sharedPlaylist, so an earlier load or expand must have
                // succeeded.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio454032_PlaylistManager.sharedPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // All four resource ids have to be supplied. A missing one defaults to 0,
                    // which is never a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still allows a save.
                    // savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // When the flag is set, no expander is created for this request and no
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the current id and name, so the expanded playlist
                            // has the same id as the loaded one.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] newFiles = res.getStringArray(files);
                                String[] newTitles = res.getStringArray(titles);
                                String[] newDescriptions = res.getStringArray(descriptions);
                                String[] newTrackTypes = res.getStringArray(trackTypes);

                                // The loaded playlist's metadata is carried over to the expander.
                                this.expander.description = loadedPlaylist.description;
                                this.expander.category = loadedPlaylist.category;
                                this.expander.author = loadedPlaylist.author;
                                this.expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = this.expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled, even when expandedPlaylist was
                    // built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding. The
                        // expanded one is published through sharedPlaylist below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // Let listeners know that the expanded playlist is available.
                        if (expandedPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, sharedPlaylist is set before the broadcast goes
                            // out.
                            sharedPlaylist = expandedPlaylist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(bi);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when the input is valid.
                setStatus(PlaylistStatus.SAVING);
                // This saves whichever playlist was last loaded or expanded.
                Playlist playlist = sharedPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Handles ACTION_CANCEL right away, so that it does not wait behind the running request.
     * Every intent is then passed on to IntentService, which delivers it to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker,
                // which is why these fields are volatile.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() with no start id stops the service even when later requests are
                // queued.
                stopSelf();
            }
        }

        // The CANCEL intent still goes to the queue. It reaches onHandleIntent there and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
