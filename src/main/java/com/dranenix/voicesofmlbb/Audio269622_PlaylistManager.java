/*
 * Background service that loads, expands and saves a playlist, handling queued intents one at a
 * time. It reports each outcome as a local broadcast and records its progress as a status. Load
 * reads a playlist file, rejects it when it is older than a maximum age, and on success makes it
 * the shared current playlist. Expand rebuilds the current playlist from four string-array
 * resources and can then save it; save writes the current playlist to a file. setStatus keeps the
 * status both in a field and in shared preferences, so the static helpers can query it from any
 * context. Cancel intents are caught in onStartCommand and mark the active loader or expander as
 * cancelled, which the worker thread checks once that work returns.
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

public class Audio269622_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds the last status under KEY_PLAYLIST_MANAGER_STATUS; every
     * setStatus call writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager";
    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Intent actions dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by the incoming intents and the outgoing broadcasts; an expand intent must
     * supply all four resource-id extras as string-array ids.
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

    /**
     * Static, so the playlist set by a load or expand stays in the process after this service
     * instance is destroyed and is what later expand and save intents use.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
     * onDestroy; volatile because onDestroy runs on the main thread while the worker thread
     * updates it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared here, so any load or expand
     * this instance handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander in use, kept in volatile fields so that a cancel arriving on the
     * main thread reaches the object the worker thread is working with.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a pre-configured load intent.
     *
     * @param context The context to create the intent in.
     * @param filename The filename to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 disables the age check in loadPlaylist; an intent without this extra gets
        // the one-day default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads the playlist from the file with the given filename, if the playlist is not too old.
     *
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillis How old the playlist may be before it is considered stale. If the value
     *                     is not positive, no limit will be enforced.
     *
     * @return The loaded playlist. In case of any issues, returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader(); // assigning to a volatile field
        if (playlistFile != null)
        {
            try
            {
                // Taken before load, so time spent loading does not add to the age.
                long currentTimestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A loader that is cancelled or running after load is not read. In that case the
                // result stays null and the status is left as the caller set it.
                if (!playlistFile.isCancelled() && !playlistFile.isRunning())
                {
                    long ageMillis = currentTimestamp - playlistFile.timestamp;
                    // With maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms before
                    // currentTimestamp is stale, and so is a file stamped after currentTimestamp,
                    // which gives a negative age; with maxAgeMillis 0 neither test runs.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it currentPlaylist or broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status, apart from other I/O failures; the
                // null result makes the caller report it unless the load was cancelled.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status so code without a handle on the running service can query it,
     * returning UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null && preferences.contains(KEY_PLAYLIST_MANAGER_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences name with a trailing dot appended; readStatus and writeStatus use
     * the name without the dot.
     */
    public static String getPreferencesName()
    {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Static accessors for the shared playlist; setCurrentPlaylist replaces what a later expand or
     * save will work on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    /**
     * Saves the playlist to the file with the given filename.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename and an empty filename all fail the same way:
        // ERROR_SAVING plus an error broadcast, which omits the filename extra when it is null.
        if (playlist == null || filename == null || filename.equals(""))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // save current playlist to file
        setStatus(PlaylistStatus.SAVING);
        // The SAVING status set just above makes isSavingOrExpanding report true during the write
        // and makes onDestroy leave this loader alone.
        playlistFile = new Playlist.PlaylistLoader(playlist); // assigning to a volatile field
        if (playlistFile != null)
        {
            try
            {
                playlistFile.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the final status.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both copies matter: broadcastError sends the field, so it must be set before any error
     * broadcast, and the static is-helpers read the persisted copy.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(KEY_PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been successfully saved.
     *
     * @param filename The filename the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // send a broadcast that the playlist file has been saved - filename parameter
        Intent notification = new Intent();
        notification.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notification);
    }

    /**
     * Broadcasts that an error has occurred.
     *
     * @param filename The filename where the issue occurred, if applicable.
     * @param playlistId The id of the playlist where the issue occurred, if applicable.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // send a broadcast that an error has occurred, with the current status
        Intent notification = new Intent();
        // EXTRA_STATUS carries the last status set, so every caller sets its specific error status
        // before calling this.
        notification.setAction(ACTION_BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notification);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is stored before the
     * worker thread moves on.
     */
    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus of any instance,
     * including one that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * IntentService takes this name for its worker thread.
     */
    public Audio269622_PlaylistManager()
    {
        super("Audio269622_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every branch of
        // onHandleIntent can broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not cancelled, so the write can finish; in any other status
        // a pending or running loader is marked cancelled, and a running or pending expander is
        // cancelled too.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; createLoadIntent always sets it
            // to 0, which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // by default, one day
            Playlist playlist = null;
            boolean cancelled = false;

            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAge);
                // A loader cancelled by this point counts as cancelled, which matches
                // loadPlaylist skipping the read in that case.
                cancelled = this.cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled());
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // report the outcome of the loading
            if (cancelled)
            {
                // Cancellation wins over any result, so a playlist read just before the cancel is
                // dropped and currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null)
            {
                // send a broadcast that the playlist that was supposed to be loaded has issues loading
                Intent notification = new Intent();
                notification.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader was left running and nothing was
                // read.
                notification.putExtra(EXTRA_STATUS, status.name());
                notification.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notification);
            }
            else
            {
                // send a broadcast that the playlist has been loaded
                Intent notification = new Intent();
                notification.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful, uncancelled load.
                currentPlaylist = playlist;
                notification.putExtra(EXTRA_FILENAME, filename);
                notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(notification);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Resources resources;
            String playlistId = null;
            Playlist playlist = null;
            // The playlist is read once into a local, so a change to currentPlaylist during
            // expansion does not affect this run.
            Playlist mainPlaylist = currentPlaylist;
            boolean cancelled = false;

            if (mainPlaylist != null)
            {
                playlistId = mainPlaylist.id;
                // A missing resource extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the flag set, save is also true for a null filename, and savePlaylist then
                // reports ERROR_SAVING; only an empty filename turns saving off.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips expansion altogether.
                cancelled = this.cancelled;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, mainPlaylist.id);
                }
                else if (mainPlaylist != null && (resources = getResources()) != null)
                {
                    // The expander is published in the volatile field before expanding, so a
                    // cancel from onStartCommand or onDestroy can reach it while expand runs.
                    expander = new Playlist.PlaylistExpander(mainPlaylist.id, mainPlaylist.name); // assigning to a volatile variable
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // carry the playlist's attributes over to the expanded playlist
                        expander.author = mainPlaylist.author;
                        expander.artwork = mainPlaylist.artwork;
                        expander.description = mainPlaylist.description;
                        expander.category = mainPlaylist.category;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during expansion wins over any built playlist, which is then discarded.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(mainPlaylist);
                    if (playlist != null)
                    {
                        // send a broadcast that the playlist has been expanded
                        Intent notification = new Intent();
                        notification.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(notification);
                    }
                    // check save flag + save playlist
                    if (save)
                    {
                        // Saving runs only after EXPANDED is stored and broadcast; if the save
                        // fails, the status becomes ERROR_SAVING but the expanded playlist stays
                        // current.
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is stored ahead of savePlaylist's own checks, which turn it into ERROR_SAVING
            // for a null currentPlaylist or filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // takes queued intents one by one on the worker thread; catching CANCEL here lets it
            // reach work already in progress instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent still goes to super, so it is queued and later reaches the CANCEL
        // branch of onHandleIntent, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
