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
 * Runs load, expand, save and cancel requests for the playlist. IntentService handles queued
 * intents one at a time on a worker thread. Each step is written to SharedPreferences so
 * activities can poll it with readStatus(). Results go out through LocalBroadcastManager.
 */
public class Audio617808_PlaylistManager extends IntentService {
	
	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
	private static final String PKG = "com.dranenix.voicesofmlbb.Audio617808";
	
	/**
	 * The name of the preference set being used to keep track of this service's state.
	 */
	private static final String PREFS_NAME = PKG + ".PlaylistManager";

	/**
	 * The name of the preference key for the current status.
	 */
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * The name of the action for the intent to load a new playlist.
	 */
	static final String ACTION_LOAD = PKG + ".PlaylistManager.action.LOAD";
		
		
	/**
	 * The name of the action for the intent to expand the currently loaded playlist.
	 */
	static final String ACTION_EXPAND = PKG + ".PlaylistManager.action.EXPAND";
	

	
	/**
	 * The name of the action for the intent to save the currently loaded playlist.
	 */
	static final String ACTION_SAVE = PKG + ".PlaylistManager.action.SAVE";
		
	
	/**
	 * The name of the action for the intent to cancel processing.
	 */
	static final String ACTION_CANCEL = PKG + ".PlaylistManager.action.CANCEL";
		
	
	/**
	 * The name of the message sent when a playlist has been successfully saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = PKG + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	/**
	 * The name of the message sent when a playlist has been successfully loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PKG + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	

	
	/**
	 * The name of the message sent when a playlist has NOT been loaded (e.g., because it is too old).
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	/**
	 * The name of the message sent when a playlist has been successfully expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	

	/**
	 * The name of the message used to indicate that an error has occurred.
	 */
	static final String BROADCAST_ERROR = PKG + ".PlaylistManager.broadcast.ERROR";

	
	/**
	 * The key for the status field in the intent's bundle.
	 */
	static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	

	/**
	 * The key for the filename in the intent's bundle.
	 */
	static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	
	
	/**
	 * The key for the playlist id in the intent's bundle.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * The key for the "maximum age in milliseconds" value in the intent's bundle.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	

	/**
	 * The key for the integer resource ID used to specify a resource of filenames.
	 */
	static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

	
	/**
	 * The key for the integer resource ID used to specify a resource of titles.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

	
	/**
	 * The key for the integer resource ID used to specify a resource of descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	
	/**
	 * The key for the integer resource ID used to specify a resource of track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	/**
	 * The key to the "save after expanding" Boolean value included in the intent.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// ---------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------
	
	/**
	 * The broadcast manager used by this service to send out intents.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * The loader used by this service.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander used by this service.
	 */
	private volatile Playlist.PlaylistExpander expander;

	
	/**
	 * Flag set when all processing should halt.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * The playlist shared with the running service, if applicable.
	 */
	private static Playlist sharedPlaylist = null;
	
	// ---------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------
	
	/**
	 * Creates a new PlaylistManager instance.
	 */
	public Audio617808_PlaylistManager() {
		// The worker thread takes this name.
		super("Audio617808_PlaylistManager");
	}
	
