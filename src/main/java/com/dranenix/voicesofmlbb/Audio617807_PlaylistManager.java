/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so the static is* helpers can report progress to
 * other components, and each outcome is sent through LocalBroadcastManager. The loaded or expanded
 * playlist is held in the static currentPlaylist, which expand and save use as their source, so a
 * load or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio617807_PlaylistManager extends IntentService
{
	/**
	 * Namespaces the actions and broadcasts; with its trailing dot removed it is also the
	 * SharedPreferences file name.
	 */
	private static final String PREFIX = "com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.";

	// Actions this IntentService can perform.
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Intent extras.
	private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so it is shared by every instance and outlives the service for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * @param sFilename
	 *            Playlist URI.
	 * @return Intent Intent to execute
	 *         {@link #loadPlaylist(String, long)} action in a service on a
	 *         separate handler thread.
	 */
	static Intent createLoadIntent(final Context context, final String sFilename)
	{
		// A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
		// when msMaxAgeMillis > 0.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio617807_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String sFilename)
	{
		// On bad input the error broadcast carries the filename as given, which may be null.
		if (playlist == null || sFilename == null || "".equals(sFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onDestroy can see it, but onDestroy skips cancelling while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, sFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(sFilename);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * set here tells these cases apart. Age is measured from the time loading started. Example:
	 * max age 86400000 and a timestamp 90000000 ms before the start gives age 90000000 > 86400000,
	 * so STALE and nothing is read. A timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(final String sFilename, final long msMaxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			final long msLoading = System.currentTimeMillis();
			loader.load(this, sFilename);
			
			// A cancelled or failed loader leaves status at LOADING and returns null.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long msAge = msLoading - loader.timestamp;
				
				if (msMaxAgeMillis > 0 && (msAge < 0 || msAge > msMaxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the result in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// Every status change is persisted so readStatus can see it from any Context.
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String sKey, final PlaylistStatus status)
	{
		final SharedPreferences pref = this.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		
		if (pref != null) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			
			if (prefEditor != null) {
				prefEditor.putString(sKey, status.name());
				// commit() writes synchronously, which is acceptable here because it runs on the
				// worker thread.
				prefEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name as saveStatus. Returns UNKNOWN until a status is first
		// written; valueOf throws IllegalArgumentException if the stored string names no constant.
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// These helpers read the last persisted status, which stays after the service has stopped.
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(final String sFilename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, sFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String sFilename, final String sPlaylistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (sFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sFilename);
		}
		
		if (sPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	public Audio617807_PlaylistManager()
	{
		// The string names the worker thread. The UNKNOWN status is kept in memory only until the
		// first setStatus writes it.
		super("Audio617807_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained in onCreate, which runs before any onHandleIntent call uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is cancelled on destroy, but a loader used for saving is left
		// alone.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		
		final String sAction = intent.getAction();
		
		if (ACTION_LOAD.equals(sAction)) {
			final String sFilename;
			final Playlist playlist;
			// LOADING is persisted before the filename is checked, so an empty name then moves to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			sFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day in milliseconds when the extra is absent; createLoadIntent
			// passes 0 instead.
			final long msMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			if (sFilename == null || "".equals(sFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sFilename, null);
			} else {
				playlist = loadPlaylist(sFilename, msMaxAgeMillis);
				
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped and currentPlaylist is not updated.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(sFilename, null);
				} else if (playlist != null) {
					currentPlaylist = playlist;
					
					// Notify main activity.
					if (currentPlaylist != null) {
						final String sPlaylistId = currentPlaylist.id;
						final Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistLoaded.putExtra(EXTRA_FILENAME, sFilename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
						broadcastManager.sendBroadcast(playlistLoaded);
					}
				} else {
					// Notify playlist cannot be loaded.
					final Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader
					// failed without throwing.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, sFilename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			}
		} else if (ACTION_EXPAND.equals(sAction)) {
			Playlist playlist = null;
			final String sFilename;
			final String sPlaylistId;
			final boolean bSaveAfterExpanding;
			setStatus(PlaylistStatus.EXPANDING);
			// Copied once so a concurrent setCurrentPlaylist cannot change the source partway
			// through.
			final Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist != null) {
				sPlaylistId = sourcePlaylist.id;
				// Callers must supply all four array ids; getStringArray throws
				// Resources.NotFoundException for an id it cannot find, such as the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the flag (!"".equals(null) is true), and
				// savePlaylist then reports ERROR_SAVING; only an empty string turns saving off.
				bSaveAfterExpanding = !"".equals(sFilename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					final Resources resources = this.getResources();
					
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source metadata so the built playlist keeps it.
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion wins over any result that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if (playlist != null) {
						// Notify main activity.
						final Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Later saves and expansions now work on the expanded playlist.
						currentPlaylist = playlist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					
					if (bSaveAfterExpanding) {
						// Runs on the same worker thread after the broadcast, moving status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, sFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(sAction)) {
			// SAVING is set before savePlaylist checks its inputs.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, sFilename);
		} else if (ACTION_CANCEL.equals(sAction)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy with an earlier request.
		if (intent != null) {
			final String sAction = intent.getAction();
			
			if (ACTION_CANCEL.equals(sAction)) {
				// Service cancelled.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with requests still queued;
				// onDestroy then cancels the loader and expander as well.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still handed to IntentService and queued, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
