/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports
 * results as local broadcasts. It also writes each status change to private shared preferences, so
 * other components can poll progress through getStatus and the is… helpers without a reference to
 * the service. Loading reads a file through Playlist.PlaylistLoader and accepts it only if its
 * timestamp is within a maximum age. Expanding builds a new playlist from the current one plus
 * four string-array resources, and saving writes a playlist to a file. The last loaded or expanded
 * playlist lives in a static field, and a cancel request sets flags that onHandleIntent checks
 * after each step.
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

public class Audioplayer_1594382920_8d494c0641_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the cancel action in onStartCommand; checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance. The expand and save actions depend
	 * on it having been set by a load, an expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	
	/**
	 * Names the shared preferences file that holds the status, and is also the base of
	 * getActionPrefix.
	 */
	static final String PREFS_STRING = "com.dranenix.voicesofmlbb.Audioplayer_1594382920_8d494c0641.PlaylistManager";
	static final String KEY_STATUS = "STATUS";

	public Audioplayer_1594382920_8d494c0641_PlaylistManager() {
		super("Audioplayer_1594382920_8d494c0641_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the age check. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent managerIntent;

    	managerIntent = new Intent(
    			Audioplayer_1594382920_8d494c0641_PlaylistManager.ACTION_LOAD, null,
    			context, Audioplayer_1594382920_8d494c0641_PlaylistManager.class);

    	managerIntent.putExtra(EXTRA_FILENAME, filename);
    	managerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

    	return managerIntent;
	}
	
	/**
	 * Returns the playlist only when loading succeeds and the age test passes. Example: with
	 * maxAge 86400000 and a timestamp one hour old, age is 3600000, so the result is FRESH. A
	 * timestamp in the future gives a negative age and the result is STALE. If the loader ends
	 * cancelled or failed, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long now = 0;
		long age = 0;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	        try {
		    	now = System.currentTimeMillis();
		    	// load runs first so its timestamp can be checked before read builds the playlist.
		    	loader.load(this, filename);
		    	
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
		    		age = now - loader.timestamp;
	    			
		    		// check if playlist is recent enough
		    		if ((maxAgeMillisecs <= 0 ) || ((age >= 0) && (age <= maxAgeMillisecs))) {
		    			playlist = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is notified here, before onHandleIntent stores the playlist
		    			// and broadcasts it.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}

		    	// Returning inside the try skips the setStatus below, so it only runs after an
		    	// exception.
		    	return playlist;
	        } catch (FileNotFoundException e) {
	        	newStatus = PlaylistStatus.NOT_FOUND;        	
	        } catch (IOException e) {
	            e.printStackTrace();
	            newStatus = PlaylistStatus.ERROR_LOADING;        	
	        }

	        setStatus(newStatus);
		}
   
   		return playlist;
	}

	/**
	 * Static and backed by preferences, so any context can read the last status. Returns UNKNOWN
	 * if no status was ever stored. valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		String statusStr = null;

		prefs = context
			.getSharedPreferences(PREFS_STRING, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			statusStr = prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFS_STRING + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. A successful save returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
		        try {
		        	loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(filename);
		        	return;
		        	
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Updates both the field, which broadcastError and the not-loaded broadcast read, and the
	 * persisted value that the static helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;

		prefs = getSharedPreferences(Audioplayer_1594382920_8d494c0641_PlaylistManager.PREFS_STRING, Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a status read straight
				// after this call sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reads the status field, so every caller sets the status before calling this.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    
	    broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Every broadcast method uses this, so it must exist before any intent is handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// cancel loading or expanding activity
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Each action begins by setting its in-progress status, so pollers see LOADING,
			// EXPANDING or SAVING while work runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				// An empty or missing filename is rejected without touching the loader.
				if ((fileName == null) || "".equals(fileName)) {  
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancelled during loading
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(fileName, null);
					} else if (playlist != null) {
				    	if (playlist != null) {
				    		Intent loadedIntent = new Intent();

				    		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Stored before the broadcast so that receivers calling
				    		// getCurrentPlaylist get this playlist.
				    		currentPlaylist = playlist;
				    		loadedIntent.putExtra(EXTRA_FILENAME, fileName);
				    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcaster.sendBroadcast(loadedIntent);
				    	}
					} else {
				    	Intent notLoadedIntent = new Intent();

				    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status tells receivers why loading gave nothing: STALE, NOT_FOUND,
				    	// ERROR_LOADING, or still LOADING if the loader failed.
				    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    	notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				    	broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist expanded = null;
				Resources resources = null;
			    int filesResId = 0;
			    int titlesResId = 0;
			    int descriptionsResId = 0;
			    int trackTypesResId = 0;
			    String fileName = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				
				// Expanding needs a current playlist. Without one, the else branch broadcasts an
				// error with no playlist id.
				playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					playlistId = playlist.id;
			    	// The resource ids come from the caller's extras and default to 0 when absent.
			    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					
					// A save is done only when the caller asks for it and the filename is not
					// empty. A null filename passes this test, but savePlaylist then rejects it.
					if (!"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						// Load list of audio files
						if ((playlist != null)
								&& ((resources = getResources()) != null)) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);

							if (expander != null) {
								String[] audioFiles = resources
										.getStringArray(filesResId);
								String[] audioTitles = resources
										.getStringArray(titlesResId);
								String[] audioDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] audioTrackTypes = resources
										.getStringArray(trackTypesResId);

								// These fields are copied onto the expander so that the built
								// playlist keeps the source playlist's metadata.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;

								expanded = expander.expand(
										audioFiles,
										audioTitles,
										audioDescriptions,
										audioTrackTypes).build();
							}
						}
					}
				
					// Cancelled during expansion
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast playlist to caller
					    if (expanded != null) {
					    	Intent expandedIntent = new Intent();

					    	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = expanded;
					    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					    	broadcaster.sendBroadcast(expandedIntent);
					    }
						
				    	// The save runs after the EXPANDED broadcast, so the status then moves
				    	// through SAVING to SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding) {
				    		savePlaylist(expanded, fileName);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the static field holds at the time this intent is
				// handled.
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				
    			savePlaylist(playlist, fileName);
			}
		}
	}
	
    /**
     * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent handles
     * queued intents one at a time. Handling cancel here lets it reach a load or expansion that is
     * already running. The cancel intent is still passed to super, where it matches no action in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	
				// cancel loading or expanding activity
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}

	    		if (expander != null) {
	    			expander.cancel();
	    		}

	    		// Stopping the service triggers onDestroy, which cancels any loader or expander
	    		// that is still pending or running.
	    		this.stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }
}
