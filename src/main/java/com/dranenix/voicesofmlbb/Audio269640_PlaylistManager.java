package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio269640_PlaylistManager - Load, expand and save a playlist. To do the
 * work, this IntentService runs on a separate
 * thread so the UI remains responsive. This
 * sends local broadcasts to notify the
 * creator on success or failure.
 * 
 * Note that there can be only one "current" playlist at a time.
 */
public class Audio269640_PlaylistManager extends IntentService {
	// constants related to the broadcast-receivers (i.e. event listeners) that
	// you can create to receive notifications for errors, loaded playlists, and
	// saved playlists
	public static final String BROADCAST_ERROR_ACTION = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// constants related to the Intent extras you can send to this service
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L
			* 1000L;

	// actions you can request from this service
	private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.SAVE";

	// preferences name under the which the status of this service is stored
	private static final String TAG = "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must stay volatile.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	// the playlist currently in memory; can be null
	private static Playlist currentPlaylist = null;
	// the current loader object; can be null
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269640_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Audio269640_PlaylistManager.class.getSimpleName());
	}

	/**
	 * 构造 LOAD Intent，不限制文件年龄（MAX_AGE_MILLISECS 为 0）。
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio269640_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns the age check off, because loadPlaylist compares ages only when the limit is
		// above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 从 fileName 加载 Playlist 并检查文件年龄。
	 *
	 * @param fileName
	 *            播放列表文件名。
	 * @param maxAgeMillisecs
	 *            文件最大年龄限制（不大于 0 表示不限制）；超过返回 null。
	 * @return Playlist 或 null。
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long startTimestamp = System.currentTimeMillis();
			try {
				loader.load(this, fileName);

				// The file is read only when the loader reports neither cancelled nor failed after
				// init; otherwise null is returned with no status change.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// 年龄检查
					long fileAge = (startTimestamp - loader.timestamp);
					if (maxAgeMillisecs > 0
							&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before the caller publishes it or
					// replaces currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(TAG,
				0);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		// The trailing dot means this is not the preferences file used for the stored status.
		return TAG + ".";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = true;

		// A null playlist or a null or empty file name is not saved; it ends as ERROR_SAVING plus
		// an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} else {
				return;
			}
		} else {
			success = false;
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Save the status in preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field must be set before any broadcast, because broadcastError and the not-loaded
		// broadcast read status.name() from it.
		this.status = status;
		// save the status in preferences to check later if we're loading or
		// expanding
		storeStatus("STATUS", status);
	}

	private void storeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(TAG, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefKey, status.name());
				// commit writes synchronously, so the static isExpanding-style checks in other
				// components see the new status at once.
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		// create an event to broadcast about playlist an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// broadcast the event
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		// create an event to broadcast about playlist saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		// broadcast the event
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 检测存储的状态是否为正在扩展播放列表。
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * 检测存储的状态是否为正在加载或扩展播放列表。
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStoredStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * 检测存储的状态是否为正在保存或扩展播放列表。
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStoredStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// This is called when the Android OS creates the service...it is called
	// first thing. IntentService automatically takes care of running the code
	// in its own thread so the UI remains responsive. Once the intent comes
	// in and onHandleIntent starts execution, it is like a "worker thread" that
	// is only alive when there is work for this service to do. Whenever a new
	// request comes in (i.e. new intent), Android will call onHandleIntent()
	// again
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled; every broadcast goes through this object.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only loading or saving loaders outside SAVING are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// This is the part is run in its own separate thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the requested action and extras from the intent
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					// Status is LOADING until loadPlaylist sets FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					// create an event to broadcast about playlist loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a load that succeeded and was not
						// cancelled.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// broadcast the event
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// create an event to broadcast about playlist not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, so receivers can tell STALE from
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					// broadcast the event
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist playlist = null;
				Playlist expanded = null;

				if (current != null) {
					String playlistId = current.id;
					// All four resource IDs default to 0; getStringArray throws
					// Resources.NotFoundException for an ID with no array, so callers must supply
					// each one.
					int resFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTracktypes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name with the flag set still
					// reaches savePlaylist and ends as ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						// Load playlist from resources
						Resources resources = null;
						if (current != null) {
							resources = this.getResources();
						}
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(resFilesID);
								String[] titles = resources.getStringArray(resTitles);
								String[] descriptions = resources.getStringArray(resDescriptions);
								String[] trackTypes = resources.getStringArray(resTracktypes);

								// copy the metadata from current playlist
								expander.description = current.description;
								expander.category = current.category;
								expander.author = current.author;
								expander.artwork = current.artwork;

								// merge all arrays into playlist
								
								playlist = expander
									.expand(fileNames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// all OK
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion;
						// currentPlaylist is swapped for the expanded one only below.
						AudioService.onPlaylistExpanded(current);
						expanded = playlist;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						// broadcast the event
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving follows the expanded broadcast, so receivers hear EXPANDED before
					// SAVED or a save error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because this runs on the main thread at once, while
			// onHandleIntent would reach it only after the current request ends. The intent is
			// still queued by super and ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
