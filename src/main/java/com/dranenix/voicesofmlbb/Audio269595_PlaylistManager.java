/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Load and expand put their result into a
 * static current playlist, which save then writes out, so expand needs an earlier load (or
 * setCurrentPlaylist) to have filled it. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static readStatus helpers can report progress to other components. A
 * cancel is caught in onStartCommand on the main thread, so it reaches a loader or expander that
 * onHandleIntent is still running.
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

public class Audio269595_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference names share this prefix, but EXTRA_PREFIX lacks the
	 * Audio269595 segment, so extras must be read through these constants rather than rebuilt from
	 * this prefix.
	 */
	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.Audio269595.PlaylistManager";
	public static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	// One day
	public static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; each load or save replaces loader with a new
	 * one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets it, so once set every later LOAD and EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio269595_PlaylistManager() {
		super("Audio269595_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist; without this extra onHandleIntent
	 * would fall back to DEFAULT_MAX_AGE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status from SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(Audio269595_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio269595_PlaylistManager.PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio269595_PlaylistManager.PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// The intent still goes to super below, so it is also queued, and onHandleIntent later
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service regardless of queued requests
				// and leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Make sure CANCEL is sent to loader and expander
		
		// Do NOT cancel loading while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// createLoadIntent passes 0, meaning no age limit; an intent without this extra
				// gets one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancelled load is reported as cancelled
					// even though it also returned null.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				Playlist loadedPlaylist = null;
				String playlistId;
				boolean saveAfterExpanding = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				loadedPlaylist = getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					
					// Get extras from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// Create expander
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
							if (expander != null) {
								// Read data from resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles= resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] internalTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Use data from the loaded playlist
								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								
								// Expand the playlist
								playlist = expander.expand(files, titles, descriptions, internalTrackTypes).build();
							}
						}
					}
					
					// Cancellation of the expander takes precedence over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the playlist as loaded, before expansion, while
						// the current playlist becomes the expanded one below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save playlist if required
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else { // Error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else { // no loaded playlist
					playlistId = null;
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever playlist is current; with none, or with a null or empty
				// filename, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFERENCES_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				Audio269595_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Success returns early after the SAVED broadcast; every other path, including an IOException
	 * from save, falls through to the error report.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing it in the field lets onStartCommand and onDestroy reach it; onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// No current playlist or filename, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * Returns a playlist only when loading succeeded and the file is fresh enough. Example: with
	 * maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000 > maxAge, so the
	 * status becomes STALE and null is returned; a timestamp in the future gives a negative age
	 * and is also stale unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load so the time spent loading is not counted in the age.
				long ageInstant = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A failed or cancelled loader yields null without changing the status.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = ageInstant - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else { // Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				} // else playlist is null
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
}
