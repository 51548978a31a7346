/*
 * Runs playlist requests on the IntentService worker thread: loading a saved playlist, expanding
 * the current playlist from string-array resources, and saving it to a file. Each step reports its
 * outcome as an in-app local broadcast and writes its status to shared preferences, so other
 * components can query it through readStatus and the is… helpers. The last loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND reads and SAVE writes out, so those
 * requests need a prior load or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand
 * on the main thread, which flags the service and cancels the active loader or expander while the
 * worker is busy.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269591_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names only; the extra keys use their own literal prefix
	 * without the Audio269591 segment.
	 */
	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.";
	
	/**
	 * Actions
	 */
	public static final String ACTION_LOAD                        = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND                      = ACTION_PREFIX + "action.EXPAND"; 
	public static final String ACTION_SAVE                        = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL                      = ACTION_PREFIX + "action.CANCEL"; 
	
	/**
	 * Broadcasts
	 */
	public static final String PLAYLIST_LOADED_BROADCAST          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // Saved successfully
	public static final String ERROR_BROADCAST                    = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Action Extras
	 */
	public static final String EXTRA_FILENAME                     = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS            = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANSION         = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID                 = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID"; // For ACTION_EXPAND
	public static final String EXTRA_TITLES_RES_ID                = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID           = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Broadcast Extras
	 */
	public static final String EXTRA_STATUS                       = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID                  = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
	
	// Instance variables
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND requests handled by
	 * this instance report a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written to preferences; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives a single service instance and is shared between requests and
	 * callers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an Intent that will trigger the Audio269591_PlaylistManager to load a playlist's metadata from a file.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio269591_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is read; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; stale, missing, unreadable,
	 * cancelled or failed loads all return null. A cancelled or failed loader sets no status, so
	 * the stored status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus loadStatus = null;
		loader = new Playlist.PlaylistLoader();
		
		try
		{
			if(loader != null)
			{
				// Taken before the load, so the age is measured from the start of the request.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				boolean needToDownload = loader.isCancelled() || loader.hasFailed();
				if(!needToDownload)
				{
					final long diff = currentTimeMillis - loader.timestamp;
					// With maxAge 86400000 and a file stamped 90000000 ms ago, diff exceeds maxAge
					// and the result is STALE; a timestamp in the future gives a negative diff and
					// is also STALE.
					if((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs)))
					{
						loadStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = loader.read(this);
						loadStatus = PlaylistStatus.FRESH;

						// AudioService is told about the playlist before the status and broadcast
						// are sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch(final FileNotFoundException e)
		{
			// Must come before the IOException catch because FileNotFoundException is a subclass
			// of it.
			loadStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (final IOException e) 
		{
			e.printStackTrace();
			loadStatus = PlaylistStatus.ERROR_LOADING;
		}

		// The status stays unchanged when the loader was cancelled or failed
		if(loadStatus != null)
			setStatus(loadStatus);

		return playlist;
	}
	
	public Audio269591_PlaylistManager() 
	{
		super("Audio269591_PlaylistManager");
	}

	/**
	 * Reads the last stored playlist status
	 * 
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Reads the same preference file and key that putStatusPref writes, so any context can see
		// the service's latest status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * @return The common action prefix for actions sent to the Playlist Manager
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves the playlist to a file
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean errorSaving = false;
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if((playlist == null) || (filename == null) || "".equals(filename))
			errorSaving = true;
		
		if(!errorSaving)
		{
			// Also set by the SAVE branch beforehand; set again here because EXPAND reaches this
			// method directly.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try 
				{
					loader.save(this, filename);
					
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) 
				{
					e.printStackTrace();
					
					errorSaving = true;
				}
			}
		}
		
		if(errorSaving)
		{
			// The error broadcast includes the filename only when it is non-null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status for the playlist and also stores it in a preference
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// Assigned before the preference write so that broadcastError, which reads this field,
		// sends the new value.
		this.status = status;
		
		// Save the status in a preference
		putStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatusPref(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// or broadcast.
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app process get
		// them; it is created here before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() 
	{
		// Cancel any loading or expanding that may still be in progress
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}// onDestroy

	/**
	 * Sends out a broadcast indicating that an error has occurred
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the current status name so receivers can tell which failure
		// happened.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// Stored first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =	intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day; createLoadIntent always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				
				Playlist playlist  = null;
				
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loadPlaylist returns, because a CANCEL may have arrived on the
					// main thread during the load.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else
					{
						// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader failed.
						if(playlist == null)
						{						
							// Playlist not loaded; report its status
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Loaded the playlist successfully												
							if(playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// A local snapshot, so a setCurrentPlaylist during the expansion does not change
				// which playlist is expanded.
				final Playlist originalPlaylist = currentPlaylist;
				
				if(originalPlaylist != null)
				{
					final String playlistId = originalPlaylist.id;
					
					// All four ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that is not a resource, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename still lets the extra
					// decide and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding =
						"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
					
					if(cancelled)
					{
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, originalPlaylist.id);
					}
					else
					{						
						if(originalPlaylist != null)
						{
							final Resources res = getResources();
							if(res != null)
							{
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if(expander != null)
								{									
									// Get the R arrays into actual arrays
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Copies the original metadata to the expander so the built
									// playlist keeps it.
									expander.description = originalPlaylist.description;
									expander.category = originalPlaylist.category;
									expander.author = originalPlaylist.author;
									expander.artwork = originalPlaylist.artwork;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The expander may have been cancelled from the main thread during expand, so
					// this is checked before the result is used.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist, not the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);

							if(expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the current one before the
								// broadcast, so a later SAVE writes the expanded version.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if(saveAfterExpanding)
							{
								// Runs on the same worker thread, so the status goes from EXPANDED
								// to SAVING to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No playlist was loaded, so the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{	    
	    // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	    // effect while onHandleIntent is still busy; the intent still goes to super and so reaches
	    // onHandleIntent, where CANCEL does nothing.
	    if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	cancelled = true;
	    	
	    	if(loader != null)
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	
	    	if(expander != null)
	    		expander.cancel();
	    	
	    	Audio269591_PlaylistManager.this.stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
