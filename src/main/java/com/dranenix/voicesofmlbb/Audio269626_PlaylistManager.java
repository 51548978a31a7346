/*
 * Loads, expands and saves playlists on an IntentService worker thread, choosing the job by intent
 * action and reporting each outcome through local broadcasts. Each status change is kept in a
 * volatile field and also committed to private SharedPreferences, so static helpers such as
 * readStatus can answer from any Context without a service instance. The loaded or expanded
 * playlist lives in a static field shared across service instances. Expand and save act on
 * whatever that field holds, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel requests are handled in onStartCommand on the main thread, which flips the flags the
 * worker checks.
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

public class Audio269626_PlaylistManager extends IntentService {
	
	
	
    /**
     * Preferences file where setStatus stores the status name under the key "STATUS", which
     * readStatus reads back.
     */
    private static final String SHARED_PREFS_NAME =
            "com.dranenix.voicesofmlbb.Audio269626.PlaylistManager";
    
    
    
    /**
     * Also returned by getActionPrefix so receivers can build the broadcast action names.
     */
    private static final String ACTION_PREFIX =
        "com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.";
	/**
	 * The various actions that this service can be commanded to take. 
	 */
	private static final String 
	     ACTION_LOAD =  ACTION_PREFIX + "action.LOAD",
	     ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	     ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	     ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	
	/**
	 * The action that this service broadcasts when a playlist load has been successful. 
	 */
	private static final String
	     BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	     /**
	      * Broadcast by this service when a playlist expanding has been successful. 
	      */
	     BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	     BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	     BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
	     BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_PREFIX = 
		"com.dranenix.voicesofmlbb.PlaylistManager.extra.";
	
	/**
	 * Resource id of a string array of track files, read with default 0 in the expand branch.
	 */
	private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * The resource id of a string array holding the track titles. 
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * The resource id of a string array holding the track descriptions. 
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource id of a string array of track types, passed last to the expander.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Saving after expansion happens only when this flag is true and the filename extra is not the
	 * empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * A value of 0, which loadIntent always sends, turns off the staleness check; if the extra is
	 * absent, the load branch uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries the PlaylistStatus name as the reason in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * Set by onStartCommand on the main thread and checked by the worker after a load and before
     * an expansion; it is not cleared again within this instance.
     */
    private volatile boolean cancelled;
    
    
    
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Created in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager
        broadcastManager;
    
    
    /**
     * Holds the most recent loader, and the next field the most recent expander, so that cancel
     * and onDestroy can reach work still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

   public Audio269626_PlaylistManager() {
		super("Audio269626_PlaylistManager");
	}
   
   	/**
   	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
   	 */
   	static Intent loadIntent(Context context, String file)
   	{
   		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269626_PlaylistManager.class);
   		
	    intent.putExtra(com.dranenix.voicesofmlbb.Audio269626_PlaylistManager.EXTRA_FILENAME, file);
	    intent.putExtra(com.dranenix.voicesofmlbb.Audio269626_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
	    return intent;
   	}
   	
   	
   	/**
   	 * Returns UNKNOWN when nothing has been stored; stored values are written with name(), so
   	 * valueOf maps them back to the same constant.
   	 */
   	static PlaylistStatus readStatus(ContextWrapper context)
   	{
   		final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
   		PlaylistStatus status = DEFAULT_STATUS;
   		SharedPreferences sharedPrefs = 
   			context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
   		if(sharedPrefs != null)
   		{
   			if(sharedPrefs.contains("STATUS"))
   			{
   				String savedPlaylistName = 
   					sharedPrefs.getString("STATUS", DEFAULT_STATUS.name());
   				status = PlaylistStatus.valueOf(savedPlaylistName);
   			}
   		} // end if(sharedPrefs != null)
   		
   		return status;
   	} // end readStatus
   	
   	/**
   	 * Reads the committed preference, not the instance field, so it reflects the last status even
   	 * after the service has been destroyed.
   	 */
   	static boolean isLoadingOrExpanding(ContextWrapper context)
   	{
   		final PlaylistStatus status = readStatus(context);
   		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
   			return true;
   		return false;
   	}
   	
   	
   	/**
   	 * True while saving or expanding, judged by the persisted status.
   	 */
   	static boolean isSavingOrExpanding(ContextWrapper context)
   	{
   		final PlaylistStatus status = readStatus(context);
   		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
   			return true;
   		return false;	
   	}
   	
   	/**
   	 * True only while the persisted status is EXPANDING.
   	 */
   	static boolean isExpanding(ContextWrapper context)
   	{
   		PlaylistStatus status = readStatus(context);
   		if(status == PlaylistStatus.EXPANDING)
   			return true;
   		return false;
   	}
   	
   	
   	
   	
   	

   	


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that later expand and save actions operate on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio269626_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
	
   
   /**
    * Writes the playlist to the given file through a loader wrapped around it, ending in SAVED
    * with a saved broadcast, or ERROR_SAVING with an error broadcast on bad input or an
    * IOException.
    */
   private void savePlaylist(Playlist playlist, 
           String xspf)
    {
  	  
        if(playlist == null 
        		|| xspf == null || "".equals(xspf))
        {
      	  // Status is set before broadcasting because broadcastError reports the status field as
      	  // the reason.
      	  setStatus(PlaylistStatus.ERROR_SAVING);
      	  broadcastError(xspf, null);
            return;
        }
  
          setStatus(PlaylistStatus.SAVING);
    	  // Stored in the field so onDestroy sees it; onDestroy leaves the loader alone while
    	  // status is SAVING.
    	  loader = new Playlist.PlaylistLoader(playlist);
   
    	  if(loader == null)
    	  {
    		  return;
    	  }

    	  try {
   		      loader.save(this, xspf);
   		      setStatus(PlaylistStatus.SAVED);
   		      broadcastSaved(xspf);
   		      return;
    	  } catch(IOException xmlE)
    	  {
    		  xmlE.printStackTrace();
    	  }
  
      
    	  setStatus(PlaylistStatus.ERROR_SAVING);
    	  broadcastError(xspf, null);
    } // end savePlaylist(Playlist)
   
   
   
   
   /**
    * Returns null on cancel, failure, staleness, a missing file or an IO error. Cancel and failure
    * leave the status as the caller set it; the other cases record STALE, NOT_FOUND or
    * ERROR_LOADING.
    */
   private Playlist loadPlaylist(String file, long maxAgeMillis)
   {
	   
	   loader = new Playlist.PlaylistLoader();
	   Playlist playlist = null;
	   

	   if(loader == null)
	   {
           return null;
	   }
	   
	   try {
		   // Taken before the load, so age is measured against the moment loading started.
		   long currentTime = System.currentTimeMillis();
		   
		   loader.load(this, file);

		   if(loader.isCancelled() || loader.hasFailed())
		   {
			   // Note: if loader has been cancelled, we are not changing
			   // status here, since that responsibility belongs to the caller.
               return null;
		   }

		   // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before currentTime
		   // give age 90,000,000, which is over the limit, so the result is STALE and null. A
		   // timestamp in the future makes age negative, which is also stale.
		   long age = currentTime - loader.timestamp;
		   if((maxAgeMillis > 0) &&
				(age < 0 || age > maxAgeMillis))
		   {
			   setStatus(PlaylistStatus.STALE);
               return null;
		   }
		   
	   	   // The playlist is read only after the age check passes.
	   	   playlist = loader.read(this);
	   	   setStatus(PlaylistStatus.FRESH);

	   	   // Hand the loaded playlist to the audio service
	   	   AudioService.onPlaylistLoaded(playlist);
	   } catch(FileNotFoundException notFoundE)
	   {
		   // This must be caught before IOException because FileNotFoundException is its subclass.
		   setStatus(PlaylistStatus.NOT_FOUND);
	   }
	   catch(IOException xmlE)
	   {
		  xmlE.printStackTrace();
		  setStatus(PlaylistStatus.ERROR_LOADING);
	   }
	   
	   
	   return playlist;
   } // end loadPlaylist
	
	/**
	 * Updates the field for broadcasts and onDestroy, and the preferences for the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
   private void saveStatus(String token, PlaylistStatus status)
   {
	   SharedPreferences sharedPrefs = 
		   getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	   if(sharedPrefs != null)
	   {
		   SharedPreferences.Editor editor = sharedPrefs.edit();
		   if(editor != null)
		   {
			   editor.putString(token, status.name());
			   // commit writes synchronously, so the status is persisted before any broadcast that
			   // follows; blocking is acceptable on the worker thread.
			   editor.commit();
		   }
	   }
   }




   
   /**
    * Sends the current status as the reason, and adds the filename and playlist id only when they
    * are non-null.
    */
   private void broadcastError(String filename, String serverPlaylistId)
   {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       
       // Include the reason for the error
       intent.putExtra(EXTRA_STATUS, status.name());
       if(filename != null)
       {
    	   intent.putExtra(EXTRA_FILENAME, filename);
       }
       
       if(serverPlaylistId != null)
       {
    	   intent.putExtra(EXTRA_PLAYLIST_ID, serverPlaylistId);
       }       
	   
       // LocalBroadcastManager delivers only to receivers in this process.
       broadcastManager.sendBroadcast(intent);
   }
   
   
   
   /**
    * Reports a successful save together with the target filename.
    */
   private void broadcastSaved(String savedToFile)
   {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_PLAYLIST_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       

	   intent.putExtra(EXTRA_FILENAME, savedToFile);
       
       broadcastManager.sendBroadcast(intent);
   }
   
   
	
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
  	       .getInstance(this);
	}






    /**
     * A running save is allowed to finish, while a pending or running load is marked CANCELLED
     * directly. A pending or running expansion is cancelled whatever the status.
     */
    @Override
	public void onDestroy() {


		if(status == PlaylistStatus.SAVING)
		{
			// When we're saving, we don't cancel -- let the saving process
			// finish.
		} 
		else if(loader != null 
			&& (loader.isPending() || loader.isRunning()))
		{
			// If service destroyed while we were loading
			// a playlist, cancel the loading process.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null 
				&& (expander.isPending() || expander.isRunning()))
		{
			// If service destroyed while we were expanding
			// a playlist, cancel the expanding process.
			expander.cancel();
		}

		super.onDestroy();
	}







	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in order of arrival.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	
	        

	        
       if(intent == null)
       {
    	   return;
       }
	   
	   
	   
	   

	   String action = intent.getAction();
	   
       if(ACTION_LOAD.equals(action))
       {
     	  // Set first so isLoadingOrExpanding reports true for the whole load.
     	  setStatus(PlaylistStatus.LOADING);
     	  
    	  // 1440 * 60 * 1000 = 86,400,000 ms, which fits in an int before the cast.
    	  final long DEFAULT_MAX_AGE = (long)(1440 * 60 * 1000); // one day expressed in milliseconds 
    	  String filename = intent.getStringExtra(EXTRA_FILENAME);
    	  long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
    	  if(filename == null || "".equals(filename))
    	  {
    		  setStatus(PlaylistStatus.ERROR_LOADING);
    		  broadcastError(filename, null);
              return;
    	  }
    	  

    	  // The cancel test runs before the null test, so a cancelled load reports
    	  // CANCELLED_LOADING rather than NOT_LOADED. It also looks at an expander left over from
    	  // an earlier expand.
    	  Playlist playlist = loadPlaylist(filename, maxAge);
    	  
          // See if we, the load or an expansion were cancelled.
          if(cancelled || (loader != null && loader.isCancelled())
         		 || (expander != null && expander.isCancelled()))
          {
        	  // Since loading was cancelled, we don't set any other 
        	  // status besides CANCELLED_LOADING.
        	  setStatus(PlaylistStatus.CANCELLED_LOADING);
        	  broadcastError(filename, null);
        	  return;
          }

          // Loading was not successful
    	  if(playlist == null)
    	  {
    	         // The status extra explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
    	         // when the loader failed without changing it.
    	         Intent broadcast = new Intent();
    	         broadcast.setAction(
     	        	BROADCAST_PLAYLIST_NOT_LOADED);
     	         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
     	         broadcast.putExtra(EXTRA_STATUS, status.name());
     	         broadcast.putExtra(EXTRA_FILENAME, filename);

                 broadcastManager.sendBroadcast(broadcast);
     	         
     	         return;
    	  }
    	  
  	      if(playlist != null) 
  	      {
  	         Intent broadcast = new Intent();
  	         broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
  	         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  	         // Published before broadcasting, so receivers calling getCurrentPlaylist see the new
  	         // playlist.
  	         currentPlaylist = playlist;
  	         broadcast.putExtra(EXTRA_FILENAME, filename);
  	         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

             broadcastManager.sendBroadcast(broadcast);
  	      }  // end if(playlist != null)
       }  
       else if(ACTION_EXPAND.equals(action))
       {
    	   setStatus(PlaylistStatus.EXPANDING);
    	  
    	  
    	  // Null unless an earlier load succeeded or setCurrentPlaylist was called.
    	  Playlist playlist = currentPlaylist;
    	  if(playlist == null)
    	  {
    		  setStatus(PlaylistStatus.ERROR_EXPANDING);
    		  broadcastError(null, null);
              return;
    	  }
    	  
    	  String playlistId = playlist.id;
    		  
    	  // All four ids must name string arrays; a missing extra yields 0, which is not a valid
    	  // resource id.
    	  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	  String savedfile = intent.getStringExtra(EXTRA_FILENAME);
    	  // A null filename passes this test. Example: if the flag is true and there is no
    	  // filename extra, shouldSave is true and savePlaylist then records ERROR_SAVING.
    	  boolean shouldSave =
    		     (!"".equals(savedfile)
    			   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

    	  Playlist expanded = null;
    	  if(cancelled)
          {
              setStatus(
            		  PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
          }
    	  else
    	  {
    	  Resources resources = getResources();
    	  if(resources == null)
    	  {
    		  expanded = null;
    	  }
    	  else if(playlist != null)
    	  {
         	  // Stored in the field so a cancel or onDestroy can stop it while it is expanding.
         	  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
         	  if(expander == null)
         	  {
         		expanded = null;
         	  }
         	  else 
         	  {
         		  // The four arrays are passed to expand in files, titles, descriptions, types
         		  // order.
         		  String[] fileList = 
         			resources.getStringArray(filesResId);
         		  String[] titleList = 
         				resources.getStringArray(titlesResId);
         		  String[] descriptionList = 
         				resources.getStringArray(descriptionsResId);
         		  String[] trackTypesList = 
         				resources.getStringArray(trackTypesResId);

         		  // Copy playlist fields to expander
         		  expander.author = playlist.author;
         		  expander.description = playlist.description;
         		  expander.category = playlist.category;
         		  expander.artwork = playlist.artwork;
         		  expanded = expander.expand(
         				  fileList,
         				  titleList,
         				  descriptionList,
         				  trackTypesList).build();
         	  }
    	  } // end if(resources != null && playlist != null)
    	  } // end else (not cancelled)

    	  
    	  // Cancellation takes precedence over whatever expand produced.
    	  if(expander != null && expander.isCancelled())
          {
              // Since expander was cancelled, we don't set any other 
              // status besides CANCELLED_EXPANDING.
              setStatus(
            		  PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
          }
    	  else if(expanded == null)
    	  {
    		  setStatus(PlaylistStatus.ERROR_EXPANDING);
    		  broadcastError(null, playlistId); 
    	  }
    	  else
    	  {  
  	         // The audio service is handed the playlist as it was before expansion; the shared
  	         // field is switched to the expanded one just below.
  	         setStatus(PlaylistStatus.EXPANDED);
  	         
  	         // Let the audio service know the playlist was expanded
  	         AudioService.onPlaylistExpanded(playlist);
  	         
    		 if(expanded != null) 
    	     {
    	         Intent broadcast = new Intent();
    	         broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	         currentPlaylist = expanded;
    	         broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                 broadcastManager.sendBroadcast(broadcast);
    	     }  // end if(expanded != null)
    		 // The save runs after the expanded broadcast, so the status moves on from EXPANDED to
    		 // SAVING and then to SAVED or ERROR_SAVING.
    		 if(shouldSave)
    			 savePlaylist(expanded,  savedfile);
    	  } // end else
       } // end else if(ACTION_EXPAND.equals(action))
       else if(ACTION_SAVE.equals(action))
       {
        	  // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when
        	  // they are not.
        	  setStatus(PlaylistStatus.SAVING);
        	  String addFilename = intent.getStringExtra(EXTRA_FILENAME);
    	      savePlaylist(currentPlaylist, 
           		        addFilename);
       } //else if(ACTION_SAVE.equals(action))
       else if(ACTION_CANCEL.equals(action))
       {
     	  // The cancel work was already done in onStartCommand; the queued intent has nothing left
     	  // to do.
     	  return;
       }
	} // end onHandleIntent




/**
 * Runs on the main thread before the intent is queued, so a cancel reaches a running load or
 * expansion at once instead of waiting behind it. stopSelf then ends the service, which leads to
 * onDestroy.
 */
@Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
   	 if(intent != null)
   	 {
   		String action = intent.getAction();
   		if(ACTION_CANCEL.equals(action))
   		{
   			cancelled = true;
   			if(loader != null)
   			{
   				// Tell the loader to stop
   				loader.state =
   					Playlist.PlaylistLoader.LoaderState.CANCELLED;
   			}
   			if(expander != null)
   			{
   				expander.cancel();
   			}
   			
   			// Stop service after this since there are no other jobs to do,
   			// and no more cleaning up to do.
   			stopSelf();
   		}
   	 }
   	 
   	 // The superclass call still enqueues the intent, including a cancel, for onHandleIntent.
   	 return super.onStartCommand(intent, flags, startId);
   }
}
