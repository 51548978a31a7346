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
 * This service runs in the background and performs tasks requested by the calling activity
 * regarding the loading, saving and expanding the playlist. It also notifies the calling activity
 * when these tasks are completed, as well as whether these tasks are
 * successfully or unsuccessfully completed.
 * 
 * @see android.app.Service
 */
public class Audio521662_PlaylistManager extends IntentService {

	/**
	 * Creates and returns an intent that instructs this service to load the playlist from the
	 * specified filename, regardless of its age.
	 * @param context The calling activity.
	 * @param filename The filename of the playlist file that is to be loaded.
	 * @return The intent that can be used to start this service.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this load uses the file however old it
		// is; an intent without this extra gets DEFAULT_MAX_AGE, one day or 86,400,000 ms, in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from a file with the specified name, if the file exists, the playlist
	 * is valid and its age is not more than a certain number of milliseconds. Otherwise the playlist
	 * is not used.
	 * 
	 * @param filename The name of the file to load the playlist from.
	 * @param maxAge The maximum age of the playlist in milliseconds before it becomes stale,
	 *        or 0 for no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns null without changing the status if the loader ends up cancelled or failed, so
		// the status stays LOADING in that case.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent opening the file is not counted
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning the stored timestamp lies ahead of the clock, counts
					// as stale too; for example, with maxAge 86,400,000, an age of 90,000,000 or
					// of -5 is stale, while 1,000 is fresh.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before the load broadcast
						// goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status stored in this app's settings, or {@link PlaylistStatus#UNKNOWN Unknown}
	 * if the setting doesn't exist.
	 * @return The playlist status stored in the settings.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_VALUE_KEY)) {
			// Statuses are stored by enum name, so renaming a PlaylistStatus constant makes an
			// older stored value fail valueOf.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_VALUE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the key prefix of this playlist manager.
	 * @return {@link #PREF_PREFIX} followed by a dot.
	 */
	public static String getPrefix() {
		return PREF_PREFIX + ".";
	}

	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio521662_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the playlist to the file with the name <code>filename</code>.
	 * @param playlist The playlist to be saved.
	 * @param filename The filename of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING; a
		// successful save returns early, so the error path runs only on failure.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * Sets the playlist manager status and stores the status string in a key in this
	 * app's settings.
	 * @param newStatus The new status to set.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field must be set before broadcastError, which reads it. It is also persisted so
		// that the static readers, such as isExpanding, can see it without a service instance.
		status = newStatus;
		putStatus(PREF_STATUS_VALUE_KEY, newStatus);
	}
	
	/**
	 * Broadcasts a message to the calling activity that the playlist has been saved.
	 * @param filename The filename of the file that the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the specified playlist manager status to this app's
	 * SharedPreferences under the specified key.
	 * 
	 * @param key The name of the preference key to which
	 *            <code>status</code> is to be saved.
	 * @param status The playlist manager status that is to be saved to
	 *            the app's settings.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message with the current status to the calling activity.
	 * @param filename The playlist filename, or null.
	 * @param id The playlist ID, or null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must already hold the error or cancellation value; callers always call setStatus
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates whether the stored playlist manager status is
	 * {@link PlaylistStatus#EXPANDING expanding}.
	 * 
	 * @param contextWrapper The context whose settings are read.
	 * @return <code>true</code> if the stored status is expanding,
	 *         <code>false</code> otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if the playlist manager status is {@link PlaylistStatus#LOADING
	 * loading} or {@link PlaylistStatus#EXPANDING expanding},
	 * <code>false</code> otherwise.
	 * 
	 * @param contextWrapper The context whose settings are read.
	 * @return <code>true</code> if the playlist manager is loading or
	 *         expanding, <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns <code>true</code> if the playlist manager status is {@link PlaylistStatus#SAVING
	 * saving} or {@link PlaylistStatus#EXPANDING expanding},
	 * <code>false</code> otherwise.
	 * 
	 * @param contextWrapper The context whose settings are read.
	 * @return <code>true</code> if the playlist manager is saving or
	 *         expanding, <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** The name of the SharedPreferences object wherein the status is stored. */
	private static final String PREF_PREFIX = "com.dranenix.voicesofmlbb.Audio521662.PlaylistManager";

	/** The prefix of the intent extra names. */
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager";

	/** The key for the preference value that is to be set to the playlist manager status. */
	private static final String PREF_STATUS_VALUE_KEY = "STATUS";

	/** The "load playlist" action. */
	private static final String ACTION_LOAD = PREF_PREFIX + ".action.LOAD";
	
	/** The "expand playlist" action. */
	private static final String ACTION_EXPAND = PREF_PREFIX + ".action.EXPAND";
	
	/**
	 * The "cancel" action, sent to this service via its <code>onStartCommand()</code> method
	 * to stop loading or expanding.
	 */
	private static final String ACTION_CANCEL = PREF_PREFIX + ".action.CANCEL";
	
	/** The "save playlist" action. */
	private static final String ACTION_SAVE = PREF_PREFIX + ".action.SAVE";
	
	/** The default maximum playlist age is 1 day. */
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;

	/** The name of the intent extra containing the filename of the playlist to be saved or loaded. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/** The name of the intent extra containing the maximum age of the playlist to be loaded. */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/** The name of the intent extra containing the resource of the file names in the playlist to be expanded. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	/** The name of the intent extra containing the resource of the track titles in the playlist to be expanded. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	/** The name of the intent extra containing the resource of the track descriptions in the playlist to be expanded. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	/** The name of the intent extra containing the resource of the track types in the playlist to be expanded. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	/** The name of the intent extra containing a boolean flag signifying whether to save after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/** The name of the broadcast message indicating a playlist was successfully loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = PREF_PREFIX + ".broadcast.PLAYLIST_LOADED";

	/** The name of the broadcast message indicating a playlist was not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	/** The name of the broadcast message indicating a playlist has been successfully expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREF_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	/** The name of the broadcast message indicating a playlist has been successfully saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = PREF_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/** The name of the broadcast message indicating an error. */
	private static final String BROADCAST_ERROR = PREF_PREFIX + ".broadcast.ERROR";

	/** The name of the intent extra containing the relevant playlist manager status. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/** The name of the intent extra containing the ID of the relevant playlist. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/** The playlist that has been loaded and is used when a playlist is to be expanded. */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * The playlist manager status.
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The local broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Flag signalling that loading or expanding is to be cancelled.
	 */
	private volatile boolean cancelled;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Creates a playlist manager IntentService.
	 */
	public Audio521662_PlaylistManager() {
		super("Audio521662_PlaylistManager");
	}

	/**
	 * When the service is created, gets the local broadcast manager with which
	 * to send messages back to the activity that called this service.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading or expanding still in progress.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The body of the service method, performed in a separate thread.
	 * Loads, expands or saves the playlist as requested by the intent and broadcasts
	 * the result back to the activity that originated the service.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent serviceIntent) {
		// This runs on the IntentService worker thread, one intent at a time, while cancel
		// requests arrive through onStartCommand on the main thread. That is why cancelled,
		// loader, expander and status are volatile.
		if (serviceIntent != null) {
			final String action = serviceIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = serviceIntent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into a cancellation, even
					// when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before broadcasting, so receivers can
								// fetch the playlist through getLoadedPlaylist.
								loadedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
							// or still LOADING if the loader was cancelled or failed without
							// throwing.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from the last load or expand; with none, the
				// result is ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Resource ID 0 is never valid, so getStringArray throws
					// Resources.NotFoundException unless the caller supplies all four arrays.
					final int fileNameRes = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionRes = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeRes = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = serviceIntent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename still
					// passes here, but savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(saveAsFilename) && serviceIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] fileNames = res.getStringArray(fileNameRes);
								final String[] titles = res.getStringArray(titleRes);
								final String[] descriptions = res.getStringArray(descriptionRes);
								final String[] trackTypes = res.getStringArray(trackTypeRes);
								// The expander takes over the loaded playlist's properties.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, and the early return keeps a
					// cancelled expansion from being reported as EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later expand and save requests work on the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the expanded broadcast and moves the status on
						// through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; if nothing was, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, serviceIntent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * On a cancel intent, flags this playlist manager as cancelled, cancels the loader
	 * and the expander and stops the service.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches the loader and expander while
		// the worker thread is still busy with them. The cancel intent itself still goes to super,
		// and onHandleIntent ignores its action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
