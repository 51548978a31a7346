/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * dispatching on the intent action. Each step records its progress in a PlaylistStatus that is
 * held in a field and also persisted to private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error). The loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE requests read, so a LOAD must succeed before either has something to work on.
 * CANCEL is handled in onStartCommand, outside the worker queue, so it can interrupt work that is
 * already running.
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

public class Audio269614_PlaylistManager extends IntentService {
	/**
	 * Every action, broadcast and preference name is built from this prefix; with the trailing dot
	 * removed, it is also the SharedPreferences file name.
	 */
	public static String getKeyPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.";
	}
	/**
	 * Static, so it is shared across service instances and outlives each one; EXPAND and SAVE read
	 * it and successful LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this it is never reset, so any LOAD or EXPAND that this same instance
	 * handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(getKeyPrefix() + "action.LOAD", null, context,
				Audio269614_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the freshness check in loadPlaylist off, so a file of any age is
		// accepted.
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads the value written by saveStatus, or UNKNOWN if none has been stored. valueOf throws
	 * IllegalArgumentException when the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getKeyPrefix().substring(0, getKeyPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	public Audio269614_PlaylistManager() {
		super("Audio269614_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running save is not interrupted when the service is destroyed, but a load or expansion
		// is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD publishes LOADING first, so callers polling isLoadingOrExpanding see the work
			// before it completes.
			if ((getKeyPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A loader that reports isCancelled is treated as cancelled here. The cancelled
					// flag set by CANCEL counts too.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// This path covers a stale, missing, unreadable, failed or cancelled file;
						// the STATUS extra tells receivers which one, except for a failed or
						// cancelled loader, which leaves the status at LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcastIntent.putExtra(
								"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getKeyPrefix() + "action.EXPAND").equals(action)) {
				PlaylistStatus exitStatus;
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					final Playlist source = playlist;
					final String playlistId = playlist.id;
					final int filesResId = intent
							.getIntExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent
							.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because only the empty string is excluded,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					final Resources res = getResources();				

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
					} else if (playlist == null) {
						playlist = null;
					} else if (res == null) {
						playlist = null;
					} else {
						this.expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypesStrs = res
									.getStringArray(trackTypesResId);
							// The expanded playlist keeps the playback modes and metadata of the
							// source playlist.
							this.expander.shuffleMode = playlist.shuffleMode;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							// Builds a new playlist from the four parallel string-array resources;
							// it replaces currentPlaylist only if it is non-null and the expander
							// was not cancelled.
							playlist = this.expander
									.expand(files, titles, descriptions,
											trackTypesStrs)
									.build();
						}
						else
							playlist = null;
					}

					if (this.expander != null && this.expander.isCancelled()) {
						exitStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(exitStatus);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist here, not the expanded one
						// that becomes current below.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs inside this same request, so the status passes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						exitStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(exitStatus);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getKeyPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist, for example when no LOAD has succeeded yet, ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(playlist, filename);
			} else if ((getKeyPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getKeyPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Stopping the service also triggers onDestroy, which repeats the loader and
				// expander cancellation.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status = null;
			try {
				// The time is taken before loading, so the age excludes the load's own duration.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					; // nothing to build
				} else {
					final long age = now - this.loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp one hour ago, age is
					// 3600000, which passes, so the file is read and marked FRESH. A timestamp in
					// the future gives a negative age, and the file is rejected as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						status = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// FRESH is already set inside the try; a null status here means either success or a
			// cancelled or failed loader, which leaves LOADING in place.
			if (status != null) {
				setStatus(status);
			}
		}
		return p;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a CANCEL arriving during the save can reach this loader;
			// onDestroy, however, leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return skips the error broadcast, which is reached only after invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getKeyPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				getKeyPrefix().substring(0, getKeyPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next broadcast
				// goes out and readStatus sees it right away.
				prefsEditor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getKeyPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field rather than taking a parameter, so callers must call setStatus before
		// broadcasting for receivers to get the right status.
		broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra(
					"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
