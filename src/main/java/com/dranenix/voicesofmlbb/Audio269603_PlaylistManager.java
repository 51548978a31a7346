/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process receivers through LocalBroadcastManager. LOAD reads
 * a file through a PlaylistLoader. EXPAND builds a larger playlist from the static current
 * playlist plus four string-array resources. SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can check
 * progress from any context. CANCEL is caught on the main thread in onStartCommand, which marks
 * the live loader or expander so the worker's later checks report a cancellation.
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

public class Audio269603_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269603.PlaylistManager";

	/**
	 * Shared by all instances: it is the base for EXPAND and the source for SAVE, and it is
	 * replaced by a successful load or expand broadcast or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager local;

	@Override
	public void onCreate() {
		super.onCreate();
		local = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; any pending or running load or expansion is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio269603_PlaylistManager() {
		super("Audio269603_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio269603_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent reads the
		// file however old it is; the one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL can reach a job that
      // onHandleIntent is still running; the CANCEL intent still goes to super and later reaches
      // onHandleIntent, where it does nothing.
      if (intent != null) {
         String action = intent.getAction();
         if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if (fn != null && !"".equals(fn)) {
					Playlist loaded = loadPlaylist(fn,  maxAge);
					// Checked after the load returns because the loader or expander may have been
					// marked from the main thread meanwhile; a cancellation is reported as an
					// error even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fn, null);
						return;
					}
					if (loaded != null) {
						sendLoadedBroadcast(fn, loaded);
						return;
					}
					// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
					sendNotLoadedBroadcast(fn);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(fn, null);
				return;
			}
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String fn = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fn)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylist.id);
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									expander.description = basePlaylist.description;
									expander.category = basePlaylist.category;
									expander.author = basePlaylist.author;
									expander.artwork = basePlaylist.artwork;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns so that a cancel arriving mid-expansion wins
					// over a built playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the base playlist before the broadcast replaces
						// currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						sendExpandedBroadcast(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fn);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, basePlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else {
				if ((getActionPrefix() + "action.SAVE").equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					Playlist playlist = currentPlaylist;
					String fn = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					savePlaylist(playlist,  fn);
					return;
				}
				if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}
	}

	/**
	 * Keeps the loader in a field so CANCEL and onDestroy can mark it. The age is measured from
	 * the time before loading. With maxAge 86400000 and a timestamp 90000000 ms earlier, the age
	 * exceeds maxAge, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename,  long maxAge) {
		Playlist loaded = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this,  filename);
				// A failed or cancelled load returns null without changing the status.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) { // Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist,  String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		// SAVING keeps onDestroy from cancelling the loader created next, which wraps the playlist
		// to write.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void sendLoadedBroadcast(String filename,  Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			local.sendBroadcast(intent);
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		local.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			local.sendBroadcast(intent);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		local.sendBroadcast(intent);
	}

	/**
	 * STATUS is always included so receivers can tell which stage failed; filename and playlistID
	 * are added only when known.
	 */
	private void sendErrorBroadcast( String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		}
		local.sendBroadcast(intent);
	}

	static void setCurrentPlaylist( Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	private void setStatus( PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current before the next step of the
		// job begins.
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key,  PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Prefix for both the intent actions and the broadcast actions; extras use EXTRA_PREFIX
	 * instead.
	 */
	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.";
	}
}
