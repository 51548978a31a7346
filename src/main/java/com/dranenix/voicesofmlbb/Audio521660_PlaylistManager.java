/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Every step is written through setStatus to both a field and
 * SharedPreferences, so other components can poll progress through the static readStatus and is*
 * helpers. The static currentPlaylist is the shared hand-off: a successful load or expansion
 * replaces it, and expand and save read it, so a load must succeed before expand or save can do
 * anything. Cancellation arrives through onStartCommand on the main thread while the worker is
 * busy, and is seen through the cancelled flag and the loader and expander fields. An expansion
 * can chain into a save of its result.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Intents other than cancel are handled one at a time in arrival order; cancel also acts at once
 * in onStartCommand.
 */
public class Audio521660_PlaylistManager extends IntentService {
	
	/**
	 * Expects EXTRA_FILENAME and optionally EXTRA_MAX_AGE_MILLISECS; answers with PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR.
	 */
	public static final String ACTION_LOAD = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.LOAD";
	
	/**
	 * Expands currentPlaylist from four string-array resource ids, all of which must be supplied,
	 * and optionally saves the result to EXTRA_FILENAME.
	 */
	public static final String ACTION_EXPAND = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE =
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL =
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS, plus the filename and playlist id only when they are known.
	 */
	public static final String BROADCAST_ERROR = 
		"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID =
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * When absent, the load uses 24*60*60*1000 = 86,400,000 ms; zero or a negative value turns the
	 * age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Read only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio521660_PlaylistManager() {
		super("Audio521660_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last persisted status; broadcasts read it for EXTRA_STATUS, and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader of the load or save in progress, so that cancel and onDestroy can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String PREFS_FILENAME = 
			"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager";
	
	private static final String PREF_PREFIX = PREFS_FILENAME + '.';
	
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * These helpers read the persisted status, not the field, so they give the last written value
	 * even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPreferencePrefix() {
		return PREF_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, only a load.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default when the extra is missing: 24 hours, that is 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24*60) * 60 * 1000);
			
			if (filename == null || "".equals(filename)) { 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Any of the three cancel signals wins, even when loadPlaylist already read the file,
			// set FRESH and notified AudioService. The status is then overwritten with
			// CANCELLED_LOADING, and currentPlaylist is left unchanged.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status extra is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// With a null filename the flag is still read, and savePlaylist then reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			} else {
				Resources res = getResources();
				if (res != null) {
					// Assigned to the field before expand runs, so onStartCommand and onDestroy
					// can cancel it mid-expansion.
					expander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						expander.name = playlistToExpand.name;
						expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expander.author = playlistToExpand.author;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
			// even if expand returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion playlist. The broadcast then makes the
				// expanded one current, and the save comes last, so listeners see EXPANDED before
				// SAVING.
				AudioService.onPlaylistExpanded(playlistToExpand);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still running on the worker. The queued cancel intent itself does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file
	 * passes the age check. Otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING,
	 * or still LOADING after a cancel. Example: with a max age of 86,400,000 and a timestamp
	 * 90,000,000 ms before now, the age exceeds the max, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Published to the field before load so a cancel can mark it during the read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}
		
		try {
			// Captured before load so that time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled loader returns null and leaves the status unchanged; a failed one sets
			// ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = now - playlistFile.timestamp;
				// A positive max age rejects files that are too old or dated in the future
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (java.io.FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any previous loader; onDestroy leaves it running because the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Must run before any broadcast, since the broadcasts put this field into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending, so receivers calling getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Whatever loadPlaylist last set, usually STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Replaces the pre-expansion playlist before receivers are notified.
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Both extras are optional; the status always comes from the current field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
}
