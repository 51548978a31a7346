/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, in response to the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a
 * PlaylistStatus in a volatile field and also writes it to private shared preferences, so the
 * static isLoadingOrExpanding-style checks can read it from other components. Results go out as
 * local broadcasts carrying the filename, playlist id or status. A static current playlist is
 * shared across service instances: a successful load or expand sets it, and expand and save read
 * it. Cancelling happens in onStartCommand on the main thread, before the CANCEL intent is queued.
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

public class Audioplayer_1587820520_105b255639_PlaylistManager extends IntentService 
{
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read it to report the
	 * status the worker last set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset in the shown code, so once a CANCEL arrives, any
	 * intent still handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE work on whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	
    private final static String PREFIX = "com.dranenix.voicesofmlbb.Audioplayer_1587820520_105b255639.PlaylistManager";
    // the extras use a shorter prefix than the actions and broadcasts
    private final static String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager";
    /**
     * Key under which the status enum's name is stored in the preferences file named by PREFIX.
     */
    private final static String STATUS_PREF = "STATUS";
    
    /**
     * Both the worker and onStartCommand/onDestroy touch these objects, which is why they are
     * volatile; each load or save replaces the loader, and each expansion replaces the expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    public final static String ACTION_LOAD = PREFIX + ".action.LOAD";
    public final static String ACTION_SAVE = PREFIX + ".action.SAVE";
    public final static String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public final static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public final static String EXTRA_STATUS =  EXTRA_PREFIX + ".extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + ".extra.TITLES_RES_ID"; 
    public final static String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	// 24 hours 
    public final static int DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; 

	public Audioplayer_1587820520_105b255639_PlaylistManager() 
	{
        super(Audioplayer_1587820520_105b255639_PlaylistManager.class.getSimpleName());  
    }
	
	/**
	 * Passes a maximum age of 0, which switches off the stale check in loadPlaylist, so a playlist
	 * built by this intent is used whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
        Intent ret = new Intent(ACTION_LOAD,
                null,
                ctx,
                Audioplayer_1587820520_105b255639_PlaylistManager.class);
        ret.putExtra(Audioplayer_1587820520_105b255639_PlaylistManager.EXTRA_FILENAME,
                filename);
        ret.putExtra(Audioplayer_1587820520_105b255639_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
	}
	
	/**
	 * Returns null when the load was cancelled, when it failed, when the file is missing or
	 * unreadable, or when it is stale; only a successful read sets FRESH and notifies
	 * AudioService. On cancel or failure the status is left unchanged here, so it stays at
	 * whatever the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			PlaylistStatus errorStatus = null;
			
			try 
		    {
				// The time is captured before load so that the age is measured from when loading
				// started, not from when it finished.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// check if the loader was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// The stale check runs only when maxAgeMillisecs is positive. For example,
					// with the default of 86,400,000 and a timestamp 90,000,000 ms before now, the
					// age exceeds the limit and the status becomes STALE. A timestamp in the
					// future gives a negative age, which also counts as stale.
					final long playlistAge = now - loader.timestamp;
					// if the stale check is enabled and the playlist age is outside the allowed range...
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
					{
						// consider the playlist stale and don't use it
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// if the playlist age is within range or the stale check is not enabled (age is 0 milliseconds or less)
						// then use it
			    		ret = loader.read(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(ret);
					}
				}
		    } 
			catch (FileNotFoundException e) 
			{
				// A missing file is reported as NOT_FOUND rather than as a load error, and the
				// caller forwards that status in its not-loaded broadcast.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
				setStatus(errorStatus);
		}

		return ret;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. A stored string that does not name
	 * a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = ctx.getSharedPreferences(Audioplayer_1587820520_105b255639_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
    	// if the shared preferences were found...
    	if (preferences != null)
    	{
    		if (preferences.contains(STATUS_PREF) == true)
    			ret = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    	}

    	return ret;
	}
	
    public static String getPrefix() {
        // The prefix is returned with a trailing dot, ready to have a suffix appended.
        return PREFIX + ".";
    }
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty playlist or filename ends in ERROR_SAVING plus an error broadcast, and
	 * nothing is written. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, with a
	 * matching broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// if the playlist and filename were not provided, 
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is stored in the field so that onDestroy and onStartCommand can see it,
			// although onDestroy skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try 
			    {
					loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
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
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// Every status change is persisted at once, so readStatus in another component reflects
		// the latest step.
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		
		// if the preferences were found...
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit(); 
			
			// if the editor was obtained...
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(key, status.name());
				
				// commit writes synchronously on the calling thread, so the stored status is
				// already updated when the next step or broadcast runs.
				preferencesEditor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is attached, so receivers can tell apart causes such as
		// ERROR_LOADING, CANCELLED_LOADING and ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These three helpers read the persisted status rather than the instance field, so they work
	 * from any ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		
		return  (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		
		return 
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		
		return 
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() 
	{
		super.onCreate();

		// Obtained in onCreate because every broadcast helper depends on it, and they run only
		// after the service is created.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// An in-progress save is deliberately left to finish. Any running or pending load is
    	// marked CANCELLED, and the expander is cancelled too, so the worker's checks pick up the
    	// cancellation.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
    	{
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();

            // LOAD sets LOADING first, then either reports an error for a missing filename or
            // loads and broadcasts LOADED, NOT_LOADED or a cancellation error.
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default applies only when the extra is absent; createLoadIntent always sends
            	// 0, which disables the stale check.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1587820520_105b255639_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            	
            	if ((filename == null) || ("".equals(filename)))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		// After loading, a cancel flag, a cancelled loader, or an expander left
            		// cancelled by an earlier expansion on this instance all turn the result into
            		// CANCELLED_LOADING, even if a playlist was read.
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// if a cancel was requested...
            		if ((cancelRequested == true) || ((loader != null) && (loader.isCancelled() == true)) || ((this.expander != null) && (this.expander.isCancelled() == true)))
            		{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		}
            		else
            		{
	            		// A null result here means NOT_FOUND, ERROR_LOADING or STALE, or a load
	            		// that failed without an exception, and the broadcast carries whichever
	            		// status is current.
	            		if (playlist == null)
	            		{
		            		Intent broadcast = new Intent();
		            		
		            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcast.putExtra(EXTRA_STATUS, status.name());
		            		broadcast.putExtra(EXTRA_FILENAME, filename);

		            		broadcastManager.sendBroadcast(broadcast);
	            		}
	            		else
	            		{
		            		if (playlist != null)
		            		{
			            		Intent broadcast = new Intent();
			            		
			            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		// The shared playlist is replaced only on a successful,
			            		// uncancelled load.
			            		currentPlaylist = playlist;
			            		broadcast.putExtra(EXTRA_FILENAME, filename);
			            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			            		broadcastManager.sendBroadcast(broadcast);
		            		}            		
	            		}
            		}
            	}		
            } 
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion builds a new playlist from four string-array resources, using the
            	// current playlist as the template for id, name, category, author, artwork and
            	// description.
            	final Playlist playlist = Audioplayer_1587820520_105b255639_PlaylistManager.currentPlaylist; 
            	
            	if (playlist != null)
            	{
            		final String playlistId = playlist.id;
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Only an empty filename suppresses the save, not a missing one. A null
	            	// filename with the flag set therefore reaches savePlaylist, which sets
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	            	Playlist newPlaylist = null; 
	            	
	        		// A cancel that arrived before this intent skips the expansion entirely.
	        		if (this.cancelRequested == true)
	        		{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
	        		}
	        		else
	        		{
		        		if (playlist != null)
		        		{
		        			final Resources resources = getResources();
		        			
		        			if (resources != null)
		        			{
		    					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    					
		    					if (this.expander != null)
		    					{
		    						// load the string resources
				    				final String files[] = resources.getStringArray(filesResId);
				    				final String titles[] = resources.getStringArray(titlesResId);
				    				final String descriptions[] = resources.getStringArray(descriptionsResId);
		    		    			final String trackTypes[] = resources.getStringArray(trackTypesResId);

		    						this.expander.category = playlist.category; // the playlist was previously checked not to be null
		    						this.expander.author = playlist.author; // the playlist was previously checked not to be null
		    						this.expander.artwork = playlist.artwork;
		    						this.expander.description = playlist.description;
		    						
		    						// The four arrays are passed as parallel lists in this order,
		    						// and build produces the new playlist that replaces the
		    						// current one below.
		    						newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		    					}
		        			}
		        		}
	        		}

	        		// This is checked after expand returns, so a cancel received during expansion
	        		// discards the built playlist even if one was produced.
	        		if ((this.expander != null) && (this.expander.isCancelled() == true))
	        		{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);	        			
	        		}
	        		else
	        		{
	        			if (newPlaylist != null)
	        			{
	                		setStatus(PlaylistStatus.EXPANDED);
	                		AudioService.onPlaylistExpanded(playlist);
	                		
	        	    		if (newPlaylist != null)
	        	    		{
	        		    		Intent broadcast = new Intent();
	        		    		
	        		    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		// The shared playlist is swapped only after a successful build, so
	        		    		// readers never see a partly expanded list.
	        		    		currentPlaylist = newPlaylist;
	        		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

	        		    		broadcastManager.sendBroadcast(broadcast);
	        	    		}
	        	    		
	        	    		// if the operation to save the expanded playlist was requested...
	        	    		if (saveAfterExpanding == true)
        	    				savePlaylist(newPlaylist, filename);
	        			}
	        			else
	        			{
	        				// failed to build the playlist
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, playlistId);
	        			}
	        		}
            	}
        		else
        		{
            		// EXPAND with no current playlist fails at once, and the broadcast carries no
            		// id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);	        			
        		}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// The save uses whatever playlist is current when this intent runs, for example
            	// the result of an EXPAND queued just before.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(Audioplayer_1587820520_105b255639_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// This runs on the main thread as soon as the intent arrives, unlike onHandleIntent,
			// which would reach the CANCEL only after the queued work had finished.
			if (Audioplayer_1587820520_105b255639_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// The flag and the cancelled loader and expander are what the worker checks after
				// each load or expansion step.
				this.cancelRequested = true;
				
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();

				// stopSelf does not interrupt the worker, which sees the cancel through the flag
				// and states set just above; onDestroy then cancels anything still running.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

}
