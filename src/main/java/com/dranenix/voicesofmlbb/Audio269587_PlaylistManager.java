/*
 * Runs playlist work for the app on the IntentService worker thread: loading a stored playlist,
 * expanding the current one from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static readStatus helpers without binding. Results and failures
 * go out as local broadcasts that carry the filename, the playlist id and the status name. The
 * loaded or expanded playlist is kept in a static field shared with setCurrentPlaylist and
 * getCurrentPlaylist. A cancel request is handled on the main thread in onStartCommand, so it can
 * stop the loader or expander that an earlier queued intent is running.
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

public class Audio269587_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = Audio269587_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	
	static final String EXTRA_FILES_RES_ID = Audio269587_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = Audio269587_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = Audio269587_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = Audio269587_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = Audio269587_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = Audio269587_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = Audio269587_PlaylistManager.EXTRA_PREFIX + "STATUS";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = Audio269587_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String BROADCAST_PREFIX = Audio269587_PlaylistManager.ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio269587_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = Audio269587_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = Audio269587_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = Audio269587_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = Audio269587_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The preferences file name is the action prefix without its trailing dot, so
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, Audio269587_PlaylistManager.ACTION_PREFIX.length() - 1);
	
	private static final String PREFS_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return Audio269587_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on the worker thread for each load or save and read from the main thread in
	 * onStartCommand and onDestroy, so both fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Static, so it outlives each service instance and is what EXPAND and SAVE work on; LOAD and
	 * EXPAND replace it before broadcasting.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio269587_PlaylistManager() {
		super(Audio269587_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge is greater than zero, so a stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		final Intent load = new Intent(Audio269587_PlaylistManager.ACTION_LOAD, null, context, Audio269587_PlaylistManager.class);
		
		load.putExtra(Audio269587_PlaylistManager.EXTRA_FILENAME, filename);
		
		load.putExtra(Audio269587_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
		
	}
	
	/**
	 * Returns the read playlist only when the loader finishes without cancelling or failing and
	 * the data is not too old. Otherwise it returns null and records STALE, NOT_FOUND or
	 * ERROR_LOADING. After a cancelled or failed load the status is left unchanged for
	 * onHandleIntent to interpret.
	 */
	private Playlist loadPlaylist(final String plsFile, final long maxAge) {
		
		Playlist result = null;
		
		PlaylistStatus status;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				
				// The time is taken before loading, so age is measured from when the load started.
				final long now = System.currentTimeMillis();
				
				playlistStore.load(this, plsFile);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					
					final long age = now - playlistStore.timestamp;
					
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which exceeds maxAge, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also treated
					// as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = playlistStore.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(result);
					
				}
				
				return result;
				
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
			
		}
		
		return result;
		
	}
	
	/**
	 * Reads the status that setStatus persisted; returns UNKNOWN when nothing has been stored yet.
	 * valueOf throws if the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(Audio269587_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(Audio269587_PlaylistManager.PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio269587_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader all lead to
	 * ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			
			if (playlistStore != null) {
				try {
					
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	static void setCurrentPlaylist(final Playlist pl) {
		Audio269587_PlaylistManager.currentPlaylist = pl;
	}
	
	/**
	 * The field is used for broadcasts from this instance, and the preference is used by the
	 * static helpers. commit writes synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(Audio269587_PlaylistManager.PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent saved = new Intent();
		
		saved.setAction(Audio269587_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		
		saved.putExtra(Audio269587_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(saved);
		
	}
	
	private void saveStatusPref(final String pref, final PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(Audio269587_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
			
		}
		
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return Audio269587_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio269587_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio269587_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The broadcast carries the current status name, so callers must set the specific error status
	 * first. Receivers can then tell a cancelled load from a failed save.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent error = new Intent();

		error.setAction(Audio269587_PlaylistManager.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		error.putExtra(Audio269587_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			error.putExtra(Audio269587_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			error.putExtra(Audio269587_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(error);
		
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio269587_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled; onCreate runs before onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService queues intents and handles them one at a time, so a cancel that waited in the
	 * queue would only run after the work it should stop. This override sees it immediately on the
	 * main thread, flags cancellation, stops the active loader and expander, and calls stopSelf.
	 * The intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (Audio269587_PlaylistManager.ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);

	}
	
	@Override
	public void onDestroy() {
		
		// An in-progress save is deliberately not cancelled, so the file is written even while the
		// service is being destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			
			Playlist result;
			
			String action = intent.getAction();
			
			if (Audio269587_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before the file is read, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio269587_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(Audio269587_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					result = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING and not as a plain "not loaded".
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (result != null) {
						
						if (result != null) {
							
							final Intent loaded = new Intent();
							
							loaded.setAction(Audio269587_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							Audio269587_PlaylistManager.currentPlaylist = result;
							
							loaded.putExtra(Audio269587_PlaylistManager.EXTRA_FILENAME, filename);
							loaded.putExtra(Audio269587_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							
							broadcastManager.sendBroadcast(loaded);
							
						}
						
					} else {
						
						// The status extra tells the receiver why nothing loaded, for example
						// STALE or NOT_FOUND, so it can decide what to do next.
						final Intent notLoaded = new Intent();
						
						notLoaded.setAction(Audio269587_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						notLoaded.putExtra(Audio269587_PlaylistManager.EXTRA_STATUS, status.name());
						notLoaded.putExtra(Audio269587_PlaylistManager.EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoaded);
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				
			} else if (Audio269587_PlaylistManager.ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Expansion needs a playlist already loaded or set through setCurrentPlaylist.
				// Without one it reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = Audio269587_PlaylistManager.currentPlaylist;
				
				if (playlistToExpand != null) {
					
					final String playlistId = playlistToExpand.id;
					
					final int filesResId = intent.getIntExtra(Audio269587_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio269587_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio269587_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio269587_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(Audio269587_PlaylistManager.EXTRA_FILENAME);
					// Saving is only requested when the filename is not the empty string and the
					// save extra is true.
					final boolean saving = !"".equals(filename) ? intent.getBooleanExtra(Audio269587_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false) : false;
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						
					} else {
						
						if (playlistToExpand != null) {
							
							final Resources res = getResources();
							
							if (res != null) {
								
								// The expander starts from the current playlist's id and
								// description, then copies its source, name and artwork, so the
								// expanded playlist keeps the same identity.
								playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.description);
								
								if (playlistBuilder != null) {
									
									// The four arrays are read by resource id from the intent
									// extras, and each is passed to expand in order: files,
									// titles, descriptions, track types.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									playlistBuilder.source = playlistToExpand.source;
									playlistBuilder.name = playlistToExpand.name;
									playlistBuilder.artwork = playlistToExpand.artwork;
									playlistBuilder.description = playlistToExpand.description;
									
									playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
									
								}
								
							}
							
						}
						
					}
					
					// A cancel delivered through onStartCommand while expanding takes priority
					// over any partly built result.
					if (playlistBuilder != null && (playlistBuilder.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (playlist != null) {
							
							final Intent expanded = new Intent();
							
							expanded.setAction(Audio269587_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the static one before the broadcast,
							// so later SAVE intents save the expanded version.
							Audio269587_PlaylistManager.currentPlaylist = playlist;
							
							expanded.putExtra(Audio269587_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(expanded);
							
						}
						
						// The save runs after the expansion broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saving) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			}
			
			else if (Audio269587_PlaylistManager.ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently held statically. If none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio269587_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio269587_PlaylistManager.EXTRA_FILENAME));
				
			}
			
			else if (Audio269587_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
				
			}
			
		}
		
	}
	
}
