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
 * IntentService that runs load, expand and save requests one at a time on a single worker thread.
 * The status is kept in a field and also written to shared preferences, so the static isXxx
 * helpers can read it without an instance.
 */
public class Audio269617_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so once a cancel arrives, every later request handled by this instance sees it
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static and shared by every caller in the process; it is set just before the loaded or
	 * expanded broadcast goes out.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.";

	/**
	 * Prefix of the names of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

	public static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Action string for the intent that loads a playlist.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action string for the intent that expands a playlist.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";

	/**
	 * Action string for the intent that saves a playlist.
	 */
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ "action.SAVE";

	/**
	 * Action string for the intent that cancels playlist loading, expanding or
	 * saving, depending on what's happening (if anything) at the time.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * The action string of a broadcast intent when the playlist is loaded from
	 * the disk OK.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * The action string of a broadcast intent when the playlist was not loaded
	 * from the disk OK.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The action string of a broadcast intent when the playlist is expanded
	 * OK.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The action string of a broadcast intent when saving the playlist OK.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * The action string of a broadcast intent to report an error condition.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * The string constant for a playlist ID,
	 * to be used in the Intent's "extras".
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * The string constant for the maximum playlist age, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * The default maximum age, in milliseconds, of a playlist file.
	 * Older files are considered to be "stale".
	 */
	public static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;

	/**
	 * The string constant for the extra that is the resource ID for an array
	 * similar to {@link Playlist#files}.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * The string constant for the extra that is the resource ID for an array
	 * similar to {@link Playlist#titles}.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * The string constant for the extra that is the resource ID for an array
	 * similar to {@link Playlist#descriptions}.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * The string constant for the extra that is the resource ID for an array
	 * similar to {@link Playlist#trackTypes}.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * The string constant for the extra that is true if the playlist should be
	 * saved to the disk after the "expand" operation finished.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Creates an intent to load a given existing playlist.
	 * @param ctx the context to create the intent with
	 * @param fileName the filename to load the playlist from
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent loadIntent = new Intent(
				ACTION_LOAD_PLAYLIST,
				null, ctx, Audio269617_PlaylistManager.class);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so a file of any age
		// loads.
		loadIntent.putExtra(Audio269617_PlaylistManager.EXTRA_FILENAME, fileName);
		// Override any constraints regarding when the playlist was saved.
		loadIntent.putExtra(
				Audio269617_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Loads a playlist from the disk.
	 * @param fileName the filename to load the playlist from
	 * @param maxAgeMillisecs maximum age of the playlist file,
	 * in milliseconds.  <code>0</code> means any age is OK.
	 * Older files are reported as stale instead of loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return pl;
		}
		PlaylistStatus newStatus;
		try {
			// Taken before the load, so time spent reading the file does not count toward its age.
			long curTimeInMs = System.currentTimeMillis();
			loader.load(this, fileName);
			// Returns null without setting a status, so the status stays LOADING; onHandleIntent
			// then reports the cancellation.
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			} else {
				long lastModified = loader.timestamp;
				long age = curTimeInMs - lastModified;
				// A limit of 0 or less accepts any age. A timestamp in the future (age < 0) also
				// counts as stale. Example: with a limit of 86,400,000 ms, a file written
				// 90,000,000 ms ago is STALE.
				if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
					newStatus = PlaylistStatus.STALE;
				} else {
					pl = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
					return pl;
				}
			}
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioex) {
			ioex.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only for STALE, NOT_FOUND or ERROR_LOADING.
		setStatus(newStatus);
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper ctxw) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// The file name is ACTION_PREFIX without its trailing dot; storeStatus must use the same
		// name.
		SharedPreferences prefs =
			ctxw.getSharedPreferences(
					ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
					Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			String status = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			retVal = PlaylistStatus.valueOf(status);
		}
		return retVal;
	}

	/**
	 * Constructor.
	 */
	public Audio269617_PlaylistManager() {
		super("Audio269617_PlaylistManager");
	}

	/**
	 * Returns the action string prefix that is common for all action strings
	 * sent to this component.
	 * @return the action string prefix, as a string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the current playlist.
	 * @return A {@link Playlist} object, or <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param pl the playlist to set.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Returns true if an "expand" operation is in progress.
	 * @param ctxw the context to get shared preferences from
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		return readStatus(ctxw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if currently loading or expanding.
	 * @param ctxw the context to get shared preferences from
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus value = readStatus(ctxw);
		return (value == PlaylistStatus.LOADING) ||
			(value == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently saving or expanding.
	 * @param ctxw the context to get shared preferences from
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus value = readStatus(ctxw);
		return (value == PlaylistStatus.SAVING) ||
			(value == PlaylistStatus.EXPANDING);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels asynchronous operations if necessary.
	 */
	@Override
	public void onDestroy() {
		// A running load is cancelled on destroy unless the status is SAVING, in which case the
		// loader is left alone.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// Common part
			setStatus(PlaylistStatus.LOADING);
			final String fileName =
				intent.getStringExtra(Audio269617_PlaylistManager.EXTRA_FILENAME);
			// If the extra is missing, DEFAULT_MAX_AGE applies; createLoadIntent passes 0 to
			// accept any age.
			final long maxAgeMillisecs = intent.getLongExtra(
					Audio269617_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					Audio269617_PlaylistManager.DEFAULT_MAX_AGE);
			// Validate parameters.
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Load the playlist.
			Playlist pl =
				loadPlaylist(fileName, maxAgeMillisecs);
			// Checked before the result, so a load that completed but was cancelled still reports
			// CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (pl != null) {
				// Broadcast to let people know that we are loaded.
				if (pl != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers can fetch the playlist with
					// getCurrentPlaylist().
					Audio269617_PlaylistManager.setCurrentPlaylist(pl);
					loadedIntent.putExtra(
							Audio269617_PlaylistManager.EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(
							Audio269617_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// Broadcast error condition
				Intent intErLoad = new Intent();
				intErLoad.setAction(Audio269617_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				intErLoad.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING; it stays LOADING if the loader failed
				// without an exception.
				intErLoad.putExtra(Audio269617_PlaylistManager.EXTRA_STATUS,
						status.name());
				intErLoad.putExtra(Audio269617_PlaylistManager.EXTRA_FILENAME,
						fileName);
				broadcastManager.sendBroadcast(intErLoad);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// Common part
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist plAlreadyLoaded = getCurrentPlaylist();
			if (plAlreadyLoaded == null) {
				// Nothing has been loaded that could be expanded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlistExpanded = null;
			final String plAlreadyLoadedId = plAlreadyLoaded.id;
			final int intFilesResID = intent.getIntExtra(
					Audio269617_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int intTitlesResID = intent.getIntExtra(
					Audio269617_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int intDescriptionsResID = intent.getIntExtra(
					Audio269617_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int intTrackTypesResID = intent.getIntExtra(
					Audio269617_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFileName = intent.getStringExtra(
					Audio269617_PlaylistManager.EXTRA_FILENAME);
			// False when the flag is absent. A null file name passes this test, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean shouldSave = !"".equals(saveFileName) &&
			intent.getBooleanExtra(
					Audio269617_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plAlreadyLoaded.id);
			} else if (plAlreadyLoaded != null) {
				Resources res = getResources();
				if (res != null) {
					expander =
						new Playlist.PlaylistExpander(plAlreadyLoaded.id,
								plAlreadyLoaded.name);
					if (expander != null) {
						final String[] additionalFiles =
							res.getStringArray(intFilesResID);
						final String[] additionalTitles =
						res.getStringArray(intTitlesResID);
						final String[] additionalDescriptions =
							res.getStringArray(intDescriptionsResID);
						final String[] additionalTrackTypes =
							res.getStringArray(intTrackTypesResID);
						// The loaded playlist's metadata is carried over to the expander; expand
						// builds the tracks from the resource arrays.
						expander.description = plAlreadyLoaded.description;
						expander.category = plAlreadyLoaded.category;
						expander.author = plAlreadyLoaded.author;
						expander.artwork = plAlreadyLoaded.artwork;
						playlistExpanded = expander.expand(additionalFiles, additionalTitles,
								additionalDescriptions, additionalTrackTypes).build();
					}
				}
			}
			// The expander field may still hold one from an earlier request when this request made
			// no new one.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plAlreadyLoadedId);
			} else if (playlistExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(plAlreadyLoaded);
				// Broadcast to all that it's here.
				if (playlistExpanded != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(
							Audio269617_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist before the broadcast, as in the load branch.
					Audio269617_PlaylistManager.setCurrentPlaylist(playlistExpanded);
					expandedIntent.putExtra(
							Audio269617_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlistExpanded.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
				// or ERROR_SAVING.
				if (shouldSave) {
					savePlaylist(playlistExpanded, saveFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plAlreadyLoadedId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Common part
			setStatus(PlaylistStatus.SAVING);
			final Playlist pl = getCurrentPlaylist();
			final String saveFileName = intent.getStringExtra(
					Audio269617_PlaylistManager.EXTRA_FILENAME);
			// A null current playlist or file name ends in ERROR_SAVING.
			savePlaylist(pl, saveFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * {@inheritDoc}
	 * Handles a cancel request right away instead of queueing it
	 * behind the running operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null) {
			final String intAction = intent.getAction();
			if (ACTION_CANCEL.equals(intAction)) {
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
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist to the disk.
	 * @param pl the playlist object to save.
	 * @param saveFileName the file name to save to.
	 */
	private void savePlaylist(Playlist pl, String saveFileName) {
		if ((pl == null) || (saveFileName == null) ||
				"".equals(saveFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader means a cancel or onDestroy now targets this save.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, saveFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveFileName);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

	/**
	 * The field serves this instance; the stored copy serves the static readers through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus pls) {
		status = pls;
		storeStatus(STATUS_KEY, pls);
	}

	private void broadcastPlaylistSaved(String saveFileName) {
		// Broadcast that we've been saved.
		Intent saveSucceeded = new Intent();
		saveSucceeded.setAction(
				Audio269617_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		saveSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
		saveSucceeded.putExtra(
				Audio269617_PlaylistManager.EXTRA_FILENAME, saveFileName);
		broadcastManager.sendBroadcast(saveSucceeded);
	}

	/**
	 * Stores a status in the playlist loading preferences.
	 * Uses Android style preferences to keep the information persistant.
	 * Does a "commit", too.
	 * @param key the key to store the value under
	 * @param value the value to store
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so a readStatus call after
				// setStatus returns sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is always present; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String plID) {
		Intent plerror = new Intent();
		plerror.setAction(BROADCAST_PLAYLIST_ERROR);
		plerror.addCategory(Intent.CATEGORY_DEFAULT);
		plerror.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			plerror.putExtra(EXTRA_FILENAME, fileName);
		}
		if (plID != null) {
			plerror.putExtra(EXTRA_PLAYLIST_ID, plID);
		}
		broadcastManager.sendBroadcast(plerror);
	}

}
