/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to receivers in this app through LocalBroadcastManager. A load
 * reads a file through Playlist.PlaylistLoader and may reject it by age. An expand rebuilds the
 * static current playlist from four string-array resources and may then save it, while a save
 * writes the current playlist. Expand and save read the shared static currentPlaylist, so a load
 * or setCurrentPlaylist must come first. Each status change is stored in SharedPreferences so
 * other components can query it through the static helpers, and a cancel request is intercepted in
 * onStartCommand before it reaches the queue.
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

public class Audio509281_PlaylistManager extends IntentService {
	
	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is also acted on earlier,
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers inside this app
	 * see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by the request intents and the result broadcasts; their prefix differs
	 * from that of the actions.
	 */
	private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file where KEY_STATUS holds the name() of the latest PlaylistStatus.
	 */
	private static final String PREFS_FILENAME = "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager";
	private static final String KEY_STATUS = "STATUS"; 

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; later intents and other classes read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared within this instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status, mirrored to preferences by setStatus and copied into
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * The name is given to the worker thread that IntentService creates.
	 */
	public Audio509281_PlaylistManager() {
		super("Audio509281_PlaylistManager");
	}


  /**
   * Builds an explicit load request with a max age of 0, which disables the staleness test because
   * loadPlaylist checks age only when the limit is positive.
   */
  static Intent createLoadIntent(Context ctxt, String filename) {
    Intent intent = new Intent(Audio509281_PlaylistManager.ACTION_LOAD, null, ctxt,
		Audio509281_PlaylistManager.class);
	intent.putExtra(Audio509281_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audio509281_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // don't use MAX_AGE at all
	return intent;
  }
	

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
	 * error. On a cancel or failure the status stays LOADING. With a limit of 86,400,000 ms and a
	 * timestamp 90,000,000 ms old, the age exceeds the limit, so the status becomes STALE and no
	 * playlist is read. A timestamp in the future gives a negative age and is rejected the same
	 * way.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// check timestamp
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// if the loader was cancelled, return no playlist
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistTimestamp = loader.timestamp;
					long playlistAge = currentTime - playlistTimestamp;
					// if playlist is too old, reject
					if (maxAgeMillisecs > 0 && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// load playlist
						playlist = loader.read(this);
						// FRESH is recorded and AudioService is told before the caller checks for
						// cancellation.
						setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.";
	}
	/**
	 * Lets other code seed the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	/**
	 * The loader field is replaced so onDestroy and cancel act on this write. A null or empty
	 * filename, or an IOException, falls through to ERROR_SAVING and an error broadcast; only
	 * success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Every status change goes through here, so the field and the stored value stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}
	/**
	 * commit() writes synchronously, which is acceptable because setStatus runs on the worker
	 * thread, and it makes the value visible to the static queries right away.
	 */
	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, val.name());
				edit.commit();
			}
		}
	}
	/**
	 * The status name tells receivers which failure occurred; the filename and id are added only
	 * when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	
	/**
	 * These read the stored status rather than the field, so they work from any context, even when
	 * no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	
	
	/**
	 * The broadcaster must exist before any intent is handled, because every branch of
	 * onHandleIntent sends through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * While SAVING, the loader is left running so the write can finish; the expander is cancelled
	 * whatever the status.
	 */
	@Override
	public void onDestroy() {
		// if saving, we can't cancel
		if (status != PlaylistStatus.SAVING) {
			// stop a loader that is still reading or writing
			if (loader != null && (loader.isPending()
					|| loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Intents arrive here one at a time on the worker thread; ACTION_CANCEL reaches this method
	 * only after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancellation takes precedence even if a playlist was already read and
					// AudioService was notified.
					if (cancelRequested || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the current one that later expand
								// and save requests use.
								Audio509281_PlaylistManager.currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
								// Broadcasts the Intent to receivers in this app.
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without throwing.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio509281_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					Resources res = null;
					// The ids default to 0, which is never a valid resource id, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty; a
					// null filename still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null 
						|| (res = getResources()) == null
						|| (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) {
						// do nothing
					} else {
						if (res != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							// The expander already has the source playlist's id and name; these
							// lines copy the rest of its metadata into the new playlist.
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}

					// if the PlaylistExpander exists and was cancelled, return no playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist object; currentPlaylist
						// is replaced only a few lines later.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio509281_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The SAVING status is set before savePlaylist, which sets it again only when the
				// playlist and filename are present.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. stopSelf then leads to onDestroy, and the cancel intent itself is still
	 * passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
