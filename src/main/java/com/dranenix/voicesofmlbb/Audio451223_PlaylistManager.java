/*
 * Callers start the service with LOAD, EXPAND, SAVE or CANCEL intents. The worker thread runs
 * LOAD, EXPAND and SAVE in arrival order, while CANCEL acts at once in onStartCommand on the main
 * thread by flagging the shared loader and expander. Every step writes a PlaylistStatus through
 * setStatus, so readStatus, isBusy, isWorking and isExpanding can be queried from any
 * ContextWrapper without binding to the service. EXPAND and SAVE work on the static current
 * playlist, so without a prior successful load or a call to setCurrentPlaylist they end in
 * ERROR_EXPANDING or ERROR_SAVING. AudioService is told of each loaded playlist and each
 * expansion.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist, one intent at a time on its
 * worker thread. Each step's status is stored in SharedPreferences for the static readers and
 * reported through local broadcasts.
 */
public class Audio451223_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the single STATUS entry; readStatus and saveStatus
	 * must both use it.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio451223.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static so that it outlives the service instance. It is replaced only when a load or an
	 * expansion is broadcast.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
	 * can use it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it lasts for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last loader created by either loadPlaylist or savePlaylist, and the cancel paths
	 * check its state.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * The string passed to super names the IntentService worker thread.
	 */
	public Audio451223_PlaylistManager() {
		super("Audio451223_PlaylistManager");
	}

	public static String getPrefsName() {
		return "com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Used by broadcastLoaded and broadcastExpanded. Any other caller that sets it changes what
	 * later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy and as working. LOADING counts only here; SAVING counts only in
	 * isWorking.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader used for saving is left alone; only a pending or running load is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// request cancel
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending()
						|| loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, with no status change and no broadcast.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// The status stays LOADING until loadPlaylist or the checks below overwrite it, and
			// isBusy reports true meanwhile.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			final long listMaxTTLMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A null or empty filename gives ERROR_LOADING and an error broadcast without loading
			// anything.
			if (filename != null && !"".equals(filename)) {
				// A playlist is returned only after FRESH is set. If the load is cancelled or
				// fails, null comes back with the status still LOADING.
				final Playlist playlist = loadPlaylist(filename, listMaxTTLMillisecs);

				// The cancel check comes after the load returns, so a playlist loaded just before
				// cancelling is still discarded.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// was cancelled - notify and return
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// A null here means STALE, NOT_FOUND, ERROR_LOADING or a failed load still
					// marked LOADING, and broadcastNotLoaded sends that status as the reason.
					if (playlist != null)
						broadcastLoaded(filename, playlist);
					else
						broadcastNotLoaded(filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the static playlist, not from anything in the intent.
			final Playlist current = getCurrentPlaylist();
			if (current != null) {
				// Captured before expanding so that the error broadcasts below can name the
				// playlist.
				final String playlistId = current.id;
				// A missing extra gives id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// The filename is used only by the optional save after expanding.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expanded = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} else {
					Resources resources;
					if (current != null && (resources = getResources()) != null) {
						// A new expander replaces the field on each EXPAND, so onDestroy and
						// CANCEL act on the latest one.
						expander = new PlaylistExpander(current.id, current.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesIgnored = resources.getStringArray(trackTypesResId);
						
							// copy the remaining fields of the current playlist
							expander.description = current.description;
							expander.source = current.source;
							expander.category = current.category;
							expander.version = current.version;

							// The four arrays are passed in this fixed order, and build returns
							// the Playlist tested below.
							expanded = expander.expand(files, titles, descriptions, trackTypesIgnored).build();
						}
					}
				}

				// A cancel during addTracks or build wins over a result, and EXPANDED is never
				// set.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the playlist as it was before expansion. broadcastExpanded
					// then makes the expanded one current.
					AudioService.onPlaylistExpanded(current);
					broadcastExpanded(expanded);

					// When saving follows, the status goes EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						// The expanded playlist is passed directly; broadcastExpanded has just
						// made it current as well.
						savePlaylist(expanded, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set here and again inside savePlaylist, so isWorking is already true before the
			// playlist is read.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; null gives ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as the intent arrives. A cancel queued behind a running load
	 * would reach onHandleIntent only after that load finished. The flag stays set for this
	 * instance, so expansions still queued end as CANCELLED_EXPANDING. The cancel intent itself is
	 * still queued and ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// cancel any running load or expansion and stop the service
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent checks this flag only at the start of EXPAND and after a LOAD
			// returns.
			cancelled = true;

			// Unlike onDestroy, this marks the loader CANCELLED even while the status is SAVING.
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and the
			// expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startID);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or raises an IO error.
	 * The status records which.
	 */
	private Playlist loadPlaylist(final String filename, final long listMaxTTLMillisecs) {
		Playlist playlist = null;

		// Replaces the shared loader field, so CANCEL and onDestroy target this load.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load.
				final long thenMillisecs = System.currentTimeMillis();
				// load runs first and only read fetches the playlist, so a stale list is never
				// read.
				loader.load(this, filename);
				// Both cases return null with the status still LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed - nothing loaded
				} else {

					// With the default max age of 86400000 ms, a list saved 25 h earlier has an
					// age of 90000000 ms, which makes it STALE. A negative age, meaning a save
					// time later than now, is also stale. A max age of 0 or less disables the
					// check.
					final long ageMillisecs = thenMillisecs - loader.timestamp;

					if (listMaxTTLMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > listMaxTTLMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before broadcastLoaded makes it
						// current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails without touching any file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Repeats SAVING for the EXPAND path, where EXPANDED was the last status set.
		setStatus(PlaylistStatus.SAVING);

		// While the status is SAVING, onDestroy leaves this loader uncancelled.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			// SAVED and its broadcast follow only when save returns without an IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError and broadcastNotLoaded send the status field, so set it before broadcasting.
	 * commit writes synchronously, so readStatus sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		// The volatile field feeds the broadcasts and onDestroy, and the stored preference feeds
		// the static readers.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * statusName is the preference key, and this class always passes STATUS.
	 */
	private void saveStatus(String statusName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastNotLoaded(final String filename) {
		// sent when no playlist could be loaded, with the status as the reason
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Unlike broadcastLoaded, this sends no filename, only the playlist id.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	// intent actions handled by this service
	public static final String ACTION_LOAD =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.CANCEL";
	
	// extras strings
	public static final String EXTRA_STATUS =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcast actions sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.ERROR";

	// convenience methods for building intents
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio451223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
