/*
 * Runs playlist work as queued intents on a background worker thread, one at a time: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving the current playlist to a file. Each step records a status in a volatile field and in
 * SharedPreferences, so other components can query it through the static helpers that call
 * readStatus. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or error.
 * The static currentPlaylist links the steps, since load and expand replace it and expand and save
 * read it. Cancel intents are handled on the main thread in onStartCommand by flagging the running
 * loader and expander.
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

public class Audio453867_PlaylistManager extends IntentService {

    /**
     * Root of every action string; with its trailing dot removed it is also the SharedPreferences
     * file name used by readStatus and writeStatus.
     */
    private static final String PREFIX = "com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.";

    // Intent actions
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus looks up the literal "STATUS", so this key and that literal must stay equal.
     */
    private static final String PREF_STATUS = "STATUS";

    // Broadcast actions
    private static final String ACTION_BCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the status name, so receivers tell a cancellation from a failure by
     * reading EXTRA_STATUS.
     */
    private static final String ACTION_BCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private volatile Playlist.PlaylistLoader playlistFile;   // reads and writes the playlist file
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel an
     * expansion that the worker thread is running; volatile makes the new reference visible across
     * those threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread by the load and
     * expand handlers; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; setCurrentPlaylist and getCurrentPlaylist
     * let other components supply or read it, and expand and save work on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored into SharedPreferences by setStatus; broadcasts read this field, so it must be set
     * before any broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio453867_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio453867_PlaylistManager");
    }

    /**
     * Builds the only load request offered here; queue it with startService so that onHandleIntent
     * receives it.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453867_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // no maximum age, load the playlist whatever its age
        return intent;
    }

    /**
     * Loads the file, then checks its recorded timestamp against maxAgeMilliSecs; returns the
     * playlist only when it is fresh enough, else null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancellation or failure without an exception, null is
     * returned and the status is left unchanged.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // load objects from playlist file
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // loading was cancelled or failed
                } else {
                    long age = now - playlistFile.timestamp;
                    // A value of zero or less disables the age check. Example: with a one-day
                    // limit of 86400000 ms and a file written two hours ago, age is 7200000 and
                    // the file is read; a timestamp later than now gives a negative age and counts
                    // as stale.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist file is older than maximum allowed age
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Callable from any component, because it reads only the persisted status, not the service
     * instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // get status from shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets another component set the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and a matching broadcast follows.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            // illegal arguments
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                // write playlist into file
                try {
                    playlistFile.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    // send result to any listening activities
                    broadcastSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // send error to any listening activities
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Updates the field before persisting it, so a broadcast sent afterwards and a readStatus call
     * from another component both see the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // send error to any listening activities
        Intent intent = new Intent();
        intent.setAction(ACTION_BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // is the service busy expanding a playlist?
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // is the service busy loading or expanding a playlist?
        PlaylistStatus status = readStatus(context);
        // Reads the persisted status, so this reflects the most recent step recorded by any
        // instance of the service.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // is the service busy saving or expanding a playlist?
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before onHandleIntent runs;
        // onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so that a file write is not cut short; load and
        // expand work is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // cancel any running tasks except saving
            if ((playlistFile != null) &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * within this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra use a one-day limit; createLoadIntent always passes 0,
                // which turns the check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // one day

                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Checked before the result, so a cancel wins even if a playlist was read; the
                    // expander is checked because it may be left over from an earlier expand
                    // request.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                            ) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // send cancellation to any listening activities
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // successfully loaded playlist
                        onPlaylistLoaded(playlist, playlistFilename);
                    } else {
                        // playlist could not be loaded; tell any listening activities
                        Intent reply = new Intent();
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        reply.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    // no playlist file given

                    // send error to any listening activities
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist with the tracks listed in the given resources
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Takes a snapshot of the current playlist, so a concurrent setCurrentPlaylist
                // call does not change what this expansion works on.
                Playlist defaultPlaylist = currentPlaylist;

                if (defaultPlaylist != null) {
                    String defaultPlaylistId = defaultPlaylist.id;

                    boolean saveAfterExpanding = false;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only requested when the filename is not the empty string;
                    // savePlaylist itself rejects a null filename.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylist.id);
                    } else if (defaultPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create the list of audio tracks
                            expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
                            if (expander != null) {
                                // expand the current runtime playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy runtime properties to expanded playlist
                                expander.description = defaultPlaylist.description;
                                expander.author = defaultPlaylist.author;
                                expander.artwork = defaultPlaylist.artwork;
                                expander.version = defaultPlaylist.version;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion is caught here, after expand has
                    // returned, and takes priority over any playlist it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // send error to any listening activities
                        broadcastError(null, defaultPlaylistId);
                    } else if (playlist != null) {
                        // successfully expanded playlist

                        // send result to any listening activities
                        onPlaylistExpanded(playlist, defaultPlaylist, playlistFilename, saveAfterExpanding);
                    } else {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // send error to any listening activities
                        broadcastError(null, defaultPlaylistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // send error to any listening activities
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save current runtime playlist to file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Makes the loaded playlist the current one and sends it to any listening activities.
     */
    private void onPlaylistLoaded(final Playlist playlist, final String playlistFilename) {
        // The status is not changed here; it stays FRESH as set in loadPlaylist.
        if (playlist != null) {
            // send result to any listening activities
            Intent intent = new Intent();
            intent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Makes the expanded playlist the current one, sends it to any listening activities
     * and saves it if requested.
     */
    private void onPlaylistExpanded(final Playlist playlist, final Playlist defaultPlaylist,
                                    final String playlistFilename, final boolean save) {
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist as it was before expansion, while currentPlaylist
            // and the broadcast use the expanded one.
            AudioService.onPlaylistExpanded(defaultPlaylist);

            // send result to any listening activities
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }

            // When saving follows, savePlaylist moves the persisted status on from EXPANDED to
            // SAVING and then SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(playlist, playlistFilename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // cancellation request
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // terminate this service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
