/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. onHandleIntent picks the LOAD, EXPAND or SAVE branch by action name, and reports results
 * as local broadcasts. The finished playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or a setCurrentPlaylist call must come before them. Every setStatus
 * call writes the volatile field and SharedPreferences, so other components can poll getStatus.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the loader and expander
 * that the worker is using.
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

public class Audio269578_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it in loadPlaylist and savePlaylist.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL, and nothing here clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio269578_PlaylistManager() {
		super("Audio269578_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while saving because savePlaylist reuses playlistLoader for the write, and
		// marking it cancelled would target the save.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, since maxAgeInMsec <= 0 skips
     * the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio269578_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The 24-hour default below applies only when the extra is absent, as in LOAD
				// intents not built by createLoadIntent.
				filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                // 24 hours = 86,400,000 milliseconds (MSEC)
                long maxAge = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a load cancelled late
					// reports CANCELLED_LOADING even if a playlist came back; playlistExpander
					// here may be left from an earlier EXPAND in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {  // Playlist failed to load, inform listeners
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist last set: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist replaces it meanwhile.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					// Callers must supply all four resource ids; each array is passed to the
					// expander as a parallel list.
					int filesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else {
						// Expand the playlist
						if (origPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Fill in files, titles, descriptions and track types from resources
								playlistExpander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if (playlistExpander != null) {
									String[] audioFilenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = origPlaylist.description;
									playlistExpander.author = origPlaylist.author;
									playlistExpander.category = origPlaylist.category;
									playlistExpander.artwork = origPlaylist.artwork;
									playlist = playlistExpander.expand(audioFilenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a CANCEL that reached the expander while expand was running on this
					// thread.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while currentPlaylist is
						// set to the expanded one below.
						AudioService.onPlaylistExpanded(origPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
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
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this can
			// reach a job already running on the worker thread.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				// Immediately inform loader and expander
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the loader neither fails nor is cancelled and the file
	 * timestamp is within maxAgeInMsec; every other path returns null with status set to explain
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMsec) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so load time does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(Audio269578_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: a timestamp 1,000 ms before now with maxAge 86,400,000 passes. A
					// timestamp in the future gives a negative age and is treated as STALE.
					if (maxAgeInMsec <= 0 || (age >= 0 && age <= maxAgeInMsec)) {
						// The file exists, it isn't too old, and we weren't cancelled, so
						// load it and return it
						playlist = playlistLoader.read(Audio269578_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is older than the allowed age
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces playlistLoader with a saver that wraps the playlist, so a CANCEL arriving now
	 * changes this saver's state rather than a loader's.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				boolean saved = false;
				try {
					playlistLoader.save(Audio269578_PlaylistManager.this, filename);
					// Reached only if save returned without throwing.
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269578.PlaylistManager.";
	}

	/**
	 * Works from any ContextWrapper, so other components can read the status without binding to
	 * the service; UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269578.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf succeeds because putStatus stores only enum names.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		// The same preferences name as getStatus, so the two share one stored STATUS value.
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269578.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before the
				// broadcast that usually follows.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status  = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status  = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * SAVING can be reached through EXPAND with saveAfterExpanding, so both states mean the
	 * playlist may be written soon.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status  = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * FILENAME and PLAYLIST_ID are left out when null, so receivers must test for them; STATUS is
	 * always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
}
