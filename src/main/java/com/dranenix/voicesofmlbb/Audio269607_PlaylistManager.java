package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves a playlist in the background.
 * Results are broadcast back locally. The operation status is persisted in the
 * shared preferences.
 * 
 * Note that only one playlist is managed for the application. Once loaded, this
 * playlist is cached for the process. Subsequent operations operate on the same
 * playlist 
 */
public class Audio269607_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so one playlist is shared by every instance in the process and outlives this
	 * service; the persisted status does not.
	 */
	private static Playlist            currentPlaylist;
	private volatile boolean cancelled;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio269607_PlaylistManager() {
		super("Audio269607_PlaylistManager");
	}

	/**
	 *  Creates intent for loading a playlist.
	 *  
	 *  @param	context The context wherein this intent is created.
	 *  @param  filename	The playlist file to load.
	 */
	static Intent createLoadIntent(
			final  Context context,
			final  String  filename) {
		// Zero disables the age check, so the file is always loaded. Without this extra
		// onHandleIntent uses one day.
		final long    MAX_AGE = 0;
		final Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", 
				null, 
				context,
				Audio269607_PlaylistManager.class); 
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				MAX_AGE);
		return intent;
	}

	/**
	 * Loads the playlist. This is invoked by the service to load a playlist in the background. 
	 * 
	 * Note that loading may be a long blocking operation.
	 * 
	 * @param filename		The playlist file to load.
	 * 
	 * @param maxAgeMillis	If maxAgeMillis is not positive then the playlist file is always loaded. 
	 * Otherwise, the last modification date of the file is checked, and if the file is older 
	 * than maxAgeMillis it is not loaded and the status becomes STALE.  
	 *  
	 *  @return On success returns the loaded playlist, on failure returns <code>null</code>.
	 */
	private Playlist loadPlaylist(
			final String filename, 
			final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long   t0 = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status is left as the caller set it; onHandleIntent
				// decides what to report.
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed())
					return playlist;
				// t0 is taken before open. A negative age (modified in the future) counts as
				// stale. Example: maxAgeMillis 86,400,000 and modified two days ago gives
				// 172,800,000, so the status becomes STALE.
				long   modificationAgeMillis = t0 - loader.timestamp;
				if (maxAgeMillis > 0 
						&& (modificationAgeMillis < 0 || modificationAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the current service status from the shared prefs. Note that this status may be from the last time
	 * the process was running.
	 * 
	 * @return status The last known persisted status or <code>PlaylistStatus.UNKNOWN</code> 
	 * if no status has been persisted ever.
	 */
	static PlaylistStatus readStatus(
			final  ContextWrapper  context) {
		final String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(
							"com.dranenix.voicesofmlbb.Audio269607.PlaylistManager", 
							Context.MODE_PRIVATE); 
		// Without the key the result is UNKNOWN. valueOf throws IllegalArgumentException if the
		// stored name is no longer a PlaylistStatus constant.
		if (sharedPrefs != null && sharedPrefs.contains(key))
				status = PlaylistStatus.valueOf(sharedPrefs.getString(key,PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.";
	}

	static void setCurrentPlaylist(
			final Playlist currentPlaylist) {
		Audio269607_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Saves a playlist to a file. Saving never has any
	 * affect on the current playlist.
	 * 
	 * Note that savePlaylist may be a long blocking operation.  If save fails
	 * the error is logged and broadcast.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename  The file the playlist should be saved to.
	 */
	private void savePlaylist(
			final	Playlist	playlist,
			final	String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The static is* helpers read only the persisted value, so status must always change through
	 * here, not by assigning the field.
	 */
	private void setStatus(final PlaylistStatus status) { 
		this.status = status;
		final String key = "STATUS";
		putStatus(key, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Constructs Intent for broadcasting results back to the UI.
		final Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void putStatus(
			final String key, 
			final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
							"com.dranenix.voicesofmlbb.Audio269607.PlaylistManager", 
							Context.MODE_PRIVATE); 
		if (sharedPrefs != null) {
			final SharedPreferences.Editor   editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is readable as soon as this
				// returns; it runs on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(
			final String filename,
			final String playlistId) {
		// Constructs Intent for broadcasting results back to the UI.
		final Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so callers set the status before calling.
		localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final  ContextWrapper  context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final  ContextWrapper  context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as both loading and saving.
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final  ContextWrapper  context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}



	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = 
						intent.getLongExtra(
								"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								/* default */ DateUtils.DAY_IN_MILLIS );
				if (filename != null && !"".equals(filename)) {
					Playlist   playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded during a
					// cancel is dropped and currentPlaylist is kept.
					if (this.cancelled ||
							(loader != null && loader.isCancelled())
							||  (expander != null && expander.isCancelled())) {
						// Operation cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful load.
							currentPlaylist = playlist;
							localIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", 
									filename);
							localIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader was failed.
						localIntent.putExtra(
								"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", 
								status.name());
						localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// No filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the whole expansion works on one playlist even if the static
				// field changes.
				final Playlist currentPlaylist = Audio269607_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 
									0);
					final int titlesResId = intent.getIntExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 
									0);
					final int descriptionsResId = intent.getIntExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
									0);
					final int trackTypesResId = intent.getIntExtra(
							"com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					final String playlistFilename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) 
							&& intent.getBooleanExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null) {
								String[] filenames = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers see it through getCurrentPlaylist.
							Audio269607_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a busy worker.
		// cancelled is never reset, so this instance rejects later expansions until it is
		// destroyed.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Cancel requested
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
