/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and keeps the
 * latest result in a static field that other code reads through getCurrentPlaylist. Requests
 * arrive as intents whose action is the action prefix plus LOAD, EXPAND, SAVE or CANCEL.
 * onHandleIntent runs them one at a time, while onStartCommand acts on CANCEL at once by flagging
 * the service and cancelling the active loader or expander. Each step records a PlaylistStatus in
 * a field and in private shared preferences, so static helpers can read progress from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status name, and EXPAND
 * works from the current playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio461394_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand writes the loader's state on the main thread while
     * onHandleIntent uses it on the worker thread; a new loader replaces it on each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand; the LOAD path checks it after loading and the EXPAND
     * path checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance; replaced on a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio461394_PlaylistManager()
    {
        super("Audio461394_PlaylistManager");
    }
    /**
     * The same prefix builds both the action names matched in onHandleIntent and the broadcast
     * action names.
     */
    public static String getActionPrefix()
    {
        return "com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.";
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets onHandleIntent's default of 86400000 ms instead.
     */
    static Intent createLoadIntent(Context con,String filename)
    {
        Intent intent= new Intent(getActionPrefix()+"action.LOAD",null,con,Audio461394_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
        return intent;
}
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * young enough; otherwise returns null, leaving the status as STALE, NOT_FOUND, ERROR_LOADING,
     * or unchanged when the loader reports failure or cancellation. The loader goes into the field
     * first so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename,long maxAgeMilliseconds)
    {
        Playlist playlist=null;

        loader=new Playlist.PlaylistLoader();
        if (loader!=null)
        {
            try {
                // Taken before load so the age is measured against the start of this request.
                long now=System.currentTimeMillis();
                loader.load(this,filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    //Not loaded.
                }
                else
                {
                    long lastLoaded=loader.timestamp;
                    long age=now-lastLoaded;
                    // A max age of zero or less skips the check. With a max age of 86400000 and a
                    // timestamp 90000000 ms before now, the age of 90000000 exceeds it and the
                    // result is STALE; a negative age, a timestamp in the future, is also treated
                    // as stale.
                    if (maxAgeMilliseconds>0 && (age<0 || age>maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist=loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist=pl;
    }
    /**
     * A null playlist or a null or empty filename fails before any loader is made; otherwise the
     * status moves from SAVING to SAVED or ERROR_SAVING and a matching broadcast carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist,String filename)
    {
        if (playlist==null || filename==null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which is what makes onDestroy leave
            // this loader running.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader!=null)
            {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * The field serves this instance's broadcasts; the preference serves readStatus callers, which
     * have no access to the instance.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status=newStatus;
        saveStatusPref("STATUS",newStatus);
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intentToSend = new Intent();
        intentToSend.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intentToSend);
    }
    private void saveStatusPref(String key,PlaylistStatus newStatus)
    {
        SharedPreferences preferences=getSharedPreferences("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager", MODE_PRIVATE);
        if (preferences!=null)
        {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor!=null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread, and it means the stored status is current before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so every caller sets the failing status first;
     * filename and id extras are added only when non-null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String filename,String id)
    {
        Intent intentToSend = new Intent();
        intentToSend.setAction(getActionPrefix()+"broadcast.ERROR");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",filename);
        }
        if (id!=null)
        {
            intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",id);
        }
        broadcastManager.sendBroadcast(intentToSend);
    }
    /**
     * Gives UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences preferences= contextWrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager", MODE_PRIVATE);
        if (preferences!=null)
        {
            if (preferences.contains("STATUS"))
            {
                result=PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        boolean result=false;
        PlaylistStatus status=readStatus(cw);
        result=status==PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Reflects only the last stored status, so it is false once a load has ended in any state,
     * even a failed one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        boolean result=false;
        PlaylistStatus status=readStatus(cw);
        result=status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        boolean result=false;
        PlaylistStatus status=readStatus(cw);
        result=status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this instance, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so that destroying the service does not cut off a
        // write.
        if (status!=PlaylistStatus.SAVING && loader!=null) {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action=workIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // The default of one day applies only to intents not built by createLoadIntent.
                long maxAge = workIntent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else // filename available
                {
                    playlist=loadPlaylist(filename,maxAge);
                    // Cancellation can show up in three places: the service flag, the loader's
                    // state or the expander's state; any of them turns the result into
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist!=null) {
                        // Playlist loaded

                        if (playlist != null) {
                            Intent intentToSend = new Intent();
                            intentToSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                            intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentToSend);
                        }
                    }
                    else { // Playlist not loaded/available
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                        intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentToSend);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Captured once, so a later change to the static field does not alter the source
                // used below.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist!=null) {
                    String playlistId=sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL arriving during expand can cancel it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's metadata is carried over so the built
                                // playlist keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //Playlist expanded above
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent intentToSend = new Intent();
                            intentToSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE or EXPAND
                            // works on the expanded one.
                            currentPlaylist = playlist;
                            intentToSend.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentToSend);
                        }
                        // Runs in the same worker pass, so the status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                        // No playlist was loaded or set, so there is nothing to expand and no id
                        // to report.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = workIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * at once instead of waiting behind queued loads or expands. super is still called, so the
     * CANCEL intent is also queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled=true;
                if (loader!=null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null)
                {
                    expander.cancel();
                }
                // stopSelf without an id stops the service once the current work returns, and
                // onDestroy then cancels whatever loader or expander is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
