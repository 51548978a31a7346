/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. The static currentPlaylist links the actions: a
 * successful LOAD sets it, and EXPAND and SAVE work on it, so a playlist must be loaded or set
 * through setCurrentPlaylist first. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it sets flags that the worker checks between steps.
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

public class Audio269612_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND replace it, and the static
   * getter and setter share it with other components.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
   * reports itself as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileReader;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
   * writes it on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio269612_PlaylistManager()
  {
    super("Audio269612_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent would default to 86400000 ms.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.action.LOAD", null, paramContext, Audio269612_PlaylistManager.class);
    localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, and also when the loader reports
   * cancelled or failed. In those last two cases no status is set here, so the caller's LOADING
   * stays recorded.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.fileReader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.fileReader != null)
    {
      PlaylistStatus localStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.fileReader.load(this, paramString);
        if ((!this.fileReader.isCancelled()) && (!this.fileReader.hasFailed()))
        {
          // l becomes the file's age in ms. For example, with now at 5000 and a timestamp of 2000,
          // l is 3000, which passes a max age of 86400000.
          l -= this.fileReader.timestamp;
          // a positive max age rejects files that are older than it or dated in the future
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.fileReader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // Runs before onHandleIntent stores the result in currentPlaylist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException paramFileNotFoundException)
      {
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException paramIOException)
      {
        paramIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    // Same preferences file and key that saveStatus writes. valueOf throws
    // IllegalArgumentException if the stored text is not a PlaylistStatus name.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename skips the save and falls through to
    // ERROR_SAVING, as an IOException does. Success returns early, so the error path runs only on
    // failure.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileReader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.fileReader == null) {
        return;
      }
      try
      {
        this.fileReader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException paramIOException)
      {
        paramIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The filename may be null here, and broadcastError then leaves out that extra.
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the in-memory and persisted status in step. commit writes synchronously, so a status
   * read right after this call already sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The ERROR broadcast always carries the current status, so receivers can tell which step
   * failed. The filename and playlist id are added only when not null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    // EXPANDING also counts as loading here.
    if ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    // EXPANDING also counts as saving, in the same way isLoading treats it.
    if ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not marked cancelled while the status is SAVING, so a save that is underway is
    // not cut short by destruction.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileReader != null) && ((this.fileReader.isPending()) || (this.fileReader.isRunning()))) {
      this.fileReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String localAction = paramIntent.getAction();
    if ("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.action.LOAD".equals(localAction))
    {
      // Recorded before any work, so isLoading reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
      // The default of one day applies only when the extra is absent. createLoadIntent always
      // sends 0.
      long l = paramIntent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localFilename != null) && (!"".equals(localFilename)))
      {
        Playlist localPlaylist = loadPlaylist(localFilename, l);
        // Covers the CANCEL flag, the loader's own state, and any expander left from an earlier
        // EXPAND handled by this instance.
        if ((this.cancelled) || ((this.fileReader != null) && (this.fileReader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFilename, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = localPlaylist;
            localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", localFilename);
            localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.localBroadcastManager.sendBroadcast(localIntent);
            return;
          }
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why nothing loaded, for example STALE or NOT_FOUND.
        localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", localFilename);
        this.localBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      // Reached when the filename extra is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(localFilename, null);
      return;
    }
    if ("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.action.EXPAND".equals(localAction))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localCurrent = currentPlaylist;
      if (localCurrent == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is captured before expansion because the error broadcasts further down use it.
      String localId = localCurrent.id;
      int i = 0;
      // Each resource id defaults to 0, which is not a valid resource, so getStringArray would
      // throw Resources.NotFoundException. All four extras must therefore be supplied.
      int j = paramIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int n = paramIntent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String localFilename = paramIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
      // A null filename still passes this check, because "".equals(null) is false. savePlaylist
      // then rejects it with ERROR_SAVING.
      if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        i = 1;
      }
      Playlist localExpanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localCurrent.id);
      }
      else if (localCurrent != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The expander starts from the current playlist's id and name, and the lines below copy
          // category, description, author and artwork before the four parallel resource arrays are
          // expanded and built.
          this.expander = new Playlist.PlaylistExpander(localCurrent.id, localCurrent.name);
          if (this.expander != null)
          {
            String[] localFiles = localResources.getStringArray(j);
            String[] localTitles = localResources.getStringArray(k);
            String[] localDescriptions = localResources.getStringArray(m);
            String[] localTrackTypes = localResources.getStringArray(n);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.category = localCurrent.category;
            localExpander.description = localCurrent.description;
            localExpander.author = localCurrent.author;
            localExpander.artwork = localCurrent.artwork;
            localExpanded = localExpander.expand(localFiles, localTitles, localDescriptions, localTrackTypes).build();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localId);
        return;
      }
      if (localExpanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // Receives the playlist as it was before expansion. currentPlaylist is replaced with the
        // expanded one only after this call.
        AudioService.onPlaylistExpanded(localCurrent);
        if (localExpanded != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localExpanded;
          localIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
          this.localBroadcastManager.sendBroadcast(localIntent);
        }
        if (i != 0) {
          // The save sets SAVING, then SAVED or ERROR_SAVING, so after it the persisted status is
          // no longer EXPANDED.
          savePlaylist(localExpanded, localFilename);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, localId);
      return;
    }
    if ("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.action.SAVE".equals(localAction))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or a missing filename ends in ERROR_SAVING plus an ERROR broadcast.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME"));
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
    // expander that the worker is using right now.
    if ((paramIntent != null) && ("com.dranenix.voicesofmlbb.Audio269612.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.fileReader != null) {
        this.fileReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued. onHandleIntent matches none of its actions
    // for it and does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
