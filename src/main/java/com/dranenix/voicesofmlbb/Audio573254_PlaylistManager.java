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
 * IntentService that loads, expands and saves one playlist per request on its worker thread. It
 * reports results through local broadcasts and stores its status in shared preferences so other
 * components can read it.
 */
public class Audio573254_PlaylistManager extends IntentService {
	/**
	 * Full action names are this prefix plus "action." or "broadcast.". For example, LOAD_ACTION
	 * is the prefix followed by "action.LOAD".
	 */
	static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.";
	// Extras use their own prefix, without the "Audio573254" part.
	static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";
	
	static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	
	static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * Written on the worker thread and read from onStartCommand() and onDestroy() on the main
	 * thread, hence volatile, like the loader and expander below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Static, so the playlist outlives a service instance and is shared through
	 * getCurrentPlaylist() and setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread by a CANCEL intent and checked on the worker thread between steps.
	 */
	private volatile boolean cancelRequested = false;
	
	/**
	 * Creates a new intent to load the playlist from the specified file.
	 * 
	 * @param context The Context within which the intent will be sent.
	 * @param filename The playlist file name.
	 * 
	 * @return The new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio573254_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the age check in loadPlaylist(), so a file of any age is
		// accepted. Without this extra, onHandleIntent() uses a default of 86400000 ms.
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Constructor names the worker thread of the service.
	 */
	public Audio573254_PlaylistManager() {
		super("Audio573254_PlaylistManager");
	}
	
