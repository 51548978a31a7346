/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome through local broadcasts and stores a status in shared
 * preferences. ACTION_CANCEL is handled in onStartCommand on the main thread, so it can reach a
 * job already running in onHandleIntent through the volatile cancelled, storage and expander
 * fields. The static loadedPlaylist links the steps: a load or expand sets it, and later expand
 * and save intents read it, so an expand needs a successful load first. Other components query
 * progress through readStatus and the static isX helpers.
 */
package com.dranenix.voicesofmlbb;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583010066_3aedb43a4c_PlaylistManager extends IntentService
{
	/**
	 * Prefixes the actions and the preferences file name; the EXTRA_ keys below are built from a
	 * different literal prefix.
	 */
	static final String PACKAGE_NAME = "com.dranenix.voicesofmlbb.Audioplayer_1583010066_3aedb43a4c";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the loader of the latest load or save; each loadPlaylist or savePlaylist call replaces
	 * it.
	 */
	private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written to preferences; broadcastError and broadcastNotLoaded copy it
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance within the process; it is the source for expand
	 * and save.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1583010066_3aedb43a4c_PlaylistManager()
	{
		super("Audioplayer_1583010066_3aedb43a4c_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file write can finish, while pending or running
		// loads are marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				storage != null && 
				(storage.isRunning() || storage.isPending()))
		{
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a job that
		// onHandleIntent is still processing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, age);
				// Cancellation is checked only after loadPlaylist returns, and it wins even if a
				// playlist was read.
				if (cancelled || 
						(storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						broadcastLoaded(filename, playlist);
					}
					else
					{
						// Covers stale, not-found, IO-error and failed loads; the receiver tells
						// them apart by EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the playlist left by an earlier load or expand once, so later changes to
				// the static field don't affect this job.
				final Playlist srcPlaylist = loadedPlaylist;
				if (srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				final String id = srcPlaylist.id;

				// Each id defaults to 0, so callers must supply all four resource ids for the
				// getStringArray calls below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int infoRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than ""; a null filename with the
				// flag set still gives save true, and savePlaylist then reports ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, srcPlaylist.id);
				}
				else
				{
					if (srcPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descRes);
                                final String[] infos = resources.getStringArray(infoRes);

                                // Metadata is copied from the source playlist onto the expander
                                // before expand and build run.
                                expander.description = srcPlaylist.description;
                                expander.category = srcPlaylist.category;
                                expander.author = srcPlaylist.author;
                                expander.artwork = srcPlaylist.artwork;
                                expandedPlaylist = expander.expand(
                                        files, titles, descs, infos).build();
                            }
						}
					}
				}

				// Checked after expansion; a cancel takes priority over an already built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, id);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the source playlist, not the expanded one, before
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(srcPlaylist);

					// broadcastExpanded replaces loadedPlaylist with the expanded playlist, so the
					// save below and any later ACTION_SAVE write that version.
					broadcastExpanded(expandedPlaylist);

					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist holds now; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	public static String getActionPrefix()
	{
		// Every ACTION_ constant starts with this prefix.
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent result = 
				new Intent(ACTION_LOAD, null, context, Audioplayer_1583010066_3aedb43a4c_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) return result;

		try
		{
			// Taken before load, so the age is measured from when the request started.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled or failed load returns null without changing status, so status stays
			// LOADING.
			if (!storage.isCancelled() && !storage.hasFailed())
			{
				// With now 1000 and timestamp 400, age is 600, accepted only when maxAge is at
				// least 600; a timestamp in the future gives a negative age, rejected unless
				// maxAge is 0 or less.
				long age = now - storage.timestamp;
				// Playlist is not older than maxAge or max age is ignored
				if (maxAge <= 0L || (age >= 0L && age <= maxAge))
				{
					result = storage.read(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}

        setStatus(PlaylistStatus.SAVING);

        // While the save runs, a cancel marks this loader, but onDestroy skips it because status
        // is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try
        {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// If status is stored, restore it
		final SharedPreferences sp = context.getSharedPreferences(
				PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				final String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(status);
			}	
		}

		return result;
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(ACTION_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getLoadedPlaylist sees the new playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(ACTION_EXPANDED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and id are added only when non-null; an expand error without a source playlist
		// carries neither.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Lets other components replace the playlist that later expand and save intents use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the instance field, so callers need no reference
		// to the running service.
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Default maximum playlist age for ACTION_LOAD when the intent gives none.
	 */
	private static final long MAX_AGE_MILLISECS = 
			AlarmManager.INTERVAL_DAY; // 24 hrs.

	static final String ACTION_LOAD = 
			PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = 
			PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = 
			PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = 
			PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	static final String ACTION_LOADED_BROADCAST = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_SAVED_BROADCAST = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_NOT_LOADED_BROADCAST = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR_BROADCAST = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	static final String ACTION_EXPANDED_BROADCAST = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a fixed prefix that does not include PACKAGE_NAME, unlike the actions.
	 */
	static final String EXTRA_FILENAME = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
