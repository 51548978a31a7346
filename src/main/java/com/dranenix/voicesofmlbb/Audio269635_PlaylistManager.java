/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each stage writes a PlaylistStatus
 * into private shared preferences, so other components can poll it through readStatus and the is…
 * helpers. The static current playlist carries data between requests: a successful LOAD stores it,
 * EXPAND reads and replaces it, and SAVE writes it to a file. EXPAND and SAVE therefore only
 * succeed after a LOAD or setCurrentPlaylist has filled it. CANCEL is handled in onStartCommand,
 * so it can raise flags that a worker already running checks.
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

public class Audio269635_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file; the class only ever stores the "STATUS" key in it.
	 */
	private static final String PREFS_NAME 
		= "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager";
	private static final String ACTION_PREFIX
		= "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.";
	private static final String EXTRA_PREFIX
		= "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	public static String getActionPrefix() {
		return Audio269635_PlaylistManager.ACTION_PREFIX;
	}
	public static final String ACTION_LOAD 
		= Audio269635_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 
		= Audio269635_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE
		= Audio269635_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL
		= Audio269635_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= Audio269635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= Audio269635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= Audio269635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= Audio269635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
		= Audio269635_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Values of zero or below turn off the age check in loadPlaylist; onHandleIntent uses one day
	 * when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS
		= Audio269635_PlaylistManager.EXTRA_PREFIX + "STATUS";

	/**
	 * Kept across service instances because it is static; IntentService destroys itself once the
	 * queue is empty, so an instance field would lose the loaded playlist.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	public Audio269635_PlaylistManager() {
		super("Audio269635_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, so playlists loaded through this intent are never rejected as
	 * stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio269635_PlaylistManager.ACTION_LOAD,
								   null, context, Audio269635_PlaylistManager.class);
		intent.putExtra(Audio269635_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio269635_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						(long) 0);
		return intent;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any component. The
	 * value outlives the service, so a process killed mid-load keeps reporting LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio269635_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio269635_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio269635_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Updates the in-memory copy used for broadcast extras and the persisted copy read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	/**
	 * commit writes synchronously, so the new status is on disk before the worker moves on to the
	 * next step.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(
			Audio269635_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor se = sp.edit();
			if (se != null) {
				se.putString(name, status.name());
				se.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. Stored values come only from
	 * saveStatus using status.name(), so valueOf receives a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
					Audio269635_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private LocalBroadcastManager broadcaster; 
	/**
	 * Carries the current status name so receivers can tell which stage failed, for example
	 * CANCELLED_LOADING against ERROR_LOADING. Filename and id are attached only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio269635_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio269635_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio269635_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio269635_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio269635_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio269635_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before onHandleIntent runs, because every result path sends
		// through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is currently saving is left alone; only a loader that is still loading is
		// marked cancelled when the service is torn down.
		if (this.status != PlaylistStatus.SAVING
		    && this.playlistFile != null) {
			if (this.playlistFile.isPending()
			    || this.playlistFile.isRunning()) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning()
					||
				this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
			
		}
		super.onDestroy();
	}

	/**
	 * These flags are written from the main thread in onStartCommand and read on the worker, hence
	 * volatile. cancelled is never cleared, so it affects every later intent this instance
	 * handles.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Returns the parsed playlist only when loading succeeded and the age check passed; every
	 * other path returns null and records why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// On cancellation or failure nothing happens here: the status stays LOADING and
				// null is returned, and onHandleIntent decides what to report.
				if (this.playlistFile.isCancelled()
				    || this.playlistFile.hasFailed()) {
				}
				else {
					// A positive maximum age rejects playlists that are too old or dated in the future
					long age = now - this.playlistFile.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
					// age 90,000,000, which exceeds the limit, so the status becomes STALE and
					// null is returned.
					if (maxAgeMilliSeconds > 0
							&&
						(age < 0 || age > maxAgeMilliSeconds)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.playlistFile.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio269635_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// CANCEL is still queued by the superclass; onHandleIntent has no branch for it and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio269635_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio269635_PlaylistManager.EXTRA_FILENAME);
				// The long cast makes the product long: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMilliSeconds = intent.getLongExtra(Audio269635_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
															  (long) 24 * 60 * 60 * 1000 // 1 day
						);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation can come from the CANCEL flag or from either helper being
					// marked cancelled, including by onDestroy.
					if (!this.cancelled
					    &&
					    (this.playlistFile == null
					     || !this.playlistFile.isCancelled())
					    &&
					    (this.playlistExpander == null
					     || !this.playlistExpander.isCancelled())) {
						// A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a failed
						// load that left LOADING; that status goes out in the NOT_LOADED
						// broadcast.
						if (playlist != null) {
							Intent startActivityIntent = new Intent();
							startActivityIntent.setAction(Audio269635_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							startActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio269635_PlaylistManager.setCurrentPlaylist(playlist);
							startActivityIntent.putExtra(Audio269635_PlaylistManager.EXTRA_FILENAME, filename);
							startActivityIntent.putExtra(Audio269635_PlaylistManager.EXTRA_PLAYLIST_ID, 
														 playlist.id);
							this.broadcaster.sendBroadcast(startActivityIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio269635_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(Audio269635_PlaylistManager.EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(Audio269635_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} 
			}
			else if (Audio269635_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expansion starts from the current playlist and builds a new one that keeps its
				// id, name and metadata.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist old = Audio269635_PlaylistManager.getCurrentPlaylist();
				if (old != null) {
					String playlistId = old.id;
					// A missing resource-id extra yields 0, which getStringArray cannot resolve,
					// so callers must supply all four arrays.
					int filesResId = intent.getIntExtra(Audio269635_PlaylistManager.EXTRA_FILES_RES_ID, 
														0);
					int titlesResId = intent.getIntExtra(Audio269635_PlaylistManager.EXTRA_TITLES_RES_ID, 
														 0);
					int descriptionsResId = intent.getIntExtra(Audio269635_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
															   0);
					int trackTypesResId = intent.getIntExtra(Audio269635_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
															 0);
					String filename = intent.getStringExtra(Audio269635_PlaylistManager.EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still allows saving here;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename))
							&&
							intent.getBooleanExtra(Audio269635_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point skips expansion entirely.
					// playlistExpander may then still hold an earlier instance, which the check
					// below consults.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, old.id);
					}
					else {
						if (old != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(old.id, old.name);
								if (this.playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistExpander.description = old.description;
									this.playlistExpander.category = old.category;
									this.playlistExpander.author = old.author;
									this.playlistExpander.artwork = old.artwork;
									playlist = this.playlistExpander.expand(files, titles, 
													  descriptions, trackTypes).build();
								}
							}
						}
					} 
					// Checked again after building, so a CANCEL during expansion reports
					// CANCELLED_EXPANDING even when a playlist was produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(old); 
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						if (playlist != null) {
							Intent startActivityIntent = new Intent();
							startActivityIntent.setAction(Audio269635_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							startActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers and a following SAVE see
							// the expanded playlist.
							Audio269635_PlaylistManager.setCurrentPlaylist(playlist);
							startActivityIntent.putExtra(Audio269635_PlaylistManager.EXTRA_PLAYLIST_ID, 
							                             playlist.id);
							this.broadcaster.sendBroadcast(startActivityIntent);
						}
						// Saving runs on the same worker call, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (playlist != null && saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
				} 
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio269635_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if nothing has been loaded yet, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio269635_PlaylistManager.EXTRA_FILENAME);
				Playlist playlist = Audio269635_PlaylistManager.getCurrentPlaylist();
				this.savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Shared by SAVE and by EXPAND with save-after-expanding; a null playlist or a null or empty
	 * filename fails before any file work starts.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				 || 
				filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces playlistFile with a loader wrapping this playlist; the SAVING status keeps
			// onDestroy from marking it cancelled.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
}
