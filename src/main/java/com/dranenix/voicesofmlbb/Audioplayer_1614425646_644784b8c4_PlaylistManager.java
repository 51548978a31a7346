/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each
 * step's status in shared preferences and reports each outcome through local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader, checks its age, keeps the result in the static
 * lastPlaylist and notifies AudioService. An expand takes lastPlaylist plus four string-array
 * resources named by the intent, builds a new playlist with Playlist.PlaylistExpander, replaces
 * lastPlaylist and may save it. A save writes lastPlaylist to a file. A cancel request is acted on
 * in onStartCommand on the main thread, so it reaches work that is already running; static helpers
 * let other components read the persisted status.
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

public class Audioplayer_1614425646_644784b8c4_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcast names use this prefix, while extras use EXTRA_PREFIX, so senders and
	 * receivers must use these constants rather than rebuild the strings.
	 */
	private static final String PREFIX = "com.dranenix.voicesofmlbb.Audioplayer_1614425646_644784b8c4.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

	/**
	 * Preferences file holding the last recorded status, so getStatus can report it from any
	 * context even when the service is not running.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.Audioplayer_1614425646_644784b8c4.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	// Default maximum playlist age when the load intent carries none: one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";


	/**
	 * Shared between requests and with other classes through getLastPlaylist and setLastPlaylist;
	 * expand and save read it, so either one before a successful load ends in an error status.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write to the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the status that setStatus also persists; broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Only ever set to true in this class, so once a cancel arrives, later load and expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	public Audioplayer_1614425646_644784b8c4_PlaylistManager()
	{
		super("Audioplayer_1614425646_644784b8c4_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below goes through this instance; onCreate runs before any intent is
		// handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{	
		// While saving, the loader wraps the playlist being written, so it is left alone; a
		// running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING)
		{
			if( (loader != null) && (loader.isPending() || loader.isRunning()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( (expander != null) && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		
		super.onDestroy();
	}
	
		
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614425646_644784b8c4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check, so the file loads however old it is; without this
		// extra onHandleIntent falls back to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// Cancel has to act here, because onHandleIntent would only see it after the current
    	// request finished; the intent is still passed on to super and queued, where it does
    	// nothing.
    	if( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
    	{
    		cancelled = true;
    		if(loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if(expander != null)
    			expander.cancel();
    		stopSelf();
    	}
    	
		return super.onStartCommand(intent, flags, startId);
	}

	
	public static String getPrefix()
	{
		return PREFIX;
	}


	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise null with
	 * NOT_FOUND, ERROR_LOADING or STALE set, or with the status left at LOADING if the loader
	 * failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before loading so the time spent reading the file is not added to the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.hasFailed() && !loader.isCancelled())
				{
					// Example: a timestamp 1,000 ms before timeNow gives age 1,000, which is fresh
					// under the one-day default; a timestamp later than timeNow gives a negative
					// age and counts as stale.
					long age = timeNow - loader.timestamp;
					
					if(maxAge <= 0)			// 0 or negative maxAge ignores the age check
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else if((age >= 0) && (age <= maxAge))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME); 
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
	        	// A missing or empty filename is not attempted and is reported as ERROR_LOADING.
	        	if((filename != null) && !"".equals(filename))
	        	{
	        		Playlist pl = loadPlaylist(filename, maxAge);
	        		// A cancelled loader or expander drops the result, and an error is
	        		// broadcast.
	        		if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
	        		{
	    				// A null result here means the load was not cancelled but still produced
	    				// nothing, and the broadcast carries the status name, such as STALE or
	    				// NOT_FOUND, so receivers can tell the cases apart.
	    				if(pl != null)
	    				{
	    		        	Intent broadcastIntent = new Intent();
	    		            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            // Set before the broadcast goes out, so a receiver calling
	    		            // getLastPlaylist sees the new playlist.
	    		            lastPlaylist = pl;
	    		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	    					localBroadcaster.sendBroadcast(broadcastIntent);
	    				}
	    				else
	    				{
	    		        	Intent broadcastIntent = new Intent();
	    		            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					localBroadcaster.sendBroadcast(broadcastIntent);
	    				}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	        		}	
	        	}
	        	else
	        	{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	        	}	
	        }
	        else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy so that a setLastPlaylist call from elsewhere during expansion does
				// not change the source.
				Playlist sourcePlaylist = lastPlaylist;
				if(sourcePlaylist != null)
				{
		    		Playlist pl = null;
		    		String playlistId = sourcePlaylist.id;
					
					// All four array ids must be supplied; a missing one reads as 0, which is not
					// a valid resource id.
					int dataResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveToFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	   					broadcastError(null, sourcePlaylist.id);
					}
					else if(sourcePlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The expander starts from the source playlist's id and name, and its
							// other metadata is copied below, so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if(expander != null)
							{
								String[] data = resources.getStringArray(dataResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types= resources.getStringArray(typesResId);
								expander.category = sourcePlaylist.category;
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								pl = expander.expand(data, titles, descriptions, types).build();
							}
						}	
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if((expander != null) && (expander.isCancelled()))
		    		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	   					broadcastError(null, playlistId);		
		    		}
					else if(pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
	    				if(pl != null)
	    				{
	    		        	Intent broadcastIntent = new Intent();
	    		            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            // The expanded playlist replaces the loaded one, so a later SAVE
	    		            // writes the expanded version.
	    		            lastPlaylist = pl;
	    		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	    					localBroadcaster.sendBroadcast(broadcastIntent);
	    				}
						
						if(saveAfterExpanding)
						{
							savePlaylist(pl, saveToFilename);
						}	
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	        else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever lastPlaylist currently holds; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	// Handled in onStartCommand()
	        }
		}
	}
	
	
	/**
	 * Reads the persisted status, giving UNKNOWN if none has been recorded yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if( (prefs != null) && prefs.contains(PREF_STATUS))
	    	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    
	    return status;
	}
	
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Persisting each change lets other components follow progress through getStatus without
		// listening for broadcasts.
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void saveStatus(String name, PlaylistStatus newStatus)
	{
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if(prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if(editor != null)
	    	{
	   			editor.putString(name, newStatus.name());
	   			// commit writes synchronously, so the status is stored before the next step or
	   			// broadcast runs.
	   			editor.commit();
	    	}
	    }
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( (playlist != null) && (filename != null) && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved, which onDestroy leaves running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}	
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached when the playlist or filename is missing or empty, or when writing throws an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	private void broadcastError(String filename, String playlistId)
	{
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed and whether it was cancelled or an
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	
	private void broadcastPlaylistSaved(String filename)
	{
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	

	/**
	 * These checks read the persisted status, so they report the last recorded step even after the
	 * service has stopped; a run that was killed mid-step can leave LOADING or EXPANDING stored.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
