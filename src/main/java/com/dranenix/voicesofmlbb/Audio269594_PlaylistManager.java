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
 * A service to perform operations on playlists. Use {@link Intent}s to request
 * that various operations are performed. The status of operations can be
 * checked (synchronously) by calling various static methods on the
 * Audio269594_PlaylistManager class. Listening to the service's broadcasts is an
 * alternative to using the static methods and some clients may prefer to do
 * that.
 */
public class Audio269594_PlaylistManager extends IntentService {
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int, so no long literal is needed. It
	 * applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269594.PlaylistManager";

	/** Intent action to load a playlist. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Intent action to expand a playlist into an AudioItemList. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Intent action to save the current playlist. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Intent action to cancel a playlist operation. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast distinguishing String for successfully loading a playlist from
	 * a file.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast distinguishing String for successfully saving a playlist to a
	 * file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast distinguishing String for successfully expanding a playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast distinguishing String for unsuccessfully loading a playlist.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast distinguishing String for an error during any operation. */
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Intent extra key for passing the file to load or save.
	 */
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra key for passing the playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra key for passing the streams resource ID.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra key for passing the titles resource ID.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra key for passing the descriptions resource ID.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra key for passing the track types resource ID.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Intent extra key for passing a max age of a playlist, in millisecs. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Intent extra key for a PlaylistStatus. */
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

	/** Intent extra key for saving playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Per-instance copy of the status. The static query methods cannot see it, so setStatus also
	 * persists it to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance. It is replaced only by setCurrentPlaylist,
	 * which the load and expand broadcasts call before sending.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	public Audio269594_PlaylistManager() {
		super(Audio269594_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio269594_PlaylistManager.ACTION_LOAD, null, ctx,
				Audio269594_PlaylistManager.class);
		intent.putExtra(Audio269594_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means the saved playlist never goes stale
		intent.putExtra(Audio269594_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. On cancel or
	 * loader failure it returns without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled()) || loader.hasFailed()) {
					return null;
				}
				long playlistDownloadedTime = loader.timestamp;
				long playlistAgeMillisecs = now - playlistDownloadedTime;
				// A max age of 0 or less disables the check. A negative age (timestamp in the
				// future) counts as stale. Example: max 86,400,000 and age 90,000,000 gives STALE.
				if (maxAgeMillisecs > 0
						&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					// The playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// The playlist is fresh
					Playlist playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the AudioService
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first or
			// this clause would be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted status, so it works without a running instance. Returns UNKNOWN if none
	 * was saved. valueOf throws if a stored name no longer matches an enum constant, so renaming
	 * constants breaks saved values.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * Prefix shared by the intent actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// Used by the static field initializers above, so it must not depend on instance state.
		// Changing it changes every action and broadcast string that clients match on.
		return "com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist audioItemList) {
		Audio269594_PlaylistManager.currentPlaylist = audioItemList;
	}

	/**
	 * A null playlist, or a null or empty file name, sets ERROR_SAVING and broadcasts an error
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String destPlaylistFile) {
		if (playlist == null || destPlaylistFile == null
				|| "".equals(destPlaylistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destPlaylistFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so that onStartCommand and onDestroy can reach it.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, destPlaylistFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(destPlaylistFile);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destPlaylistFile, null);
				}
			}
		}
	}

	/**
	 * Callers rely on this order: broadcastError reads the status field, so setStatus must run
	 * before any broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		// Persist the status so that the static methods can read it
		saveStatus("STATUS", s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. Only loading is
		// interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel any current loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel any current expanding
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
		// LOADING is set before the file name is validated, so status readers see the attempt even
		// if it is rejected at once.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over a result. A playlist that was loaded is still reported as
			// CANCELLED_LOADING if any cancel flag is set.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Broadcast that we loaded the playlist OK
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING if the loader failed or was cancelled.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expanding works on the playlist left by a previous load or expand. Without one, the
			// result is ERROR_EXPANDING with no playlist id.
			final Playlist currentPlaylist = Audio269594_PlaylistManager.getCurrentPlaylist();
			String playlistId = null;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// All four resource ids must name string arrays. 0 is never a valid resource id,
				// so getStringArray throws if any extra is missing.
				final int filesResId = intent.getIntExtra(
						Audio269594_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						Audio269594_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						Audio269594_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						Audio269594_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String destPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// A null file name passes this check. The flag is then honoured, and savePlaylist
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(destPlaylistFile)) {
					savePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// This flag is set only by onStartCommand on a cancel intent. No code in this
				// class resets it, so later intents on this instance also report as cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.version = currentPlaylist.version;
							playlist = expander
									.expand(files, titles,
											descriptions,
											trackTypes).build();
						}
					}
				}

				// A cancel that arrives during build takes precedence over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// This is the new current playlist
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the source playlist to the AudioService
					AudioService.onPlaylistExpanded(currentPlaylist);

					// Broadcast that we created the playlist OK
					broadcastPlaylistExpanded(playlist);
					// Saving happens after the expanded broadcast, so the final status becomes
					// SAVED or ERROR_SAVING rather than EXPANDED.
					if (savePlaylist) {
						// Save the playlist now it is expanded
						savePlaylist(playlist, destPlaylistFile);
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
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio269594_PlaylistManager.getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
		Audio269594_PlaylistManager.setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audio269594_PlaylistManager.setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before queuing, so a cancel reaches a loader
			// or expander that the worker thread is still running.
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
		// The cancel intent is queued too, but onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
