/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping the latest
 * playlist in a static field and reporting each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action. LOAD reads a stored file through a PlaylistLoader and checks
 * its age. EXPAND builds a new playlist from four parallel string-array resources through a
 * PlaylistExpander. SAVE writes out currentPlaylist. Status changes go through setStatus, which
 * also stores the status in SharedPreferences so other components can query it through the static
 * helpers. A CANCEL intent is caught in onStartCommand before queueing, so it can flag the loader
 * and expander while they run.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580287527_6ed0df45fa_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and read through getCurrentPlaylist. A successful load or
	 * expand replaces it, and so does setCurrentPlaylist; SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets the flag, so once CANCEL arrives, any later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * The in-memory status; the copy stored under STATUS_KEY is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audioplayer_1580287527_6ed0df45fa.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audioplayer_1580287527_6ed0df45fa.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_INDEX = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_INDEX = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_ALL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Audioplayer_1580287527_6ed0df45fa_PlaylistManager() {
		super("Audioplayer_1580287527_6ed0df45fa_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcaster, and onCreate runs before any command reaches
		// onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save still in progress is not
		// flagged as cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before queueing, so it reaches work that is already running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_ALL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, but onHandleIntent has no branch for it,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns. Any of the three flags turns
					// the result into CANCELLED_LOADING, so the playlist is neither broadcast as
					// loaded nor stored in currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result without cancellation carries the reason in
							// EXTRA_STATUS, for example STALE or NOT_FOUND as set by loadPlaylist.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_SAVE_INDEX.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the last loaded or expanded playlist; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND_INDEX.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String expandedPlaylistId = null;
				// The static field is read once, so a setCurrentPlaylist call during the expand
				// does not change the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// All four resource ids are preconditions: a missing extra reads as 0, which
					// is not a valid resource id, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null filename passes this test,
					// but savePlaylist rejects it later with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					expandedPlaylistId = sourcePlaylist.id;
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The expander is stored in the field so onStartCommand and onDestroy
							// can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander == null) {
								playlist = null;
							} else {
								final String[] mediaUrls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the metadata of its source.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;

								// The four arrays are passed together as parallel columns, one
								// entry per track.
								playlist = expander.expand(mediaUrls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested before the null check, so a cancelled expand reports
					// CANCELLED_EXPANDING rather than EXPANDED or ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist. The broadcast that
							// follows makes the expanded playlist current, so a later SAVE writes
							// the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
								broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
					    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, expandedPlaylistId);
					    }
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Replaces the loader field before loading so a cancel targets this load. It returns a
	 * playlist only when the stored copy is fresh; every other path leaves a status explaining the
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final Context context = this;
				// The time is taken before the load, so time spent reading the file does not add
				// to the age.
				final long now = System.currentTimeMillis();
				loader.load(context, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A stored playlist dated in the future or older than the allowed age is stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(context);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
                }
			} catch (FileNotFoundException fnfEx) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Only a successful save returns early with SAVED. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is in place before the caller
				// goes on to broadcast.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// Only putStatus writes this key, always with an enum name(), so valueOf gets a valid
			// constant name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// The in-memory field is set first, then the same value is stored for readers outside the
		// service.
		putStatus(STATUS_KEY, value);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580287527_6ed0df45fa_PlaylistManager.class)
    			.putExtra(EXTRA_FILENAME, filename)
    			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting currentPlaylist here is what makes a loaded playlist the source for later SAVE
		// and EXPAND actions.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time tells receivers which step failed, for example
		// CANCELLED_EXPANDING versus ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Reads the stored status, so it works without a service instance. It reflects the last status
     * written, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	/**
	 * Replaces the shared playlist that the next SAVE writes and the next EXPAND uses as its
	 * source.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
