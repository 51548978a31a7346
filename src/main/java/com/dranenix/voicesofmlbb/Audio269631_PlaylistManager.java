/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus in both the volatile status field and a SharedPreferences file, so static helpers
 * such as getStatus and isLoading can check progress from any ContextWrapper without a service
 * instance. The last loaded or expanded playlist sits in a static field that ACTION_EXPAND and
 * ACTION_SAVE read, so a load or setLoadedPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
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
 * This class handles Playlist loading, expanding, saving and status checking asynchronously in a different
 * thread. 
 *
 *  It sends a broadcast via the LocalBroadcastManager if loading or expanding
 * was completed successfully, or with status information in case of error.
 */
public class Audio269631_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance for as long as the process lives; it is
	 * replaced on a fresh load or a successful expand.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS value from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared here, so every later intent handled by this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	private static final String PREFIX = "com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.";
	
	/**
	 * Extra keys use this prefix, not PREFIX, so receivers must use these constants rather than
	 * build keys from getPrefix.
	 */
	private static final String EXTRA_PREFIX =
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * A value of 0 or less turns off the stale check; if the extra is absent, onHandleIntent uses
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** The caller's files resource array ID */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** The caller's titles array resource array ID */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** The caller's descriptions array resource array ID */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** The caller's track types array resource array ID */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * ACTION_EXPAND honours this only when the file name is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_PREFIX = PREFIX + "action.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/**
	 * Acted on in onStartCommand; onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Sent when no playlist came back and no cancellation was seen; EXTRA_STATUS gives the reason,
	 * such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE; the status is stored under the STATUS key.
	 */
	private static final String SHARED_PREFS_FILE =
			"com.dranenix.voicesofmlbb.Audio269631.PlaylistManager";
	private static final String STATUS = "STATUS";

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Reads the persisted value, not an instance field, and returns UNKNOWN when the key is
	 * missing; valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, 0);
		if (prefs != null && prefs.contains(STATUS))
		{
			status =
				PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));				
		}
		return status;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * EXPANDING counts as loading here, while isSavingOrExpanding does not count LOADING.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
	
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
	
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	public Audio269631_PlaylistManager() {
		super("Audio269631_PlaylistManager");
	}

	/**
	 * A max age of 0 means loadPlaylist never marks this file STALE.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio269631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(Audio269631_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or on STALE, NOT_FOUND or IO errors;
	 * only the fresh path reads the playlist and tells AudioService. Example: with a max age of 86
	 * 400 000 ms and a file 90 000 000 ms old, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			long timeNow;
			long ageMilliSeconds;
			try {
				// Taken before the load, so the time spent loading does not add to the age.
				timeNow = System.currentTimeMillis();
				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					// The status stays as the caller set it (LOADING); onHandleIntent checks the
					// loader's cancelled state on its own.
					return playlist;
				} else {
					ageMilliSeconds = timeNow - loader.timestamp;
					if (maxAgeInMilliSeconds > 0 &&
							(ageMilliSeconds < 0 ||
							ageMilliSeconds > maxAgeInMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{		
		if (playlist == null ||
				fileName == null ||
				"".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
		}

		// Stored in the shared field, so onDestroy sees SAVING and leaves this loader running.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try	{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
	}

	/**
	 * Every status change goes through here so the field and the preferences stay in step for the
	 * static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String tag, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, 0);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(tag, status.name());
        		// commit writes synchronously, so the new status is stored before any broadcast
        		// that follows.
        		editor.commit();
        	}
        }
	}

	/**
	 * Reads the status field, so setStatus must be called before this.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is delivered, and every broadcast needs
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Playlist saving must be uninterruptible!
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by setting its state directly; a loader doing a save is left
			// alone while the status is SAVING.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, 24*60*60*1000 gives 86 400 000 ms.
				final long maxAgeInMilliSeconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								/* default */ 24*60*60*1000l); // 1 day
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSeconds);
					// Cancellation is checked first, so a load that was cancelled reports
					// CANCELLED_LOADING even if a playlist was read; the expander check also
					// covers an expander kept from an earlier expand.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(responseIntent);
					} else if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers that call getLoadedPlaylist
						// get this playlist.
						loadedPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the whole expansion works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra yields 0, so callers must pass all four string-array resource
				// IDs.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name gets through and savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(fileName)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						/* default */ false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander =
							new PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
						
						if (expander != null)
						{
							String[] newFileNames =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);

							// Carries the playlist's metadata over to the expander.
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.artwork = currentPlaylist.artwork;

							playlist = (expander.expand(newFileNames,
																   titles,
																   descriptions,
																   trackTypes).build());
						}
					}
				}
				// Expander cancellation takes priority over a playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist, while loadedPlaylist
					// becomes the newly built one.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVING and SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);	
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent joins the worker queue, so a cancel takes
		// effect during a long load or expand; super still queues the cancel intent, and
		// onHandleIntent ignores it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
