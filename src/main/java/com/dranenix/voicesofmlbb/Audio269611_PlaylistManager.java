/*
 * Runs long playlist jobs off the main thread as an IntentService: LOAD reads a saved playlist
 * file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file, each reported through local broadcasts. The static currentPlaylist carries
 * data between jobs, so a LOAD (or setCurrentPlaylist) has to come before EXPAND or SAVE can do
 * anything. Each step is recorded with setStatus, which writes to SharedPreferences so other
 * components can poll it through readStatus and its helpers. CANCEL is caught in onStartCommand so
 * that it can reach a job that is already running.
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
import com.dranenix.voicesofmlbb.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A class intended to run as a background thread for doing potentially long 
 * operations on a playlist.
 */
public class Audio269611_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread; status mirrors the last value
	 * passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander builder;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and a successful EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio269611_PlaylistManager() {
		super("Audio269611_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * the file is used however old it is.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audio269611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269611.PlaylistManager.";

	/**
	 * Lets receivers build matching action names; broadcast actions are this prefix plus
	 * "broadcast." and a name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras use a prefix without the "Audio269611" part.
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";


	public static final String PREFS_PLAYLIST_MANAGER = "com.dranenix.voicesofmlbb.Audio269611.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so a write in progress is not cut off; in any
		// other state a pending or running loader is marked cancelled before the service goes
		// away.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come from putStatus as enum
	 * names, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS) == true) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These static helpers read the persisted status rather than the field, so any component can
	 * call them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// continues to any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * The broadcast carries the current status name, which tells receivers which failure happened,
	 * for example ERROR_SAVING or CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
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

	/**
	 * Returns the playlist only when the load ended without cancel or failure and the file is
	 * young enough; in every other case it returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		storage = new PlaylistLoader();

		Playlist playlist = null;
		if (storage != null) {

			try {
				// now is taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() == false && storage.hasFailed() == false) {
					long age = now - storage.timestamp;
					// A maxAgeMillisecs of 0 or less turns the check off. With the 24-hour default
					// of 86,400,000 ms, a file stamped 30 hours earlier has an age of 108,000,000
					// ms and counts as old; a timestamp in the future gives a negative age and
					// also counts as old.
					boolean old = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
					if (old == false) {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; success ends in SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
				// storage now holds the loader for this save, so a CANCEL handled in
				// onStartCommand marks this loader.
				storage = new PlaylistLoader(playlist);
				if (storage != null) {
					try {
						storage.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException ioe) {
						error = true;
						ioe.printStackTrace();
					}
				}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent broadcastIntent = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 24 hours, computed in int as 86,400,000,
				// which fits.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				boolean found = (filename != null && "".equals(filename) == false);
				if (found) {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel overrides a playlist that did
					// load.
					if (cancelled == true || (storage != null && storage.isCancelled() == true) || (builder != null && builder.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null) {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (result != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting, so a receiver calling
						// getCurrentPlaylist sees the new one.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 		
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist result = null;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed together to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the flag; a null filename passes this
					// first test, and then savePlaylist reports ERROR_SAVING.
					boolean save = !("".equals(filename));
					save = save && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// cancelled is set by a CANCEL handled in onStartCommand, possibly while an
					// earlier job was still running.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new PlaylistExpander(playlist.id, playlist.name);
							if (builder != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Metadata not taken from the arrays is copied from the current
								// playlist onto the expander.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.artwork = playlist.artwork;
								result = builder
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// This is checked after expansion, so a cancel that arrives during expand wins
					// over any result.
					if (builder != null && builder.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (result != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE request writes the expanded version.
							setCurrentPlaylist(result);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if  (save == true) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE uses whatever getCurrentPlaylist holds; if nothing was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio269611_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent joins the worker queue; queued behind a running
	 * job, a CANCEL would only be seen after that job ended. It sets the flag, cancels the active
	 * loader and expander and stops the service, and the intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null )  {
					storage.state = LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
