/*
 * Runs playlist loading, expansion and saving on a background worker and reports each outcome to
 * in-process receivers through local broadcasts. Each request is an intent whose action selects a
 * branch in onHandleIntent: loading reads a file through a Playlist.PlaylistLoader, expanding adds
 * tracks from string-array resources through a Playlist.PlaylistExpander, and saving writes a
 * playlist to a file. Every status change goes through setStatus, which keeps it in a field and
 * also writes it to shared preferences, so other components can poll it through the static
 * readStatus-based helpers without a service instance. A cancel intent is acted on in
 * onStartCommand, before it is queued, by flagging the loader or expander that may be running on
 * the worker.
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

public class Audio549284_PlaylistManager extends IntentService {
	/**
	 * Shared by the service's own request actions and by the broadcast actions, and exposed
	 * through getActionPrefix.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.";

	private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent always sends
	 * 0, while an intent without this extra gets the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	final static String BROADCAST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Holds the latest PlaylistStatus as its enum name under PREF_STATUS, surviving the service
	 * instance.
	 */
	private static final String PREFS_FILE = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onHandleIntent writes them on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance: a load or expansion replaces it, and SAVE and
	 * EXPAND read it as their input.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio549284_PlaylistManager() {
		super("Audio549284_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the load accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio549284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null; the time is read before the load, and when the loader
	 * is cancelled or failed without an exception the status is left unchanged and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		long now;
		long playlistAge;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlistAge = now - loader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago gives an
					// age over the limit, so STALE and null; a timestamp in the future gives a
					// negative age, also STALE unless the check is off.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends
						// BROADCAST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio549284_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the new loader replaces the loader field, and the SAVING status is what makes
	 * onDestroy leave it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);				
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();				
			}
		}						
	}

	/**
	 * The broadcast carries the current status, so each caller sets the specific error status
	 * first; filename and playlist id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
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
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	} 
	
	/**
	 * These check the persisted status rather than the field, so callers need only a context.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action;
		Playlist expandedPlaylist;
		Playlist playlist;
		Resources res;
		String playlistId, filename;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		int saveAfterExpanding;
		final Intent broadcastIntent;
		String[] filenames, titles, descriptions, trackTypes;

		if (intent != null) {			
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {		
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked even when a playlist came back, so a cancel that
					// arrives during the load wins over a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getSharedPlaylist see the new one.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so a load or setSharedPlaylist must come
				// first; otherwise the result is ERROR_EXPANDING with neither filename nor id.
				playlist = sharedPlaylist;
	
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Absent extras read as 0, and these ids go straight to getStringArray below.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and ends in ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0);
	
					expandedPlaylist = null;
					
					// A cancel received before expansion starts skips building the expander
					// altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						if (playlist != null && (res = getResources()) != null) {
							// The expander starts from the current playlist's metadata, so the
							// built playlist keeps it alongside the added tracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					if (expander != null && expander.isCancelled()) {
						// the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);																					
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one, so a later SAVE
								// intent writes the expanded version.
								sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs after BROADCAST_EXPANDED, so receivers get the
							// expansion result before BROADCAST_SAVED or the save error.
							if (saveAfterExpanding != 0) {
								savePlaylist(expandedPlaylist, filename); // sets status and broadcasts error if the save fails							
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);						
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then overwrites this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = sharedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename); // sets status and broadcasts error if the save fails							
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;

		if (intent != null) {			
			action = intent.getAction();

			// onStartCommand runs on the main thread as the intent arrives, so a cancel reaches a
			// load or expansion already running instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				// stopSelf without a start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		
		// The cancel intent is still handed on and queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
