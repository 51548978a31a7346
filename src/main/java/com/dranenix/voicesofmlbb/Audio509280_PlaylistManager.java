package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles loading, expanding and saving playlists in a background thread.  
 * It communicates with other components (activities and services) via Intents.
 */
public class Audio509280_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.dranenix.voicesofmlbb";
	private static final String AUDIO509280_PACKAGE_PREFIX = PACKAGE_PREFIX + ".Audio509280";

	// the action intent's sent to this component
	private static final String ACTION_PREFIX = AUDIO509280_PACKAGE_PREFIX + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// the type of broadcasts which can be sent (broadcast intents)
	private static final String BROADCAST_PREFIX =  ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// extras:
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// used to broadcast sent intents
	private LocalBroadcastManager broadcaster; 
	
	// for persisting the current playlist's status 
	private static final String PREFERENCES_NAME = AUDIO509280_PACKAGE_PREFIX + "." + "PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	// Manages the current loaded playlist, the one used by the activities and services.
	private static Playlist currentPlaylist;

	// worker which loads or saves a playlist
	// (so can cancel, when service destroyed)
	private volatile Playlist.PlaylistLoader loader;
	
	// worker which expands a playlist
	// (so can cancel, when service destroyed)
	private volatile Playlist.PlaylistExpander expander;
	
	// Set cancelled in response to ACTION_CANCEL.
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Audio509280_PlaylistManager() {
		super("Audio509280_PlaylistManager");
	}
	
	/**
	 * This method creates an intent that can be used by activities to request loading
	 * of a playlist.
	 * 
	 * @return intent for loading playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD,
				null, context, Audio509280_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the age check; without this extra, onHandleIntent defaults to one
		// day and may report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	/**
	 * Loads the playlist represented by the specified filename.
	 * Updates the status variable.
	 * 
	 * @param filename - The playlist's filename.
	 * @param maxAgeMillis - Don't load file if the file's age exceeds this number of milliseconds.
	 *   0 means file age is irrelevant.
	 * @return the loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return playlist;
		
		try {

			// The age is measured from before the file is opened, so slow opening never adds to
			// it.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename); 
			
			// if loader has already quit
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// Example: maxAgeMillis 86,400,000 and a file modified 90,000,000 ms ago gives STALE
			// and a null result. A negative age (modification time in the future) is also STALE.
			long fileAgeMillis = now - loader.timestamp;
			if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before currentPlaylist is replaced, which happens later in
				// onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Null when stale, missing, failed, or when the loader quit before loading.
		return playlist;
		
	}
	
	/**
	 * Reads the current status persisted to preferences and returns it.
	 * 
	 * @param wrapper 
	 *
	 * @return the current status, or UNKNOWN if not found
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
			String statusName = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a constant, so renaming a
			// PlaylistStatus constant breaks older stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Gets prefix used by actions sent to this component.
	 * 
	 * @return prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current loaded playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// currentPlaylist is static, so every component in the process sees it; ACTION_EXPAND and
		// ACTION_SAVE read it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist and gives it the specified filename.
	 * Publishes a broadcast.
	 * Updates the status variable.
	 * 
	 * @param playlist - the playlist to save
	 * @param filename - the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// if validation fails, set the status variable and publish broadcast
		if (playlist == null || filename == null || 
				"".equals(filename)) {
			// Invalid input still ends in ERROR_SAVING plus a broadcast; a null filename is simply
			// left out of the extras.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		
		// The shared loader field is replaced so that onStartCommand and onDestroy can reach the
		// worker doing the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Sets the current status and persists to preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets the static isExpanding and related queries work without a
		// service instance.
		putStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}		

	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so other components reading
				// the status see it at once.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so call setStatus before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Gets the current loaded playlist.
	 * This information can be shared across components.
	 * 
	 * @return the playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Indicates whether expanding, according to the persisted status.
	 * 
	 * @return true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// The answer comes from preferences, so it reflects the last persisted status even when
		// the service isn't running.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Indicates whether loading or expanding, according to the persisted status.
	 * 
	 * @return true if currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Indicates whether expanding or saving, according to the persisted status.
	 * 
	 * @return true if currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Called automatically by the OS when the Service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Tells the running loader and expander to quit.
	 */
	@Override
	public void onDestroy() {
		// note: don't cancel the loader while it's saving.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// The expander is cancelled whatever the status; only the loader is spared while saving.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) 
			return;
		
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation, so isLoadingOrExpanding is true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; 0 means any age is accepted.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// if this service or one of its workers has been cancelled, don't broadcast the result
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				// cancelled is written on the main thread in onStartCommand and read here on the
				// worker; being volatile makes the change visible.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
				// loader quit before reading.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			
			// broadcast that playlist has successfully loaded
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success, so a failed load keeps the previous
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// the current loaded playlist should have been provided to the
			//   worker through a static variable.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = oldPlaylist.id;

			Playlist newPlaylist = null;
			
			// All four ids are needed: getStringArray with the default 0 throws
			// Resources.NotFoundException.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set the save is attempted and
			// ends in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				// reported as cancelled here, then again below as cancelled or as an error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			} else if (oldPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// create an expander
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					
					if (expander != null) {
						String [] files = res.getStringArray(filesId);
						String [] titles = res.getStringArray(titlesId);
						String [] descriptions = res.getStringArray(descriptionsId);
						String [] trackTypes = res.getStringArray(trackTypesId);
						
						// expand the playlist
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.folder = oldPlaylist.folder;
						expander.category = oldPlaylist.category;
						
						// Metadata is copied before expanding because the expander is built from
						// only the id and title.
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// if the expander has been cancelled
			if (expander != null && expander.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the old playlist; currentPlaylist still holds it at this
				// point.
				AudioService.onPlaylistExpanded(oldPlaylist);
				
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			
				if (saveAfterExpanding) {
					// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, saveAsFilename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before validation, so an invalid request goes from SAVING to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			
			// the cancel intent is handled by onStartCommand()
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// onStartCommand runs on the main thread, so CANCEL takes effect while onHandleIntent
			// is busy; the intent is still queued and ignored there.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() without a start id stops the service even with intents still queued.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId); // queues the intent for onHandleIntent()
	}
	
}
