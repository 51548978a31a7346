/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts and a status name kept in shared
 * preferences. A load reads a named file into the static loadedPlaylist. An expand rebuilds that
 * playlist from four string-array resources and can chain a save, and a save writes loadedPlaylist
 * to a file. Cancel intents are handled in onStartCommand on the main thread, so the volatile
 * flag, loader and expander fields are state shared by both threads.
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

public class Audio454022_PlaylistManager extends IntentService {
	private static final String FILLER = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.";
	public static final String SERVICE_PACKAGE_PREFIX = FILLER;
	/**
	 * Preferences file that holds only the status under STATUS_KEY, so the status outlives this
	 * service instance and can be read by the static helpers.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	static final String EXTRA_KEY_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	static final String EXTRA_KEY_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	static final String EXTRA_KEY_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_STATIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_STATION_NAMES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_PLAYLIST_DESCRIPTION_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.CANCEL";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String BCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_ERROR = "com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it is shared by every service instance and by the static accessors: set on a
	 * successful load, replaced on expand, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with preferences, and
	 * broadcasts read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcastManager;

	public Audio454022_PlaylistManager() {
		super("Audio454022_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454022_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the stored playlist; a positive max age rejects older files as stale.
	 */
	private Playlist loadPlaylist(String id, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in a field so that a cancel intent or onDestroy can mark this loader cancelled
		// while load runs.
		fileStorage = new Playlist.PlaylistLoader();
		if (fileStorage == null) {
			return playlist;
		}
		try {
			// Time is taken before the load, so the age is measured from the start of the job.
			long now = System.currentTimeMillis();
			fileStorage.load(this, id);
			// If the loader was cancelled or failed, no status is set here and null is returned,
			// leaving onHandleIntent to choose the outcome.
			if (!fileStorage.isCancelled() && !fileStorage.hasFailed()) {
				long age = now - fileStorage.timestamp;
				// With maxAge 86400000, a file stamped 90000000 ms ago is STALE and null is
				// returned; a future timestamp gives a negative age and is also rejected; maxAge 0
				// accepts any age.
				if (maxAgeMilliSecs <= 0L ||
					age >= 0L && age <= maxAgeMilliSecs) {
					playlist = fileStorage.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file leaves NOT_FOUND, which the NOT_LOADED broadcast then carries as its
			// status extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		return SERVICE_PACKAGE_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy sees it and leaves this loader
		// uncancelled.
		setStatus(PlaylistStatus.SAVING);
		fileStorage = new Playlist.PlaylistLoader(playlist);
		if (fileStorage == null) {
			return;
		}
		try {
			fileStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes preferences synchronously, so the new status is visible to readStatus as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		// Relies on broadcastManager, which is only set in onCreate.
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, 0);
		if (sp == null) {
			return;
		} else {
			SharedPreferences.Editor ed = sp.edit();
			if (ed == null) {
				return;
			} else {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the error status before calling this.
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, not a service instance, so they work whether or not
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled; any running or pending expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING) {
			if (fileStorage != null) {
				if (fileStorage.isRunning() || fileStorage.isPending()) {
					fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			long MILLISECS_IN_DAY = 86400000L;
			// Defaults to one day when the extra is absent.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Any of the three cancel signals gives CANCELLED_LOADING even if a playlist was read;
			// playlistBuilder may be left over from an earlier expand in this instance.
			if (cancelled || fileStorage != null && fileStorage.isCancelled() ||
				playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast so receivers calling
					// getLoadedPlaylist see the new playlist.
					Audio454022_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING,
				// or still LOADING when the loader failed without an exception.
				broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist, so a load or setLoadedPlaylist must come
			// first.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each ID defaults to 0, and getStringArray(0) throws Resources.NotFoundException, so
			// callers must supply all four.
			int stationsResId = intent.getIntExtra(EXTRA_KEY_STATIONS_RES_ID, 0);
			int stationNamesResId = intent.getIntExtra(EXTRA_KEY_STATION_NAMES_RES_ID, 0);
			int playlistDescriptionResId = intent.getIntExtra(EXTRA_KEY_PLAYLIST_DESCRIPTION_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist =
				(!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so a cancel intent or onDestroy can cancel it
						// mid-expand.
						playlistBuilder =
							new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(stationsResId);
							String[] titles = res.getStringArray(stationNamesResId);
							String[] descriptions =
								res.getStringArray(playlistDescriptionResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist; only the track lists
							// come from resources.
							playlistBuilder.description = playlist.description;
							playlistBuilder.version = playlist.version;
							playlistBuilder.author = playlist.author;
							playlistBuilder.artwork = playlist.artwork;
							expandedPlaylist = playlistBuilder
								.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
			}
			// Checked after expand, so a cancel that arrives during expansion overrides a built
			// result.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before loadedPlaylist is replaced and before the
					// broadcast.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers read the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (savePlaylist) {
						// Runs on the same worker thread after the broadcast, so EXPANDED is
						// followed by SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// A null loadedPlaylist or an empty filename ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(loadedPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileStorage != null) {
					// The loader is flagged by setting its state directly, which load and
					// onHandleIntent later read through isCancelled.
					fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
