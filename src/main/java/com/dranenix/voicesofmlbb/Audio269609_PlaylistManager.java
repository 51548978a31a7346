/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * recording each step's PlaylistStatus in a volatile field and in private shared preferences so
 * other components can poll it through readStatus and the is-helpers. Loaded and expanded
 * playlists go into a static current-playlist slot that expand and save then read, so a load or
 * setCurrentPlaylist must come before either. Results leave as local broadcasts carrying the
 * filename, playlist id and status name. A cancel intent is acted on in onStartCommand on the
 * calling thread, where it can reach the loader or expander of work already running.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background service. Broadcasts events when an
 * operation completes.
 */
public class Audio269609_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	/**
	 * Name of the private preferences file where the status is persisted under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269609.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS = "STATUS";
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance while the process lives; the loaded
	 * and expanded broadcasts set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The cancellation fields are volatile because onStartCommand and onDestroy touch them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared once set, so later load or expand requests handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return Audio269609_PlaylistManager.ACTION_PREFIX;
	}
	
	/*
	 * Builds an intent for loading a playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269609_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test, because loadPlaylist only applies it when
		// the max age is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio269609_PlaylistManager() {
		super(Audio269609_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a load treats anything older than one day as stale.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;

			// A null or empty filename is reported as ERROR_LOADING without any load attempt.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Three cancellation sources are checked: the flag, the loader, and an expander
				// that may be left over from an earlier expand in this instance.
				if (!cancelled) {
					if (loader == null || !loader.isCancelled()) {
						if (expander == null || !expander.isCancelled()) {
							if (playlist != null) {
								// A null playlist here means stale, not found, failed to load or
								// loader failed; the status loadPlaylist set travels in the
								// not-loaded broadcast.
								broadcastPlaylistLoaded(playlist, filename);
							} else {
								broadcastPlaylistNotLoaded(filename);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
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
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			Resources res = null;
			String playlistId = unexpandedPlaylist.id;
			// Missing ids default to 0, so all four resource arrays must be supplied for the
			// expansion to find its string arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilenameIfNeedToPersist = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveWhenDone = (!"".equals(saveFilenameIfNeedToPersist) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
			} else {
				res = getResources();
				if (res != null) {
					// Stored in the field so a cancel or onDestroy can stop it during expand.
					expander = new PlaylistExpander(unexpandedPlaylist.id,
							unexpandedPlaylist.name);
					if (expander != null) {
						String[] unexpandedFiles = res
								.getStringArray(filesResId);
						String[] unexpandedTitles = res
								.getStringArray(titlesResId);
						String[] unexpandedDescriptions = res
								.getStringArray(descrResId);
						String[] unexpandedTypes = res
								.getStringArray(typesResId);
						// The unexpanded playlist's metadata is copied to the expander before expanding.
						expander.description = unexpandedPlaylist.description;
						expander.category = unexpandedPlaylist.category;
						expander.author = unexpandedPlaylist.author;
						expander.artwork = unexpandedPlaylist.artwork;
						playlist = expander
								.expand(unexpandedFiles,
										unexpandedTitles,
										unexpandedDescriptions,
										unexpandedTypes)
								.build();
					}
				}
			}

			// Cancellation is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the unexpanded playlist; the broadcast then replaces the
				// current playlist with the expanded one, and only after that is it saved.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				broadcastPlaylistExpanded(playlist);
				if (saveWhenDone) {
					savePlaylist(playlist, saveFilenameIfNeedToPersist);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again and handles a null current playlist or filename as
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Held in the field so onStartCommand can mark it cancelled while load runs.
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus loadStatus;

			try {
				// The clock is read before loading, so load time does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status stays LOADING and null is returned;
				// onHandleIntent then sends an error or a not-loaded broadcast.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long playlistLoadDateMillisecs = loader.timestamp;
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives
					// age 90,000,000, which exceeds it, so the status is STALE and nothing is
					// read.
					long playlistAge = now - playlistLoadDateMillisecs;
					// a positive max age marks older playlists, or ones dated in the future, as stale
					if (maxAgeMillisecs > 0 && (playlistAge < 0
							|| playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The playlist body is read only after it passes the freshness test.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Every path that did not finish the save, including null playlist or filename, ends in
		// ERROR_SAVING and an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs when startService delivers the intent, before it joins the worker queue, so it can
		// interrupt the request currently being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels anything still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is not cancelled, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Convenience functions for broadcasting events.

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers calling getCurrentPlaylist see
		// the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a failed load
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Utility methods for dealing with shared prefs and status
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value, so it reflects the last status written, even by an earlier
		// run of the service.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			value = PlaylistStatus
					.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN
							.name()));
		}
		return value;
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and the preferences feed readStatus in other components.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns, at the cost of blocking the worker thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
