/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the last playlist
 * from string-array resources, and saving it to a file, reporting each outcome with a local
 * broadcast. LOAD reads the file through a Playlist.PlaylistLoader and rejects it as stale when it
 * is older than the requested maximum age. EXPAND and SAVE work on the playlist held in the static
 * lastPlaylist, so they need an earlier successful LOAD or EXPAND in the same process, or a call
 * to setLastPlaylist. Each status change is stored both in a field and in private shared
 * preferences, and the static helpers read the preferences so other components can ask whether
 * work is in progress. A CANCEL intent is handled in onStartCommand, before it reaches the queue,
 * so it can flag and cancel the loader or expander that is running.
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

public class Audio269632_PlaylistManager extends IntentService {
	/**
	 * Every broadcast is sent through LocalBroadcastManager, so only receivers in this process get
	 * it, and each one carries CATEGORY_DEFAULT.
	 */
	final static String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Static, so it is shared by every instance of the service and outlives the service; it is the
	 * input for EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist = null;
	final static String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.EXPAND";
	final static String ACTION_LOAD = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.SAVE";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	final static String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A maximum age of 0 accepts the file whatever its timestamp, whereas a LOAD intent with no
	 * age extra uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,  Audio269632_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread that runs onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Broadcasts read their EXTRA_STATUS from this field, so it must be set before a broadcast is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio269632_PlaylistManager() {
		super("Audio269632_PlaylistManager");
	} 
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; a loader that
	 * fails or is cancelled without throwing leaves the status at LOADING for the caller to
	 * resolve.
	 */
	private Playlist
	loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus statusToSet = null;
			try {
				// The start time is taken before the load, so the age is measured from when the
				// request began.
				long startTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile
					.hasFailed()) {
					// For example, a timestamp of 1000 and a start of 90001000 give a duration of
					// 90000000, which exceeds a maximum of 86400000, so the file is STALE; a
					// timestamp later than the start gives a negative duration and is also STALE.
					long durationSinceLoadMillis = 
						startTimeMillis - playlistFile.timestamp;
					// a maximum age of zero or less accepts a playlist of any age
					if (maxAgeMillis > 0 && (durationSinceLoadMillis < 0
						|| durationSinceLoadMillis > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist here, before onHandleIntent
						// sends PLAYLIST_LOADED.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				statusToSet = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch branches record their status here through one setStatus call.
			if (statusToSet != null) {
				setStatus(statusToSet);
			}
		}
		return playlist;
	}
	/**
	 * UNKNOWN is returned when no status has been written; valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			"com.dranenix.voicesofmlbb.Audio269632.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * A null or empty playlist or filename goes straight to ERROR_SAVING without passing through
	 * SAVING; success ends with SAVED, a PLAYLIST_SAVED broadcast and an early return, and an
	 * IOException falls through to the error broadcast.
	 */
	private void savePlaylistFile(Playlist playlistToSave, String filename) {
		PlaylistStatus statusToSet;
		if (playlistToSave == null || filename == null || "".equals
			(filename)) {

			statusToSet = PlaylistStatus.ERROR_SAVING;
		} else {
			statusToSet = PlaylistStatus.SAVING;
			setStatus(statusToSet);
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				statusToSet = PlaylistStatus.SAVED;
				setStatus(statusToSet);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This is reached only after an IOException.
			statusToSet = PlaylistStatus.ERROR_SAVING;
		}
		setStatus(statusToSet);
		broadcastError(filename, null);
	}
	/**
	 * commit writes the preference synchronously, so a readStatus call made after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is in the middle of saving is not cancelled, so the write can finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (
			playlistFile.isPending() || playlistFile
			.isRunning())) {

			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander
			.isRunning() || playlistExpander.isPending())) {

			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on a single worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, the age limit used when the intent has no age extra.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and takes precedence over
					// whatever the load produced.
					if (cancelled || playlistFile != null && playlistFile
						.isCancelled() || playlistExpander != null &&
						playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// EXTRA_STATUS lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver that
						// calls getLastPlaylist gets the new one.
						setLastPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

						broadcastManager.sendBroadcast(
							broadcastIntent);

					}
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getLastPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String playlistId = playlistToExpand.id;

				// A missing resource-id extra defaults to 0, so the intent must carry all four
				// ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylistFile then reports ERROR_SAVING for
				// it.
				boolean saveAfterExpanding =! "".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// This flag is set only by a CANCEL handled earlier in the lifetime of this
				// instance.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.name);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(
								filesResId);

							String[] titles = resources.getStringArray(
								titlesResId);

							String[] descriptions = resources.getStringArray(
								descriptionsResId);

							String[] trackTypes = resources.getStringArray(
								trackTypesResId);

							// The expander's constructor takes only the id and the name, so the
							// other metadata is copied over from the source playlist.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;
							playlist = expander
							.expand(files, titles, descriptions,
							trackTypes)
							.build();
						}
					}
				}
				// The expander being cancelled is checked first; otherwise a null playlist, for
				// example when getResources returned null, ends as ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander
					.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while lastPlaylist is set to the
					// expanded result below.
					AudioService.onPlaylistExpanded(playlistToExpand);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED
					);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);

					broadcastManager.sendBroadcast(
						broadcastIntent);

					// The expanded playlist is saved, so the status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylistFile(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// For a non-empty filename, savePlaylistFile sets SAVING again before it writes.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getLastPlaylist();
				String filename = intent.getStringExtra(
					EXTRA_FILENAME);

				savePlaylistFile(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	/**
	 * The status extra comes from the status field, so each caller runs setStatus first; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	/**
	 * These helpers read the preferences rather than the field, so they report the last status
	 * committed even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag and both cancellations act at once on the main thread, and super still queues
		// the intent for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	public static String getPrefsName() {
		return "com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.";
	}
	/**
	 * The enum name is stored so that readStatus can turn it back with valueOf.
	 */
	private void putStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
			"com.dranenix.voicesofmlbb.Audio269632.PlaylistManager", Context
			.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
}
