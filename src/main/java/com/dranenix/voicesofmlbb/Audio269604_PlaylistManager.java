/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step also writes a PlaylistStatus to shared preferences,
 * which other components read through readStatus, isLoading, isExpanding and isSaving. A load
 * stores its result in the static sharedPlaylist. An expand builds a new playlist from that one
 * plus resource string arrays, replaces it, and can save it. A save writes whatever sharedPlaylist
 * holds, so expand and save both depend on an earlier load. Cancel requests are handled on the
 * main thread in onStartCommand by flagging the loader and expander that the worker is using.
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

public class Audio269604_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every broadcast helper uses it, so it must be set before any intent is
	 * handled.
	 */
	private LocalBroadcastManager broadcastManager;
	// Actions, broadcasts and preferences use the class prefix; extras use a shorter one.
	private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Sent when a load finishes without a playlist; its EXTRA_STATUS carries the status that
	 * loadPlaylist left, such as STALE or NOT_FOUND.
	 */
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String SHARED_PREFERENCES_NAME = "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager";
	/**
	 * Holds the PlaylistStatus enum name; readStatus parses it back with valueOf.
	 */
	public static final String STATUS_KEY = "STATUS";

	/**
	 * If this extra is absent, the load defaults to one day; zero or a negative value turns the
	 * age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio269604_PlaylistManager() {
		super("Audio269604_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is the only hand-off between a load and
	 * a later expand or save.
	 */
	private static Playlist sharedPlaylist;

	// Load request without an age limit
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio269604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key is missing; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus s = PlaylistStatus.UNKNOWN; 		
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if( sp != null && sp.contains(STATUS_KEY) ) {
			s = PlaylistStatus.valueOf( sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name() ));	
		}
		return s;
	}

	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist pl){
		sharedPlaylist = pl;				
	}
	
	static boolean isExpanding(ContextWrapper cw){
		PlaylistStatus s = readStatus(cw);
		switch(s){
		case EXPANDING:
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus s = readStatus(cw);
		switch(s){
		case LOADING:
		case EXPANDING:
			return true;
		default:
			break;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus s = readStatus(cw);
		switch(s){
		case EXPANDING:
		case SAVING:
			return true;
		default:
			break;
		}
		return false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
						
			if (ACTION_LOAD.equals(action)) {			
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);								
				// 24 × 60 × 60 × 1000 = 86,400,000 ms; newLoadIntent always passes 0, which skips
				// the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);				

				if( filename != null && ! "".equals(filename) ) {
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

					// A cancel from onStartCommand may set any of these three flags while
					// loadPlaylist runs; any one of them turns the result into CANCELLED_LOADING.
					if( ! cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) ) {
						if( pl != null ){
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers can fetch it
								// right away through getSharedPlaylist.
								sharedPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name() );											
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					// A null or empty filename fails here before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)){				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl=null;
				String existingId=null;
				// The static is copied once, so a setSharedPlaylist call during expansion cannot
				// swap the source.
				Playlist srcPlaylist = sharedPlaylist;
				if( srcPlaylist != null ) {
					existingId = srcPlaylist.id;
					// All four ids must be sent: getStringArray with the default id 0 throws
					// Resources.NotFoundException, which this method does not catch.
					int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0 );
					int	titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 );
					int	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding=false;
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if(! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)){
						saveAfterExpanding=true;
					}
					final Playlist collectedExistingPlaylist = srcPlaylist;
					if( cancelled ){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,srcPlaylist.id);
					} else {
						Resources res = this.getResources();
						if( srcPlaylist != null ) {
							if( res != null ){								
								expander = new Playlist.PlaylistExpander( srcPlaylist.id, srcPlaylist.name);
								if( expander != null ){									
									String files[] = null;
									files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId); 
									String descriptions[] = res.getStringArray(descriptionsResId);
									String trackTypes[] = res.getStringArray(trackTypesResId);
									// The expander takes the source's id, name, author,
									// description, category and artwork.
									expander.author=srcPlaylist.author;
									expander.description=srcPlaylist.description;
									expander.category=srcPlaylist.category;
									expander.artwork=srcPlaylist.artwork;
									pl = expander.expand(files, titles, descriptions, trackTypes ).build();
								}				
							}																
						}
					}				
					// Checked after expand returns, so a cancel that arrives during expansion
					// yields CANCELLED_EXPANDING even if a playlist was built.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,existingId);						
					} else {						
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, before sharedPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(collectedExistingPlaylist);
							final Playlist pl1=pl;
							if( pl1 != null ) {																
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist makes a later ACTION_SAVE write
								// the expanded version.
								sharedPlaylist=pl1;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if(saveAfterExpanding){
								savePlaylist(pl,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,existingId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}												
			} else if(ACTION_SAVE.equals(action)){							
				status= PlaylistStatus.SAVING;
				setStatus(status);
				savePlaylist(sharedPlaylist,intent.getStringExtra(EXTRA_FILENAME));				
			}else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, not after it waits in the
		// IntentService queue, so it can stop work already running. The flag stays true for the
		// rest of this instance, and the cancel intent itself is still queued; onHandleIntent
		// ignores it.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ){
			cancelled = true;
			if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null ) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark an
		// unfinished save as cancelled.
		if( status !=  PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander != null && ( expander.isRunning() || expander.isPending() ) ) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
	 * or failed. The time is read before load, so age = timeNow − timestamp. Example: with a limit
	 * of 86,400,000 and a timestamp 90,000,000 ms earlier, the result is STALE. A timestamp in the
	 * future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ){
			try{
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);				
				if( ! loader.isCancelled() && ! loader.hasFailed() ) {
					final long age = timeNow - loader.timestamp;
					// A non-positive maximum age disables the age check
					if( maxAgeMilliSecs > 0L && ( age < 0L || age > maxAgeMilliSecs ) ) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);						
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch( FileNotFoundException e ){
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch( IOException e ){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return pl;
	}

	/**
	 * The new loader goes into the field so cancel and onDestroy can see it. On success the method
	 * returns early; a rejected argument or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist( Playlist pl, String filename ){		
		if( pl != null && filename != null && ! "".equals(filename) ){
			setStatus(PlaylistStatus.SAVING);			
			loader = new Playlist.PlaylistLoader(pl);
			if( loader != null ){
				try{
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);					
					broadcastPlaylistSaved(filename);
					return;
				} catch( IOException e ){
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename,null);	
	}
		
	/**
	 * Keeps the in-memory field, which the broadcast extras read, in step with the persisted value
	 * that other components read.
	 */
	private void setStatus(PlaylistStatus st){
		status = st;
		writeStatus(STATUS_KEY, st);				
	}
		
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		// The current status is read here, so callers set the status before broadcasting an error.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME,filename);							
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);								

		broadcastManager.sendBroadcast(broadcastIntent);				
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(broadcastIntent);						

	}
			
	private void writeStatus(String key, PlaylistStatus st){
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if( sp != null ) {
			SharedPreferences.Editor e = sp.edit();
			if( e != null ){
				e.putString(key,st.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// broadcast that follows sees the new status.
				e.commit();
			}
		}		
	}			

	/**
	 * Returns the same literal as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.";
	}
	
}
