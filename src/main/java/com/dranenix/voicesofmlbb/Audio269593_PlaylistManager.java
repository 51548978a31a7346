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
 * IntentService that loads, expands and saves one playlist on a single worker thread. It reports
 * each outcome as a local broadcast and keeps its status in SharedPreferences, so other components
 * can read the status through the static helpers.
 */
public class Audio269593_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names are built from this prefix, but the extras use their own fixed
   * prefix. Receivers must match both strings exactly.
   */
  private static final String PREFIX =
      "com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.";

  public static String getPrefix() {
    return PREFIX;
  }

  // Preference key under which the status of this service is stored.
  public static final String STATUS = "STATUS";

  // Broadcast actions which this service sends.
  public static final String BROADCAST_ERROR =
      PREFIX + "broadcast.ERROR";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
      PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED =
      PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      PREFIX + "broadcast.PLAYLIST_SAVED";

  // Actions which this service can receive.
  public static final String ACTION_LOAD =
      PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND =
      PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE =
      PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =
      PREFIX + "action.CANCEL";

  // Extra fields which this IntentService sends and receives.
  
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
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  // Initially set the following to null, because we are
  // not currently expanding a playlist or loading a playlist
  // file.
  
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  
  // The playlist that this service is currently holding.
  
  private static Playlist currentPlaylist = null;
  
  // Remember also whether we have been cancelled
  
  private volatile boolean cancelled = false;
  
  // Remember a localBroadcastManager.
  
  private LocalBroadcastManager localBroadcastManager = null;
  
  // ..and a status.
   
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;

  /**
   * An IntentService must always have a constructor
   * that calls the super constructor. The string is
   * used to name the worker thread.
   */
  public Audio269593_PlaylistManager() {
    super("Audio269593_PlaylistManager");
  }

  // Static helpers for clients of this service.
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    if (status == PlaylistStatus.LOADING)
      return true;
    if (status == PlaylistStatus.EXPANDING)
      return true;
    return false;
  }
  
  // Generate an Intent for loading a playlist file of any age.
  // After you send it to a service context by calling
  // Context.startService(intent), PlaylistManager will
  // try to load it, and will broadcast a PLAYLIST_LOADED,
  // PLAYLIST_NOT_LOADED or ERROR intent.
  // These are the contents of these possible acknowledgments:
  //
  //   PLAYLIST_LOADED:  EXTRA_FILENAME, EXTRA_PLAYLIST_ID
  //   PLAYLIST_NOT_LOADED:  EXTRA_FILENAME, EXTRA_STATUS
  //   ERROR:  EXTRA_FILENAME, EXTRA_STATUS
  //
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD, null,
        context, Audio269593_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);    
    // A max age of 0 switches off the age check in loadPlaylist. If this extra were left out,
    // onHandleIntent would apply its one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Keeps the field and the stored preference the same. The broadcast helpers read the field for
   * EXTRA_STATUS, and other components read the preference through getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref(STATUS, status);
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    // The file name must match the one in putStatusPref. With no stored value the result is
    // UNKNOWN. A stored value must be a PlaylistStatus name, so renaming a constant makes valueOf
    // throw on a value stored under the old name.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.dranenix.voicesofmlbb.Audio269593.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        ret = PlaylistStatus.valueOf(
            prefs.getString(STATUS,
                PlaylistStatus.UNKNOWN.name()));
      }
    }
    return ret;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    if (status == PlaylistStatus.SAVING)
      return true;
    if (status == PlaylistStatus.EXPANDING)
      return true;
    return false;
  }
  
  private void putStatusPref(String key,
      PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(
        "com.dranenix.voicesofmlbb.Audio269593.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows, and a receiver calling getStatus sees it.
        editor.commit();
      }
    }    
  }
  
  /**
   * Returns null when the load is cancelled or fails, when the file is stale or not found, or on
   * an I/O error. Each of these except cancel and failure also sets a matching status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try {
      // The current time is taken before open, so age is measured from the start of the load.
      // Example: with maxAge 86,400,000 and a file stamped 25 hours ago, age is 90,000,000, which
      // exceeds maxAge, so the result is STALE.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed())
        return null;
      final long age = now - loader.timestamp;
      if (maxAge > 0) {
        // A timestamp in the future gives a negative age, and that also counts as stale.
        if (age < 0 || age > maxAge) {
          setStatus(PlaylistStatus.STALE);
          return ret;
        }
      }
      ret = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told here, but currentPlaylist is only replaced later, in broadcastLoaded.
      AudioService.onPlaylistLoaded(ret);
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return ret;
  }

  private void savePlaylist(Playlist playlist,
      String filename) {
    // A null playlist, or a null or empty filename, skips the save and falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlist != null && filename != null &&
        !("".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save from reaching the error path below.
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * EXTRA_STATUS comes from the status field, so setStatus must run before this is called.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS,
        status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(broadcast);    
  }
  
  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }
  
  /*
   * Override onCreate, onDestroy and onStartCommand
   * for cancelling Audio269593_PlaylistManager.
   */

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is left running, so destroying the service does not mark a save in
    // progress as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() ||
        expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags,
      int startId) {
    // A null intent, as on a restart, goes straight to the superclass.
    if (intent == null) {
      return super.onStartCommand(intent, flags, startId);
    }
    String action = intent.getAction();
    // This runs on the main thread, so a cancel reaches the loader and expander while
    // onHandleIntent is still busy on the worker. The intent is still passed to super below, and
    // onHandleIntent ignores it because it matches no action.
    if (ACTION_CANCEL.equals(action)) {
      cancelled = true;
      if (loader != null) {
        loader.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags,
        startId);
  }
  
  /**
   * In an IntentService, onHandleIntent is run on a worker
   * thread to avoid blocking the application's main Looper.
   * The Intent objects passed to this method are the ones
   * that were passed by calling Context.startService(Intent).
   *
   * The actions it accepts are:
   *   1. ACTION_LOAD
   *   2. ACTION_EXPAND
   *   3. ACTION_SAVE
   *   (ACTION_CANCEL is handled in onStartCommand)
   *
   * For each call to startService(Intent), handleIntent gets
   * invoked with one of these Intents, in a serial fashion.
   *
   * The Intent objects passed here are the same that were
   * passed to startService(Intent).
   *
   * Intent extras:
   * - ACTION_LOAD:
   *   1. EXTRA_FILENAME: name of the file to load a Playlist
   *                      from.
   *   2. EXTRA_MAX_AGE_MILLISECS (one day if absent): maximum
   *                      age in milliseconds that the playlist
   *                      file is allowed to be; 0 or less
   *                      allows any age.
   *
   *   This intent broadcasts a BROADCAST_PLAYLIST_LOADED
   *   if successful.
   *
   *   This intent broadcasts a BROADCAST_PLAYLIST_NOT_LOADED
   *   intent if no Playlist was loaded from the file specified
   *   by EXTRA_FILENAME, for a reason such as the file not
   *   being found, a stale playlist, or just an error. An
   *   extra EXTRA_STATUS is returned.
   *
   *   This intent broadcasts a BROADCAST_ERROR intent if
   *   EXTRA_FILENAME is missing or empty, or if loading was
   *   cancelled. An extra EXTRA_STATUS is returned.
   *
   * - ACTION_EXPAND:
   *   1. EXTRA_FILES_RES_ID: an int ID of a static-array
   *                          resource in R.array.
   *   2. EXTRA_TITLES_RES_ID: an int ID of a static-array
   *                          resource in R.array.
   *   3. EXTRA_DESCRIPTIONS_RES_ID: an int ID of a
   *                          static-array resource in
   *                          R.array.
   *   4. EXTRA_TRACK_TYPES_RES_ID: an int ID of a
   *                          static-array resource in
   *                          R.array.
   *   5. EXTRA_SAVE_AFTER_EXPANDING: whether or not to
   *                          save a Playlist file after it's
   *                          expanded. This extra is optional
   *                          and defaults to false.
   *   6. EXTRA_FILENAME: The name of a Playlist file for this
   *                      PlaylistManager to save to. This extra is
   *                      optional if
   *                      EXTRA_SAVE_AFTER_EXPANDING is false;
   *                      however, if it's null and
   *                      EXTRA_SAVE_AFTER_EXPANDING is true, then
   *                      this intent will result in the service
   *                      broadcasting an error.
   *
   *   This intent broadcasts a BROADCAST_PLAYLIST_EXPANDED
   *   intent if successful.
   *
   *   This intent broadcasts a BROADCAST_ERROR if there is no
   *   current Playlist, or it failed to expand here, or
   *   expanding was cancelled.
   *
   * - ACTION_SAVE:
   *   1. EXTRA_FILENAME: a Playlist file to save the stored
   *                      Playlist to. If EXTRA_FILENAME is
   *                      null, then this intent causes the service
   *                      to broadcast an error.
   *
   *   This intent broadcasts a BROADCAST_PLAYLIST_SAVED
   *   intent, with the EXTRA_FILENAME extra, if successful.
   *
   *   This intent broadcasts a BROADCAST_ERROR
   *   intent if the file specified by EXTRA_FILENAME failed to
   *   save, or EXTRA_FILENAME was not specified.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    String filename;
    boolean saveAfterExpanding;
    long maxAge;
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int and
      // widens to long.
      maxAge = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked after loading returns, so a cancelled load reports
      // CANCELLED_LOADING even when a playlist was read.
      if (cancelled
          || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        broadcastLoaded(filename, playlist);
      } else {
        broadcastNotLoaded(filename);
      }
      return;
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      saveAfterExpanding = false; // default
      // The original is kept because playlist is reassigned to the expanded result, and
      // AudioService is given the original.
      Playlist unexpanded = currentPlaylist;
      playlist = unexpanded;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is captured now because playlist may be set to null below, and the error broadcasts
      // still need the id.
      String playlistId = playlist.id;
      // All four resource extras are needed. The default 0 is not a valid resource ID, and
      // getStringArray throws Resources.NotFoundException for it.
      final int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename still reads the save flag, and the save then fails in savePlaylist with an
      // error broadcast. An empty filename leaves the flag false, so no save is tried.
      if (!("".equals(filename))) {
        saveAfterExpanding = intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      String[] files, titles, descriptions, trackTypes;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        playlist = null;
      } else if (playlist != null) {
        final Resources resources = getResources();
        if (resources == null) {
          playlist = null;
        } else {
          expander =
              new Playlist.PlaylistExpander(playlist.id,
                  playlist.name);
          if (expander != null) {
            files =
                resources.getStringArray(filesResId);
            titles =
                resources.getStringArray(titlesResId);
            descriptions =
                resources.getStringArray(descriptionsResId);
            trackTypes =
                resources.getStringArray(trackTypesResId);
            // The playlist's metadata is carried over to the expander.
            expander.author = playlist.author;
            expander.category = playlist.category;
            expander.description = playlist.description;
            expander.artwork = playlist.artwork;
            playlist = expander.expand(files, titles,
                descriptions, trackTypes).build();
          } else {
            playlist = null;
          }
        }
      }
      // Checked after expand returns, so a cancel during expansion reports CANCELLED_EXPANDING
      // even if expand produced a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the unexpanded playlist. broadcastExpanded then replaces
        // currentPlaylist with the expanded one.
        AudioService.onPlaylistExpanded(unexpanded);
        broadcastExpanded(playlist);
        // The save runs after the EXPANDED broadcast, so receivers see that broadcast before the
        // status becomes SAVING.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename); 
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
      savePlaylist(currentPlaylist, filename);
      return;
    }
  }

  private void broadcastLoaded(String filename,
      Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before the broadcast is sent, so a receiver calling
      // getCurrentPlaylist gets this playlist.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID,
          playlist.id);
      localBroadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS,
        status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers read the expanded playlist, not the original.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID,
          playlist.id);
      localBroadcastManager.sendBroadcast(broadcast);
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
}
