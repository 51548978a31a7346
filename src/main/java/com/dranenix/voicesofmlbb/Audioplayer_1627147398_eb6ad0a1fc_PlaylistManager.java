/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the shared
 * current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Cancel requests are handled in onStartCommand on the calling thread, which flags and cancels the
 * active loader or expander; other requests are queued to onHandleIntent. Each step writes a
 * status both to a field and to shared preferences, so the static query helpers can report
 * progress from any component. Results go out as local broadcasts, and successful load or expand
 * broadcasts replace the static currentPlaylist.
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

public class Audioplayer_1627147398_eb6ad0a1fc_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file holding the last status; getStatus reads it from any context, so
	 * callers can check progress without holding a reference to the service.
	 */
	private static final String PREFS = "com.dranenix.voicesofmlbb.Audioplayer_1627147398_eb6ad0a1fc.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String actionPrefix = 
			"com.dranenix.voicesofmlbb.Audioplayer_1627147398_eb6ad0a1fc.PlaylistManager.";
	public static String getActionPrefix() { return actionPrefix; }
	public static final String ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	// Parameters
	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Response data
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives the service instance. It is replaced when a loaded or expanded
	 * playlist is broadcast, or through setCurrentPlaylist, and it is the input to expand and save
	 * requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Flags
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the last status set; the error and not-loaded broadcasts put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1627147398_eb6ad0a1fc_PlaylistManager() {
		super("Audioplayer_1627147398_eb6ad0a1fc_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test; without this extra,
	 * onHandleIntent falls back to one day (86400000 ms).
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audioplayer_1627147398_eb6ad0a1fc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
	 * back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				String str = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(str);
			}
		}
		return status;
	}

	/**
	 * Sets the field and the persisted value together; commit writes synchronously, so a getStatus
	 * call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper ctx) { return getStatus(ctx) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Returns null when the loader reports cancelled or failed, leaving the status unchanged, and
	 * also when the file is stale, missing or unreadable. Example: maxAgeMillis 3600000 with a
	 * file saved two hours earlier gives age 7200000, which is above the limit, so the status
	 * becomes STALE and nothing is read. A saved time later than now gives a negative age and is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long prior = System.currentTimeMillis();
				// After load, the loader's cancel and fail flags and its timestamp are checked
				// before read is called.
				loader.load(this, filename);
				boolean cancelled = loader.isCancelled();
				boolean failed = loader.hasFailed();
				if (!cancelled && !failed) {
					long savedMillis = loader.timestamp;
					long age = prior - savedMillis;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// older than accepted, so don't load from file... exiting
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						// Load the requested playlist
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write, sets ERROR_SAVING and sends an
	 * error broadcast. An IOException during save has the same result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = true;
		if (playlist == null || filename == null || filename.equals("")) ok = false;
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, /*playlistId*/null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish; the loader is cancelled only when the status is not
	 * SAVING, and the expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Stop pending work, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day when the request carries no age extra.
				long maxAgeMillisecSincePreviousLoad = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecSincePreviousLoad);
					// Cancellation is checked after loadPlaylist returns and takes precedence over
					// its result. A playlist read just as a cancel arrives is reported as
					// CANCELLED_LOADING and is not made the current playlist.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// If loaded from file, then broadcast the current Playlist
							if (playlist != null) {
								broadcastPlaylistLoaded(filename, playlist);
							}
						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING, and also a failed loader,
							// whose status is still LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static playlist once, so the id and metadata used below stay fixed
				// even if currentPlaylist changes during the run.
				Playlist playlist0 = currentPlaylist; // save copy of incoming playlist
				boolean saveAfter = false;
				if (playlist0 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist0.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards is enabled only when the filename is not the empty string.
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist0.id);
					} else {
						if (playlist0 != null) {
							playlist = null;
							Resources res = this.getResources();
							if (res != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// The expander starts from the input playlist's id and name,
								// copies its description, category, author and artwork, then
								// builds a new playlist from the four resource arrays.
								expander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist0.description;
									expander.category = playlist0.category;
									expander.author = playlist0.author;
									expander.artwork = playlist0.artwork;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// An expand cancelled during the run returns here, before any EXPANDED status,
					// broadcast or save.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, while the broadcast and
						// currentPlaylist receive the newly built one.
						AudioService.onPlaylistExpanded(playlist0);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when the request is handled.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job in
	 * progress. The cancel intent is still queued and reaches the empty branch in onHandleIntent.
	 * cancelRequested is never reset, so later load and expand requests handled by this instance
	 * take their cancelled branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers can fetch the playlist through
	 * getCurrentPlaylist; the intent carries only the filename and id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at this point is STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a loader
		// that failed.
		String statusStr = status.name();
		intent.putExtra(EXTRA_STATUS, statusStr);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		String statusStr = status.name();
		intent.putExtra(EXTRA_STATUS, statusStr);
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
