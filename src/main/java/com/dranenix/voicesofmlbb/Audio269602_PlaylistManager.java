/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The playlist being worked on sits in a static
 * field that other components can read and replace. Each step records a status in memory and in a
 * private preferences file, so the static is...Expanding checks can read progress without an
 * instance. Expanding builds tracks from four string-array resources and can chain straight into a
 * save. A cancel request is caught in onStartCommand on the main thread, so it can flag the loader
 * or expander that is already running.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269602_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.";
	private static final String LOAD_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_FILENAME_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_ALLOWED_MILLISECS_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_FILE = "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager";
	private static final String STATUS_PREF_PREFIX = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It applies only when a LOAD intent carries no max-age extra;
	 * createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives service instances. A successful load or expand replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request, and nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio269602_PlaylistManager() {
		super("Audio269602_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio269602_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_ALLOWED_MILLISECS_EXTRA, 0L);
        return loadIntent;
	}
	
	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable, and the
	 * status records which. If the loader is cancelled or fails without throwing, the status stays
	 * LOADING as the caller set it. On success, AudioService is told before the caller publishes
	 * the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request, not
				// from when the slow read finishes.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long ageMillisecs = now - fileHandler.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age is
					// over the limit, so the status is STALE and nothing is read. A negative age
					// (a timestamp in the future) also counts as stale. Any maxAge of 0 or below
					// skips the check.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last step of any instance. Returns UNKNOWN if
	 * nothing has been written yet. Enum.valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_PREFIX)) {
				String statusName = prefs.getString(STATUS_PREF_PREFIX, PlaylistStatus.UNKNOWN.name());
				status = Enum.valueOf(PlaylistStatus.class, statusName);
			}
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching a loader. SAVING is set here too, so a save chained from EXPAND is visible
	 * to isSavingOrExpanding.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status goes under the one STATUS key, so only the latest survives. commit() writes
	 * synchronously, which is acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PREF_PREFIX, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadCastIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * Sends the current in-memory status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadCastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadCastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every path in onHandleIntent
		// broadcasts. onCreate runs before the first onStartCommand.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is busy while the status is SAVING is left alone, so only a load is cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileHandler != null
				&& (fileHandler.isRunning() || fileHandler.isPending())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
        	// Falls back to 24 hours only when the extra is absent.
        	long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_ALLOWED_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
        	if (filename != null && !"".equals(filename)) {
        		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        		// Any cancel flag wins, even if a playlist was read, and the result is reported as
        		// CANCELLED_LOADING.
        		if (!cancelled && (fileHandler == null || !fileHandler.isCancelled())
        				&& (expander == null || !expander.isCancelled())) {
        			if (loadedPlaylist != null) {
        				if (loadedPlaylist != null) {
        					Intent broadCastIntent = new Intent();
        					broadCastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
        					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Published before the broadcast is sent, so receivers that call
        					// getCurrentPlaylist see the new playlist.
        					sharedPlaylist = loadedPlaylist;
        					broadCastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        					broadCastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
        					broadcaster.sendBroadcast(broadCastIntent);
        				}
        			} else {
        				Intent broadCastIntent = new Intent();
        				broadCastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        				// LOADING when the loader was cancelled or failed without throwing.
        				broadCastIntent.putExtra(STATUS_EXTRA, status.name());
        				broadCastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        				broadcaster.sendBroadcast(broadCastIntent);
        			}
        		} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
        		}
        	} else {
        		// A null or empty filename never reaches the loader.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        } else if (EXPAND_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// A local snapshot, so a setCurrentPlaylist call during expansion does not change the
    		// source playlist.
    		Playlist expandPlaylist = sharedPlaylist;
    		if (expandPlaylist != null) {
	    		String id = expandPlaylist.id;
	        	// All four resource ids must come with the intent. 0 is only the default for a
	        	// missing extra.
	        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	        	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	        	String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
	        	// A null filename passes the empty-string test, so with the flag set it reaches
	        	// savePlaylist and ends as ERROR_SAVING.
	        	boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

	        	Playlist expandedPlaylist = null;
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, expandPlaylist.id);
	        	} else if (expandPlaylist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
	        			// The id and name go through the constructor. The remaining metadata is
	        			// copied from the source playlist before expand builds the new one.
	        			expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
	        			if (expander != null) {
	        				String [] audioFileNames = resources.getStringArray(filesResId);
	        				String [] titles = resources.getStringArray(titlesResId);
	        				String [] descriptions = resources.getStringArray(descriptionsResId);
	        				String [] trackTypes = resources.getStringArray(trackTypesResId);
	        				expander.description = expandPlaylist.description;
	        				expander.category = expandPlaylist.category;
	        				expander.author = expandPlaylist.author;
	        				expander.artwork = expandPlaylist.artwork;
	        				expandedPlaylist = expander.expand(audioFileNames, titles, descriptions, trackTypes).build();
	        			}
	        		}
	        	}
	        	// Checked after expand returns, because a cancel from onStartCommand can land
	        	// partway through the expansion.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, id);
	        	} else if (expandedPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		// AudioService is handed the source playlist, not the expanded one.
	        		AudioService.onPlaylistExpanded(expandPlaylist);
					if (expandedPlaylist != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, as in the load path.
						sharedPlaylist = expandedPlaylist;
						broadCastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadCastIntent);
					}
		        	// The save comes after the expanded broadcast, so receivers see
		        	// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
		        	if (saveAfterExpand) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
	        	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, id);
	        	}
    		} else {
    			// There is no current playlist, so the error broadcast carries neither a filename
    			// nor an id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		}
        } else if (SAVE_ACTION.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
        	// Saves whatever playlist is current when the request reaches the front of the queue.
        	savePlaylist(sharedPlaylist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
		// running loader or expander is flagged at once. The intent is still passed to super, so
		// it is also queued and later hits the empty CANCEL branch.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
