/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static current playlist and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata and may then save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * it through the static readStatus helpers. CANCEL is caught in onStartCommand on the main thread,
 * where it sets flags that the worker checks after loading or expanding.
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

public class Audio269634_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast helpers copy its name into
	 * EXTRA_STATUS and onDestroy reads it, so it is volatile across the main and worker threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expand, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public static String getActionPrefix() { return "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager."; }
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * The extra keys use a different prefix from the action and broadcast names built with
	 * getActionPrefix.
	 */
	public static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audio269634_PlaylistManager() {
		super("Audio269634_PlaylistManager");
	}
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted whatever its
	 * timestamp; an intent without this extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269634_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and the
	 * data is fresh, e.g. with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old the
	 * status becomes STALE and null is returned. A negative age also counts as stale. If the
	 * loader is cancelled or failed, null is returned and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		boolean notFound = false;
		boolean loadError = false;
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
    			// The time is taken before loading, so the time the load itself takes does not add
    			// to the measured age.
    			long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long loadTime = (currentTime - this.loader.timestamp);
					if (maxAgeMillis <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillis)) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				notFound = true;
			} catch (IOException e) {
				e.printStackTrace();
				loadError = true;
			}
			if (notFound) this.setStatus(PlaylistStatus.NOT_FOUND);
			else if (loadError) this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Besides broadcasting, this installs the playlist as the static current one; a null playlist
	 * sends nothing and leaves the current one unchanged.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * The status sent is whatever setStatus last stored, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) { // Notify receivers that an error has happened
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if ((playlistId != null)) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() { // Return the currently loaded or created current playlist
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) { // Sets the static current playlist
		currentPlaylist = playlist;
	}
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; otherwise a running or pending loader is
		// cancelled by setting its state directly.
		if (!(this.status == PlaylistStatus.SAVING) && (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			String playlistId = null;
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) { // Load a playlist
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // By default, don't startup with data older than 24 hours
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence, so a playlist that did load is still reported
					// as CANCELLED_LOADING through broadcastError and not installed.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) { // Don't broadcast if cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) this.broadcastPlaylistLoaded(playlist, filename);
					else this.broadcastPlaylistNotLoaded(filename);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist, e.g. with more metadata
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					playlistId = current.id; // ID passed along to the "cancelled" broadcast so the UI can process it if desired
					// A missing extra leaves the id at 0, which is never a valid resource id, so
					// getStringArray below throws Resources.NotFoundException; callers must supply
					// all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set yields true, because "".equals(null) is
					// false; savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) { // Cancelled before expanding started
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						playlist = null;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (this.expander != null) {
								// The four arrays are handed to the expander in parallel.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the id, name, description, category,
								// author and artwork of the current one; only its tracks come from
								// the resources.
								this.expander.description = current.description;
								this.expander.category = current.category;
								this.expander.author = current.author;
								this.expander.artwork = current.artwork;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else playlist = null;
						} else playlist = null;
					}
					if (this.expander != null && this.expander.isCancelled()) { // Don't broadcast if cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, since
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) this.savePlaylist(playlist, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // Save the current playlist under the given file name
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) { // Handled from within onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued behind work already
	 * running, so CANCEL takes effect at once; the super call still queues the CANCEL intent,
	 * which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf(); // Should call onDestroy()
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * isError starts true so that a null playlist, an empty or null name or an IOException all end
	 * in ERROR_SAVING. The save loader replaces this.loader, so onDestroy's cancellation check
	 * applies to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isError = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					isError = false;
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isError) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
}
