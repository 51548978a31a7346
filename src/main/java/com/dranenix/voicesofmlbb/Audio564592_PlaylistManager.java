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
 * Playlist lifecycle management.
 * 
 * Can be used to load a saved playlist, expand a raw playlist and/or save the playlist to disk. 
 * These operations can be performed in sequence by chaining multiple requests together. In another 
 * context, a single asynchronous request can be submitted for each operation and the results broadcast 
 * on completion.
 */
public class Audio564592_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names start with this prefix. The literal action strings compared
	 * in onStartCommand and onHandleIntent must stay equal to prefix + "action.X".
	 */
	public static String getActionPrefix()  { return "com.dranenix.voicesofmlbb.Audio564592.PlaylistManager."; }
	
	/* Loads a playlist from internal storage. */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/* Expands a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/* Current playlist. */
	private static Playlist currentPlaylist;
	
	/* Status of the Playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Set when a cancel request is received. */
	private volatile boolean cancelled;
	
	/* Broadcast manager for sending to status of background operations to the app. */
    private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Constructs an Intent to load a playlist. 
	 * @param context Context of the caller.
	 * @param filename Name of the playlist file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio564592_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 turns the age check off in loadPlaylist, so a saved playlist of any age is
		// accepted.
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	public Audio564592_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio564592_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here rather than in the constructor because the service has no usable Context
		// until onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Must do these if we're in the middle of the loading, expanding or saving. */
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			if(playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
	    	final String action = intent.getAction();
	        
			// CANCEL is handled here, on the main thread, so it takes effect while a LOAD or
			// EXPAND is still running on the worker thread.
			if("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.CANCEL".equals(action)) {
				// Once set, this stays set for the rest of this service instance.
				cancelled = true;
			    
	        	/* Cancel any running worker threads. */
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				/* Bye bye! */
				stopSelf();
	        }
		}
		
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
	    	final String action = intent.getAction();
	    	
	        if("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.LOAD".equals(action)) {
	        	String filename;
	        	long maxAgeMillis;
	        	
	        	setStatus(PlaylistStatus.LOADING);
	            
	            filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
	            // If the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
	            // which fits in an int.
	            maxAgeMillis = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	            		/* If no extra is present, use 24 hours as default */
						(24 * 60 * 60 * 1000));
	            
	            // Null or empty filename: ERROR_LOADING is broadcast. A null name is left out of
	            // the broadcast; an empty one is sent as "".
	            if(filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	
	            	broadcastError(filename, null);
	            	return;
	            }
	            
	            Playlist result = loadPlaylist(filename, maxAgeMillis);
	            
	            // Cancellation wins over a result that was loaded.
	            if(cancelled || 
	        	  (playlistStore != null && playlistStore.isCancelled()) ||
	        	  (expander != null && expander.isCancelled())) {
	            	/* Either the cancel flag is set or one of the worker threads is cancelled. */
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			
	    			broadcastError(filename, null);
	            }
	            else if(result != null) {
	            	broadcastLoaded(result, filename);
	            }
	            else {
	            	final Intent notifyIntent = new Intent();
	    			notifyIntent.setAction(getActionPrefix() + 
	    					"broadcast.PLAYLIST_NOT_LOADED");
	    			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    	    	// Carries NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing
	    	    	// was loaded.
	    	    	notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
	    	    	notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
	    			
	    			broadcastManager.sendBroadcast(notifyIntent);
	            }
	        }
	        else if("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.EXPAND".equals(action)) {
	        	Playlist current;
	        	Playlist result;
	        	String filename;
	        	int resids[] = new int[4];
	        	boolean save;
	        	
	        	setStatus(PlaylistStatus.EXPANDING);

	        	result = null;
	        	current = currentPlaylist;
	        	if(current == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		
	        		broadcastError(null, null);
	        		return;
	        	}
	            
	        	// Taken before expanding, because broadcastExpanded replaces currentPlaylist with
	        	// the result.
	        	final String playlistId = current.id;
	            
	            // All four ids must name string-array resources. The default 0 is not a valid
	            // resource id, and getStringArray throws for it.
	            resids[0] = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
	            resids[1] = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
	            resids[2] = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            resids[3] = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
	            save = false;
	            // Saving is opt-in. An empty filename turns it off.
	            if(!"".equals(filename) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
	            	save = true;
	            }
	            
	            /* Note the cancelled flag is only checked on entry, i.e., before the expansion is performed. */
	            if(!cancelled) {
	            	if(current != null) {
	            		final Resources resources = getResources();
	            		if(resources != null) {
	    		            expander = new Playlist.PlaylistExpander(current.id, current.name);
	    		            if(expander != null) {
	    		            	final String fileResources[] = resources.getStringArray(resids[0]);
	    		                final String titleResources[] = resources.getStringArray(resids[1]);
	    		                final String descriptionResources[] = resources.getStringArray(resids[2]);
	    		                final String trackTypeResources[] = resources.getStringArray(resids[3]);

	    		                /* Copy the playlist's metadata to the Expander. */
	    				        expander.description = current.description;
	    				        expander.category = current.category;
	    				        expander.author = current.author;
	    				        expander.artwork = current.artwork;
	    		                
	    		                /* Start expanding. */
	    		                result = expander.expand(fileResources, titleResources, 
	    		                		descriptionResources, trackTypeResources).build();
	    		            }
	            		}
	            	}
	            }
	            else {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	
	            	broadcastError(null, current.id);
	            	result = null;
	            }
	            
	            if(expander != null && expander.isCancelled()) {
	            	/* The expander was cancelled. */
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	
	            	broadcastError(null, playlistId);
	            }
	            else if(result != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
	            	// Gets the source playlist. broadcastExpanded then makes the result current.
	            	AudioService.onPlaylistExpanded(current);
	            	
	    			broadcastExpanded(result);
	    			
	    			// Only a successful expansion is saved, and it is the expanded result that
	    			// gets written.
	    			if(save) {
	    				savePlaylist(result, filename);
	    			}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			
	    			broadcastError(null, playlistId);
	            }
	        }
	        else if("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever is current. No current playlist, or a missing filename, gives
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
	        	
	        }
	        else if("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.CANCEL".equals(action)) {
	        	/* Handled in onStartCommand. */
	        }
	    }
	}
	
	/**
	 * @param filename Name of the playlist file, without the path.
	 * @param maxAgeMillis Maximum age in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result;
		
		result = null;
		// Replaces any earlier store, so onDestroy and CANCEL act on this read.
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// Taken before reading, so the time spent reading does not add to the age.
				final long currentTime = System.currentTimeMillis();
				
	        	playlistStore.load(this, filename);
	            if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
	            	final long ageMillis = currentTime - playlistStore.timestamp;
	            	
	            	// A negative age (timestamp later than now) counts as stale. Example: with max
	            	// 86,400,000, a file saved 25 hours ago has age 90,000,000 and is STALE.
	            	if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	                	result = playlistStore.read(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	
	                	AudioService.onPlaylistLoaded(result);
	            	}
	            	else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            } 
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error;
		
		error = false;
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
        	
			// Replaces the store used for loading. onDestroy skips interrupting it while the
			// status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		else {
			error = true;
		}
		
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			/* Broadcast the results of the loaded playlist. */
			final Intent notifyIntent = new Intent();
			notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Static, so the playlist outlives this service instance and is what
			// getCurrentPlaylist returns.
			currentPlaylist = playlist;

    		notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
    		notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			/* Broadcast the results of the expanded playlist. */
			final Intent notifyIntent = new Intent();
			notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			
    		notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_SAVED");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	/**
	 * A null filename or id is left out of the intent. STATUS is the status set just before this
	 * call.
	 */
	private void broadcastError(String filename, String playlistId) {
    	/* Broadcast the error. We don't differentiate errors. */
    	final Intent notifyIntent = new Intent();
		notifyIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null) {
    		notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistId != null) {
    		notifyIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The in-memory status is what broadcasts report; the preference copy is for other
		// components.
		this.status = status;
		
		/* Transfer the status to shared preferences so that it can be read from other components. */
		writeStatusPreference("STATUS", status);
	}

	/**
	 * Writes a status to a preference key.
	 * @param key Key of the value.
	 * @param value Value to write.
	 */
	private void writeStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences preferenceStore;
    	SharedPreferences.Editor preferenceEditor;
		
	   	preferenceStore = getSharedPreferences("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager", 
	   			Context.MODE_PRIVATE);
		if(preferenceStore != null) {
			preferenceEditor = preferenceStore.edit();
			if(preferenceEditor != null) {
				preferenceEditor.putString(key, value.name());
				
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * Reads status from a preference key.
	 * @param service Service that has access to preferences.
	 * @return PlaylistStatus state at time of access.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus status;
		SharedPreferences preferenceStore;
		
		status = PlaylistStatus.UNKNOWN;
		preferenceStore = service.getSharedPreferences(
				"com.dranenix.voicesofmlbb.Audio564592.PlaylistManager", Context.MODE_PRIVATE);
		if(preferenceStore != null && preferenceStore.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name; valueOf throws otherwise.
			// A missing key gives UNKNOWN.
			status = PlaylistStatus.valueOf(preferenceStore.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		/* Sets the current playlist without broadcasting. */
    	currentPlaylist = playlist;
	}
	
	/**
	 * Returns true if status is currently loading or expanding.
	 * Note: this reads the status from preferences which are updated each time the status changes.
	 * @param service Service needed for the context of the request.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		// Reflects the last status written, which persists after the service has stopped.
		final PlaylistStatus status = readStatus(service);
		
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status is currently saving or expanding. This can be used to identify whether 
	 * a playlist is saving or expanding.
	 * Note: this reads the status from preferences which are updated each time the status changes.
	 * @param service Service needed for the context of the request.
	 */
	static boolean isSavingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status = readStatus(service);
		
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if status is expanding.
	 * Note: this reads the status from preferences which are updated each time the status changes.
	 * @param service Service needed for the context of the request.
	 */
	static boolean isExpanding(ContextWrapper service) {
		final PlaylistStatus status = readStatus(service);
		
		return status == PlaylistStatus.EXPANDING;
	}
}
