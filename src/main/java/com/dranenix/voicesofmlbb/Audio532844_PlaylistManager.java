/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * Intents whose actions and extras are the string constants below. Load reads a saved playlist and
 * keeps it only if it is recent enough; expand rebuilds the static current playlist from four
 * string-array resources; save writes the current playlist to a file. Each outcome is reported
 * through a local broadcast. Every status change is kept both in a volatile field and in a private
 * SharedPreferences file, so the static helpers can read progress without a service instance. A
 * cancel Intent is acted on in onStartCommand, ahead of the queue, by setting a flag and
 * cancelling the active loader or expander.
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

// Composite in-app services for operating on playlists

public class Audio532844_PlaylistManager extends IntentService {

	// Actions and extras for Intents
	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.";
	}
	
	/**
	 * ACTION_BASE must be declared above the constants that concatenate it, because static
	 * initialisers run in textual order and cannot refer forward to it by simple name.
	 */
	private static String ACTION_BASE = getActionPrefix();
	private static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static String EXTRA_BASE = "com.dranenix.voicesofmlbb.PlaylistManager.";
	private static String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	// An optional way to return the playlist's id
	private static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	
	// Handler for load operations
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Handler for Expand operations
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Obtained in onCreate, which runs before any Intent is handled, so every broadcast helper can
	 * rely on it being set.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Current playlist (kept between calls)
	private static Playlist currentPlaylist;
	
	// Status and any error info
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether to cancel an operation
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes in
	 * the package; the worker thread replaces it only after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist result) {
		Audio532844_PlaylistManager.currentPlaylist = result;
	}
	
	/**
	 * Builds an explicit load Intent for this service. A maximum age of 0 makes loadPlaylist
	 * accept the saved file however old its timestamp is, whereas an Intent without this extra
	 * falls back to 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio532844_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check
		long maxAgeMilliSecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		return result;
	}
	
	public Audio532844_PlaylistManager() {
		super("Audio532844_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any current operations
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
			    playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the Intent is queued, so a cancel takes effect while an
	 * earlier Intent is still being handled on the worker; that cross-thread access is why the
	 * loader, expander, status and flag fields are volatile. The cancel Intent is still passed to
	 * super, and onHandleIntent later receives it and does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set flag for cancelled operation
				this.cancelled = true;
				// and cancel current operations
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Cancel any expansion in progress
					playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, after which onDestroy runs its own
				// cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued Intent at a time on the worker thread. The load, expand and save branches
	 * each set a starting status, do their work and end with a broadcast whose status extra is the
	 * final status.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				Playlist result = null;
				final String playlistFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				// A null or empty filename fails before any file access; the error broadcast
				// leaves out the filename extra only when the filename is null.
				if (playlistFilename == null 
					|| "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
				} else {
					// Try to load the requested playlist
					result = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, because a cancel can arrive
					// from onStartCommand at any point during it; if the flag, the loader or a
					// still-referenced expander is cancelled, the result is CANCELLED_LOADING even
					// when a playlist was read.
					if (cancelled
						|| (playlistLoader != null
							&& playlistLoader.isCancelled())
						|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					} else {
						// A null result covers a stale file, a missing file, an I/O error and a
						// loader that failed; the status extra set by loadPlaylist tells these
						// apart, and a failed load leaves it at LOADING.
						if (result == null) {
							// Return data about operation's status
							Intent dataIntent = new Intent();
					        dataIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
					        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        dataIntent.putExtra(EXTRA_STATUS, this.status.name());
					        dataIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		                    broadcastManager.sendBroadcast(dataIntent);
						} else {
							// Set as current playlist
							if (result != null) {
		                		// Return data about the loaded playlist
								Intent dataIntent = new Intent();
						        dataIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
						        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	// Only a fresh playlist replaces currentPlaylist; stale or failed
		                    	// loads keep the previous one.
		                    	currentPlaylist = result;
		                    	dataIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		                        dataIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		                        broadcastManager.sendBroadcast(dataIntent);
		                    }
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion always starts from the static current playlist, so a load or an expand
				// must have set it first; when it is null, the request ends with ERROR_EXPANDING
				// and an error broadcast with neither filename nor id.
				Playlist playlistToExpand = currentPlaylist;
		        String currentPlaylistId = null; 
		        if (playlistToExpand != null) {
		        	currentPlaylistId = playlistToExpand.id;
		        	// Resource ids of the arrays the playlist is expanded from
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Playlist will be saved after expanding if the calling
		        	// Intent asks for it and the filename isn't empty
		        	final boolean saveAfterExpanding = 
		        		!"".equals(playlistFilename) && 
		        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		sendErrorBroadcast(null, playlistToExpand.id);
		        	} else {
		        		if (playlistToExpand != null) {
		        			Resources res = this.getResources();
		        			if (res != null) {
		        				// A new expander is made for each request and stored in the field
		        				// so that onStartCommand and onDestroy can cancel it; description,
		        				// artwork, author and category are copied across below because the
		        				// constructor takes only the id and name.
		        				playlistExpander = 
		        					new Playlist.PlaylistExpander(
		        							playlistToExpand.id,
		        							playlistToExpand.name);
			        			if (playlistExpander != null) {
		        					// Get lists for this fullsize playlist
					        		String[] files = res.getStringArray(filesResId);
					        		String[] titles = res.getStringArray(titlesResId);
					        		String[] descriptions = res.getStringArray(descriptionsResId);
					        		String[] trackTypes = res.getStringArray(trackTypesResId);
					        		
					        		// Pass extra data to the expander
					        		playlistExpander.description = playlistToExpand.description;
					        		playlistExpander.artwork = playlistToExpand.artwork;
					        		playlistExpander.author = playlistToExpand.author;
					        		playlistExpander.category = playlistToExpand.category;
					        		// Expand the playlist
					        		Playlist fullsizePlaylist =
					        			playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					        		// Return the full-size version of the playlist
					        		result = fullsizePlaylist;
				        		}
			        		}
		        		}
		        	}
			        		
		        	// Cancellation takes precedence over a result: an expander cancelled during
		        	// expand reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
		        	if (playlistExpander != null
		        		&& playlistExpander.isCancelled()) {
		        		// Expansion was cancelled
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	sendErrorBroadcast(null, currentPlaylistId);
		        	}
		        	else if (result != null) {
		        		// Return success
		        		this.setStatus(PlaylistStatus.EXPANDED);
		        		// The audio service receives the pre-expansion playlist object, before
		        		// currentPlaylist is replaced with the expanded one.
		        		AudioService.onPlaylistExpanded(playlistToExpand);
		        		
		        		if (result != null) {
		                	// Return data about the expanded playlist
		                    Intent dataIntent = new Intent();
		                    dataIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
		                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = result;
		                    dataIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		                    broadcastManager.sendBroadcast(dataIntent);
		                }
		        		
		        		// If the caller requested it, save the expanded playlist
		        		// to the requested filename
		        		if (saveAfterExpanding) {
		        			// The save writes the expanded result directly to this Intent's
		        			// filename and sends its own saved or error broadcast after the
		        			// expanded broadcast.
		        			this.savePlaylist(result, playlistFilename);
		        		}
		        	} else {
		        		// Expansion failed
		        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	sendErrorBroadcast(null, currentPlaylistId);
		        	}
		        } else {
					// Expansion failed
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
	        } else if (ACTION_SAVE.equals(action)) {
	        	this.setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever currentPlaylist holds when this Intent is handled, so a save
	        	// queued after an expand writes the expanded version.
	        	Playlist playlistToSave = currentPlaylist;
	        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlistToSave, playlistFilename);
	        } else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
	        }
		}
	}
	
	
	/**
	 * Builds a fresh loader and keeps it in the field so it can be cancelled. Returns the read
	 * playlist only when the file's timestamp is recent enough; otherwise it returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// Read the saved playlist file
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (! playlistLoader.isCancelled()
					&& ! playlistLoader.hasFailed()) {
					// With a maximum age of 1000 ms, a file stamped 400 ms ago has age 400 and is
					// read (FRESH), while one stamped 1500 ms ago is STALE; a timestamp later than
					// now gives a negative age, which is also STALE. A maximum of 0 or less
					// accepts any age.
					long ageMillisecs = (now - playlistLoader.timestamp);
					boolean loadNewPlaylist = 
						(maxAgeMillisecs <= 0)
						|| ((ageMillisecs >= 0)
							&& (ageMillisecs <= maxAgeMillisecs));
					if (! loadNewPlaylist) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service
				        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException extends IOException, so its catch must come first; it maps
				// to NOT_FOUND, while other I/O errors map to ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Writes the playlist through a loader built around it. A null playlist, a null or empty
	 * filename, or an IOException each end in ERROR_SAVING and an error broadcast carrying the
	 * filename; success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		boolean saved = false;
		if (playlistToSave != null
			&& playlistFilename != null
			&& ! "" .equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Write the playlist to disk
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFilename);
				this.setStatus(PlaylistStatus.SAVED);
				saved = true;
				sendSavedBroadcast(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (! saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}

	/**
	 * Reads the status persisted by saveStatus, so callers holding only a Context see the worker's
	 * latest state; an absent key yields UNKNOWN, and the stored enum names are mapped back by
	 * valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = 
			context.getSharedPreferences(
				"com.dranenix.voicesofmlbb.Audio532844.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null
			&& sharedPref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedPref.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Each status change updates the volatile field, which the broadcasts read, and is also
	 * committed to preferences for readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPref = 
			this.getSharedPreferences(
				"com.dranenix.voicesofmlbb.Audio532844.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(
					key,
					status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String attemptedPlaylistFilename, final String playlistId) {
        Intent dataIntent = new Intent();
        // The Intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category as
        // well as this action to match.
        dataIntent.setAction(ACTION_BASE + "broadcast.ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Return data about operation's status
        dataIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (attemptedPlaylistFilename != null) {
        	dataIntent.putExtra(
        		EXTRA_FILENAME,
        		attemptedPlaylistFilename);
        }
        if (playlistId != null) {
        	dataIntent.putExtra(
        		EXTRA_PLAYLIST_ID,
        		playlistId);
        }
        broadcastManager.sendBroadcast(dataIntent);
	}
	
	
	private void sendSavedBroadcast(final String playlistFilename) {
        Intent dataIntent = new Intent();
        dataIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra(
        		EXTRA_FILENAME,
        		playlistFilename);
        broadcastManager.sendBroadcast(dataIntent);
	}
	
	/**
	 * Like the two checks below, this reads the persisted status rather than the service, so it
	 * reports the last status written even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
		return result;
	}
}
