/*
 * Loads, expands and saves a playlist as queued background work, and reports each outcome through
 * in-process broadcasts. Callers start it with intents whose action is the action prefix plus a
 * CommonAction suffix, and onHandleIntent handles them one at a time on a worker thread. Load goes
 * through loadPlaylist, save goes through savePlaylist, and expand is handled inline. All three
 * share the static currentPlaylist: it is the input for expand and save, and it is replaced just
 * before each loaded or expanded broadcast. Progress is kept as a PlaylistStatus in a field and,
 * by name, in shared preferences, where readStatus exposes it to other components. Cancel intents
 * act on the main thread in onStartCommand, which flips a volatile flag and cancels the active
 * loader or expander.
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

public class Audio461398_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast helper below relies on it, so broadcasts can only be
	 * sent after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Every incoming action and every outgoing broadcast action is this prefix followed by a
     * suffix, for example the prefix plus "action.LOAD" or plus "broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.";

    // default maximum playlist age when loading: one day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    // prefix shared by the actions this service handles and the broadcasts it sends
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    public Audio461398_PlaylistManager() {
        super("Audio461398_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service. Because it stores a max age of 0,
     * loadPlaylist skips the age check for playlists loaded this way.
     */
    static Intent createLoadIntent(Context context, String playlistUrl) {
        Intent intent = new Intent(getActionLoad(), null, context, Audio461398_PlaylistManager.class);
        intent.putExtra(Audio461398_PlaylistManager.CommonExtras.EXTRA_FILENAME, playlistUrl);
        // a maximum age of 0 means the playlist is never considered too old
        intent.putExtra(Audio461398_PlaylistManager.CommonExtras.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // action/incoming intent strings
    private static class CommonAction {
    	public static final String ACTION_LOAD = "action.LOAD";
    	public static final String ACTION_SAVE = "action.SAVE";
    	public static final String ACTION_EXPAND = "action.EXPAND";
    	public static final String ACTION_CANCEL = "action.CANCEL";
    }

    /**
     * Each full action is the shared prefix plus the suffix; onHandleIntent and onStartCommand
     * compare incoming actions against these exact strings.
     */
    private static String getActionLoad() { return getActionPrefix() + CommonAction.ACTION_LOAD; }
    private static String getActionSave() { return getActionPrefix() + CommonAction.ACTION_SAVE; }
    private static String getActionExpand() { return getActionPrefix() + CommonAction.ACTION_EXPAND; }
    private static String getActionCancel() { return getActionPrefix() + CommonAction.ACTION_CANCEL; }

    // extras for action intents
    public static class CommonExtras {
    	/**
    	 * The four resource id extras name string arrays for the expand action. An absent extra
    	 * reads as 0, which Resources.getStringArray rejects with Resources.NotFoundException, so
    	 * expand callers must supply all four.
    	 */
    	public static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    	public static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    	public static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // package private extras
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
    }

    private static class PlaylistManagerExtras {
        /**
         * Sent with loaded, expanded and some error broadcasts. Receivers get the playlist itself
         * through getCurrentPlaylist, not through the intent.
         */
        static final String EXTRA_PLAYLIST_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static class BroadcastAction {

    	/**
    	 * Broadcast suffixes are appended to the action prefix, giving the prefix plus
    	 * "broadcast.PLAYLIST_LOADED" and so on.
    	 */
    	private static final String BROADCAST = "broadcast.";
    	
    	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    }
    
    // for preferences
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.dranenix.voicesofmlbb.Audio461398.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the status. It is volatile because it is written on the worker thread and
     * read in onDestroy on the main thread; other components see only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance. Expand and save read it as their input, and
     * the loaded and expanded broadcasts overwrite it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Set only by a cancel intent in onStartCommand. Once true, it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader from the latest load or save, so the main thread can mark it cancelled
     * while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String statusName = PlaylistStatus.UNKNOWN.name();
    	SharedPreferences sp = 
    			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
    	if (sp != null && sp.contains(PREF_KEY_STATUS)) {
    		statusName = sp.getString(PREF_KEY_STATUS, statusName);
			status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress. It reads only the persisted status, so it works
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        
    	broadcastManager = LocalBroadcastManager.getInstance(Audio461398_PlaylistManager.this);
    }
    
    @Override
    public void onDestroy() {
        // A save is left to finish when the service is destroyed. Pending or running loads are
        // marked cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING) {
        	if (playlistIo != null) {
        		if (playlistIo.isPending() || playlistIo.isRunning()) {
        			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }

    /**
     * Updates the field before persisting it. Broadcasts sent afterwards read the field, so they
     * always carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_KEY_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = 
    			getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
    	if (sharedPreferences != null) {
	        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
	        if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a receiver that calls
                // readStatus after a broadcast sees the status that broadcast reports.
                sharedPreferencesEditor.commit();
	        }
    	}
    }

	private void broadcastError(String playlistUrl) {
    	broadcastError(playlistUrl, null);
    }

    /**
     * Both arguments may be null and are then omitted. The attached status is the current one, for
     * example ERROR_LOADING, CANCELLED_LOADING or ERROR_SAVING.
     */
    private void broadcastError(String playlistUrl, String playlistId) {
    	// broadcast an intent to let receivers know there was an error
        Intent localIntent = new Intent();
        // The Action of the Intent specifies which event took place
        localIntent.setAction(getActionPrefix() + BroadcastAction.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(CommonExtras.EXTRA_STATUS, status.name());
        if (playlistUrl != null) {
        	localIntent.putExtra(CommonExtras.EXTRA_FILENAME, playlistUrl);
        }
        if (playlistId != null) {
        	localIntent.putExtra(PlaylistManagerExtras.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastPlaylistSaved(String playlistUrl) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + BroadcastAction.BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(CommonExtras.EXTRA_FILENAME, playlistUrl);
        broadcastManager.sendBroadcast(localIntent);
    }

    // cancel playlist save or set a flag to prevent load or expand broadcasting before the service stops
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as an intent arrives, before it is queued for the
    	// worker. That is why a cancel can reach a loader or expander while onHandleIntent is
    	// still busy.
    	if (intent != null) {
            String action = intent.getAction();
            if (getActionCancel().equals(action)) {
            	cancelled = true; // service was cancelled
                if (playlistIo != null) {
                	playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // The cancel intent is still passed to super below, which queues it for
                // onHandleIntent; the empty branch there ignores it.
                stopSelf();
            }
    	}
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. The status is set first
        // so that readStatus reflects the request while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            final String playlistUrl;
            if (getActionLoad().equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	playlistUrl = intent.getStringExtra(CommonExtras.EXTRA_FILENAME);
            	final long maxAgeMillis =
                    intent.getLongExtra(CommonExtras.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((playlistUrl == null) || ("".equals(playlistUrl))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistUrl);
                } else {
                	Playlist playlist = loadPlaylist(playlistUrl, maxAgeMillis);
                    // if the playlist loading was cancelled, don't broadcast load result
                	if (cancelled || ((playlistIo != null) && (playlistIo.isCancelled())) 
                    		|| ((expander != null) && (expander.isCancelled()))) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(playlistUrl);
                	} else if (playlist != null) {
                    	broadcastPlaylistLoaded(playlistUrl, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(playlistUrl);
                    }
                }
            } else if (getActionExpand().equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion works on whatever an earlier load or setCurrentPlaylist left in the
            	// static field; with nothing there it fails with ERROR_EXPANDING.
            	Playlist unexpandedPlaylist = currentPlaylist;
            	String playlistId = "", playlistUrl2 = "";
            	if (unexpandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null);
            	} else {
	            	playlistId = unexpandedPlaylist.id;
	            	playlistUrl2 = intent.getStringExtra(CommonExtras.EXTRA_FILENAME);
	                int filesResId = intent.getIntExtra(CommonExtras.EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(CommonExtras.EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(CommonExtras.EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(CommonExtras.EXTRA_TRACK_TYPES_RES_ID, 0);
	                // Trace: with no filename extra, playlistUrl2 is null, "".equals(null) is
	                // false, and the save flag alone decides. savePlaylist then rejects the null
	                // name with ERROR_SAVING. Only an explicit empty string turns saving off.
	                boolean saveAfterExpanding =
	                    ((!"".equals(playlistUrl2)) && 
	                        intent.getBooleanExtra(CommonExtras.EXTRA_SAVE_AFTER_EXPANDING, false));            	
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (unexpandedPlaylist != null) {
	                    Resources res = getResources();
	                    if (res != null) {
		                    // The constructor takes only the id and name; description, author and
		                    // category are copied onto the expander below so the expanded playlist
		                    // keeps them.
		                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
		                    if (expander != null) {
			                    String[] files = res.getStringArray(filesResId);
			                    String[] titles = res.getStringArray(titlesResId);
			                    String[] descriptions = res.getStringArray(descriptionsResId);
			                    String[] trackTypes = res.getStringArray(trackTypesResId);
			                    expander.name = unexpandedPlaylist.name;
			                    expander.description = unexpandedPlaylist.description;
			                    expander.author = unexpandedPlaylist.author;
			                    expander.category = unexpandedPlaylist.category;
			                    playlist = expander.expand(files, titles, descriptions, 
			                            trackTypes).build();
		                    }
	                    }
	                }
	                // Cancellation is tested before the result, so an expander cancelled during
	                // expand reports CANCELLED_EXPANDING even if build still returned a playlist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService receives the unexpanded playlist. Then
	                	// broadcastPlaylistExpanded replaces currentPlaylist with the expanded
	                	// one, and the optional save writes the expanded playlist.
	                	AudioService.onPlaylistExpanded(unexpandedPlaylist);
	                    broadcastPlaylistExpanded(playlistId, playlist);
	                    if (saveAfterExpanding) {
	                        savePlaylist(playlist, playlistUrl2);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            } else if (getActionSave().equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                playlistUrl = intent.getStringExtra(CommonExtras.EXTRA_FILENAME);
                // Saves the static current playlist; savePlaylist reports ERROR_SAVING when none
                // is set or the filename is missing or empty.
                savePlaylist(currentPlaylist, playlistUrl);
            } else if (getActionCancel().equals(action)) {
        		// handled in onStartCommand()
            }
        }
    }

    /**
     * Validates its inputs, marks SAVING, writes through a new loader kept in playlistIo, then
     * reports SAVED or ERROR_SAVING. Storing the loader lets a cancel intent reach it, while
     * onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist thePlaylist, String playlistUrl) {
        if (thePlaylist == null || playlistUrl == null || "".equals(playlistUrl)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistUrl);
        	return;
        }
    	setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(thePlaylist);
        if (playlistIo == null) {
        	return;
        }
        try {
            playlistIo.save(Audio461398_PlaylistManager.this, playlistUrl);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistUrl);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistUrl);
        }
    }

    // Broadcast the fact that the playlist was not and could not be loaded
    private void broadcastPlaylistNotLoaded(String playlistUrl) {
        Intent localIntent = new Intent();
        // The Action of the Intent specifies which event took place
        localIntent.setAction(getActionPrefix() + BroadcastAction.BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(CommonExtras.EXTRA_STATUS, status.name());
        localIntent.putExtra(CommonExtras.EXTRA_FILENAME, playlistUrl);
        broadcastManager.sendBroadcast(localIntent);
    }

    // Loads the playlist from the given file. Returns null if it could not be read or if it is
    // older than millisecsBeforeUpdate (a value of 0 or less means no age limit).
    private Playlist loadPlaylist(String playlistUrl, long millisecsBeforeUpdate) {
    	Playlist playlist = null;
    	playlistIo = new Playlist.PlaylistLoader();
    	if (playlistIo == null) {
    		return null; // did not instantiate PlaylistIo
    	}
        try {
        	// The time is taken before loading, so the age is measured from when the request
        	// started and not after the file was read.
        	long now = System.currentTimeMillis();
            playlistIo.load(Audio461398_PlaylistManager.this, playlistUrl);
            // If the loader was cancelled or failed without throwing, no status is set here and
            // null is returned with the status still LOADING.
            if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
	            long timeDiffMillis = 
	                    (now - playlistIo.timestamp);
	            // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
	            // difference exceeds the limit, so the playlist is STALE and null is returned. A
	            // timestamp ahead of now also counts as stale, but only when a positive limit is
	            // given.
	            boolean tooOld = ((millisecsBeforeUpdate > 0) &&
	            		((timeDiffMillis < 0) || // timestamp lies in the future
	            		(timeDiffMillis > millisecsBeforeUpdate)));
	            if (tooOld) {
	            	setStatus(PlaylistStatus.STALE);
	            } else {
	                playlist = playlistIo.read(Audio461398_PlaylistManager.this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService is told about the new playlist before onHandleIntent sends the
		            // loaded broadcast.
		            AudioService.onPlaylistLoaded(playlist);
	            }
            }
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Broadcast the fact that the playlist has been expanded
    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        Intent localIntent = new Intent();
        // The Action of the Intent specifies which event took place
        localIntent.setAction(getActionPrefix() + BroadcastAction.BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Assigned before sending so that a receiver calling getCurrentPlaylist gets the expanded
        // playlist; the intent carries only its id.
        currentPlaylist = playlist;
        localIntent.putExtra(PlaylistManagerExtras.EXTRA_PLAYLIST_ID, 
        		playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    // Broadcast the fact that the playlist has been loaded
    private void broadcastPlaylistLoaded(String playlistUrl, Playlist playlist) {
        Intent localIntent = new Intent();
        // The Action of the Intent specifies which event took place
        localIntent.setAction(getActionPrefix() + BroadcastAction.BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Assigned before sending, as in the expanded case. The status seen by receivers stays
        // FRESH, as loadPlaylist set it.
        currentPlaylist = playlist;
        localIntent.putExtra(CommonExtras.EXTRA_FILENAME, playlistUrl);
        localIntent.putExtra(PlaylistManagerExtras.EXTRA_PLAYLIST_ID, 
        		playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }
}