	// ---------------------------------------------------------------------------
	// Public Methods/Functions
	// ---------------------------------------------------------------------------
	/**
	 * Returns an intent that loads the playlist from the specified file, 
	 * regardless of the playlist's age.
	 * @param c The Context.
	 * @param filename The name of the file to load.
	 * @return The intent for starting the service.
	 */
	static Intent createLoadIntent( Context c, String filename) {
		// Create/configure the intent to be used for starting the service
		Intent intent = new Intent( ACTION_LOAD, null, c, Audio617808_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename);
	    // A maximum age of 0 turns off the age check in loadPlaylist(). Without this extra,
	    // onHandleIntent() falls back to 86400000 ms (24 * 60 * 60 * 1000, one day).
	    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l);
	    return intent;
	}
	
	/**
	 * Returns an AudioPlaylist loaded from the specified file (synchronously), or 
	 * null if no playlist could be loaded.
	 * @param filename The name of the file to load.
	 * @param maxAgeInMilliseconds The maximum age of the playlist, in milliseconds; if less 
	 * 	than 1 (zero), the playlist will be loaded without regard to age.
	 * @return A Playlist instance, or null.
	 */
    private Playlist loadPlaylist( String filename, long maxAgeInMilliseconds) {
    	// Stays null when the read is cancelled, fails, is stale or throws. The caller tells these
    	// cases apart by the status set here.
    	Playlist p = null;
    	loader = new Playlist.PlaylistLoader();
    	if( loader != null) {
    		try {
    			// The age is measured from when the read began, so a slow read does not make the
    			// playlist look older.
    			long start = System.currentTimeMillis();
    			loader.load( this, filename);
    			
    			// Load the playlist only if the read was neither cancelled nor failed
    			if( (!loader.isCancelled()) && (!loader.hasFailed())) {
        			// Determine whether the playlist is fresh enough (if specified)
    				long lastModified = loader.timestamp;
    				// Example: start 100000 and lastModified 40000 give age 60000. With a maximum
    				// of 30000, the playlist is STALE.
    				long age = start - lastModified;
    				// A negative age (a modification time in the future) also counts as stale, but
    				// only when a maximum age is given.
    				if( (maxAgeInMilliseconds > 0l) && ((age < 0) || (age > maxAgeInMilliseconds))) {
        				setStatus( PlaylistStatus.STALE);
    				} else {
    					// Load the playlist
    					p = loader.read( this);
        				setStatus( PlaylistStatus.FRESH);
        				
        				// AudioService is told about FRESH loads only, never about stale or failed
        				// ones.
        				AudioService.onPlaylistLoaded( p);
    				}
    			}
    		} catch( FileNotFoundException fnfe) {
    			// p stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying this status.
    			setStatus( PlaylistStatus.NOT_FOUND);
    		} catch( IOException ioe) {
    			ioe.printStackTrace();
    			setStatus( PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return p;
    }

    /**
     * Returns the playlist status as read from SharedPreferences.
     * (Pass a reference to an Activity that is part of YOUR package.)
     * @param w A reference to an Activity in your package.
     * @return The playlist status as read from SharedPreferences.
     */
	static PlaylistStatus readStatus( ContextWrapper w) {
		// Fall back to UNKNOWN if no status has been stored
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
	    // valueOf throws IllegalArgumentException if the stored text is not the name of a
	    // PlaylistStatus constant. Renaming a constant affects values already stored.
	    if( (prefs != null) && prefs.contains( PREF_STATUS)) status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    return status;
	}

	/**
	 * Returns the preferences name for save/restore.
	 * @return The preference name for save/restore.
	 */
	public static String getPrefsName() {
		// Callers get the name with a trailing ".". It is not the exact name passed to
		// getSharedPreferences().
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets the class's public shared playlist (needed if the playlist is loaded 
	 * elsewhere (e.g., when new/empty) and therefore not reloaded by this service).
	 * @param p The playlist to set.
	 */
	static void setSharedPlaylist( Playlist p) {
		// This is a static field, so it is seen by callers and by later service instances in the
		// same process.
		sharedPlaylist = p;
	}
	
	/**
	 * Uses a playlist loader to save the specified playlist 
	 * (synchronously) to the specified file (if possible).
	 * @param p The playlist to save.
	 * @param filename The name of the file where the playlist should be saved (ignored if null or empty).
	 */
    private void savePlaylist( Playlist p, String filename) {
    	// If a valid playlist or filename was NOT specified, exit immediately
		if( (p == null) || (filename == null) || ("".equals( filename))) {
			// The file is not touched. Receivers get ERROR_SAVING in EXTRA_STATUS.
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
			return;
		}
    	// Attempt to save the playlist 
		setStatus( PlaylistStatus.SAVING);
		// The field is replaced so that onDestroy() and onStartCommand() act on this save's
		// loader. onDestroy() leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader( p);
    	if( loader == null) {
    		return;
    	}
    	try {
    		loader.save( this, filename);
    		// SAVED is stored before the broadcast, so a receiver calling readStatus() sees it.
    		setStatus( PlaylistStatus.SAVED);
    		broadcastSaved( filename);
    		return;
    	} catch( IOException ioe) {
    		ioe.printStackTrace();
    	}
    	// Notify the requester that the playlist was NOT saved successfully
    	setStatus( PlaylistStatus.ERROR_SAVING);
    	broadcastError( filename, null);
    }

	/**
	 * Sets the new status and saves it to SharedPreferences.
	 * @param status The new status to set.
	 */
	private void setStatus( PlaylistStatus status) {
		// The in-memory copy is read by broadcastError() and onDestroy(). The stored copy is read
		// by other components through readStatus().
		this.status = status;
		writeStatus( PREF_STATUS, status);
	}
	
	/**
	 * Writes a status to memory (SharedPreferences).
	 * @param key The identifying key for the pair being saved.
	 * @param status The status to save.
	 */
	private void writeStatus( String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null) {
			// Save the setting (commit so the status is stored immediately)
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null) {
				// The enum name is stored because readStatus() parses it back with valueOf.
				editor.putString( key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an "after save" message (playlist successfully saved).
	 * @param filename The name of the file that was saved.
	 */
	private void broadcastSaved( String filename) {
		// Send the intent
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED);
		// LocalBroadcastManager matches categories, so receiver filters must include
		// CATEGORY_DEFAULT to get this intent.
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast( intent);
	}
	
	
	/**
	 * Broadcasts an error message of the specified type.
	 * @param filename The name of the file to be saved/loaded, else null.
	 * @param playlistId The playlist ID of the playlist being loaded/expanded, else null.
	 */
	private void broadcastError( String filename, String playlistId) {
		// Send the intent
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		// Carries the status of the failure, so setStatus() must run before each broadcastError()
		// call.
		intent.putExtra( EXTRA_STATUS, status.name());
		if( filename != null) intent.putExtra( EXTRA_FILENAME, filename);
		if( playlistId != null) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast( intent);
	}
	
	/**
	 * Returns the public static Playlist shared with the currently running instance of the service.
	 * @return The shared playlist instance.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns true if playlist is currently being expanded.
	 * @param w A non-null reference to the current activity.
	 * @return True if playlist is currently being expanded.
	 */
	static boolean isExpanding( ContextWrapper w) {
		// Reads the last stored status, which stays in place after the service has stopped.
		return readStatus( w) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if playlist is currently being loaded or expanded.
	 * @param w A non-null reference to the current activity.
	 * @return True if playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper w) {
		PlaylistStatus status = readStatus( w);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if playlist is currently being saved or expanded.
	 * @param w A non-null reference to the current activity.
	 * @return True if playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding( ContextWrapper w) {
		PlaylistStatus status = readStatus( w);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	// ---------------------------------------------------------------------------
	// Lifecycle Methods
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast in onHandleIntent() depends on it, and onCreate() runs
		// first.
		broadcaster = LocalBroadcastManager.getInstance( this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Unless a save is in progress, halt any ongoing loader and expander work
		if( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending() == true)) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( (expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent) {
		// If the intent is valid, process it
		if( intent != null) {
			final String action = intent.getAction();
			
			// Attempt to load the specified playlist
			if( ACTION_LOAD.equals( action)) {
				setStatus( PlaylistStatus.LOADING);
				
    			// If a filename has been specified, attempt to load a playlist
				String filename = intent.getStringExtra( EXTRA_FILENAME);
			    // If the extra is absent, playlists older than one day count as stale.
			    // createLoadIntent() passes 0 to skip the check.
			    long maxAgeInMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L);
			    Playlist p = null;
	    		if( (filename != null) && (!("".equals( filename)))) {
	    			p = loadPlaylist( filename, maxAgeInMilliseconds);
	    			
	    			// If processing was cancelled, report it and stop
	    			if( cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	    				// Cancellation takes precedence over any loaded result, and sharedPlaylist
	    				// is left unchanged.
	    				setStatus( PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError( filename, null);
	    				return;
	    			}

	    			// If the playlist loaded successfully, notify the requester
	    			if( p != null) {
		    			if( p != null) {
		    				Intent resIntent = new Intent();
		    				resIntent.setAction( BROADCAST_PLAYLIST_LOADED);
		    				resIntent.addCategory( Intent.CATEGORY_DEFAULT);
		    				// Replaced before the broadcast so that receivers calling
		    				// getSharedPlaylist() get the new playlist.
		    				sharedPlaylist = p;
		    				resIntent.putExtra( EXTRA_FILENAME, filename);
		    				resIntent.putExtra( EXTRA_PLAYLIST_ID, p.id);
		    				broadcaster.sendBroadcast( resIntent);
		    			}
	    			} else {
			    		// Notify the requester that the playlist was NOT loaded successfully
			    		Intent resIntent = new Intent();
			    		resIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
			    		resIntent.addCategory( Intent.CATEGORY_DEFAULT);
			    		// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set in
			    		// loadPlaylist().
			    		resIntent.putExtra( EXTRA_STATUS, status.name());
			    		resIntent.putExtra( EXTRA_FILENAME, filename);
			    		broadcaster.sendBroadcast( resIntent);
	    			}
	    		} else {
	    			setStatus( PlaylistStatus.ERROR_LOADING);
	    			broadcastError( filename, null);
	    		}
			} else if( ACTION_EXPAND.equals( action)) {
				setStatus( PlaylistStatus.EXPANDING);
				
				// Extract the shared playlist for expansion
	    		Playlist p = sharedPlaylist;
	    		if( p == null) {
	    			setStatus( PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError( null, null);
	    			return;
	    		}
	    		Resources res = null;
	    		String playlistId = p.id;
	    		// A missing extra gives 0, which is not a valid resource ID, so getStringArray()
	    		// would throw Resources.NotFoundException.
	    		int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra( EXTRA_FILENAME);
	    		// A null filename passes this check. savePlaylist() then reports ERROR_SAVING.
	    		boolean saveAfterExpanding = (!("".equals( filename))) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
	    		Playlist newPlaylist = null;
	    		if( cancelled) {
    				setStatus( PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError( null, p.id);
	    		} else if( (p == null) || ((res = getResources()) == null) || ((expander = new Playlist.PlaylistExpander( p.id, p.name)) == null)) {
	    			newPlaylist = null;
	    		} else {
	    			// Attempt to expand the original (sharedPlaylist) and write the expanded version
		    		String[] files = res.getStringArray( filesResId);
		    		String[] titles = res.getStringArray( titlesResId);
		    		String[] descriptions = res.getStringArray( descriptionsResId);
		    		String[] trackTypes = res.getStringArray( trackTypesResId);
	    			// The expanded playlist keeps the original's metadata.
	    			expander.description = p.description;
    				expander.category = p.category;
    				expander.author = p.author;
    				expander.artwork = p.artwork;
	    			newPlaylist = expander.expand( files, titles, descriptions, trackTypes).build();
	    		}
	    		
    			// If the expansion was cancelled, report it and stop
    			if( (expander != null) && (expander.isCancelled())) {
    				setStatus( PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError( null, playlistId);
    				return;
    			}

    			// Depending on whether the expansion has failed, broadcast the appropriate response ("error_expanding" or "expanded")
    			if( newPlaylist == null) {
    				setStatus( PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError( null, playlistId);
	    			return;
	    		}
    			setStatus( PlaylistStatus.EXPANDED);
    			// Called with the original playlist, before sharedPlaylist is replaced.
    			AudioService.onPlaylistExpanded( p);

    			// Notify the requesting activity that the expansion completed successfully
	    		if( newPlaylist != null) {
    				Intent resIntent = new Intent();
    				resIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
    				resIntent.addCategory( Intent.CATEGORY_DEFAULT);
    				// Replaced before the broadcast so that receivers see the expanded playlist.
    				sharedPlaylist = newPlaylist;
    				resIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
    				broadcaster.sendBroadcast( resIntent);
	    		}
	    		
	    		// If save after expanding was requested, save the file here
	    		if( saveAfterExpanding) savePlaylist( newPlaylist, filename);
			} else if( ACTION_SAVE.equals( action)) {
				setStatus( PlaylistStatus.SAVING);
				
		    	// If the playlist was unloaded or the filename is invalid, the save reports an error
		    	savePlaylist( sharedPlaylist, intent.getStringExtra( EXTRA_FILENAME));
			} else if( ACTION_CANCEL.equals( action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as startService() is called, while onHandleIntent() may
	 * still be busy on the worker thread.
	 */
	@Override
	// Handles cancel requests as soon as they arrive, before queued intents are processed
	public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals( intent.getAction())) {
			// Never reset within this instance. It is volatile because it is written here and read
			// on the worker thread.
			cancelled = true;
			// Sets the state directly so that loader.isCancelled() reports the cancellation to
			// onHandleIntent().
			if( loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null) expander.cancel();
			// Stopping the service leads to onDestroy(). The cancel intent is still queued through
			// super and is ignored by onHandleIntent().
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
