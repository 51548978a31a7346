/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static query helpers can report progress to other components without binding. The last
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a LOAD or
 * setLoadedPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread and flags the service and the active loader or expander while a worker intent may still
 * be running.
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

public class Audio564593_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent; CANCEL is acted on
     * in onStartCommand instead.
     */
    private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.CANCEL";
	
	public static final String PREFERENCES_PREFIX = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager";
	
	private static final String PREFKEY_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit in milliseconds for LOAD; zero or negative accepts a file of any age, and an
	 * absent extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the PlaylistStatus current when an error or not-loaded broadcast is sent.
	 */
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; holds whichever loader the most recent load or save created.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives a single service instance; set by the load and expand broadcasts or by
	 * setLoadedPlaylist, and it is the playlist that EXPAND and SAVE act on.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set by a CANCEL intent and never cleared in this instance, so later intents handled by the
	 * same instance see it too.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio564593_PlaylistManager() {
		super("Audio564593_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio564593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist skip the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads an existing playlist.
	 * 
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so age is measured from when loading began.
				// Example: a timestamp 90000 ms before now with maxAge 60000 gives STALE; a
				// timestamp after now gives a negative age, also STALE unless maxAge is zero or
				// negative.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the loader is cancelled or has failed, no status is set here and null is
				// returned; the caller still sees LOADING and chooses between cancellation and
				// not-loaded.
				if (!playlistFile.isCancelled() &&
					!playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if ((maxAge <= 0) ||
						 ((age >= 0) && (age <= maxAge))) {
						// Status becomes FRESH only after read returns, and AudioService hears of
						// the playlist before the caller broadcasts it.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than a loading error, so
				// listeners can tell the two apart through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException typechat_ioe) {
				typechat_ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored status. 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Before any status has been stored, the result stays UNKNOWN.
			if (prefs.contains(PREFKEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPreferencesPrefix() {
		return PREFERENCES_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that a following EXPAND or SAVE works on, without a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure path (null playlist, null or empty filename, or an IOException) falls
		// through to ERROR_SAVING and an error broadcast carrying the filename; only success
		// returns early.
		if ((playlist != null) &&
			(filename != null) && 
			(!"".equals(filename))) {
			// While the status is SAVING, onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the overall status of loading the playlist. 
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// already sees the new value; the field copy is what broadcasts report.
		this.status = status;
		storeStatus(PREFKEY_STATUS, status);
	}
	
	/*
	 * Broadcast saving completed.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores a generic keyed status.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcastError, as each
		// caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Fetch the currently loaded playlist. 
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicate if the playlist is still being expanded. 
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last state written even by a service
		// instance that has since stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicate if the playlist is still being loading or expanding. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicate if the playlist is still being saved or expanding. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
		// Created here because every broadcast helper uses it, and no intent is handled before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// Only cancel the load if we're not saving.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				// Attempt to cancel load.
				if ((playlistFile.isPending()) ||
					 (playlistFile.isRunning())) {
						playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows
		// expansion.
		if (playlistExpander != null) {
			if ((playlistExpander.isRunning()) ||
				(playlistExpander.isPending())) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before the filename is checked, so status queries report
	        	// activity at once.
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default 24*60*60*1000 = 86400000 ms, one day, applies only when the intent
	            // omits the age; createLoadIntent always supplies 0.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	            if ((filename != null) &&
	                (!"".equals(filename))) {
        	        Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand can land during loadPlaylist; any of the three
					// flags turns the result into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled &&
						((playlistFile == null) || !playlistFile.isCancelled()) && 
		        	    ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
							return;
						}
						// Not-loaded covers stale, not found, I/O error and a failed loader;
						// EXTRA_STATUS tells which, showing LOADING for a failed loader because no
						// other status was set then.
						broadcastPlaylistNotLoaded(filename);
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	// Expansion works from loadedPlaylist, so without a prior load or
	        	// setLoadedPlaylist it ends in ERROR_EXPANDING with no playlist ID.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	Resources res = null;
	        	Playlist playlistToExpand = loadedPlaylist;
	        	String playlistId = null;
	        	if (playlistToExpand == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
	        	}
	        	else {
	        		playlistId = playlistToExpand.id;
	        	}
	            // Each resource ID must name a string array; a missing extra defaults to 0, which
	            // getStringArray cannot resolve.
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename disables saving; a null one leaves the choice to the extra,
	            // and savePlaylist then reports ERROR_SAVING.
	            final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					}
	            else if (playlistToExpand != null) {
	            	res = getResources();
	            	if (res != null) {
	            		// The expander starts from the loaded playlist's id and name and copies
	            		// its description, author, category and version, so only the tracks come
	            		// from the resource arrays.
	            		playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	            		if (playlistExpander != null) {
	            			String[] files = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descriptions = res.getStringArray(descriptionsResId);
	            			String[] trackTypes = res.getStringArray(trackTypesResId);
	            			playlistExpander.description = playlistToExpand.description;
	            			playlistExpander.author = playlistToExpand.author;
	            			playlistExpander.category = playlistToExpand.category;
	            			playlistExpander.version = playlistToExpand.version;
	            			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	            		}
	            	}
	            }
				// A cancel that arrives during expand or build is checked before the result is
				// used, so a cancelled expansion never replaces loadedPlaylist.
				if ((playlistExpander != null) &&
					 (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	            // broadcastPlaylistExpanded replaces loadedPlaylist with the expanded playlist,
	            // which is then what gets saved.
	            if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlistToExpand);
            		broadcastPlaylistExpanded(playlist);
	            	if (saveAfterExpanding) {
	            		savePlaylist(playlist, filename);
	            		return;
	            	}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
	            }
	        }
			else if (ACTION_SAVE.equals(action)) {
	        	// SAVE writes whatever loadedPlaylist holds at that moment; if it is null,
	        	// savePlaylist reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(loadedPlaylist, filename);
	        }
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before the intent is
		// queued, so a CANCEL takes effect while an earlier intent is still being handled.
		if (intent != null) {
	        final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
        }
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Stores the playlist as the loaded one and broadcasts that it has been
	 * loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending so receivers that call getLoadedPlaylist get the playlist just
		// announced.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the playlist could not be loaded, with the current status.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores the expanded playlist as the loaded one and broadcasts that it
	 * has been expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
