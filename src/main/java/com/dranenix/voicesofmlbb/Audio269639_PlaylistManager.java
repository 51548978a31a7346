/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist file,
 * expanding the current playlist with tracks listed in string-array resources, and saving a
 * playlist to a file. Callers send intents whose action is the prefix plus LOAD, EXPAND, SAVE or
 * CANCEL. Each job records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, then reports the outcome through a local broadcast. The in-memory playlist lives in
 * a static field that successful loads and expansions replace and that EXPAND and SAVE read, so
 * something must set it before those jobs run. CANCEL is acted on as soon as it arrives, by
 * flagging the running loader or expander.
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

/**
 * Background service that loads, expands and saves the current {@link Playlist},
 * reporting its progress through local broadcasts.
 */
public class Audio269639_PlaylistManager extends IntentService {
   /**
    * Shared by every instance in the process and outlives the service; setCurrentPlaylist and the
    * two success broadcasts write it.
    */
   private static Playlist currentPlaylist;

   /**
    * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
    * read it on the main thread while the worker thread replaces it.
    */
   private volatile Playlist.PlaylistLoader playlistFile;

   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Set by a CANCEL intent and never reset, so later LOAD and EXPAND jobs on this instance report
    * as cancelled.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcaster;

   /**
    * Mirrors the last value passed to setStatus; stays UNKNOWN until the first job starts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio269639_PlaylistManager() {
      super("Audio269639_PlaylistManager");
   }

   /**
    * Every action and broadcast name is built by appending to this prefix, so senders and
    * receivers must use it to match.
    */
   public static
      String getActionPrefix()
   {
      return "com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.";
   }

