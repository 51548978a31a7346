/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a field and in private shared preferences, so the static helpers can check progress from any
 * context without binding to the service. A loaded or expanded playlist is kept in a static field
 * that callers reach through getCurrentPlaylist and setCurrentPlaylist. Expand and save both act
 * on that playlist, so a load or a setCurrentPlaylist call must come first. Cancel requests are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander.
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

public class Audio269561_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand on the main thread, and read by the worker thread
	 * in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the current load or save. onStartCommand and onDestroy also use it, to mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE both act on it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	//actions supported
	private static final String ps = getActionPrefix();

	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.";
	}

	/**
	 * Static fields initialize in textual order, so ps must stay declared above these constants;
	 * if it were moved below them, they would start with "null".
	 */
	public static final String ACTION_LOAD = ps + "action.LOAD";
	public static final String ACTION_SAVE = ps + "action.SAVE";
	public static final String ACTION_EXPAND = ps + "action.EXPAND";
	public static final String ACTION_CANCEL = ps + "action.CANCEL";

	//supported results for listeners
	private static final String bps = ps + "broadcast.";
	public static final String BROADCAST_ERROR = bps + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = bps + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = bps + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = bps + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = bps + "PLAYLIST_EXPANDED";

	//extras (their prefix has no "Audio269561.")
	private static final String eps = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	/**
	 * These extras are shared by requests and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = eps + "FILENAME";
	public static final String EXTRA_STATUS = eps + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = eps + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = eps + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = eps + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = eps + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = eps + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = eps
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = eps
			+ "SAVE_AFTER_EXPANDING";

	//preferences (used to persist the state of the service)
	private static final String PREFS = "com.dranenix.voicesofmlbb.Audio269561.PlaylistManager";
	/**
	 * saveStatus stores the enum name under this key and readStatus turns it back with valueOf, so
	 * renaming a PlaylistStatus constant breaks values that are already stored.
	 */
	public static final String PREF_STATUS = "STATUS";

	public Audio269561_PlaylistManager() {
		super("Audio269561_PlaylistManager");
	}

	//creates intent for loading a playlist file (a max age of 0 accepts a file of any age)
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The explicit component sends the intent to this service, and the action picks the branch
		// in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio269561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//loads a playlist file; a file older than maxAgeMilliSecs (when positive) is stale
	private Playlist loadPlaylist(final String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				//load the file:
				final long start = System.currentTimeMillis();
				// If the load ends cancelled or failed, no status is set here, so it stays LOADING
				// and null is returned; onHandleIntent then reports either the cancellation or a
				// not-loaded broadcast.
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Age is measured from just before the load began. Example: with a max age of
					// 86,400,000 and a timestamp 90,000,000 ms before start, timeDiff is
					// 90,000,000, so the file is STALE. A timestamp later than start gives a
					// negative diff, which is also STALE.
					long timeDiff = start - playlistFile.timestamp;

					if (maxAgeMilliSecs > 0
							&& (timeDiff < 0 || timeDiff > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						//convert the loaded file to a playlist:
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//get the status of the current playlist
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the preferences hold no status key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences(Audio269561_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			final String sts = sharedPrefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()
			);
			status = PlaylistStatus.valueOf(sts);
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio269561_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING before any file is touched. On
	 * success the method returns early, so the trailing error lines run only after an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Keep setStatus ahead of sendErrorBroadcast, because that method copies the status field into
	 * EXTRA_STATUS.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(final String fileName) {
		Intent savedIntent = new Intent();
		savedIntent
				.setAction(Audio269561_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio269561_PlaylistManager.EXTRA_FILENAME,
				fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
				Audio269561_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs
					.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id extras are added only when non-null, so receivers must allow
	 * for either one to be missing.
	 */
	private void sendErrorBroadcast(final String fileName, final String progPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio269561_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio269561_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(Audio269561_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (progPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, progPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses playlistFile, so its state is left unchanged here while the status
		// is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, 86,400,000 ms; createLoadIntent always sets
				// 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a load that read a playlist
					// after a cancel still reports CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (playlist == null) {
						// This branch is reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed
						// load whose status is still LOADING; EXTRA_STATUS tells receivers which
						// one.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(Audio269561_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(Audio269561_PlaylistManager.EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(Audio269561_PlaylistManager.EXTRA_FILENAME, fileName);
						broadcastManager
								.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(Audio269561_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get this playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(Audio269561_PlaylistManager.EXTRA_FILENAME,
								fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once, so later reads in this branch use the same
				// playlist even if setCurrentPlaylist runs in the meantime.
				final Playlist playlist = currentPlaylist;
				String prevPlaylistId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				filesResId = titlesResId = descriptionsResId
						= trackTypesResId = 0;
				String fileName = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				} else {
					prevPlaylistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the file name is not empty and the extra is true. A null name
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray
										(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander constructor takes only the id and name, so the
								// remaining metadata is copied across before expand runs.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.source = playlist.source;
								playlistExpander.version = playlist.version;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// A cancelled expander takes priority over its result. Otherwise a null result,
				// including one left by a null Resources, is treated as ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, prevPlaylistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, prevPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// notify the audio service that the playlist was expanded
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(Audio269561_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the shared playlist before the broadcast, so listeners and the
						// save that follows see the expanded version.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager
								.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first; with no current playlist, savePlaylist immediately changes
				// it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent startIntent, final int flags,
	                          final int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent processes intents
			// one by one, so a queued cancel would run only after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// super still queues the cancel intent, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(startIntent, flags, startId);
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio269561_PlaylistManager
				.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio269561_PlaylistManager
				.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio269561_PlaylistManager
				.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
