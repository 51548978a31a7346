/*
 * Runs playlist jobs on the single worker thread of an IntentService: it loads a playlist from a
 * file, expands the current playlist from four string-array resources, and saves it back to a
 * file. Each job is requested by an Intent action and answered with a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query helpers can report progress without a running service instance. The latest loaded
 * or expanded playlist is kept in a static field that receivers read after a broadcast. Cancel
 * requests skip the queue in onStartCommand and mark the active loader and expander cancelled, and
 * the worker checks this after loading and after expanding.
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

public class Audioplayer_1614425494_c7a038fa18_PlaylistManager extends IntentService
{
	/**
	 * Declared first because the action and broadcast names below are built from it, and static
	 * initializers run in textual order.
	 */
	private static final String PACKAGE_PREFIX = getPackagePrefix();

	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audioplayer_1614425494_c7a038fa18.PlaylistManager";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// Extras use a shorter prefix than actions and broadcasts.
	static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms, the maximum age used when a load intent carries no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 3600L * 1000L;
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance, which stops once its queue is empty; receivers
	 * fetch the playlist here because broadcasts carry only its id.
	 */
	static private Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1614425494_c7a038fa18_PlaylistManager()
	{
		super("Audioplayer_1614425494_c7a038fa18_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614425494_c7a038fa18_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, or finds a file that is too old. FRESH,
	 * STALE, NOT_FOUND and ERROR_LOADING are set here, while a cancelled or failed load leaves the
	 * status unchanged for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null )
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
					playlist = null;
				else
				{
					long age = now - playlistLoader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp two hours old gives age
					// 7,200,000, so the file is FRESH; a timestamp in the future gives a negative
					// age and counts as STALE unless maxAge <= 0.
					if( maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs)) )
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component. If the stored string matches no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains(KEY_STATUS) )
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix()
	{
		return "com.dranenix.voicesofmlbb.Audioplayer_1614425494_c7a038fa18.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1614425494_c7a038fa18_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or an empty filename before touching the loader. On success it
	 * broadcasts PLAYLIST_SAVED, and on any failure it broadcasts ERROR with status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader != null )
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch( IOException e )
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if( edit != null )
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the static is... helpers see the new status as
				// soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read SharedPreferences, not the instance field, so they can be called without
	 * the service running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so a write started before shutdown can
		// finish.
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistLoader != null )
			{
				if( playlistLoader.isPending() || playlistLoader.isRunning() )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one at a time on the worker thread. A new job therefore starts only
		// after the previous one has finished and set its final status.
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; an explicit 0 from createLoadIntent means
				// no limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result, so a playlist loaded just before a cancel
					// request is dropped.
					if( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist gets the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier load or expand; if there is
				// none, ERROR_EXPANDING is broadcast with no id.
				Playlist playlist = getCurrentPlaylist();
				if( playlist != null )
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check. If the save flag is set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING after the
					// EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if( playlist != null )
					{
						Resources resources = getResources();
						if( resources != null )
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if( playlistExpander != null )
							{
								// Each of the four resource ids must name a string array; the
								// default 0 makes getStringArray throw
								// Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata that the constructor does not take is copied so the
								// expanded playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								Playlist.PlaylistExpander tempExpander;
								tempExpander = playlistExpander.expand(files, titles, descriptions, trackTypes);
								expandedPlaylist = tempExpander.build();
							}
						}
					}
					// Checked after expand returns, because a cancel from onStartCommand can
					// arrive while expand is running.
					if( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while the
						// static field below is replaced with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if( expandedPlaylist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so receivers hear about
						// the expansion even if the save then fails.
						if( saveAfterExpanding )
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach a job already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) )
			{
				// Set before the loader and expander are marked, so the worker sees cancellation
				// even if it creates a new loader or expander next.
				cancelled = true;
				if( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( playlistExpander != null )
					playlistExpander.cancel();
				// Stopping leads to onDestroy, which also cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
