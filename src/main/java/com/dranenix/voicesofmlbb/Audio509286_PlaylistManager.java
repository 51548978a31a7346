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
 * Loads and saves playlists, expands playlists with track
 * details from resources, and broadcasts messages to indicate
 * progress. Messages are broadcast via the local broadcast manager.
 */
public class Audio509286_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX is also the SharedPreferences file name used by persistStatus and readStatus.
     * Changing it loses any status already persisted.
     */
    private final static String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.";
    private final static String EXTRA_PREFIX  = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
    // Actions
    private final static String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Shared preferences key of the persisted status
    private final static String PREF_STATUS = "STATUS";
    // Intent filters
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Intent extras - input
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Intent extras - output
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Default maximum age of a loaded playlist
    private final static long DAY_IN_MILLISECS = 86400000L;
    // Application state
    private static Playlist currentPlaylist;
    // Thread - state 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for the rest of this instance, so every queued LOAD or EXPAND after a
     * CANCEL reports cancellation.
     */
    private volatile boolean cancelled; // whole service
    // Thread - heavy-lifting classes
    private volatile Playlist.PlaylistLoader fileLoader;    
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /*
     * Constructors.
     */
    public Audio509286_PlaylistManager() {
        super("Audio509286_PlaylistManager");
    }
    /*
     * Factory methods.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class target sends the intent only to this service. The age extra of 0
        // overrides the one-day default applied in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio509286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }
    /*
     * Private methods.
     */
    /**
     * Loads a playlist from a file. Called on the worker thread.
     * 
     * @param filename The filename of the playlist
     * @param maxAgeMillis Maximum age in milliseconds of the playlist. If the
     * playlist is older, it is not loaded and the status becomes STALE.
     * A value of 0 disables the check.
     * @return The playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long requestTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If the loader reports cancelled or failed here, nothing is built, null is
                // returned and the status is left as the caller set it.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = requestTime - fileLoader.timestamp;
                    // With maxAgeMillis 86400000, a file stamped 90000000 ms before the request is
                    // STALE. A timestamp later than the request gives a negative age and is also
                    // STALE. With maxAgeMillis 0 neither check applies.
                    if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, which the caller sends out in the
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }    
    /**
     * Saves the playlist to a file and broadcasts the result.
     * @param playlist The playlist being saved
     * @param filename The filename of the playlist. If this parameter is null or 
     * empty then the playlist is not saved and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist is rejected like a null or empty filename, falling through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader lets onStartCommand cancel this save. onDestroy skips
            // cancelling while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An IOException also ends here, so callers receive ERROR_SAVING with the filename, which
        // may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Sets and persists the status.
     * @param status The new status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every transition is written with commit, which returns only after the write, so
        // readStatus in another component sees the latest value.
        persistStatus(PREF_STATUS, status);
    }
    /**
     * Broadcast an intent to indicate the playlist has been 
     * saved to disk. 
     * @param filename The filename
     * @see #broadcastError(String, String)
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }
    /**
     * Save status in SharedPreferences so we have it if an activity dies 
     * and is recreated.
     * @param action The preference key
     * @param status The value to persist
     * @see #readStatus(ContextWrapper)
     */
    private void persistStatus(String action, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
	        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	        if (prefsEditor != null) {
	        	// The enum name is stored and readStatus parses it with valueOf, so renaming or
	        	// removing a PlaylistStatus constant makes an old stored value throw
	        	// IllegalArgumentException.
	        	prefsEditor.putString(action, status.name());
	        	prefsEditor.commit();
	        }
        }        
    }    
    /**
     * Broadcast an intent to indicate an error.
     * @param filename The filename
     * @param playlistId The playlist ID
     * @see #broadcastPlaylistSaved(String)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at broadcast time, so callers must set the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /*
     * Getters, setters, and other static accessor methods.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Read status from SharedPreferences so we have it if an activity died 
     * and was recreated.
     * @return The persisted status value, or the default.
     * @see #persistStatus(String, PlaylistStatus)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when no status has ever been persisted.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
        	if (sharedPrefs.contains(PREF_STATUS)) {
            	String s = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            	status = PlaylistStatus.valueOf(s);
	        }
        }        
        return status;
    }
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to a running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { 
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio509286_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /*
     * Public methods.
     */
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Capture the local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy. Loading and a running or pending
        // expander are.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// All actions run one at a time on the single worker thread. CANCEL is acted on in
			// onStartCommand so it is not queued behind the work it should stop.
			final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra, playlists older than one day are treated as stale.
		        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
		        // The error broadcast carries the filename as received, null or empty.
		        if ((filename == null) || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
		        }
		        else {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // Report cancellation if the service, the loader or the expander was cancelled.
		            if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    // Broadcast an error notification so an activity knows
	                    // the playlist is not available.
	                    broadcastError(filename, null);
		            }
		            else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an intent to indicate loading has been completed
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                            
                        }
		            }
		            else { 
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
		                // when the loader built nothing.
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcastIntent);
		            }
		        }		            
		    }
		    else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            final String playlistId;
	            final int filesResId;
	            final int titlesResId;
	            final int descriptionsResId;
	            final int trackTypesResId;
	            final Resources resources;
	            final String filename;
	            Playlist playlist = null;
	            // The current playlist may not be set.
	            Playlist current = getCurrentPlaylist();
	            // Expanding works on the current playlist, so a LOAD must have succeeded first.
	            if (current != null) {
	                playlistId = current.id;
    	            // The track data is passed as string array resource IDs.
	                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save playlist to file after expanding if requested
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Do the expanding and save the updated playlist
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, current.id);
	                }
	                else if ((current != null) && ((resources = getResources()) != null)) {
                        // Assigned to the field so a CANCEL arriving during expand can cancel
                        // this expander.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
        	                String[] files = resources.getStringArray(filesResId);
        	                String[] titles = resources.getStringArray(titlesResId);
        	                String[] descriptions = resources.getStringArray(descriptionsResId);
        	                String[] trackTypes = resources.getStringArray(trackTypesResId); 
        	                // Playlist attributes
                            expander.author = current.author;
                            expander.description = current.description;
                            expander.folder = current.folder;
                            expander.category = current.category;
                            // Tracks
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();                            
                        }
	                }
		            // A cancel during expansion wins over a built playlist, and the result is
		            // discarded.
		            if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast an error notification so an activity knows
                        // the expander has been cancelled.
                        broadcastError(null, playlistId);
                    }
	                else if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                // AudioService receives the playlist as it was before expanding. The
		                // expanded one becomes current just below.
		                AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
		                    // Broadcast an intent to indicate expanding has been completed
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    setCurrentPlaylist(playlist);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                        // Saving runs after the EXPANDED broadcast, so receivers see that before
                        // SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
	                }
	                else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
		            }
	            }
	            else {
                    // Without a current playlist there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
		    }
			else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again on a valid request, or ERROR_SAVING on a null
	            // playlist or filename.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		    }
	        else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand.
	        }		    
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread even while onHandleIntent is busy, so flags and cancels
    	// take effect on in-flight work.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
		    if (fileLoader != null) {
		        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null) {
		        expander.cancel();
		    }
            // Stop self.
            stopSelf();		    
    	}
		// The CANCEL intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
