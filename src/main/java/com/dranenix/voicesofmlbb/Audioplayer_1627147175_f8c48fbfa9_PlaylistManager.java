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
 * A Service that loads, expands, and saves Playlists in a background thread.
 * Service is controlled from activities using Intents with the following Actions:
 * ACTION_LOAD    Loads a Playlist from a file. The service sends broadcasts with results.
 *                This action can be canceled by starting the service with a CANCEL action.
 * ACTION_EXPAND  Expands the current Playlist by getting info from track arrays stored in resources and,
 *                if requested, saving the updated Playlist to disk. Sends a broadcast upon completion.
 *                Can be canceled with a CANCEL action. If this is done the expanded Playlist will not be available.
 * ACTION_SAVE    Saves the current Playlist to a file. Sends a broadcast upon completion.
 * ACTION_CANCEL  Cancels any loading or expanding and stops the service.
 * The current status is kept in a preferences file.
 */
public class Audioplayer_1627147175_f8c48fbfa9_PlaylistManager extends IntentService {
	
	/**
	 * This is a compile-time constant, so getActionPrefix() sees its value while ACTION_PREFIX is
	 * being initialised. If it stops being a constant, it must stay declared above ACTION_PREFIX,
	 * or the prefix will contain "null".
	 */
	private static final String ACTION_BASE_NAME = "PlaylistManager";
	private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a prefix without the Audioplayer segment, so receivers must use these keys rather
     * than ones built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS_LABEL = "STATUS";
 
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent and the
     * main thread reads them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static so the playlist outlives the service, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;  // holds last playlist loaded or expanded
	
	
	public Audioplayer_1627147175_f8c48fbfa9_PlaylistManager() {
		super("Audioplayer_1627147175_f8c48fbfa9_PlaylistManager");
	}
	
	
    /**
     * Example result:
     * "com.dranenix.voicesofmlbb.Audioplayer_1627147175_f8c48fbfa9.PlaylistManager.", with a
     * trailing dot.
     */
    public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audioplayer_1627147175_f8c48fbfa9." + ACTION_BASE_NAME + ".";
	}

	
    
        @Override
    public void onCreate() {
		super.onCreate();
		
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

        @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or an expand is cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    
    /**
     * Creates an Intent to load a playlist in a background thread.
     * The loaded playlist is never marked as STALE.
     *
     * @param context the context
     * @param filename Name of file to load
     * @return Intent that can be sent to startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627147175_f8c48fbfa9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


	/**
	 * Loads a playlist from the given file. Returns null if the playlist is stale, not found,
	 * could not be loaded or loading was canceled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loaded = null;
    	// The loader is stored in the field before open() so a CANCEL arriving on the main thread
    	// can flag it mid-load.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				// Loader was canceled or failed
    			} else {
    				long loadTime = loader.timestamp;
    				// Example: with currentTime 1,000,000 and timestamp 400,000, the age is
    				// 600,000 ms, which is stale under the default 86,400,000 limit only if it
    				// exceeds that limit.
    				long playlistAge = currentTime - loadTime;
    				// A max age of zero or less skips this check, and a negative age means the
    				// stored timestamp is later than now.
    				if (maxAgeInMillisecs > 0
    						&& (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
    					// playlist from the future or older than the maximum age is stale
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					loaded = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					// The audio service is told only about fresh playlists; stale, missing or
    					// failed loads return null without telling it.
    					AudioService.onPlaylistLoaded(loaded);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loaded;
    }

	
	// save specified playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input writes no file; it only sets ERROR_SAVING and sends an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader makes a later cancel target this save, though onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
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
	}
	

	/**
	 * Sets status and saves it to the preferences file
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit() writes synchronously, so readStatus() in another component sees each transition
		// at once.
		saveStatus(STATUS_LABEL, value);
	}

	
	// Broadcast playlist loading is finished
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is set before broadcasting so receivers calling getCurrentPlaylist() get this
		// playlist.
		currentPlaylist = loadedPlaylist;
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	
	// Broadcast playlist expanding is finished
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent expandIntent = new Intent();
			expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(expandIntent);
		}
	}
	
	
	// Broadcast playlist saving is finished 
	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	
	// broadcast that an error has occurred
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must set it before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	
	// get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	// read status from preferences file to see what state we are in
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The file name is the action prefix without its trailing dot, for example
    	// "com.dranenix.voicesofmlbb.Audioplayer_1627147175_f8c48fbfa9.PlaylistManager".
    	SharedPreferences settings = context.getSharedPreferences(   			
    			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);		
    	if (settings != null) {
    		if (settings.contains(STATUS_LABEL)) {	
    			String statusName = settings.getString(STATUS_LABEL, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return status;
    }
	
	
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// Expanding also counts as loading.
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
 	}
	
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
 	}
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// Expanding also counts as saving, since an expand can end with a save.
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
	}

	
	// Save status to preferences file 
	private void saveStatus(String statusName, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(  			
    			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);		
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    	    	editor.putString(statusName, status.name());
    			editor.commit();
    		}
    	}
	}


    /**
     * Executes a Load, Expand or Save action based on the Intent. Broadcasts a result once task is completed.
     */
       @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;
        Playlist expanded = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so isLoading() is true for the whole task, including when
				// the filename is rejected.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loaded = loadPlaylist(filename, maxAge);
		            // Cancellation is checked before the result, so a cancel wins even when a
		            // playlist was loaded.
		            if (cancelled || (loader != null && loader.isCancelled()) ||
		            		(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		            } else if (loaded != null) {
						broadcastPlaylistLoaded(filename, loaded);
		            } else {
						// Here the status is the NOT_FOUND, STALE or ERROR_LOADING value left by
						// loadPlaylist.
						broadcastPlaylistNotLoaded(status.name(), filename);
		            }
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// All four ids must be supplied, because 0 is never a valid resource id and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// expand current playlist 
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();    	
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String types[] = res.getStringArray(typesResId);
								// The metadata is copied so the expanded playlist keeps that of
								// the one it replaces.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during addTracks() or build() takes priority over any result.
					if (expander != null && expander.isCancelled()) {
						// Expander was deliberately canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expanded);
						// The save runs after the expanded broadcast, so receivers always get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (saveAfterExpand) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);		
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist leads to ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { 
				// cancel is handled in onStartCommand()
		}
        }
    }
	
	
	
	// Broadcast playlist loading finished but no playlist was found
	private void broadcastPlaylistNotLoaded(String status, String filename) {
		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(EXTRA_STATUS, status);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	

  
       @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
	          // This runs on the main thread while onHandleIntent may be busy on the worker, so a
	          // cancel must raise the flags here rather than wait in the queue.
	          if (ACTION_CANCEL.equals(action)) {				
				cancelled = true;
	        	if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	        	if (expander != null) {
					expander.cancel();
				}
	        	stopSelf();
	        }
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}



}
