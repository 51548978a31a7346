/*
 * Runs playlist loading, expanding and saving as queued background work: each request arrives as
 * an intent, is handled one at a time in onHandleIntent, and reports its outcome to local
 * broadcast receivers as loaded, not loaded, expanded, saved or error. Every status change goes
 * through setStatus, which keeps it in a field and also commits it to shared preferences, so the
 * static getStatus checks can read it from other components. The last loaded or expanded playlist
 * is kept in a static field, and expanding and saving both act on that field, so a load has to
 * succeed before either has a playlist to work on. Cancel requests are caught in onStartCommand,
 * ahead of the queue, and flag the loader and expander, which the worker checks after each step.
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

public class Audio269598_PlaylistManager extends IntentService {
		private LocalBroadcastManager broadcastManager;
		/**
		 * Volatile because onStartCommand and onDestroy read and write these on the main thread
		 * while onHandleIntent runs on the worker thread; the loader is replaced by every load and
		 * every save.
		 */
		private volatile Playlist.PlaylistLoader playlistFile;
		private volatile Playlist.PlaylistExpander expander;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile boolean cancelled;  // set whenever we receive an intent with action ACTION_CANCEL
	
		/**
		 * Shared across service instances; set by a successful load or expand and read by expand,
		 * save and getCurrentPlaylist.
		 */
		private static Playlist currentPlaylist;
		
		public static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.";
		public static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
		public static final String BC_PREFIX = "com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.";
		/**
		 * Name of the preferences file in which setStatus stores the latest status under the key
		 * STATUS.
		 */
		public static final String PREFS = "com.dranenix.voicesofmlbb.Audio269598.PlaylistManager";
		
		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		public static final String BC_ERROR = BC_PREFIX + "ERROR";
		public static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String BC_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";

		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
		public static final String BC_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";
		
		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
		public static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";
		
		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
		public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		
		public Audio269598_PlaylistManager() {
			super("Audio269598_PlaylistManager");
		}

		static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Audio269598_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 switches off the staleness check in loadPlaylist, whereas a load
			// intent without this extra gets a limit of one day.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}		
		
		/**
		 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an I/O
		 * error; status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, except that a cancelled
		 * or failed loader leaves it at LOADING for the caller to interpret.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillis) {
			Playlist playlist = null;
			this.playlistFile = new Playlist.PlaylistLoader();
			PlaylistStatus newStatus;
			if (this.playlistFile != null) {
				try {
					long now = System.currentTimeMillis();
					
					// First load the playlist
					this.playlistFile.load(this, filename);
					
					if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
						// Does the caller not want stale playlists, and if so, is it stale?
						long ageMillis = now - this.playlistFile.timestamp;
						// With maxAgeMillis 86400000 and a file timestamp 90000000 ms before now,
						// ageMillis exceeds the limit and the result is STALE; a negative age,
						// meaning a timestamp later than now, is treated as stale too.
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}

						playlist = this.playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only on this fresh path, never
						// for stale or failed loads.
						AudioService.onPlaylistLoaded(playlist);
					}
					return playlist;
				} catch (FileNotFoundException e) {
					newStatus = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {
					e.printStackTrace();
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
				setStatus(newStatus);
			}
			
			return playlist;
		}
		
		static PlaylistStatus getStatus(ContextWrapper context) {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(status);
			}
			return result;
		}
		
		public static String getActionPrefix() {
			return ACTION_PREFIX;
		}
		
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}

		/**
		 * These checks read the persisted status rather than the instance field, so they work from
		 * any component without a reference to the service.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
		
		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

		static boolean isExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.EXPANDING);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			this.broadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		@Override
		public void onDestroy() {
			// The playlist file is not cancelled while saving
			if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
					&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// The expander, unlike the loader, is cancelled even during a save, since saving never
			// uses it.
			if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
				this.expander.cancel();
			}
			super.onDestroy();
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
			final String action = intent.getAction();
			String filename;
			
		    if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        
		        // Get playlist settings from extras in intent
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Falls back to one day only when the extra is absent; createLoadIntent always
		        // sends 0, which disables the check.
		        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        
		        // Handle action: load a playlist
		        if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		} else {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		        	// Checked after loading because a cancel arrives through onStartCommand while
		        	// loadPlaylist is still running, and any of these three flags means the result
		        	// is discarded.
		        	if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
		        			(this.expander != null && this.expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else {
		        		if (playlist != null) {
		        			if (playlist != null) {
		        				Intent i = new Intent();
		        				i.setAction(BC_PLAYLIST_LOADED);
		        				i.addCategory(Intent.CATEGORY_DEFAULT);
		        				currentPlaylist = playlist;
		        				i.putExtra(EXTRA_FILENAME, filename);
		        				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcastManager.sendBroadcast(i);
		        			}
		        		} else {
		        			Intent i = new Intent();
		        			i.setAction(BC_PLAYLIST_NOT_LOADED);
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The status name tells receivers why nothing loaded, for example
		        			// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
		        			// failure.
		        			i.putExtra(EXTRA_STATUS, status.name());
		        			i.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(i);
		        		}
		        	}
        		}
		    } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        
		        // Handle action: expand a playlist
		        // Note: will only attempt to expand the previously loaded playlist
		        Playlist originalPlaylist = currentPlaylist;
		        Playlist expandedPlaylist = null;
		        if (originalPlaylist != null) {
		        	String playlistID = originalPlaylist.id;
			        // Each resource id defaults to 0 when its extra is missing.
			        int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        // The filename is assigned inside this test; a null filename still passes the
			        // emptiness check, in which case savePlaylist later reports ERROR_SAVING.
			        boolean saveAfterExpanding = (!"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) &&
			        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			        if (this.cancelled) {
			        	expandedPlaylist = null;
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, originalPlaylist.id);
			        } else if (originalPlaylist != null) {
			        	Resources resources = this.getResources();
			        	if (resources != null) {
			        		this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			        		if (this.expander != null) {
			        			String[] files = resources.getStringArray(filesResID);
			        			String[] titles = resources.getStringArray(titlesResID);
			        			String[] descriptions = resources.getStringArray(descriptionsResID);
			        			String[] trackTypes = resources.getStringArray(trackTypesResID);
			        			
			        			// Copy metadata from original playlist to expanded playlist
			        			this.expander.author = originalPlaylist.author;
			        			this.expander.artwork = originalPlaylist.artwork;
			        			this.expander.description = originalPlaylist.description;
			        			this.expander.version = originalPlaylist.version;
			        			
			        			expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
			        }
			        
			        // Checked after expansion so a cancel that arrived while expand ran overrides
			        // any result.
			        if (this.expander != null && this.expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistID);
			        } else {
				        if (expandedPlaylist != null) {
				        	setStatus(PlaylistStatus.EXPANDED);

				        	// AudioService receives the original playlist; currentPlaylist is
				        	// switched to the expanded one just after.
				        	AudioService.onPlaylistExpanded(originalPlaylist);
				        	
				        	if (expandedPlaylist != null) {
				        		Intent i = new Intent();
				        		i.setAction(BC_PLAYLIST_EXPANDED);
				        		i.addCategory(Intent.CATEGORY_DEFAULT);
				        		currentPlaylist = expandedPlaylist;
				        		i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        		broadcastManager.sendBroadcast(i);
				        	}

				        	// Saving happens only after the expanded broadcast, so receivers hear
				        	// EXPANDED before SAVED or ERROR.
				        	if (saveAfterExpanding)
				        		savePlaylist(expandedPlaylist, filename);
				        } else {
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				        	broadcastError(null, playlistID);
				        }
			        }
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
		        // Saves whatever currentPlaylist holds; if nothing has been loaded yet,
		        // savePlaylist reports ERROR_SAVING.
		        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startID) {
			if (intent != null) {
				String action = intent.getAction();
			    if (ACTION_CANCEL.equals(action)) {
			    	this.cancelled = true;
			    	
			    	if (this.playlistFile != null) {
			    		this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    	}
			    	if (this.expander != null) {
			    		this.expander.cancel();
			    	}
			    	// Stops the service once the flags are set; onDestroy then cancels anything
			    	// still pending or running, except a loader that is saving.
			    	stopSelf();
			    }
			}
			
			return super.onStartCommand(intent, flags, startID);
		}
		
		/**
		 * Every status change goes through here so the field used in broadcasts and the persisted
		 * value read by getStatus stay in step.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus("STATUS", status);
		}
		
		/**
		 * Saves the playlist's status in SharedPreferences.
		 * @param key Preference key to store the status under.
		 * @param status Status to store.
		 */
		private void saveStatus(String key, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					// commit writes synchronously, so a getStatus call made right after sees the
					// new value.
					editor.commit();
				}
			}
		}
		
		/**
		 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps
		 * the playlist in a new loader, which also replaces the one onDestroy and cancel act on,
		 * and broadcasts SAVED or ERROR depending on whether the write throws.
		 */
		private void savePlaylist(Playlist playlist, String filename) {
        	if (playlist == null || filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
        	} else {
        		setStatus(PlaylistStatus.SAVING);
        		this.playlistFile = new Playlist.PlaylistLoader(playlist);
        		
        		if (this.playlistFile != null) {
        			try {
						this.playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						broadcastSaved(filename);
        			} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
        		}
        	}
		}

		
		private void broadcastSaved(String filename) {
			Intent i = new Intent();
			i.setAction(BC_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		}
		
		/**
		 * Every error broadcast carries the current status name so receivers can tell which
		 * operation failed and why; filename and playlist id are added only when known.
		 */
		private void broadcastError(String filename, String playlistID) {
			Intent i = new Intent();
			i.setAction(BC_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			i.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				i.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistID != null) {
				i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
			}
			broadcastManager.sendBroadcast(i);
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
}
