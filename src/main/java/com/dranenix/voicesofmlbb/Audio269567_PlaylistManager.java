/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Progress is kept in a volatile status field
 * and also committed to SharedPreferences, so the static helpers (getStatus, isExpanding and the
 * rest) can read it from any Context. A loaded or expanded playlist goes into the static
 * currentPlaylist, which the expand and save actions work on, so a load or setCurrentPlaylist must
 * come first. A cancel intent is acted on in onStartCommand: it sets a flag, marks the active
 * loader or expander as cancelled and stops the service, and onHandleIntent checks these after
 * each step of work.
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

public class Audio269567_PlaylistManager extends IntentService
{
    final static String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.";
    /**
     * Unlike ACTION_PREFIX, this prefix has no "Audio269567." part, so senders and receivers must
     * use these constants rather than rebuilding the keys.
     */
    final static String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";
    
    /* Name of the SharedPreferences file holding the status. */
    final static String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269567.PlaylistManager";
    
    /* Actions */
    final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /* Extra keys */
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 or less means no age limit; if the extra is absent, onHandleIntent uses one
     * day.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are ids of string-array resources read during expansion; when
     * absent they default to 0.
     */
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /* Keys used to save status in SharedPreferences */
    final static String PREFS_KEY_STATUS = "STATUS";
    
    /* Current status of playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* The playlist being currently handled */
    private static Playlist currentPlaylist;
    /* The object in charge of handling the playlist file */
    private volatile Playlist.PlaylistLoader fileHandler;
    /* The object in charge of expanding the playlist */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Used to send broadcast notifications. */
    private LocalBroadcastManager broadcastManager;
    /** Set when a cancel request arrives, so we know about it even if there is no fileHandler or expander. */
    private volatile boolean cancelled;
    
    /** Used to create an intent for loading the given file.
     * @param panContext
     * @param psFilename
     */
    static Intent createLoadIntent(final Context panContext, final String psFilename)
    {
        // Create load intent.
        final Intent loLoadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, panContext, Audio269567_PlaylistManager.class);
        
        // Store file name in intent.
        loLoadIntent.putExtra(EXTRA_FILENAME, psFilename);
        