	/**
	 * The name prefix for the actions of this service.
	 * Add "action." or "broadcast." to the prefix to achieve the full action name.
	 * 
	 * @return The name prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, the file is missing or unreadable, or it is
	 * too old. Status is set to STALE, NOT_FOUND or ERROR_LOADING accordingly.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return result;
		}
		try {
			// Taken before loading, so the age is measured from when the request started.
			long currTime = System.currentTimeMillis();
			loader.load(this, filename);
			// Nothing to return if loading was cancelled or failed.
			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}
			long fileAge =  currTime - loader.timestamp; 
			// With maxAgeMillis 3600000, a timestamp 7200000 ms before currTime is STALE. A
			// timestamp later than currTime gives a negative age and is rejected too.
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
				// The loaded playlist is too old. Don't use it.
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService learns of the playlist before the PLAYLIST_LOADED broadcast goes
				// out.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads the status of the PlaylistManager from the shared preferences.
	 * 
	 * @return The current playlist status.
	 * @param contextWrapper The Context within which the reading will occur.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN until a status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in saveStatus(), or only UNKNOWN is ever read.
        SharedPreferences prefs = 
        		contextWrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager",
        												Context.MODE_PRIVATE);
		if ( (null != prefs) && prefs.contains("STATUS") ) {
			// The stored name must be a PlaylistStatus constant, since valueOf() throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = false;
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = false;
		if ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = false;
		if ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ) {
			result = true;
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		// Persist the status so that readStatus() can read it.
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = 
				getSharedPreferences("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager",
												Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
	        	editor.putString(key, status.name());
	        	// commit() writes synchronously, so the new status is stored before the worker
	        	// moves on.
	        	editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// creating a loader.
		if ( (null == p) || (null == filename) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field so a CANCEL reaches this save's loader. onDestroy() leaves it
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (null != loader) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before, so setStatus() must precede every broadcastError()
		// call.
		i.putExtra(STATUS_EXTRA, status.name());
		if (null != filename) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (null != id) {
			i.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		broadcaster.sendBroadcast(i);
	}
	
    /**
     * onCreate is lifecycle method called once, when an instance of the Service’s
     * class is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * onDestroy is the final lifecycle callback method invoked on an IntentService.
     */
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING) {
    		if (null != loader) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			// Switch the state of the loader to CANCELLED
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
    		}
    	}
    	if (null != expander) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
        
    	super.onDestroy();
    }
    
    /**
     * onHandleIntent is a callback that's automatically launched 
     * by IntentService when an intent should be processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
    	if (null == intent) {
    		return;
    	}
        final String action = intent.getAction();
        
        if (LOAD_ACTION.equals(action)) {
        	// Set first so isLoadingOrExpanding() is true for the whole load.
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String filename = intent.getStringExtra(FILENAME_EXTRA);
        	// Default max age is one day (24 hours times 60 minutes times 60 seconds times 1000 milliseconds = 86400 secs)
        	final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
        	
        	if (null == filename || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
        	}
        	
        	Playlist result = loadPlaylist(filename, maxAge);
            
            // A cancel during loading overrides any result. A cancelled expander left over from an
            // earlier expand also counts.
            if (cancelRequested
            		|| (null != loader && loader.isCancelled()) 
            		|| (null != expander && expander.isCancelled()) ) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            if (null != result) {
	            // Broadcast an intent with the result
	            if (null != result) {
	            	Intent localIntent = new Intent();
	            	localIntent.setAction(PLAYLIST_LOADED_ACTION);
	            	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Replaced before broadcasting so receivers calling getCurrentPlaylist() get
	            	// the new playlist.
	            	currentPlaylist = result;
	            	localIntent.putExtra(FILENAME_EXTRA, filename);
	                localIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
	                broadcaster.sendBroadcast(localIntent);
	            }
            } else {
            	// Broadcast an intent with the status
            	Intent i = new Intent();
            	i.setAction(PLAYLIST_NOT_LOADED_ACTION);
            	i.addCategory(Intent.CATEGORY_DEFAULT);
            	// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            	i.putExtra(STATUS_EXTRA, status.name());
            	i.putExtra(FILENAME_EXTRA, filename);
            	broadcaster.sendBroadcast(i);
            }
        } else if (EXPAND_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist p = currentPlaylist;
        	Playlist result = null;
        	if (null != p) {
        		String id = p.id;
            	// Every id must be supplied. getStringArray() throws Resources.NotFoundException
            	// for an unknown id such as the default 0.
            	int filesResIdentifier = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            	int titlesResIdentifier = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            	int descriptionsResIdentifier = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            	int trackTypesResIdentifier = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            	String filename = intent.getStringExtra(FILENAME_EXTRA);
            	
            	boolean saveAfterExpanding = false;
            	// An empty filename disables saving. A null filename keeps the extra, and
            	// savePlaylist() then reports ERROR_SAVING.
            	if (!"".equals(filename)) {
            		saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            	}
            	
            	if (cancelRequested) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p.id);
        		} else if (null != p) {
        			Resources resources = this.getResources();
	            	if (null != resources) {
	            		
	            		// A new expander per request, kept in the field so CANCEL reaches the one
	            		// running now.
	            		expander = new Playlist.PlaylistExpander(p.id, p.name);
	            		
	            		if (null != expander) {
		            		final String[] filenames = resources.getStringArray(filesResIdentifier);
		    	    		final String[] titles = resources.getStringArray(titlesResIdentifier);
		    	    		final String[] descriptions = resources.getStringArray(descriptionsResIdentifier);
		    	    		final String[] trackTypes = resources.getStringArray(trackTypesResIdentifier);
		    	    		
		    	    		// Copy the properties of the current Playlist to the expanded one
		    	    		expander.author = p.author;
		    	    		expander.artwork = p.artwork;
		    	    		expander.description = p.description;
		    	    		expander.version = p.version;
		    	    		
		    	    		result = expander.expand(filenames, titles, descriptions, trackTypes).build();
	            		}
	            	}
        		}
        		
        		// The expander may have been cancelled while expanding.
        		if (null != expander && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, id);
        			return;
        		}
            	
        		if (null != result) {
        			setStatus(PlaylistStatus.EXPANDED);
        			
    				// AudioService is given the playlist as it was before expanding, not the
    				// result.
    				AudioService.onPlaylistExpanded(p);
    				
    				if (null != result) {
    	            	Intent localIntent = new Intent();
    	            	localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
    	            	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            	currentPlaylist = result;
    	                localIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
    	                broadcaster.sendBroadcast(localIntent);
    	            }
    				
    				// Runs after the EXPANDED broadcast, so status then moves to SAVING and on to
    				// SAVED or ERROR_SAVING.
    				if (saveAfterExpanding) {
    					savePlaylist(result,filename);
    				}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, id);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
        	}
        } else if (SAVE_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(FILENAME_EXTRA);
        	
        	savePlaylist(currentPlaylist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
        	// Cancelling is handled in onStartCommand().
        }
   }
    
    /**
     * The system calls this method each time a client explicitly starts the service
     * by calling {@link android.content.Context#startService}, providing the arguments 
     * it supplied and a unique integer token representing the start request. Do not
     * call this method directly.
     * 
     * In our implementation, this is where we intercept the cancel calls,
     * stop the current playlist load or expand and call
     * {@link android.app.Service#stopSelf}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (null != intent) {
			final String action = intent.getAction();
			// CANCEL must be caught here on the main thread. onHandleIntent() runs queued intents
			// one at a time, so there it would arrive only after the request it should stop.
			if (CANCEL_ACTION.equals(action)) {
				// Set a flag here, for checking between major steps
				cancelRequested = true;
				
				// Tell the active load or expand request to stop
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stops the service. onDestroy() then cancels any still running loader or
				// expander, and queued requests are dropped.
				stopSelf();
			}
    	}
    	// Queues every intent for onHandleIntent(), including CANCEL, which does nothing there.
    	return super.onStartCommand(intent, flags, startId);
    }
}
