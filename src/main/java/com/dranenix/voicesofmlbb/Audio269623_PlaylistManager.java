/*
 * An IntentService that runs load, expand and save requests for a Playlist on its worker thread,
 * one intent at a time, and reports each result as a local broadcast. Every status change is kept
 * in a volatile field and also written to shared preferences under "STATUS", so static helpers
 * such as getStatus and isExpanding can read it through any ContextWrapper. A successfully loaded
 * or expanded playlist is published in the static sharedPlaylist field, and the expand and save
 * actions read their input from it, so a load or setSharedPlaylist must come first. Cancel intents
 * are handled in onStartCommand on the main thread, where they set a flag and cancel the current
 * loader or expander.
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
 * An {@link IntentService} that loads, saves and expands a {@link Playlist}.
 */
public class Audio269623_PlaylistManager extends IntentService
{
    /**
     * Kept as fields rather than locals so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel the work the worker thread is doing; volatile makes the new object
     * visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast put its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelRequested;

    /**
     * Returns an intent to load a Playlist
     * @param context the Context in which the action is to be executed
     * @param filename name of the file holding the Playlist
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The action is built from getActionPrefix() so it matches the string that onHandleIntent
        // compares against.
        Intent intent = new Intent(
                getActionPrefix()+"action.LOAD", null, context, Audio269623_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        // Passing 0 turns off the staleness check in loadPlaylist; an intent without this extra
        // falls back to the one-day default in onHandleIntent.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);  // 0 =don't bother checking age
        return intent;
    }

    /**
     * Loads a Playlist from the given file.
     * @param filename name of the file holding the Playlist
     * @param maxAgeMillis the maximum age in milliseconds before the file counts as stale.
     *                     0 means don't worry about the age.
     * @return the Playlist object, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader goes into the field before load() runs, so a cancel arriving during the load
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age of the file when loading began. Example: with a maxAgeMillis of
                    // 86,400,000 (one day) and a timestamp two days before start, millis is
                    // 172,800,000, which is above the limit, so the status becomes STALE and null
                    // is returned. A negative age, where the timestamp is later than start, also
                    // counts as stale.
                    long millis = start - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((millis < 0) || (millis > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the age check passes, and AudioService is
                    // told about it before the method returns.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // When the loader was cancelled or failed without throwing, null is returned and
                // no status is set here, so the status stays LOADING.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Returns the status of the process for loading, saving or expanding a Playlist.
     * @param c the Context in which the process was run
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in saveStatus, otherwise this always returns
        // UNKNOWN.
        SharedPreferences settings = c.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269623.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS"))
        {
            String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Returns the value common to all the actions normally sent to this service.
     * @return the value
     */
    public static String getActionPrefix()
    {
        return "com.dranenix.voicesofmlbb.Audio269623.PlaylistManager.";
    }

    /**
     * Static, so a playlist outlives each service instance within the process; successful load and
     * expand actions set it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
    static void setSharedPlaylist(Playlist p) { sharedPlaylist = p; }

    /**
     * Attempts to save a playlist to a file.
     * @param p the playlist to save
     * @param filename name of the file to save the Playlist to
     */
    private void savePlaylist(Playlist p, String filename)
    {
        boolean savedList = false;
        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING below.
        if ((p != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being saved and takes over the field; because the
            // status is SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                savedList = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached with savedList still false either after invalid arguments or after an
        // IOException from save().
        if (!savedList)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the specified status both in the the volatile instance variable and the shared preferences,
     * so any instance of this class in the process can know what the status is.
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so broadcastError, which reads the field, sees the new value
        // even before the preference write finishes.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269623.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so each caller sets the error status before calling
        // this method.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These helpers report the last stored status, not whether any work is actually running at the
     * moment.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio269623_PlaylistManager()
    {
        super("Audio269623_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this instance, so none of them work before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a running or pending load is cancelled by
        // setting the loader's state directly.
        boolean cancelStatus = (status == PlaylistStatus.SAVING);
        if ((!cancelStatus) && (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles a load, expand or save request on the worker thread.
     *
     * @param workIntent the Intent previously delivered to onStartCommand()
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            String action = workIntent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action))
            {
                // LOADING is stored before the filename is checked, so each outcome below replaces
                // it with a final status.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The default, 1000*60*60*24 = 86,400,000 ms or one day, applies only when the
                // intent carries no max-age extra; createLoadIntent always passes 0.
                long maxAge = workIntent.getLongExtra(
                        "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
                if ((filename != null) && ("".equals(filename) == false))
                {
                    // Do the loading
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander is checked as well because the field may still hold one from an
                    // earlier expand request handled by this instance.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else // Broadcast the results
                    {
                        if (playlist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Share the loaded playlist
                            sharedPlaylist = playlist;
                            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        else // playlist == null
                        {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                }
                else // filename is null or empty
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            }
            else if ((getActionPrefix()+"action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expansion or
                // setSharedPlaylist left here.
                Playlist somePlaylist = sharedPlaylist;

                Playlist expandedPlaylist = null;

                if (somePlaylist != null)
                {
                    String playlistID = somePlaylist.id;

                    // Each resource id defaults to 0 when the extra is missing, and that 0 is then
                    // passed to getStringArray.
                    int filesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // A null filename makes !"".equals(filename) true, so saving can still be
                    // requested; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveToFile = !"".equals(filename)
                            && workIntent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, somePlaylist.id);
                    }
                    else if (somePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(somePlaylist.id, somePlaylist.name);
                            if (expander != null)
                            {
                                // Fetch the string arrays describing the tracks to add
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] extensionTitles = resources.getStringArray(titlesResId);
                                String[] extensionDescriptions = resources.getStringArray(descriptionsResId);
                                String[] extensionFiles = resources.getStringArray(trackTypesResId);

                                // The expander is seeded with the current playlist's folder and
                                // metadata before the resource arrays are added.
                                expander.folder =
                                        somePlaylist.folder;
                                expander.description=somePlaylist.description;
                                expander.category =
                                        somePlaylist.category;
                                expander.author=somePlaylist.author;
                                // The four arrays go to expand() in this order and build()
                                // produces a new playlist; the original is not replaced until the
                                // broadcast below.
                                expandedPlaylist = expander.expand(filePaths, extensionTitles, extensionDescriptions, extensionFiles).build();
                            }
                        }
                    }

                    // Checked after expand() returns, so a cancel that came in during the
                    // expansion wins over a result that was built.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion; sharedPlaylist
                        // only switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(somePlaylist);
                        if (somePlaylist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveToFile)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else // expandedPlaylist == null
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else // somePlaylist == null
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix()+"action.SAVE").equals(action))
            {
                // Saving always writes the current shared playlist; the intent supplies only the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist somePlaylist = sharedPlaylist;
                String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                savePlaylist(somePlaylist, filename);
            }
            else if ((getActionPrefix()+"action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Cancel intents are caught here so they act at once on the main thread instead of waiting in
     * the queue behind the request being handled. The intent is still passed to super, so it is
     * also queued and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent sourceIntent, int flags, int startId)
    {
        if (sourceIntent != null)
        {
            String action = sourceIntent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() asks the system to stop the service, which leads to onDestroy
                // cancelling any loader or expander that is still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(sourceIntent, flags, startId);
    }
}