        // Store max age in intent.
        loLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        
        // A max age of 0 disables the staleness check, so the file is loaded whatever its age.
        return loLoadIntent;
    }
    
    /** Used to load the playlist from the given filename if the file is less than the given max age.
     * If it is greater than the given max age, STALE status will be set. For no max age, pass 0.
     */
    private Playlist loadPlaylist(final String psFilename, long plMaxAgeMillis)
    {
        // Stays null on a stale file, a missing file, an I/O error, or a loader that ends
        // cancelled or failed; the caller treats null as "not loaded".
        Playlist loLoadedPlaylist = null;
        // A new loader is made for each call and kept in the field so onStartCommand and onDestroy
        // can cancel it while the load runs.
        fileHandler = new Playlist.PlaylistLoader();
        PlaylistStatus loFailStatus;
        
        if (fileHandler != null)
        {
            try
            {
                // The time is taken before load() so the age is measured from when loading began.
                long llTime = System.currentTimeMillis();
                
                fileHandler.load(this, psFilename);
                
                // If the loader was cancelled or failed, no playlist is read and the status set
                // here stays as the caller left it (LOADING).
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
                {
                    // For example, a file stamped 30 minutes ago gives 1,800,000 ms, which passes
                    // the default limit of 86,400,000 ms; a timestamp in the future gives a
                    // negative age and counts as stale unless there is no limit.
                    long llOldness = llTime - fileHandler.timestamp;
                    
                    if (plMaxAgeMillis <= 0 || (llOldness <= plMaxAgeMillis && llOldness >= 0))
                    {
                        /* Load playlist. */
                        loLoadedPlaylist = fileHandler.read(this);
                        
                        /* Tell interested parties status is OK. */
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(loLoadedPlaylist);
                    }
                    else
                    {
                        loFailStatus = PlaylistStatus.STALE;
                        updateStatus(loFailStatus);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught there.
                loFailStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(loFailStatus);
            }
            catch (final IOException e)
            {
            	e.printStackTrace();
                loFailStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(loFailStatus);
            }
        }
        
        return loLoadedPlaylist;
    }
    
    /** Gets the current playlist manager status, as stored in SharedPreferences. */
    static PlaylistStatus getStatus(final ContextWrapper poContext)
    {
        // Returned when no status has ever been committed under PREFS_KEY_STATUS.
        PlaylistStatus loRes = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences loPrefs = poContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (loPrefs != null)
        {
            if (loPrefs.contains(PREFS_KEY_STATUS))
            {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not the
                // name of a PlaylistStatus constant.
                loRes = PlaylistStatus.valueOf(loPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return loRes;
    }
    
    /**
     * Android creates services through a public no-argument constructor; the name given here is
     * used for the worker thread.
     */
    public Audio269567_PlaylistManager()
    {
        super("Audio269567_PlaylistManager");
    }
    
    /** Used to get the playlist manager action prefix (for intents etc.). */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /** Used to set the current playlist. */
    static void setCurrentPlaylist(Playlist plCurrentPlaylist)
    {
    	// The field is static, so the value is seen by the next expand or save intent in any
    	// service instance within the process.
    	Audio269567_PlaylistManager.currentPlaylist = plCurrentPlaylist;
    }
    
    /** Used to save the given playlist with the given filename. */
    private void savePlaylist(final Playlist loPlaylist, final String psFilename)
    {
        // Missing input ends in ERROR_SAVING plus an error broadcast; the filename extra is added
        // only if it is non-null.
        if (loPlaylist == null || psFilename == null || "".equals(psFilename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(psFilename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, but onDestroy does not cancel it while the status is
            // SAVING.
            fileHandler = new Playlist.PlaylistLoader(loPlaylist);
            
            if (fileHandler == null)
            {
                return;
            }
            
            try
            {
                /* Save playlist. */
                fileHandler.save(this, psFilename);
                
                /* Tell interested parties status is OK. */
                updateStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(psFilename);
                // The return skips the error reporting below, which is reached only after an
                // IOException.
                return;
            }
            catch (final IOException e)
            {
            	e.printStackTrace();
            }
            
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(psFilename, null);
        }
    }
    
    /** Gets the playlist being currently handled. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /** Returns true if playlist is currently being expanded, false otherwise. */
    static boolean isExpanding(final ContextWrapper poContext)
    {
        // Reads the committed status, so it stays true from the EXPANDING update until a later
        // status replaces it.
        return (getStatus(poContext) == PlaylistStatus.EXPANDING);
    }
    
    /** Returns true if playlist is currently being loaded or expanded, false otherwise. */
    static boolean isLoadingOrExpanding(final ContextWrapper poContext)
    {
        PlaylistStatus loStatus = getStatus(poContext);
        return (loStatus == PlaylistStatus.LOADING || loStatus == PlaylistStatus.EXPANDING);
    }
    
    /** Returns true if playlist is currently being saved or expanded, false otherwise. */
    static boolean isSavingOrExpanding(final ContextWrapper poContext)
    {
        PlaylistStatus loStatus = getStatus(poContext);
        return (loStatus == PlaylistStatus.SAVING || loStatus == PlaylistStatus.EXPANDING);
    }
    
    /** Updates current status internally and saves it to SharedPreferences as the current playlist status. */
    private void updateStatus(final PlaylistStatus poStatus)
    {
        // Must run before sendError or the PLAYLIST_NOT_LOADED broadcast, because both copy this
        // field into EXTRA_STATUS.
        status = poStatus;
        
        saveStatus(PREFS_KEY_STATUS, status);
    }
    
    /** Sends a broadcast notification via local broadcast manager that the playlist has been saved successfully. */
    private void sendPlaylistSaved(final String psFilename)
    {
        Intent loBroadcast = new Intent();
        // The full action is ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; the other broadcasts are
        // built the same way.
        loBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        loBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loBroadcast.putExtra(EXTRA_FILENAME, psFilename);
        // broadcastManager is set in onCreate, so this works only after the service has been
        // created.
        broadcastManager.sendBroadcast(loBroadcast);
    }
    
    /** Saves the given status to SharedPreferences. */
    private void saveStatus(final String psKey, final PlaylistStatus poStatus)
    {
        final SharedPreferences loPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (loPrefs != null)
        {
            SharedPreferences.Editor loEditor = loPrefs.edit();
            
            if (loEditor != null)
            {
                loEditor.putString(psKey, poStatus.name());
                // commit() writes synchronously, so a receiver that calls getStatus on the
                // broadcast sent next already sees this status.
                loEditor.commit();
            }
        }
    }
    
    /** Sends a broadcast notification of the current playlist manager error. */
    private void sendError(final String psFilename, final String psPlaylistId)
    {
        Intent loBroadcast = new Intent();
        loBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        loBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which failure or cancellation happened, for example NOT_FOUND
        // or CANCELLED_EXPANDING.
        loBroadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (psFilename != null)
        {
            loBroadcast.putExtra(EXTRA_FILENAME, psFilename);
        }
        
        if (psPlaylistId != null)
        {
            loBroadcast.putExtra(EXTRA_PLAYLIST_ID, psPlaylistId);
        }
        
        broadcastManager.sendBroadcast(loBroadcast);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        /* Retrieve local broadcast manager. */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        /* Cancel the load or expansion operations. */
        if (status != PlaylistStatus.SAVING)
        {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
            {
                // The loader is cancelled by setting its state field directly; loadPlaylist then
                // sees isCancelled().
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent poIntent)
    {
        // Called on the worker thread with one queued intent at a time, in the order they arrived.
        if (poIntent != null)
        {
            final String lsAction = poIntent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(lsAction))
            {
                // LOADING is committed before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String lsFilename = poIntent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which fits in an int before widening;
                // createLoadIntent always supplies 0 instead.
                final long llMaxAgeMillis = poIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* Default to 1 day */1000*60*60*24);
                
                if (lsFilename == null || "".equals(lsFilename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(lsFilename, null);
                }
                else
                {
                    final Playlist loPlaylist = loadPlaylist(lsFilename, llMaxAgeMillis);
                    
                    // Cancellation wins even if a playlist was read. The cancelled flag is never
                    // cleared, so once it is set, every later load in this service instance ends
                    // as CANCELLED_LOADING; the expander may be left over from an earlier expand
                    // intent.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        /* Operation cancelled. */
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(lsFilename, null);
                    }
                    else if (loPlaylist != null)
                    {
                        if (loPlaylist != null)
                        {
                            /* Playlist loaded OK. */
                            Intent loBroadcast = new Intent();
                            loBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Makes the loaded playlist the one later expand and save intents work
                            // on.
                            currentPlaylist = loPlaylist;
                            loBroadcast.putExtra(EXTRA_FILENAME, lsFilename);
                            loBroadcast.putExtra(EXTRA_PLAYLIST_ID, loPlaylist.id);
                            broadcastManager.sendBroadcast(loBroadcast);
                        }
                    }
                    else
                    {
                        /* Playlist not loaded. */
                        Intent loBroadcast = new Intent();
                        // Covers stale, not-found and I/O-error loads, and a loader that failed,
                        // in which case EXTRA_STATUS still reads LOADING.
                        loBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loBroadcast.putExtra(EXTRA_STATUS, status.name());
                        loBroadcast.putExtra(EXTRA_FILENAME, lsFilename);
                        broadcastManager.sendBroadcast(loBroadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(lsAction))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the same playlist for the whole expansion even if the static
                // field is replaced meanwhile.
                Playlist loCurrentPlaylist = currentPlaylist;
                
                if (loCurrentPlaylist == null)
                {
                    /* Nothing to expand. */
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                
                Playlist loExpandedPlaylist = null;
                
                String lsPlaylistId = loCurrentPlaylist.id;
                // All four ids must be supplied: getStringArray throws Resources.NotFoundException
                // for an id that does not exist, such as the default 0.
                final int lnFilesResId = poIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int lnTitlesResId = poIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int lnDescriptionsResId = poIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int lnTrackTypesResId = poIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String lsFilename = poIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING.
                final boolean lbSaveAfterExpanding = (!"".equals(lsFilename) && poIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled)
                {
                    /* Operation cancelled. */
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loCurrentPlaylist.id);
                }
                else if (loCurrentPlaylist != null)
                {
                    Resources loRes = getResources();
                    
                    if (loRes != null)
                    {
                        // The expander gets the id and name here; the remaining metadata is copied
                        // from the old playlist below, before expand runs.
                        expander = new Playlist.PlaylistExpander(loCurrentPlaylist.id, loCurrentPlaylist.name);
                        
                        if (expander != null)
                        {
                            /* Load playlist file resources. */
                            final String[] psTrackFileNames = loRes.getStringArray(lnFilesResId);
                            final String[] psTrackTitles = loRes.getStringArray(lnTitlesResId);
                            final String[] psTrackDescriptions = loRes.getStringArray(lnDescriptionsResId);
                            final String[] psTrackTypes = loRes.getStringArray(lnTrackTypesResId);
                            /* Store old playlist details into the expander. */
                            expander.description = loCurrentPlaylist.description;
                            expander.category = loCurrentPlaylist.category;
                            expander.author = loCurrentPlaylist.author;
                            expander.artwork = loCurrentPlaylist.artwork;
                            /* Expand playlist. */
                            loExpandedPlaylist = expander.expand(psTrackFileNames, psTrackTitles, psTrackDescriptions, psTrackTypes).build();
                        }
                    }
                }
    
                // Checked after the work, so a cancel that arrives during expand() is reported
                // even if a playlist was built.
                if (expander != null && expander.isCancelled())
                {
                    /* Operation cancelled. */
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, lsPlaylistId);
                }
                else if (loExpandedPlaylist != null)
                {
                    /* Playlist expanded OK. */
                    updateStatus(PlaylistStatus.EXPANDED);
                    /* Inform AudioService the current playlist has been expanded. */
                    AudioService.onPlaylistExpanded(loCurrentPlaylist);
                    
                    if (loExpandedPlaylist != null)
                    {
                        /* Playlist expanded OK. */
                        Intent loBroadcast = new Intent();
                        loBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        loBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loExpandedPlaylist;
                        loBroadcast.putExtra(EXTRA_PLAYLIST_ID, loExpandedPlaylist.id);
                        broadcastManager.sendBroadcast(loBroadcast);
                    }
                    
                    /* Check if playlist expanded should be saved automatically. */
                    if (lbSaveAfterExpanding)
                    {
                        /* Save playlist. */
                        savePlaylist(loExpandedPlaylist, lsFilename);
                    }
                }
                else
                {
                    // Reached when getResources() returned null or expansion built no playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, lsPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(lsAction))
            {
                updateStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, poIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(lsAction))
            {
                /* Cancellation is handled in onStartCommand(). */
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent poIntent, final int pnFlags, final int pnStartId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach the loader or expander of the request being handled.
        if (poIntent != null)
        {
            if (ACTION_CANCEL.equals(poIntent.getAction()))
            {
                cancelled = true;
                
                if (fileHandler != null)
                {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // any pending loader or expander.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(poIntent, pnFlags, pnStartId);
    }
}
