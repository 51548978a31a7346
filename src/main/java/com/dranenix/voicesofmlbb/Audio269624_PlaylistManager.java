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

/**
 * An IntentService responsible for processing requests to load, save and expand
 * playlists and broadcasting the results.
 */
public class Audio269624_PlaylistManager extends IntentService {
	/**
	 * Creates an intent for loading a playlist asynchronously using this
	 * <code>PlaylistManager</code>.
	 * 
	 * @param ctx
	 *            the activity calling this method
	 * @param filename
	 *            the full path of the file with the playlist content
	 * @return the created intent
	 */
	/* package */static Intent createLoadIntent(Context ctx,
			String filename) {
		// Builds an explicit intent, so it is delivered only to this service.
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				Audio269624_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted. Without this extra, onHandleIntent falls back to its one-day default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a playlist from a file into memory.
	 * 
	 * @param filename
	 *            the full path of the file with the playlist content
	 * @param maxAgeMillis
	 *            the maximum time elapsed since the file has been saved to its
	 *            current location that it can still be considered fresh
	 * @return the loaded playlist or <code>null</code> if it could not be
	 *         loaded, in which case the status may be one of
	 *         {@link PlaylistStatus#ERROR_LOADING},
	 *         {@link PlaylistStatus#STALE} (the file has expired) or
	 *         {@link PlaylistStatus#NOT_FOUND}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in a field so that onDestroy and onStartCommand can mark it cancelled
		// while the load runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before loading, so the age is measured from when the request
			// began.
			long mark = System.currentTimeMillis();
			loader.load(Audio269624_PlaylistManager.this, filename);
			// A cancelled or failed load returns null and leaves the status as the caller set it.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long loaderAge = mark - loader.timestamp;
				// A max age of 0 or less accepts any age. With a max of 86,400,000, a file timed
				// 1,000 and a mark of 86,401,000 has an age of exactly 86,400,000 and is fresh.
				// One millisecond later it is stale. A negative age, meaning a file time after the
				// mark, is also stale.
				if (maxAgeMillis > 0
						&& (loaderAge < 0 || loaderAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(
							Audio269624_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent stores the playlist as
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fe) {
			// FileNotFoundException is an IOException, so this catch must come first for NOT_FOUND
			// to be reported instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *            the playlist to save to file
	 * @param filename
	 *            the full path of the file where to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument ends as ERROR_SAVING. The filename extra is left out of the
		// error broadcast when the filename is null.
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is persisted before the loader starts. onDestroy leaves the loader running while
		// the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio269624_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts a playlist saved event.
	 * 
	 * @param filename
	 *            the full path of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only if
		// it contains every category of the intent.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Broadcasts a status update event.
	 * 
	 * @param filename
	 *            the full path of the saved playlist
	 * @param playlistId
	 *            the unique identifier of a playlist whose processing has
	 *            encountered a problem
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError
		// for the extra to give the reason.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * The name of the {@link android.content.SharedPreferences} under which this
	 * object's settings are persisted.
	 */
	private static final String PREFIX = "com.dranenix.voicesofmlbb.Audio269624.PlaylistManager";

	/**
	 * The name of the {@link android.content.SharedPreferences} key under which
	 * the current {@link #status} value is persisted.
	 */
	static private final String PREF_STATUS = "STATUS";
	
	/**
	 * Flag set when a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * A convenience reference to the Playlist currently loaded for ease of
	 * access, shared by all instances.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The object used to load a playlist from a file or save it to one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The object used to expand a playlist if necessary.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A {@link LocalBroadcastManager} from which to request notifications to be
	 * broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the persisted {@link #status} value.
	 * 
	 * @param ctx
	 *            a {@link android.content.ContextWrapper} bound to the calling
	 *            activity
	 * @return the persisted {@link #status} value
	 */
	/* package */static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFIX,
				Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return status;
		}
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// current PlaylistStatus constant, for example after a constant is renamed.
		return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 * 
	 * @return the prefix, ending with a dot
	 */
	public static String getPrefix() {
		// The ACTION_* and BROADCAST_* names begin with this string. The EXTRA_* names do not.
		return PREFIX + ".";
	}
	
	/**
	 * Sets a new value for the <code>currentPlaylist</code> field.
	 * 
	 * @param playlist
	 *            the new playlist
	 */
	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Sets a new value for the {@link #status} field.
	 * 
	 * @param newStatus
	 *            the new status value
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so this instance sees the new value even if persisting returns
		// early. The static checks see only the persisted value.
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}

	/**
	 * Writes one of the {@link PlaylistStatus} preference values.
	 * 
	 * @param name
	 *            the name of the preference value
	 * @param value
	 *            the value for the preference
	 */
	private void writeStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFIX,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, value.name());
		// commit() writes synchronously, so a readStatus call made right after sees the new value.
		editor.commit();
	}
	
	/**
	 * Returns the currently loaded playlist.
	 * 
	 * @return the {@code currentPlaylist} field
	 */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines if the tracks in the playlist are currently expanding into
	 * individual tracks.
	 * 
	 * @return <code>true</code> if the tracks are currently expanding
	 */
	/* package */static boolean isExpanding(ContextWrapper ctx) {
		// These checks read the persisted status, not a running instance. A status left behind by
		// a service that was killed stays until the next setStatus.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist is currently loading or expanding.
	 * 
	 * @return <code>true</code> if the playlist is currently loading or
	 *         expanding
	 */
	/* package */static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Determines if the playlist is currently saving or expanding.
	 * 
	 * @return <code>true</code> if the playlist is currently saving or
	 *         expanding
	 */
	/* package */static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates a named {@link IntentService}.
	 */
	public Audio269624_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio269624_PlaylistManager");
	}

	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	/**
	 * The extras use a different prefix from PREFIX. Senders must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered within this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left to finish. A running or pending load is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the received <code>Intent</code>s for instructing this service on
	 * the things it needs to do.
	 * 
	 * @param intent
	 *            contains the data identifying which operation this service is
	 *            required to perform
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation, so a missing filename ends as ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes precedence over a result: even a loaded playlist is dropped and
			// reported as CANCELLED_LOADING. The cancelled flag is never reset in this class.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
				// loader failed without an exception.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = Audio269624_PlaylistManager.getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// Each id defaults to 0. getStringArray throws Resources.NotFoundException for id
				// 0, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean mustSave = !("".equals(filename)) ? intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
				// A cancel received before this point skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.version = currentPlaylist.version;
							expander.source = currentPlaylist.source;
							expander.category = currentPlaylist.category;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// The expander is checked again because a cancel can arrive while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and is told
					// before the current playlist is replaced.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving happens after the EXPANDED broadcast. The status then moves on to
					// SAVING, and then to SAVED or ERROR_SAVING.
					if (mustSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Expanding needs a current playlist, so the error carries no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Whatever playlist is current is saved, whether loaded or expanded. A null playlist
			// ends as ERROR_SAVING.
			Playlist currentPlaylist = Audio269624_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService runs intents one at a time on its worker
		// thread. A queued CANCEL would only reach onHandleIntent after the running work had
		// finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
