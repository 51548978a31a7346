package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
* Just extends {@link IntentService} and provides static methods for
* managing a {@link Playlist} and invoking IntentService operations.
* Only one playlist can be loaded into memory per application, and this
* class holds that singleton for other parts of the application that
* wish to access it.
*/
public class Audio454012_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string is built on this prefix, so changing it changes every
     * intent this service handles or sends. The extra keys use their own prefix and are
     * unaffected.
     */
    public static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.";
    // intent actions handled by this service
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // intent actions broadcast by this service
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        // lookup keys for Intent extras handled or used by this service
        private static final String EXTRA_KEY = "com.dranenix.voicesofmlbb.PlaylistManager.extra";
        /**
         * A value of 0 or less turns the age check off. If the extra is missing, onHandleIntent
         * uses EXTRA_DEFAULT_MAX_AGE_MILLISECS.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + "." + "MAX_AGE_MILLISECS";
        public static final String EXTRA_FILENAME = EXTRA_KEY + "." + "FILENAME";
        public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + "." + "PLAYLIST_ID";
            public static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "." + "FILES_RES_ID";
            public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY  + "." + "TITLES_RES_ID";
            public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY  + "." + "DESCRIPTIONS_RES_ID";
            public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY  + "." + "TRACK_TYPES_RES_ID";
            /**
             * This is honoured only when EXTRA_FILENAME is not the empty string. A missing
             * filename still passes that test, and savePlaylist then rejects it with ERROR_SAVING.
             */
            public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY  + "." + "SAVE_AFTER_EXPANDING";		
            public static final String EXTRA_STATUS = EXTRA_KEY + "." + "STATUS";
                // SharedPreferences lookup keys for state related to playlist comprehension
                public static final String PREF_KEY = "com.dranenix.voicesofmlbb.Audio454012.PlaylistManager";
                /**
                 * The status is stored as the enum constant's name(). readStatus passes it to
                 * valueOf, so renaming a PlaylistStatus constant makes an already stored value
                 * throw IllegalArgumentException.
                 */
                public static final String PREF_STATUS = "STATUS";

                // default maximum age of a playlist file: one day
                public static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

                // reference to the singleton
                private static Playlist currentPlaylist = null;

                // broadcast intents intended for broader audience
                private android.support.v4.content.LocalBroadcastManager broadcaster;

                // current operational status of the service
                private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

                // loads and saves playlist files
                private volatile Playlist.PlaylistLoader fileHandler;

                // for cancelling the loading of a playlist
                private volatile boolean cancelled;

                // cancellable object for rebuilding the playlists
                private volatile Playlist.PlaylistExpander playlistBuilder;

                /**
                 * The name is given to the IntentService worker thread. Intents are handled one at
                 * a time in arrival order.
                 */
                public Audio454012_PlaylistManager() {
                	super("Audio454012_PlaylistManager");
                }

                /*
                 * Builds an intent that asks this service to load a playlist
                 * file without any age limit.
                 * 
                 * @param context the context in which the intent is starting
                 * @param filename the name of the playlist file
                 * 
                 */
                static Intent createLoadIntent(Context context, String filename) {
                	// A max age of 0 skips the staleness check, so a file of any age loads.
                	Intent intent = new Intent(Audio454012_PlaylistManager.ACTION_LOAD, 
                			null, context, Audio454012_PlaylistManager.class);
                	intent.putExtra(Audio454012_PlaylistManager.EXTRA_FILENAME, filename);
                	intent.putExtra(Audio454012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                			(long) 0);	
                	return intent;
                }

                /*
                 * Synchronously load the specified file.
                 * 
                 * @param filename the name of the playlist file
                 * @param maxAgeMillisecs ms old a file can be before it is considered to be stale
                 */
                private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
                	// Returns null when the load is cancelled, failed, stale, not found or hits an
                	// I/O error. On cancel or failure no status is set here, so it stays at
                	// whatever the caller set (LOADING).
                	Playlist playlist = null;
                	// create a generic file loader
                    this.fileHandler = new Playlist.PlaylistLoader();
                    if (this.fileHandler == null)  return playlist;

                    // prevent the playlist from being loaded if it is too old
                    boolean fileTooOld = false;
                    try {
                        // The timestamp is taken before loading, so time spent reading is not
                        // counted. For example, a file modified 1,000 ms before this point has an
                        // age of 1,000.
                        long mtime = System.currentTimeMillis();
                        // read the playlist file
                        this.fileHandler.load(this, filename);
    					// stop loading if flagged for cancellation during file loading
    					if (fileHandler.isCancelled() || 
    							fileHandler.hasFailed()) {
    						return playlist;
    					}
    					// check whether file is too old
    					long age = mtime - this.fileHandler.timestamp;
    					// The age is only checked when a positive limit is given.
    					if (maxAgeMillisecs > 0) {
    						// A negative age means the file's modified time is later than the
    						// timestamp; that is treated as stale too. Example: with the default
    						// limit of 86,400,000, an age of 90,000,000 is stale.
    						if (age < 0 || age > maxAgeMillisecs) {
    							fileTooOld = true;
    							setStatus(PlaylistStatus.STALE);
    						}
    					}
    					// don't load the file if it is too old
    					if (!fileTooOld) {
    						// build the playlist from the loaded file
    					    playlist = fileHandler.read(this);
    					    // FRESH is set before the playlist is handed to AudioService.
    					    setStatus(PlaylistStatus.FRESH);
    					    // hand the loaded playlist to the audio service
    					    AudioService.onPlaylistLoaded(playlist);
    					}
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException is an IOException, so its catch must come first or
                        // the second catch would be unreachable and fail to compile.
                        setStatus(PlaylistStatus.NOT_FOUND);
                    } catch(IOException e) {
    					e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                /**
                 * Reads the PlaylistManager's last stored state that is used to indi-
                 * cate that a playlist is in the process of loading, expanding, 
                 * saving, etc.
                 *
                 * @return playlist status from shared preferences
                 */
                static PlaylistStatus readStatus(ContextWrapper context) {
                	// This returns UNKNOWN when no status has ever been stored.
                	PlaylistStatus status = PlaylistStatus.UNKNOWN;
                	SharedPreferences settings =
                			context.getSharedPreferences(
                					PREF_KEY, 
                					Context.MODE_PRIVATE);
                	if (settings != null && settings.contains(PREF_STATUS)) {
                		// valueOf throws if the stored string is not the name of a current
                		// constant.
                		status = PlaylistStatus.valueOf(settings.getString(
                				PREF_STATUS, 
                				PlaylistStatus.UNKNOWN.name()));
                	}
    				return status;
                }

                /**
                 * Returns the prefix shared by the intent actions of this service.
                 *
                 * @return intent action String
                 */
                public static String getActionPrefix() {
                	return ACTION_PREFIX;
                }

                /*
                 * Sets or clears a reference to the currently loaded or expanded
                 * playlist.
                 * 
                 * @param playlist getting a reference to the currently managed playlist
                 */
                static void setCurrentPlaylist(Playlist playlist) {
                	currentPlaylist = playlist;
                }

                /*
                 * Saves a playlist to the specified file.
                 * 
                 * @param playlist reference to the playlist being saved
                 * @param filename the name of the playlist file
                 */
                private void savePlaylist(Playlist playlist, String filename) {
                	// A null playlist, or a null or empty filename, gives ERROR_SAVING and an
                	// ERROR broadcast. A null filename is simply left out of the broadcast.
                	if (playlist == null || filename == null || 
                		    "".equals(filename)) {
                	    setStatus(PlaylistStatus.ERROR_SAVING);
                    	broadcastError(filename,
                    	    null);
                	    return;
                	}
                    // update state so other parts of the application can respond
                    // to inform them that the playlist is being saved
                    setStatus(PlaylistStatus.SAVING);

                    // prepare it to save a playlist
                    this.fileHandler = new Playlist.PlaylistLoader(playlist);
                    if (this.fileHandler == null) return;

                    try {
                        // write the playlist to the file
                    	this.fileHandler.save(this, filename);
                        // report that the playlist has been saved
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch(IOException e) {
        				e.printStackTrace();
                	    setStatus(PlaylistStatus.ERROR_SAVING);
                    	broadcastError(filename, null);
                    }
                }

                /*
                 * Updates the PlaylistManager's internal state that is used to indi-
                 * cate that a playlist is in the process of loading, expanding, 
                 * saving, etc.
                 *
                 * @param status the current operational status of the service
                 */
                private void setStatus(PlaylistStatus status) {
                	// track local state
                    this.status = status;
                    // write to shared preferences
                    putStatus(PREF_STATUS, status);
                }

                /*
                 * Broadcasts that a playlist has been saved.
                 *
                 * @param filename the name of the playlist file
                 */
                private void broadcastPlaylistSaved(String filename) {
                	Intent intent = new Intent();
                	intent.setAction(ACTION_PLAYLIST_SAVED);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra(EXTRA_FILENAME, filename);
                	this.broadcaster.sendBroadcast(intent);
                }

                /*
                 * Saves an application state variable to instance 
                 * SharedPreferences.
                 *
                 * @param key name of the application state variable that is 
                 *            being saved
                 * @param value the value to be saved in the preferences
                 */
                private void putStatus(String key, PlaylistStatus value) {
                    SharedPreferences settings = 
                            getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    if (settings != null) {
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                            editor.putString(key, value.name());
                            // commit() writes synchronously on the worker thread, so the status is
                            // stored before any broadcast that follows setStatus.
                            editor.commit();
                        }
                    }
                }

                /*
                 * Broadcasts the current operational status of PlaylistManager.
                 *
                 * @param filename the name of the playlist file, 
                 * @param playlistId the internal id of the playlist
                 */
                private void broadcastError(String filename, String playlistId) {
                	Intent intent = new Intent();
                	intent.setAction(ACTION_ERROR);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	// This carries the current status field, so callers must call setStatus before
                	// broadcastError for the broadcast to report the right state.
                	intent.putExtra(EXTRA_STATUS, status.name());
                	if (filename != null)
                	    intent.putExtra(EXTRA_FILENAME, filename);
                	if (playlistId != null)
                	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                	this.broadcaster.sendBroadcast(intent);
                }

                /*
                 * Returns a reference to the currently loaded or expanded playlist.
                 *
                 * @return reference to a Playlist object
                 */
                static Playlist getCurrentPlaylist() {
                	return currentPlaylist;
                }

                /**
                 * Returns true if the playlist is being expanded.
                 *
                 * @param context the current operating context
                 * @return true if the playlist is being expanded, false otherwise
                 */
                static boolean isExpanding(ContextWrapper context) {
                	// These helpers read SharedPreferences rather than the instance field, so
                	// other components can check the state without a reference to the service.
                	return (readStatus(context) == PlaylistStatus.EXPANDING);
                }

                /**
                 * Returns true if the playlist is being loaded/expanded.
                 *
                 * @param context the current operating context
                 * @return true if the playlist is being loaded/expanded or false
                 */
                static boolean isLoadingOrExpanding(ContextWrapper context) {
                	PlaylistStatus status = readStatus(context);
                	return (status == PlaylistStatus.LOADING || 
    				    status == PlaylistStatus.EXPANDING);
                }

                /**
                 * Returns true if the playlist is being saved/expanded.
                 *
                 * @param context the current operating context
                 * @return true if the playlist is being saved/expanded
                 */
                static boolean isSavingOrExpanding(ContextWrapper context) {
                	PlaylistStatus status = readStatus(context);
                	return (status == PlaylistStatus.SAVING || 
    				    status == PlaylistStatus.EXPANDING);
                }

                ///// overrides

                /*
                 * Obtains the local broadcaster used for all replies of this
                 * service.
                 */
                @Override
                public void onCreate() {
                	super.onCreate();
                	this.broadcaster = 
                			android.support.v4.content.LocalBroadcastManager.getInstance(this);
                }

                /**
                 * Cancels unfinished loading or expanding before calling
                 * super.onDestroy(); saving is left to finish.
                 */
                @Override
                public void onDestroy() {
                	// Loading is cancelled by setting the loader state directly. A save is left to
                	// run to the end so the file is not cut off mid-write.
                	if (this.status != PlaylistStatus.SAVING && 
                			this.fileHandler != null && 
                			(this.fileHandler.isRunning() || 
                					this.fileHandler.isPending())) {
                		this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                	}
                	// handle the current cancellable object
                	if (this.playlistBuilder != null && 
                			(this.playlistBuilder.isRunning() || 
                					this.playlistBuilder.isPending())) {
                		this.playlistBuilder.cancel();
                	}
                	// super.onDestroy() is called last, after both cancellable objects have been
                	// flagged.
                	super.onDestroy();
                }

                /**
                 * Handles intents sent by startService() for any of the actions
                 * supported in this class, and broadcasts a message indicating whether
                 * the playlist was loaded/not loaded or expanded/not expanded.
                 *
                 * @param intent an Intent specifying the action to invoke and any
                 *               Bundle extras needed to service it
                 */
                @Override
                protected void onHandleIntent(Intent intent) {
                	// A null intent is ignored, and the stored status is left unchanged.
                	if (intent == null) return;

                	final String action = intent.getAction();
                	if (Audio454012_PlaylistManager.ACTION_LOAD.equals(action)) {
                		// LOADING is stored before the filename is checked, so a missing filename
                		// moves the status from LOADING to ERROR_LOADING.
                		this.setStatus(PlaylistStatus.LOADING);
                		String filename = intent.getStringExtra(Audio454012_PlaylistManager.EXTRA_FILENAME);
                		// If the extra is missing, the default is one day; createLoadIntent always
                		// supplies 0.
                		long maxAgeMillisecs = intent.getLongExtra(
                				Audio454012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                				Audio454012_PlaylistManager.EXTRA_DEFAULT_MAX_AGE_MILLISECS);	
                		if (filename == null || "".equals(filename)) {
                			this.setStatus(PlaylistStatus.ERROR_LOADING);
                			broadcastError(filename, null);
                			return;
                		}

                		Playlist playlist = 
                				loadPlaylist(filename, 
                						maxAgeMillisecs);
            			// report cancellation
            			if (this.cancelled || (this.fileHandler != null && this.fileHandler.isCancelled()) || 
            					(this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
            				// This is checked before the null test, so a cancellation is reported
            				// even if loadPlaylist returned a playlist.
            				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            				broadcastError(filename, null);
            				return;
            			}
                		if (playlist != null) {
                			if (playlist != null) {
                				Intent response = new Intent();
                				response.setAction(ACTION_PLAYLIST_LOADED);
                				response.addCategory(Intent.CATEGORY_DEFAULT);
                				// make it the current playlist
                				Audio454012_PlaylistManager.setCurrentPlaylist(playlist);
                				response.putExtra(Audio454012_PlaylistManager.EXTRA_FILENAME, filename);
                				response.putExtra(Audio454012_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                				this.broadcaster.sendBroadcast(response);
                		    }
                		} else {
                			Intent response = new Intent();
                			response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                			response.addCategory(Intent.CATEGORY_DEFAULT);
                			// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                			// LOADING when the loader was cancelled or failed.
                			response.putExtra(Audio454012_PlaylistManager.EXTRA_STATUS, status.name());
                			response.putExtra(Audio454012_PlaylistManager.EXTRA_FILENAME, filename);
                			this.broadcaster.sendBroadcast(response);
                		}
                	} else if (Audio454012_PlaylistManager.ACTION_EXPAND.equals(action)) {
                		// EXPANDING is stored first, so isExpanding() and the other state helpers
                		// return true for the whole run.
                		this.setStatus(PlaylistStatus.EXPANDING);
                		boolean save = false;
                		Playlist playlist = 
                				Audio454012_PlaylistManager.getCurrentPlaylist();
                		String playlistId = null;
                		if (playlist != null) {
                			playlistId = playlist.id;
                		} else {
                			// Expanding needs a playlist already made current by a load or an
                			// earlier expand. Without one, the error carries neither filename nor
                			// playlist id.
                			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, null);
                			return;
                		}
                		// the playlist as it was before expanding
                		Playlist sourcePlaylist = playlist;

                		// All four resource ids must be supplied. A missing one reads as 0, which
                		// names no resource, and getStringArray then throws
                		// Resources.NotFoundException.
                		int filesResId = intent.getIntExtra(Audio454012_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                		int titlesResId = intent.getIntExtra(Audio454012_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                		int descriptionsResId = intent.getIntExtra(Audio454012_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                		int trackTypesResId = intent.getIntExtra(Audio454012_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                		String filename = intent.getStringExtra(Audio454012_PlaylistManager.EXTRA_FILENAME);
                		save = !"".equals(filename) && intent.getBooleanExtra(Audio454012_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                		// A cancel received before this point skips building entirely and reports
                		// CANCELLED_EXPANDING.
                		if (this.cancelled) {
                			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                			broadcastError(null, playlistId);
                			playlist = null;
                		} else if (playlist != null) {
                			Resources res = getResources();
                			if (res == null) {
                				playlist = null;
                			} else {
                			this.playlistBuilder = 
                					new Playlist.PlaylistExpander(
                							playlist.id, playlist.name);
                			if (this.playlistBuilder != null) {
                    			// extract lists of playlist elements from resources
                    			String[] files = res.getStringArray(filesResId);
                    			String[] titles = res.getStringArray(titlesResId);
                    			String[] descriptions = res.getStringArray(descriptionsResId);
                    			String[] trackTypes = res.getStringArray(trackTypesResId);
                    			// copy the source playlist's metadata into the PlaylistExpander object
                    			this.playlistBuilder.description = playlist.description;
                    			this.playlistBuilder.category = playlist.category;
                    			this.playlistBuilder.author = playlist.author;
                    			this.playlistBuilder.artwork = playlist.artwork;
                    			// build the expanded playlist
                    			playlist = this.playlistBuilder.expand(
                    					files, 
                    					titles, 
                    					descriptions, 
                    					trackTypes).build();
                			} else {
                				playlist = null;
                			}
                			}
                		}

            			// report cancellation
            			if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
            				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            				broadcastError(null, playlistId);
            				return;
            			}
                		if (playlist != null) {
                			// EXPANDED is stored before the broadcast and before any save, so a
                			// later save moves it on to SAVING and then SAVED or ERROR_SAVING.
                			this.setStatus(PlaylistStatus.EXPANDED);

                			// pass the unexpanded playlist to the audio service
                			AudioService.onPlaylistExpanded(sourcePlaylist);
                			if (playlist != null) {
                				Intent response = new Intent();
                				response.setAction(ACTION_PLAYLIST_EXPANDED);
                				response.addCategory(Intent.CATEGORY_DEFAULT);
                				// make it the current playlist
                				Audio454012_PlaylistManager.setCurrentPlaylist(playlist);
                				response.putExtra(Audio454012_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                				this.broadcaster.sendBroadcast(response);
                			}
                			// save if requested
                			if (save) {
                				// The expanded broadcast has already been sent, so a failed save
                				// here produces a separate ERROR broadcast.
                				this.savePlaylist(playlist, filename);
                			}
                		} else {
                			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId);
                		}
                	} else if (Audio454012_PlaylistManager.ACTION_SAVE.equals(action)) {
                		// savePlaylist stores SAVING again. If no playlist is current, the result
                		// is ERROR_SAVING.
                		this.setStatus(PlaylistStatus.SAVING);
                		Playlist playlist = 
                				Audio454012_PlaylistManager.getCurrentPlaylist();
                		String filename = intent.getStringExtra(Audio454012_PlaylistManager.EXTRA_FILENAME);
                		savePlaylist(playlist, filename);
                	} else if (Audio454012_PlaylistManager.ACTION_CANCEL.equals(action)) {
                		// cancellation is handled in onStartCommand()
                	}
                }

                /**
                 * Stops either the loading or the expanding of the playlist.  If the 
                 * action is cancel, a flag is set for onHandleIntent() to check.
                 *
                 * @param intent contains the filename or the playlist being loaded
                 */
                @Override
                public int onStartCommand(Intent intent, int flags, int startId) {
                	// This runs on the main thread as soon as the intent arrives, so CANCEL takes
                	// effect while an earlier intent is still being handled on the worker thread.
                	if (intent != null) {
                		String action = intent.getAction();
                		if (Audio454012_PlaylistManager.ACTION_CANCEL.equals(action)) {
                			// suppress further broadcasts for the playlist being 
                			// loaded or expanded
                			this.cancelled = true;

                			// force cancellation of loading/expanding process on 
                			// this thread
                			if (this.fileHandler != null) 
                				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                			if (this.playlistBuilder != null) 
                				this.playlistBuilder.cancel();
                			// stopSelf() leads to onDestroy, which cancels the running loader or
                			// expander once more.
                			stopSelf();
                		}
                	}
                	// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
                	return super.onStartCommand(intent, flags, startId);
                }
            }