   static
      Intent createLoadIntent( Context context, String filename )
   {
      // Targets this service directly; a max age of 0 makes loadPlaylist accept a file of any age,
      // unlike the one-day default used when the extra is absent.
      Intent queueIntent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio269639_PlaylistManager.class );
      queueIntent.putExtra( EXTRA_FILENAME, filename );
      queueIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return queueIntent;
   }

   static
      PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reads the value persisted by saveStatus, so callers outside the service can query the
      // status without binding to it.
      SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if ( prefs != null && prefs.contains( STATUS ) )
      {
         String statusStr = prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
         // The stored string must be one of the enum's constant names, as saveStatus writes them,
         // because valueOf throws for any other.
         status = PlaylistStatus.valueOf( statusStr );
      }

      return status;
   }

   static
      boolean isSaving( ContextWrapper context )
   {
      PlaylistStatus status = readStatus ( context );
      // EXPANDING counts as both saving and loading, since an expansion may end by saving its
      // result.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static
      boolean isExpanding ( ContextWrapper context )
   {
      return readStatus ( context ) == PlaylistStatus.EXPANDING;
   }

   static
      boolean isLoading ( ContextWrapper context )
   {
      PlaylistStatus status = readStatus ( context );
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static
      Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static
      void setCurrentPlaylist( Playlist currentPlaylist )
   {
      Audio269639_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must exist before any job runs, as every broadcast method sends through it.
      broadcaster = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      // A loader in use for a save is left running so the file write is not marked cancelled; a
      // load still pending or running is cancelled.
      if ( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
      {
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         String action = intent.getAction();
         if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
         {
            // From here a LOAD ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
            // or as CANCELLED_LOADING.
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Without the extra, a file older than one day, 1000*60*60*24 = 86,400,000 ms, is
            // treated as stale.
            long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L );
            if ( filename == null || "".equals( filename ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
            else
            {
               Playlist playlist = loadPlaylist( filename, maxAge );
               // Checked before the result, so a cancel wins even when a playlist was read; an
               // expander left over from an earlier EXPAND is checked too.
               if ( cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else if ( playlist != null )
               {
                  broadcastLoaded( filename, playlist );
               }
               else
               {
                  // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                  // the loader reports failure without throwing; the status travels in the
                  // broadcast.
                  broadcastNotLoaded( filename );
               }
            }
         }
         else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
         {
            // EXPAND needs a current playlist plus four string-array resource ids, passed to the
            // expander as files, titles, descriptions and track types.
            setStatus( PlaylistStatus.EXPANDING );
            Playlist playlist = null;
            Playlist tmpPlaylist = getCurrentPlaylist();
            String playlistId = null;
            if ( tmpPlaylist != null )
            {
               playlistId = tmpPlaylist.id;
               int resId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
               int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
               int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
               int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
               String filename = intent.getStringExtra( EXTRA_FILENAME );
               // A missing filename still passes this test; savePlaylist then rejects it and
               // reports ERROR_SAVING.
               boolean saveAfter = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
               if ( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, tmpPlaylist.id );
               }
               else if ( tmpPlaylist != null )
               {
                  Resources resources = getResources();
                  if ( resources != null )
                  {
                     // Replaces any earlier expander, so a CANCEL reaches only this one.
                     playlistExpander = new Playlist.PlaylistExpander( tmpPlaylist.id, tmpPlaylist.name );
                     if ( playlistExpander != null )
                     {
                        String[] files = resources.getStringArray( resId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );
                        // Copies the playlist's metadata over to the expander, so the expanded playlist keeps
                        // the same metadata as the current one.
                        playlistExpander.description = tmpPlaylist.description;
                        playlistExpander.category = tmpPlaylist.category;
                        playlistExpander.author = tmpPlaylist.author;
                        playlistExpander.artwork = tmpPlaylist.artwork;
                        // Runs on the worker thread; a CANCEL arriving meanwhile calls cancel() on
                        // this expander, which is checked just after.
                        playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                     }
                  }
               }

               if ( playlistExpander != null && playlistExpander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else if ( playlist != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );
                  // Notified with the playlist as it was before expansion; broadcastExpanded then
                  // makes the expanded one current.
                  AudioService.onPlaylistExpanded( tmpPlaylist );
                  broadcastExpanded( playlist );
                  if ( saveAfter )
                  {
                     // Saving after the broadcast means listeners see EXPANDED first, then SAVING
                     // and SAVED or ERROR_SAVING.
                     savePlaylist( playlist, filename );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
            }
            else
            {
               // No current playlist exists to expand.
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, playlistId );
            }
         }

         else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
         {
            // savePlaylist sets SAVING again and turns a null playlist or filename into
            // ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            Playlist playlist = getCurrentPlaylist();
            savePlaylist( playlist, filename );
         }
         else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
         {
            // Cancelling is handled in onStartCommand
            ;
         }
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      // IntentService runs onHandleIntent on one worker thread in arrival order, while
      // onStartCommand runs on the main thread as each intent arrives, so a cancel must act here
      // to reach a job already running.
      if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
      {
         cancelled = true;
         if ( playlistFile != null )
         {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if ( playlistExpander != null )
         {
            playlistExpander.cancel();
         }

         // Stopping the service leads to onDestroy, which cancels whatever loader or expander is
         // still active.
         stopSelf();
      }

      // The cancel intent is still queued, but onHandleIntent does nothing with it.
      return super.onStartCommand( intent, flags, startId );
   }

   private
      void setStatus( PlaylistStatus status )
   {
      this.status = status;
      saveStatus( STATUS, status );
   }

   private
      void saveStatus( String key, PlaylistStatus status )
   {
      SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if ( prefs != null )
      {
         SharedPreferences.Editor p = prefs.edit();
         if ( p != null )
         {
            p.putString( key, status.name() );
            // commit writes synchronously, so readStatus in another component sees the new status
            // as soon as setStatus returns.
            p.commit();
         }
      }
   }

   private
      void broadcastLoaded( String filename, Playlist playlist )
   {
      if ( playlist != null )
      {
         Intent i = new Intent();
         i.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
         i.addCategory( Intent.CATEGORY_DEFAULT );
         // Set before sending so receivers calling getCurrentPlaylist get the new playlist.
         setCurrentPlaylist( playlist );
         i.putExtra( EXTRA_FILENAME, filename );
         i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
         broadcaster.sendBroadcast( i );
      }
   }

   private
      void broadcastExpanded( Playlist playlist )
   {
      if ( playlist != null )
      {
         Intent i = new Intent();
         i.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
         i.addCategory( Intent.CATEGORY_DEFAULT );
         setCurrentPlaylist( playlist );
         i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
         broadcaster.sendBroadcast( i );
      }
   }

   private
      void broadcastNotLoaded( String filename )
   {
      Intent i = new Intent();
      i.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
      i.addCategory( Intent.CATEGORY_DEFAULT );
      // Carries the status so receivers can tell why the load produced nothing.
      i.putExtra( EXTRA_STATUS, status.name() );
      i.putExtra( EXTRA_FILENAME, filename );
      broadcaster.sendBroadcast( i );
   }

   private
      void broadcastSaved( String filename )
   {
      Intent i = new Intent();
      i.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
      i.addCategory( Intent.CATEGORY_DEFAULT );
      i.putExtra( EXTRA_FILENAME, filename );
      broadcaster.sendBroadcast( i );
   }

   private
      void broadcastError( String filename, String playlistId )
   {
      Intent i = new Intent();
      i.setAction( getActionPrefix() + "broadcast.ERROR" );
      i.addCategory( Intent.CATEGORY_DEFAULT );
      // The status tells which job failed and how; filename and id are added only when known, so
      // receivers must allow for either being absent.
      i.putExtra( EXTRA_STATUS, status.name() );
      if ( filename != null )
      {
         i.putExtra( EXTRA_FILENAME, filename );
      }

      if ( playlistId != null )
      {
         i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }

      broadcaster.sendBroadcast( i );
   }

   private
      Playlist loadPlaylist( String filename, long maxAge )
   {
      Playlist playlist = null;
      // Kept in the field rather than a local so a CANCEL on the main thread can mark it during
      // the load.
      playlistFile = new Playlist.PlaylistLoader();
      if ( playlistFile != null )
      {
         try
         {
            // Taken before the load, so the time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.load( this, filename );

            if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
            {
               long delta = now - playlistFile.timestamp;
               // Example: maxAge 86,400,000 and a file saved two hours ago give delta 7,200,000,
               // so FRESH; a timestamp later than now gives a negative delta and STALE, unless
               // maxAge is 0 or less.
               if ( maxAge <= 0 || ( delta >= 0 && delta <= maxAge ) )
               {
                  playlist = playlistFile.read( this );
                  setStatus( PlaylistStatus.FRESH );
                  AudioService.onPlaylistLoaded( playlist );
               }
               else
               {
                  setStatus( PlaylistStatus.STALE );
               }
            }
         }
         catch ( FileNotFoundException e )
         {
            // Caught before the general IOException, of which it is a subclass, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return playlist;
   }

   private
      void savePlaylist( Playlist playlist, String filename )
   {
      // A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
      if ( playlist != null && filename != null && !"".equals( filename ) )
      {
         setStatus( PlaylistStatus.SAVING );
         // Replaces the loader field, which makes CANCEL and onDestroy see this save's loader.
         playlistFile = new Playlist.PlaylistLoader( playlist );
         if ( playlistFile != null )
         {
            try
            {
               playlistFile.save( this, filename );
               setStatus( PlaylistStatus.SAVED );
               broadcastSaved( filename );
               // Returning here on success leaves the error path below for failures only.
               return;
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
         }
      }

      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
   }

   /** Name of the shared preferences holding the current status */
   private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audio269639.PlaylistManager";

   /** Max age in millis of a saved playlist file for it to be loaded; 0 or less means any age */
   private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /** Playlist id */
   private static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Names the playlist file for LOAD, SAVE and EXPAND with saving, and is echoed back in
    * broadcasts.
    */
   private static final String EXTRA_FILENAME =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

   /** R.array.* resource id of an array of filenames of tracks to expand into the playlist */
   private static final String EXTRA_FILES_RES_ID =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";

   /** R.array.* resource id of an array of track types corresponding to the filenames above */
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /** R.array.* resource id of an array of track titles corresponding to the filenames above */
   private static final String EXTRA_TITLES_RES_ID =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";

   /** R.array.* resource id of an array of track descriptions corresponding to the filenames above */
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /**
    * Boolean extra; EXPAND saves to the filename extra only when it is true.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Preference key under which setStatus stores the status name.
    */
   private static final String STATUS = "STATUS";

   private static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
}
