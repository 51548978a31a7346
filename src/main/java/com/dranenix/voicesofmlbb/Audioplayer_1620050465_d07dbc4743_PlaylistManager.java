/*
 * Loads, expands and saves one shared playlist, handling one queued request at a time on the
 * IntentService worker thread. Each stage is recorded as a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so static helpers such as isBusyLoading can query it from any
 * ContextWrapper. LOAD stores its result in the static currentPlaylist; EXPAND builds on that
 * playlist from four string-array resources and may then save it; SAVE writes currentPlaylist to a
 * file. Outcomes go out as local broadcasts, and a CANCEL intent is handled on the main thread in
 * onStartCommand.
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

public class Audioplayer_1620050465_d07dbc4743_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expand and read by EXPAND and SAVE, which therefore need a prior load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * and expander that the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance; once set, every later LOAD
	 * or EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1620050465_d07dbc4743_PlaylistManager() {
		super("Audioplayer_1620050465_d07dbc4743_PlaylistManager");
	}

	/**
	 * Builds a LOAD request whose max age is 0, so loadPlaylist accepts the stored playlist
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.LOAD", null, context, Audioplayer_1620050465_d07dbc4743_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the read playlist, or null when the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable; cancel and failure leave the status at LOADING, while the
	 * other null paths set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}

				// A maxAge of 0 or less accepts a playlist of any age
				long age = 0;
				age = now - playlistLoader.timestamp;
				// With the default maxAge of 86400000 ms (24 hours), a timestamp 90000000 ms
				// before now gives an age greater than maxAge and returns STALE; a timestamp after
				// now gives a negative age, which is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the status last written by putStatus; with nothing stored it returns UNKNOWN, and a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and mode 0 (MODE_PRIVATE) must match putStatus, or every reader sees
		// UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; on success
	 * PLAYLIST_SAVED is broadcast, and an IOException falls through to the same error path as bad
	 * input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this loader, which it leaves alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for rejected input and after an IOException; the error broadcast then
		// carries ERROR_SAVING as its status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step: the field feeds broadcastError and onDestroy,
	 * and the preferences feed the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader that runs after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out of the intent, but the current status name is always
	 * included, so receivers can tell which stage failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving because an expand may finish with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; any other pending or running loader and any
		// active expander are marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order; a null intent or an
		// unknown action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
				// Without the extra, maxAge defaults to 86400000 ms (24 hours); createLoadIntent
				// always sends 0 instead.
				long maxAge = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename fails before any loader is created, and the error
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over a successful read, so a CANCEL handled during
				// the load turns the outcome into CANCELLED_LOADING.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notificationIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						notificationIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
						notificationIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(notificationIntent);
					}
					return;
				}

				// A null result that was not cancelled reports the status loadPlaylist left:
				// STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader itself failed.
				Intent notificationIntent = new Intent();
				notificationIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notificationIntent.addCategory("android.intent.category.DEFAULT");
				notificationIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
				notificationIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(notificationIntent);
				return;
			} else if ("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no playlist loaded, the request ends at ERROR_EXPANDING, and the error
				// broadcast carries no id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					boolean saveAfterExpanding = false;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so the save flag is still read, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the base playlist's id, name, description,
							// author, artwork and category, and the four resource arrays are
							// passed to expand.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descriptionsResId);
								String[] resTrackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.artwork = basePlaylist.artwork;
								playlistExpander.category = basePlaylist.category;
								Playlist.PlaylistExpander expander = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes);
								expandedPlaylist = expander.build();
							}
						}
					}
					// A cancel that reaches the expander takes priority over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							notificationIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(notificationIntent);
						}
						// When the save runs, the final status is SAVED or ERROR_SAVING rather
						// than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds, and a null playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
				return;
			} else if ("com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand has already acted on CANCEL before queuing it, so the queued copy
				// does nothing here.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.dranenix.voicesofmlbb.Audioplayer_1620050465_d07dbc4743.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
