/*
 * Loads, expands and saves playlists on the IntentService worker thread: onHandleIntent handles
 * the LOAD, EXPAND and SAVE actions one intent at a time, while a CANCEL intent is acted on in
 * onStartCommand on the main thread before it is queued. Progress is kept both in the volatile
 * status field and in a private SharedPreferences file, so the static readStatus-based checks can
 * query it from other components without a service instance. Results go out as local broadcasts
 * named by the action prefix plus "broadcast.". The static currentPlaylist links the actions: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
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

public class Audio269616_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist; it stays null until one of those assignments
	 * happens.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and flag it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast call finds it set.
     */
    private LocalBroadcastManager broadcaster;

    public Audio269616_PlaylistManager()
    {
        super("Audio269616_PlaylistManager");
    }

    /**
     * The trailing dot lets names be built by appending, e.g. prefix + "action.LOAD"; the
     * preferences file name is this prefix with that last character removed.
     */
    public static String getActionPrefix()
    {
    	return "com.dranenix.voicesofmlbb.Audio269616.PlaylistManager.";
    }
    
    // Extras use the "com.dranenix.voicesofmlbb.PlaylistManager." prefix, not the action prefix
    static Intent createLoadIntent(Context context, String remoteSource)
    {
    	// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
    	// maxAge > 0, overriding the one-day default read in onHandleIntent.
    	Intent playlistIntent = new Intent("com.dranenix.voicesofmlbb.Audio269616.PlaylistManager.action.LOAD", null, context, Audio269616_PlaylistManager.class);
		playlistIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", remoteSource);
		playlistIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must name the same file as putStatus, or readers would never see the written status.
        SharedPreferences settings = context.getSharedPreferences(Audio269616_PlaylistManager.getActionPrefix().substring(0, Audio269616_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * This and the next two checks read the persisted value rather than the instance field, so
     * they work from an Activity while the service runs elsewhere or has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Assigns a new loader wrapping the playlist to the shared field, so a CANCEL or onDestroy
     * during the save targets this loader; a null or empty target reports ERROR_SAVING with the
     * given filename.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistTo)
    {
    	if (playlist == null || savePlaylistTo == null || "".equals(savePlaylistTo))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistTo, null);
    	}
    	else
    	{
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	if (!(loader == null))
        	{
        		try
        		{
            		loader.save(this, savePlaylistTo);
    	            setStatus(PlaylistStatus.SAVED);
    	            broadcastPlaylistSaved(savePlaylistTo);
				} 
        		catch (IOException e) 
				{
	            	e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(savePlaylistTo, null);
				}
        	}
    	}
    }

    /**
     * The field is set before persisting because broadcastError and the not-loaded broadcast read
     * status.name(), so every setStatus has to come before the broadcast that reports it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(Audio269616_PlaylistManager.getActionPrefix().substring(0, Audio269616_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null)
        {
        	SharedPreferences.Editor settingsEditor = settings.edit();
	        if (settingsEditor != null)
	        {
	            settingsEditor.putString(key, value.name());
	            // commit writes synchronously, so the new status is on disk before any following
	            // broadcast is sent and a receiver calling readStatus sees it.
	            settingsEditor.commit();
	        }
        }
    }

    /**
     * STATUS is always added from the current field; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio269616_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId); }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String savedPlaylistAs)
    {
        Intent intent = new Intent();
        intent.setAction(Audio269616_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", savedPlaylistAs);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null whenever the loader is cancelled or failed, the copy is stale, or an exception
     * occurs; in the first case status is left as LOADING. The age is the time this load started
     * minus loader.timestamp: with maxAge 86400000 and a timestamp two days earlier, loadAge is
     * 172800000, so the result is STALE and nothing is read. A negative age also counts as stale.
     */
    private Playlist loadPlaylist(String remoteSource, long maxAge)
    {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (!(loader == null))
        {
        	try
        	{
    	    	long loadtime = System.currentTimeMillis();
    	    	
	    		loader.load(this, remoteSource);
	    		if (!(loader.isCancelled() || loader.hasFailed()))
	    		{
	    			long loadAge = loadtime - loader.timestamp;
		            if (maxAge > 0L && (loadAge < 0L || loadAge > maxAge))
		            {
		                setStatus(PlaylistStatus.STALE);
		            }
		            else
		            {
		            	playlist = loader.read(this);
		                setStatus(PlaylistStatus.FRESH);
		                
		                AudioService.onPlaylistLoaded(playlist);
		            }
	            }
			}
	        catch (FileNotFoundException e1)
	        {
	            setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
            
        }
    	return playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
	public void onCreate()
	{
	    super.onCreate();
	
	    broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs on the main thread before super queues the intent, which is what lets CANCEL reach a
	 * load or expansion already running in onHandleIntent. The CANCEL intent is still queued, but
	 * onHandleIntent matches none of its branches.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        if ((Audio269616_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
	        {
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
	
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so its state is not switched to CANCELLED
        // mid-save; an expander still pending or running is always cancelled.
        if (!(status == PlaylistStatus.SAVING))
        {
        	if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, so intents are handled strictly in arrival order.
        if (intent != null)
        {
        	Playlist playlist = null;
            final String action = intent.getAction();
        
            if ((Audio269616_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);

            	final String remoteSource = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	long maxAge = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (remoteSource == null || "".equals(remoteSource))
	            {
                	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(remoteSource, null);
	            }
                else 
                {
                	playlist = loadPlaylist(remoteSource, maxAge);
		            // Cancellation wins over the result: even a loaded playlist is dropped if the
		            // flag is set or the loader or a leftover expander reports cancelled.
		            if (cancelled || !(loader == null || !loader.isCancelled()) || !(expander == null || !expander.isCancelled()))
		            {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(remoteSource, null);
		            }
		            else 
		            {
		            	// Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader; the
		            	// STATUS extra lets receivers tell these apart.
		            	if (playlist == null)
		                {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(Audio269616_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
		                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", remoteSource);
		                    broadcaster.sendBroadcast(broadcastIntent);
		                }
		                else if (playlist != null)
		                {
		                	Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(Audio269616_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Assigned before the broadcast so a receiver calling
		                    // getCurrentPlaylist gets the new playlist.
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", remoteSource);
		                    broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);		            
		            	}
		            }
	            }	            
            }
            else if ((Audio269616_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Read once into a local so the later reassignment of currentPlaylist does not
            	// change which playlist was expanded or which id is reported.
            	Playlist excerptPlaylist = currentPlaylist;
            	if (excerptPlaylist == null)
            	{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
            	}
            	else
            	{
	        		String expandedPlaylistId = excerptPlaylist.id;
	                // All four extras must name string-array resources; a missing one stays 0,
	                // which getStringArray rejects with Resources.NotFoundException.
	                int filesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String savePlaylistTo = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
	                boolean savePlaylist = false;
	                // The save flag is only read for a non-empty filename; a null filename passes
	                // this test, and savePlaylist then reports ERROR_SAVING.
	                if (!("".equals(savePlaylistTo)))
	                {
	                	savePlaylist = intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                }
	            	
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, excerptPlaylist.id);
			        }
	                else 
	                {
	        			Resources resources = getResources();
	        	    	if (!(resources == null))
	        	    	{
	        	    		expander = new Playlist.PlaylistExpander(excerptPlaylist.id, excerptPlaylist.name);
	        	    		
		                    if (!(expander == null))
		                    {
			                    String[] mediaFiles = resources.getStringArray(filesResId);
						        String[] titles = resources.getStringArray(titlesResId);
						        String[] descriptions = resources.getStringArray(descriptionsResId);
						        String[] trackTypes = resources.getStringArray(trackTypesResId);
						        
			        			// The playlist's metadata is carried over to the expander before
			        			// expand runs.
			        			expander.description = excerptPlaylist.description;
			        			expander.category = excerptPlaylist.category;
			        			expander.author = excerptPlaylist.author;
			        			expander.artwork = excerptPlaylist.artwork;
		                        
			        	    	playlist = expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
		                    }
	        	    	}
	                }
	                
	            	// Checked before the result, so an expander cancelled mid-expand reports
	            	// CANCELLED_EXPANDING even if a playlist was built.
	            	if (!(expander == null || !expander.isCancelled()))
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, expandedPlaylistId);
	                }
	                else if (!(playlist == null))
	                {
	                	setStatus(PlaylistStatus.EXPANDED);
		                // AudioService is handed the excerpt playlist, while currentPlaylist
		                // becomes the expanded one just below.
		                AudioService.onPlaylistExpanded(excerptPlaylist);
		
		                if (playlist != null)
		                {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(Audio269616_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
			                broadcastIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                broadcaster.sendBroadcast(broadcastIntent);
		                }
			            // Runs after the EXPANDED broadcast, so status then moves on to SAVING and
			            // ends as SAVED or ERROR_SAVING.
			            if (savePlaylist)
			            {
		                	savePlaylist(playlist, savePlaylistTo);
			            }
	                }
	                else
	                {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, expandedPlaylistId);
	                }
            	}
            }
            else if ((Audio269616_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
            	// Saves whatever currentPlaylist holds; with nothing loaded or expanded it is null
            	// and savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
}
