/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist file, expands
 * the current playlist from string-array resources, or saves it to a file, with each action chosen
 * by the intent's action string. Each step records a status both in a volatile field and in
 * private SharedPreferences, so other components can query it through the static getters. Results
 * go out as local broadcasts carrying the file name, the playlist id or the status name. The
 * loaded or expanded playlist is kept in a static field that expansion and saving read. A cancel
 * intent sets flags on the main thread that the worker checks once its current step finishes.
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

public class Audio269589_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the preferences name use this prefix; extras use the shorter one
	 * below, so the two must not be swapped.
	 */
	private static final String packagePrefix = "com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.";
	private static final String extraPrefix = "com.dranenix.voicesofmlbb.PlaylistManager.";
	
	/**
	 * Drops the trailing dot so the preferences file name ends in "PlaylistManager".
	 */
	private static final String PREFS_LABEL = packagePrefix.substring(0, packagePrefix.length()-1);
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = packagePrefix + "action.LOAD";
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	
	private static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";
	
	private static final String ACTION_SAVE = packagePrefix + "action.SAVE";
	
	private static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";
	
	/**
	 * Created in onCreate, so it exists before any intent is handled; broadcasts stay inside the
	 * app process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives each service instance; expand and save read it, and load and expand
	 * replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public static String getPackagePrefix() {
		return packagePrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads without
	 * failing is read; without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio269589_PlaylistManager() {
		super("Audio269589_PlaylistManager");
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
                // missing.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // Cancellation is checked after loading returns and wins over the result, even
                    // when a playlist was read.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING; it stays LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				boolean saveAfter = false;
				String fileName = null;
				String oldPlaylistId = null;
				// Works from a snapshot of the static playlist; with no current playlist it ends
				// at ERROR_EXPANDING with no ids in the error.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty check, so a null name with the flag set still
					// makes saveAfter true; savePlaylist then rejects it and broadcasts
					// ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfter = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String[] audioFiles = res.getStringArray(filesResId);
									String[] audioTitles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the old playlist's metadata so only the tracks
									// change.
									expander.name = oldPlaylist.name;
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.artwork = oldPlaylist.artwork;
									newPlaylist = expander.expand(audioFiles, audioTitles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the old playlist before the static field
						// switches to the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// The save's own SAVED or error broadcast follows the EXPANDED
							// broadcast.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist; savePlaylist sets SAVING again only when its inputs
				// are valid.
				setStatus(PlaylistStatus.SAVING);
	            String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so cancelling
	 * reaches a worker that is busy on an earlier intent. The cancel intent is still passed to
	 * super and reaches onHandleIntent, which does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
            boolean isCancellingLoadOperation = ACTION_CANCEL.equals(action);
			if (isCancellingLoadOperation) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/**
	 * A loader is left alone while saving, so a save in progress is not marked cancelled; pending
	 * or running loads and expansions are.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isPending()   ||  fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning()  ||  expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. The
	 * time is taken before load, and age = now - timestamp: a file stamped 2 hours earlier with a
	 * one-day limit is read. A timestamp in the future gives a negative age and counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				long now = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long age = now - fileHandler.timestamp;
					// a non-positive max age disables the staleness check
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts it.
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
	 * Any null playlist, null or empty name, or IOException ends in ERROR_SAVING plus an error
	 * broadcast carrying the file name. The loader field is replaced with one wrapping the
	 * playlist, which onDestroy then sees.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null  &&  fileName != null  &&  !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name; the file name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes the status to preferences as well, so getStatus works from any context without a
	 * reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; putStatus stores only enum names, so
	 * valueOf gets a known constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Counts EXPANDING as loading too.
		return status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the stored status is on disk before the broadcast that
	 * usually follows.
	 */
	private void putStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
}
