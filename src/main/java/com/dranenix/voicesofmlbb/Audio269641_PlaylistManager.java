/*
 * Runs playlist loading, expansion and saving as queued background work, reporting each outcome
 * through local broadcasts and a status value kept both in a field and in private shared
 * preferences. A load reads a file and keeps the playlist only if it is young enough; an expand
 * needs an already loaded playlist and adds tracks taken from four string-array resources; a save
 * writes the loaded playlist to a file. The single static loadedPlaylist carries a playlist from a
 * load into later expand and save requests. A cancel request sets flags that the worker checks
 * after each step.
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

public class Audio269641_PlaylistManager extends IntentService
{
   /**
    * Intent actions told apart in onHandleIntent; ACTION_CANCEL is handled earlier, in
    * onStartCommand.
    */
   private static final String ACTION_LOAD   = "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE   = "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.SAVE";

   private static final String ACTION_EXPAND = "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.CANCEL";

   /**
    * Static, so it outlives any one service instance and links a load to a later expand or save;
    * the accessors at the end of the class read and replace it directly.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the IntentService worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   /**
    * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a saved
    * playlist of any age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio269641_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME,
                                   filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public Audio269641_PlaylistManager()
   {
      super("Audio269641_PlaylistManager");
   }

   /**
    * Returns the read playlist only when loading completed, was not cancelled, did not fail and
    * passed the age check. For a cancelled or failed load it returns null without changing the
    * status, so the caller still sees LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
   {
      Playlist result = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before loading, so the age is measured from the start of the
            // request rather than from when the read finished.
            final long now = System.currentTimeMillis();
            loader.load(this,
                                                  filename);
            if (!loader.isCancelled())
            {
               if (!loader.hasFailed())
               {
                  // Example: a timestamp 2 hours old gives age 7,200,000, accepted under the
                  // one-day default of 86,400,000. A timestamp in the future gives a negative age
                  // and is rejected as STALE unless the maximum is non-positive.
                  final long age = now - loader.timestamp;
                  // A non-positive maximum age accepts a playlist of any age
                  if ((maxAgeInMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeInMilliSecs)))
                  {
                     // The playlist is handed to AudioService before the FRESH status is broadcast
                     // by the caller.
                     result = loader.read(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(result);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.STALE);
                  }
               }
            }
         }
         catch (FileNotFoundException fileNotFoundException)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e1)
         {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Rejects a null playlist or a null or empty filename before touching storage. Every path ends
    * in exactly one broadcast: saved on success, error otherwise.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         // Set here as well as by the SAVE branch because expansion also calls this method;
         // onDestroy reads SAVING to leave a running save alone.
         setStatus(PlaylistStatus.SAVING);
         // The loader field is replaced, so a cancel arriving now targets the save.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this,
               filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Either identifier may be null and is then left out; the current status name is always
    * included so receivers learn why the request ended.
    */
   private void broadcastError(String filename, String playlistID)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistID != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Keeps the in-memory field and the stored copy in step; the static readers below see only the
    * stored copy.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so by the time a broadcast is sent, readStatus in
            // another component already sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * Falls back to UNKNOWN when nothing was stored yet. Values are only ever written by name(), so
    * valueOf matches a constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
      if ((preferences != null) && preferences.contains("STATUS"))
      {
         return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      else
      {
         return defaultValue;
      }
   }

   /**
    * These helpers read the stored status, so they work without a reference to a running service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast goes through this local manager, so onCreate must run before any intent is
      // handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader running a save is not cancelled here, so a write in progress is allowed to
      // finish.
      if ((status != PlaylistStatus.SAVING) && 
         (loader != null) && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // The flag stays set for the rest of this instance's life, so later requests handled
            // by it also end as cancelled.
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }

            stopSelf();
         }
      }

      // The cancel intent is still passed on and queued; onHandleIntent ignores its action.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Handles one request at a time on the worker thread; each branch sets its in-progress status
    * first so the stored status reflects the running request.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is one day; createLoadIntent always supplies 0
            // instead.
            final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_PLAYLIST_MILLISECS);
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
               // Cancellation is checked before the result, so a playlist read just before a
               // cancel is dropped and never stored.
               if (cancelled || ((loader != null) && loader.isCancelled()) ||
                               ((expander != null) && expander.isCancelled()))
               {
                  // Cancelled
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null)
               {
                  Intent intent2 = new Intent();
                  intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers which case applied: STALE, NOT_FOUND,
                  // ERROR_LOADING, or still LOADING when the loader failed or stopped without an
                  // exception.
                  intent2.putExtra(EXTRA_STATUS, status.name());
                  intent2.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intent2);
               }
               else if (playlist != null)
               {
                  Intent intent2 = new Intent();
                  intent2.setAction(PLAYLIST_LOADED_BROADCAST);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before broadcasting so a receiver reacting to the broadcast can fetch
                  // it through getLoadedPlaylist.
                  loadedPlaylist = playlist;
                  intent2.putExtra(EXTRA_FILENAME,
                                                  filename);
                  intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(intent2);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;
            // Read once into a local so the whole expansion uses the same base even if the static
            // is replaced meanwhile.
            final Playlist basePlaylist = loadedPlaylist;
            String basePlaylistID = null;

            if (basePlaylist != null)
            {
               basePlaylistID = basePlaylist.id;

               // The caller must supply all four resource IDs; a missing one reads as 0.
               final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty filename disables saving here; a null filename with the flag set
               // reaches savePlaylist, which ends with ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               if (cancelled)
               {
                  // Cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.id);
               }
               else if (basePlaylist != null)
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        // Copies the base playlist's metadata so the expanded playlist keeps it;
                        // the id and name are passed to the constructor.
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;
                        expander.artwork = basePlaylist.artwork;

                        final Playlist playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        result = playlist;
                     }
                  }
               }

               // Checked after expanding so a cancel arriving during expand wins over a built
               // result.
               if ((expander != null) && expander.isCancelled())
               {
                  // Cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.id);
               }
               else
               {
                  if (result == null)
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, basePlaylistID);
                  }
                  else if (result != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Given the base playlist, not the expanded result, before loadedPlaylist is
                     // replaced below.
                     AudioService.onPlaylistExpanded(basePlaylist);
                  }

                  if (result != null)
                  {
                     Intent intent2 = new Intent();
                     intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
                     intent2.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaces the shared playlist, so a later SAVE request writes the expanded
                     // one.
                     loadedPlaylist = result;
                     intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                     broadcastManager.sendBroadcast(intent2);
                  }

                  if ((result != null) && saveAfterExpanding)
                  {
                     // Runs after the expanded broadcast, so receivers hear of the expansion
                     // before the save outcome.
                     savePlaylist(result, filename);
                  }
               }
            }
            else
            {
               // Expansion always needs a playlist from an earlier load or from setLoadedPlaylist.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, basePlaylistID);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever playlist is shared at this moment; if none is, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
         }
      }
   }

   /**
    * Serves both as the shared preferences file name and as the prefix of every broadcast action.
    */
   private static final String PREFS_PLAYLIST_MANAGER = "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager";

   public static String getPrefix()
   {
      // Returns the common prefix of the preferences name and all broadcast actions, with a
      // trailing dot.
      return PREFS_PLAYLIST_MANAGER + '.';
   }

   private static final String ERROR_BROADCAST = PREFS_PLAYLIST_MANAGER + 
   ".broadcast.ERROR";

   private static final String PLAYLIST_LOADED_BROADCAST = PREFS_PLAYLIST_MANAGER +
                                                           ".broadcast.PLAYLIST_LOADED";

   private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFS_PLAYLIST_MANAGER +
                                                               ".broadcast.PLAYLIST_NOT_LOADED";

   private static final String PLAYLIST_SAVED_BROADCAST = PREFS_PLAYLIST_MANAGER +
                                                          ".broadcast.PLAYLIST_SAVED";

   private static final String PLAYLIST_EXPANDED_BROADCAST = PREFS_PLAYLIST_MANAGER +
                                                             ".broadcast.PLAYLIST_EXPANDED";

   /**
    * Extras use a different base string from the broadcast actions, so the two kinds of names
    * never coincide.
    */
   private static final String EXTRA_PLAYLIST_BASE = "com.dranenix.voicesofmlbb.PlaylistManager" + 
   ".extra.";

   private static final String EXTRA_FILENAME = EXTRA_PLAYLIST_BASE + "FILENAME";

   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLIST_BASE +
                                                         "MAX_AGE_MILLISECS";

   private static final String EXTRA_STATUS = EXTRA_PLAYLIST_BASE + "STATUS";

   private static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST_BASE +
                                                   "PLAYLIST_ID";

   private static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLIST_BASE +
                                                    "FILES_RES_ID";

   private static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLIST_BASE +
                                                     "TITLES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST_BASE +
                                                           "DESCRIPTIONS_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST_BASE +
                                                          "TRACK_TYPES_RES_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST_BASE +
                                                            "SAVE_AFTER_EXPANDING";

   /**
    * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day.
    */
   private static final long   DEFAULT_MAX_AGE_PLAYLIST_MILLISECS = 1000L*60L*60L*24L;

   /**
    * Replaces the shared playlist directly, with no status change or broadcast.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
}
