/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a status for each step both in a field and in SharedPreferences, so other components
 * can query it through readStatus and the is* helpers. A load reads a file through a
 * PlaylistLoader, checks its age and broadcasts whether it loaded. An expand rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander and can go on to save it. A
 * save writes the current playlist to a file. The static currentPlaylist links these steps: load
 * sets it, expand reads and replaces it, and save writes it. Cancel requests are caught in
 * onStartCommand before they are queued, so they can reach a task that is already running.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio269620_PlaylistManager extends IntentService {
	
	// Name of the SharedPreferences file holding the service status
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269620.PlaylistManager";
	
	// Key for the service status in SharedPreferences
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Time, in  milliseconds, after which a playlist is considered stale and must be reloaded.
	// Default value is 1440 minutes (1 day). 
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000;
	
	// Actions
	private static final String ACTION_PREFIX =
			"com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.";
	/**
	 * Load, expand and save are dispatched in onHandleIntent; the cancel action is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Results are sent only through LocalBroadcastManager, and each carries CATEGORY_DEFAULT, so
	 * they reach receivers inside this process only.
	 */
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_PREFIX =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Read only when the filename extra is not empty; otherwise autoSave stays false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, the one-day default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
			
	// Extras for the PlaylistExpander
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Static, so it outlives each short-lived service instance within the process; successful
     * loads and expands replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    // Last status set by this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Keeps track of whether cancellation was requested
    private volatile boolean cancelled;

    // Objects used to load and expand playlists, to handle their cancellation
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate; every broadcast method depends on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Audio269620_PlaylistManager() {
        super("Audio269620_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service with a max age of 0, so a playlist loaded through
     * it is never treated as stale, whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio269620_PlaylistManager.class);
    	intent.putExtra(
    			Audio269620_PlaylistManager.EXTRA_FILENAME,
    			filename);     	
     	intent.putExtra(Audio269620_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    }

    /**
     * Returns null when the loader reports cancellation or failure, when the file is stale,
     * missing or unreadable; each of these except cancellation and failure also sets a status, and
     * those two leave it at LOADING. Example: with a one-day limit, a file stamped two days
     * earlier has an age of 172800000 ms, which is over 86400000, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        // The time is taken before loading, so the time the load itself takes is not counted in
        // the file's age.
        try {
        	// Record the current time
    		long currentTimeMillis = System.currentTimeMillis();
    		// Load the playlist file.
            playlistLoader.load(this, filename);
        	// Stop if loading was cancelled or failed
        	if (playlistLoader.isCancelled()
        			|| playlistLoader.hasFailed()) {
                return null;
            }
            Playlist playlist = null;
            // Get age of loaded playlist
            long loadedPlaylistAgeMillis = currentTimeMillis - playlistLoader.timestamp;
            // A zero or negative limit accepts any age; with a positive limit, a negative age (a
            // timestamp later than the current time) counts as stale.
            if (maxAgeMilliseconds <= 0
            		|| (loadedPlaylistAgeMillis >= 0
            			&& loadedPlaylistAgeMillis <= maxAgeMilliseconds)) {
            	// Parse the loaded playlist
            	playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
            	// AudioService is told before onHandleIntent sends the loaded broadcast.
            	AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Keeps the field, used in broadcast extras, in step with the stored copy that other
     * components read.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref(PREFS_KEY_STATUS, status);
    }
    
	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				Audio269620_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		// Stored by enum constant name, which readStatus turns back into a constant with valueOf.
		editor.putString(prefKey, status.name());
		// commit writes synchronously on the worker thread, so the new status is stored before the
		// next step runs.
		editor.commit();
	}
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Audio269620_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains(PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(
					PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the stored status rather than the instance field, so it works from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	if (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	if (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is cancelled by setting the loader state directly, but not while
     * status is SAVING, because savePlaylist reuses playlistLoader for writing and that write must
     * finish.
     */
    @Override 
    public void onDestroy() {
    	// Cancel any running load task, except a playlist save task
    	if (status != PlaylistStatus.SAVING
    			&& playlistLoader != null
    			&& (playlistLoader.isRunning()
    					|| playlistLoader.isPending())) {
    		// Mark it cancelled
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null
    			&& (playlistExpander.isRunning()
    					|| playlistExpander.isPending())) {
    		// Cancel it
    		playlistExpander.cancel(); 
    	}

    	super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before any file is touched. Otherwise playlistLoader is replaced by one that wraps the
     * playlist, and the SAVING status exempts it from cancellation in onDestroy.
     */
    private void savePlaylist(Playlist playlist, String filenameString) {
		if (playlist == null
				|| filenameString == null
				|| "".equals(filenameString)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so the status must be set before this call.
			broadcastError(filenameString, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filenameString);
			setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filenameString);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameString, null);
		}
    }

    /**
     * The current status name goes in as the failure reason; the filename and playlist ID are
     * added only when they are non-null.
     */
    private void broadcastError(String filenameString, String playlistIdString) {
    	Intent intent = new Intent();
    	intent.setAction(Audio269620_PlaylistManager.BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(Audio269620_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filenameString != null) {
    		intent.putExtra(
    				Audio269620_PlaylistManager.EXTRA_FILENAME,
    				filenameString);
    	}
    	if (playlistIdString != null) {
    		intent.putExtra(
    				Audio269620_PlaylistManager.EXTRA_PLAYLIST_ID,
    				playlistIdString);
    	}
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filenameString) {
    	Intent intent = new Intent();
    	intent.setAction(Audio269620_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(
    			Audio269620_PlaylistManager.EXTRA_FILENAME,
    			filenameString);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the worker thread, one queued intent at a time, so load, expand and save never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
        	// as soon as handling starts.
        	setStatus(PlaylistStatus.LOADING);
        	// Get filenameString
            final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
            // Get maximum age of playlist, in milliseconds
            final long maxAgeMilliseconds = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS,
            		DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if (filenameString == null
					|| "".equals(filenameString)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameString, null);
				return;
			}
            // Load the playlist
            Playlist playlist = loadPlaylist(filenameString, maxAgeMilliseconds);
            // Checked after loadPlaylist returns because onStartCommand can set these flags on the
            // main thread while the load runs; a cancellation wins over any result that was
            // loaded.
            if (cancelled
            		|| (playlistLoader != null
            				&& playlistLoader.isCancelled())
					|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameString, null);
                return;
            }
            if (playlist != null) {
                // Announce success
                if (playlist != null) {
                	// Broadcast an Intent informing listeners that a new playlist is loaded
                	Intent bcastIntent = new Intent();
                	bcastIntent.setAction(Audio269620_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Store the new playlist
                	currentPlaylist = playlist;
                	// Include the filename of the new playlist
                	bcastIntent.putExtra(
                			Audio269620_PlaylistManager.EXTRA_FILENAME,
                			filenameString);
                	// Include the ID of the new playlist
                	bcastIntent.putExtra(
                			Audio269620_PlaylistManager.EXTRA_PLAYLIST_ID,
                			playlist.id);
                	// Send the broadcast
                	broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
            	// A playlist could not be loaded
            	// Broadcast an Intent informing listeners
            	Intent bcastIntent = new Intent();
            	// The status extra tells the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
            	// LOADING when the loader failed without throwing.
            	bcastIntent.setAction(Audio269620_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include the status reason for failure
                bcastIntent.putExtra(
                		Audio269620_PlaylistManager.EXTRA_STATUS,
                		status.name());
                // Include the filename of the playlist that was intended to load
                bcastIntent.putExtra(
                		Audio269620_PlaylistManager.EXTRA_FILENAME,
                		filenameString);
                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	// Expansion works on the shared current playlist, so a load must have succeeded
        	// earlier in the process; otherwise the else branch reports ERROR_EXPANDING.
        	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String expandedPlaylistId = null;
            String filenameString = null;
            boolean autoSave = false;

			if (playlist != null) {
				expandedPlaylistId = playlist.id;
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
				filenameString = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; if autoSave is then true, savePlaylist
				// rejects it with ERROR_SAVING after the expand succeeds.
				if (!"".equals(filenameString)) {
					autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					expandedPlaylist = null;
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Expand it using the string array resources
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							// The four arrays are passed together, and build returns the new
							// playlist that replaces currentPlaylist below.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancel sent from onStartCommand during expand is detected here, after expand
			// returns, and the result is then discarded.
			if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
	            return;
			}
			if (expandedPlaylist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            // Announce success
	            AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					// Broadcast an Intent that a playlist has been expanded
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(Audio269620_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Store the expanded playlist
					currentPlaylist = expandedPlaylist;
					// Include the ID of the expanded playlist so that listeners can tell if their
					// playlist has been expanded or not
					bcastIntent.putExtra(
							Audio269620_PlaylistManager.EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				// The save runs after the expanded broadcast, so the status goes from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (autoSave) {
					// If requested, save the playlist automatically, if the filenameString is
					// not empty and playlist is not null.
					savePlaylist(expandedPlaylist, filenameString);
				}
			} else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// Set here and again inside savePlaylist; when the save input is rejected, it is
        	// replaced by ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
			);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent still goes to super, and onHandleIntent ignores it when
     * its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	    	if (playlistExpander != null) {
    	    		playlistExpander.cancel();
    	    	}
    			// Stopping the service leads to onDestroy, which repeats the cancellation checks
    			// on any loader or expander still running or pending.
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
