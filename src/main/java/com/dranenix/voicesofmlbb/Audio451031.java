/*
 * Runs a soundboard screen that builds a playlist from resource arrays, shows it in a RecyclerView
 * and drives playback through a bound audio service using intents. For a plain list, onCreate
 * builds the playlist directly; for an expandable one it asks the playlist manager service to load
 * or expand it, and PlaylistManagerReceiver later takes the shared result, hands it to the audio
 * service with migratePlayerToAudioService and redraws with refreshList. onStart binds
 * audioConnection and registers three local broadcast receivers; onStop unbinds, unregisters and
 * nulls them, so the two calls must stay paired. Context-menu actions carry the list position as
 * the item id and the action as the group id, and the ringtone, notification and alarm actions
 * pass through write-settings and storage-permission requests that share pendingRequestCode and
 * pendingItemIndex. Track info uses two dialogs: id 3 shows progress while a lookup task runs, and
 * id 2 shows the fields that showTrackInfo filled.
 */
package com.dranenix.voicesofmlbb;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity that lists the tracks of a playlist in a RecyclerView and plays them
 * through the audio service.
 */
public class Audio451031 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
	 * can be reached for the "material" key.
	 */
	static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/** Text shown in the track title view. */
	private String statusText;

	/**
	 * These track info fields feed dialog 2 through onPrepareDialog; showTrackInfo fills them,
	 * onSaveInstanceState stores them and onCreate reads them back, so the dialog survives
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/** Scroll position of the track info dialog. */
	int trackInfoScrollY;
	/** The item whose track info is being retrieved. */
	AudioItem pendingItem;
	/**
	 * Holds the lookup that onPrepareDialog starts for dialog 3; cancelling the progress dialog or
	 * destroying the activity cancels it and sets it back to null.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isNewErrorHtml compares a live stream's uri against this value, and a match skips the
	 * metadata lookup; onSaveInstanceState stores it and onCreate restores it.
	 */
	volatile String lastErrorHtml;
	/** True if playlist needs expanding. */
	private boolean playlistExpandable;
	
	/** True if the first track should be played once the playlist and the service are ready. */
	private boolean initialRefreshPending;
	
	/** True to keep local objects when configuration changes */
	private boolean retainingInstance;
	/** The list showing the playlist. */
	protected RecyclerView recyclerView;
	/** Listens to broadcasts from AudioService. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Listens to broadcasts from SetRingtoneService */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Listens to broadcasts from Audio*_PlaylistManager */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Interacts with the local broadcast manager for receiving local broadcasts. */
	private LocalBroadcastManager localBroadcastManager;
	/** The layout manager which positions the playlist within the RecyclerView */
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item from the action bar, located here so that it can be animated. */
	private MenuItem refreshMenuItem;
	/** Performs background updating to the in-memory cache. */
	private CacheSyncTask cacheSyncTask;
	/** Set to true if refresh progress indicator should be shown when action bar menu ready. */
	private boolean startProgressWhenReady;
	/** Set to true if the action bar refresh menu should be shown. */
	private boolean needRefreshAction;
	/** The currently selected playlist */
	private Playlist playlist;
	/** Primary color reported for the toolbar. */
	private int toolbarColor;
	/** True when dialog box for track info is showing. */
	boolean showingTrackInfo;
	/** The AudioService we use to interact with audio files. */
	private AudioService audioService;
	/** We need to hang on to the view because we need to do onPrepareDialog(). */
	private View trackInfoView;
	
	/** Shown as a toast to let the user know what happened */
	private Toast toast = null;
	/** The player type read from the preferences. */ 
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private int pendingSeekMs = -536870913;
	private int cachedSeekMs = -536870913;
	// Set to true after we bind to the audio service, set to false after we unbind.
	private boolean serviceBound = false;
	// Set to true when we call bindService() to start a binding operation.
	private boolean serviceBinding = false;
	/** The TextView used to display the current playback time. */
	private TextView currentTimeView;
	/** The TextView used to display the current track title. */
	private TextView trackTitleView;
	/** The SeekBar used to show current playback position */
	private SeekBar seekBar;
	/** The service we use for audio file downloading and caching. */
	private AudioCacheService cacheService;
	/** Set to true if cacheService has been bound. */
	private boolean cacheBound;
	private PlaylistHolder pendingBinding;
	/** The theme used in the app. */
	int themeResId = -1;
	/** Set to true if you want to make the ringtone feature enabled. */
	private boolean ringtoneEnabled = true;
	/** Set to true to make the notification sound feature enabled. */
	private boolean notificationEnabled = true;
	/** Set to true to make the alarm sound feature enabled. */
	private boolean alarmEnabled = true;
	/** If true share can be done from context menu */
	private boolean shareEnabled = false;
	/** If true share can be done from overflow menu. */
	private boolean shareMenuEnabled = false;

	/** Toggled on each blink of the current time view. */
	private boolean blinkVisible = false;
	/** Posts work to the UI thread. */
	private final Handler handler = new Handler();
	
	/**
	 * Each run flips the current time view between visible and invisible; starting with
	 * blinkVisible false, the first run hides the view and sets the flag to true, so the next run
	 * shows it again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/** Initial rotation of the device, to help determine whether activity is being destroyed
	 * in response to orientation change. */
	private int initialRotation = -1;
	/** Request code and list position waiting for a permission before setting a sound. */
	private int pendingRequestCode = -1;
	/**
	 * Set together with pendingRequestCode before a storage or write-settings request, so that the
	 * result callback knows which list position to use; -1 in either means no request is waiting,
	 * and every result path resets both.
	 */
	private int pendingItemIndex = -1;
	/**
	 * If >= 0, indicates that track should be played from the playlist when it is next reloaded:
	 * Indicates the index of the track that should be played.
	 */
	private int autoPlayTrackIndex = -1;

	/** Used to periodically report track progress. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// seekBar is nulled in onStop and audioService in onDestroy, so a run posted before
			// either of these ends here without touching the view.
			if (audioService==null || seekBar == null)
				return;

			int seekPosition = audioService.getCurrentPosition();
			// A position of -1 means the service has no position; the bar is still set to -1 and
			// the time reads "0:00" rather than being formatted.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}

			// The runnable re-posts itself every 1000 ms only while the service is playing, so the
			// updates stop on their own after a pause or stop, until something posts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/** Expands the playlist, then refreshes the playlist listview (via refreshList) */
	private void expandPlaylist() {
		// Expand the playlist of this activity into a temp file in the background
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio451031_PlaylistManager.class);

		// Before the manager service starts, a playlist shell carrying the id, source, current
		// modes and class name is placed in the manager's shared slot, and the service fills that
		// shell from the resource arrays given as extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.id = "Audio451031/playlist_17";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio451031_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451031_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451031_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451031_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451031_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio451031_playlist.json");
		// The manager saves the expanded list to the same JSON file that loadPlaylistIfStale and
		// savePlaylist use, so PlaylistManagerReceiver does not save again when PLAYLIST_EXPANDED
		// arrives.
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner keeps running until PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or
		// on an ERROR carrying ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private static String getAnalyticsEvent() {
		// Always returns "soundboard_event"; the callers discard the value.
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio451031_activity_title);		
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/** Save the position of the first completely visible list item. */
	private void saveListScroll() {		
		if (layoutManager == null) {
			return;
		}
		
		// The position of the first fully visible row is stored so restoreListScroll can return to
		// it after a refresh or a restart.
		int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		// NO_POSITION comes back when the list is empty or no row is fully visible, and it is
		// stored as 0 so that restoring scrolls to the top.
		if (topPosition == RecyclerView.NO_POSITION) {
			topPosition = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", topPosition);
				// commit writes synchronously, so the value is on disk before expandPlaylist or a
				// lifecycle step that follows reads it back.
				editor.commit();
			}
		}
	}

	/** If the list position was saved, scroll the list to it. */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list scrolls to position 0; refreshList calls this each time
			// it sets or swaps the adapter's playlist.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);				
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager has to exist before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio451031_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
  
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeColor(this);
        }
        
        // Becomes true when the info dialog was showing or a lookup was in progress; it picks a
        // max age of 0 instead of 24 hours for the playlist load below.
        boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem lets onPrepareDialog restart the lookup for dialog 3 after
			// recreation, because the earlier task did not survive.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The status text is written back into the title view straight away, and setStatusText
			// looks the view up if needed.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack carries the index of a track to start once both the playlist and the
			// service are ready; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // Only a fresh launch that did not come from the notification plays track 0 automatically;
        // recreation or a notification tap leaves playback as it was.
        initialRefreshPending = savedInstanceState == null && !fromNotification;
        
		// While the manager is idle, this activity decides how to get the playlist; while it is
		// busy, the result arrives later through PlaylistManagerReceiver.
		if (!Audio451031_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio451031_track_types, R.array.Audio451031_track_files);
			
			if (playlistExpandable) {
				// An expandable list always shows the refresh action, and loadPlaylistIfStale gets
				// the saved JSON file with a max age, 24 * 60 * 60 * 1000 = 86,400,000 ms in the
				// normal case.
				needRefreshAction = true;
				if (restoringTrackInfo) {
					// Don't refresh since we're actively using the items now
					loadPlaylistIfStale(0);
				} else {
					// Don't refresh if file is < 24 hours old
					loadPlaylistIfStale(24 * 60 * 60 * 1000);
				}

			} else {
				// A list that cannot be expanded is built right here from the four resource
				// arrays, with no manager round trip, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.id = "Audio451031/playlist_17";
				Playlist.PlaylistExpander loaded = expander
					.addTracks(this, R.array.Audio451031_track_files, R.array.Audio451031_track_titles, R.array.Audio451031_track_descriptions, R.array.Audio451031_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				
				playlist = loaded.build();
				
		        refreshList();
			}
		} else {
			// With a saved state the flags were already restored above, so they are worked out
			// again only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio451031_track_types, R.array.Audio451031_track_files);
				needRefreshAction = playlistExpandable; // init refresh capability indicator
			}

			if (Audio451031_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
				// The animation will be updated in PlaylistManagerReceiver.onReceive()
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front, rather than
		// the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the initial rotation (so we only stop playback if the configuration doesn't change).
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // onPause compares the rotation against this value to tell an orientation change apart
        // from the user leaving.
        if (display != null) initialRotation = display.getRotation();
	}

	/** Handles clicks on the playback controls. */
	@Override
	public void onClick(View v) {
		// The ids are those of the player controls; any other id falls through the switch and
		// nothing happens.
		if (v == null) return;
		
		switch (v.getId()) {
		case R.id.play: {
			if (audioService != null) {				
				// The service gets this activity's playlist before the play action, so it starts
				// from the playlist's current index, or from 0 when there is no playlist.
				audioService.setPlaylist(playlist);	
				audioService.playerType = 1;
				
			    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			    startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio451031");
			}
		}
		break;
		
		case R.id.pause: {				
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		
		case R.id.stop: {				
			if (audioService != null) {					
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		
		case R.id.prev: {				
			// When the service is already playing this list it moves to the previous track itself;
			// otherwise only the list's current index moves and the rows are redrawn, and nothing
			// plays.
			if (isPlayingPlaylist()) {				
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);				
				
			} else if (playlist != null) {				
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		break;
		
		case R.id.next: {				
			// This works like previous: the service advances when it owns this list, and otherwise
			// the playlist steps with reason MANUAL and only the selection changes.
			if (isPlayingPlaylist()) {				
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				
			} else if (playlist != null) {				
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		break;
		
		case R.id.indicator_shuffle: {
			Playlist.ShuffleMode mode;
			
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}				
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		break;
		
		case R.id.indicator_repeat: {
	        // Each tap moves one step through the cycle ONE_TRACK → ALL_TRACKS → OFF → ONE_TRACK,
	        // and setRepeatMode saves the new mode and shows its toast.
	        Playlist.RepeatMode repeatMode = getRepeatMode();
	    	
	    	// Cycle through the three available repeat modes
	    	switch (repeatMode) {
	        case ONE_TRACK:
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	            return;
	        case ALL_TRACKS:
	            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	            break;
	        case OFF:
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	            break;
	        default:
	            break;
	        }
		}
		break;
		}
	}

	/** Called when an item of a list item's context menu is selected. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {        
		// Each context menu item carries the list position as its item id and the action as its
		// group id. See onCreateItemContextMenu.
		int index = item.getItemId();
		
		// Menu items that onCreateItemContextMenu did not build come in with id -1 and go to the
		// base class.
		if (index == -1) {
	        return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 asks for track info; pendingItem is set before showDialog(3) because
		// onPrepareDialog reads it to start the lookup.
		if (groupId == 6) { // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1: // Ringtone
			if (ringtoneEnabled) {
				// Setting a system sound needs write-settings access first; when it is missing,
				// the user goes to system settings, and onActivityResult continues the flow.
				if (canWriteSettings()) {
					setSoundWithPermission(1, index);
				} else {
					requestWriteSettingsAndSet(1, index);
				}
			}
			break;
			
		case 2: // Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, index);
				} else {
					requestWriteSettingsAndSet(2, index);
				}
			}
			break;
			
		case 3: // Alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// The alarm group is 3, and setSoundWithPermission maps request code 3 to
					// sound type 4.
					setSoundWithPermission(3, index);
				} else {
					requestWriteSettingsAndSet(3, index);
				}
			}
			break;
		case 4: // Share
			if (!shareEnabled)
				break;

			Intent intent = null;
			String shareText = "";

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					shareText = describeItem(audioItem);
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeResId));
					}

					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
			}
			break;
		case 11: // Download and autoplay
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
	
				// Only remote files that are not live streams can be downloaded; for any other
				// item nothing happens.
				if (audioItem != null && (audioItem.isRemote() && !audioItem.type.isLiveStream())) {
					// The play intent and the load intent each get their own IdGenerator request
					// code, so the two PendingIntents are not merged into one by the system.
					int intentRequestCode = IdGenerator.nextId();
					Playlist container = playlist;
	
					Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
	
					playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
	
					if (container != null) {
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", container.id);	
					}		
				
					playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio451031_PlaylistManager.getActionPrefix());
	
					String title = audioItem.title;
	
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
					}

					// The play intent carries a PendingIntent that reloads the playlist file, so
					// the service can get the list back before it plays the downloaded track.
					Intent loadIntent = Audio451031_PlaylistManager.buildLoadIntent(this, "Audio451031_playlist.json");
					playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
	
					PendingIntent pendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
	
					if (pendingIntent != null) {
						// Without a bound cache service, the download, with its autoplay
						// PendingIntent, goes to AudioCacheService as an intent; with one, it is
						// started directly.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						} else {
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);							
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio451031");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
	
				if (audioItem != null && (audioItem.isRemote() && !audioItem.type.isLiveStream())) {
					Intent intent2 = null;
		
					if (cacheService == null) {
						intent2 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
						intent2.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
					} else {
						cacheService.download(audioItem.uri);					
					}
	
					if (intent2 != null) {
						startService(intent2);
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; when there is none the menu choice does
			// nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: // From cache
		case 15: // From website
			playTrack(index);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio451031");
			break;
			
		case 16: // Pause
			if (audioService != null && playlist != null) {
				// Pause and stop act only if the service is on this same playlist and the chosen
				// row is its current track, so a row that is not playing is never affected.
				boolean hasTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);

				if (hasTrackSelected) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;

		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean hasTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);

				if (hasTrackSelected) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
			
		case 18: { // Mark as unplayed
			if (audioService != null && playlist != null) {
				boolean hasTrackSelected = false;
				
				// For the current track, playback also seeks back to 0; for any other row only the
				// stored cache progress is reset, and the rows are redrawn only after a change.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					hasTrackSelected = true;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setCacheProgress(playlist.getUri(index), 0);
					}
				} else {
					if (cacheService != null) {
						cacheService.setCacheProgress(playlist.getUri(index), 0);
						hasTrackSelected = true;
					}
				}

				if (hasTrackSelected) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
			
		case 19: // Delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
	
				if (audioItem != null) {
					// Same split as the download cases: an intent to the cache service when it is
					// not bound, and a direct call when it is.
					if (cacheService == null) {
						Intent intent2 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
						startService(intent2);
					} else {
						cacheService.deleteCache(audioItem.uri);		
					}	
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;		
	}
	
	/** Create the specified dialog, if needed. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 shows the lookup progress; onPrepareDialog
		// fills both in each time they are shown.
		Dialog dialog = null;
		
		switch (id) {
		case 2:
			// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
			// dialog's child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						// Clearing the flag stops onSaveInstanceState from recording the dialog as
						// open, so it is not shown again after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // Show a progress dialog when getting stream info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and drops its item;
					// removeDialog(3) makes the next showDialog(3) build a new dialog and start a
					// new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon when enabled; otherwise it is
		// removed from the menu.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}			
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept so the start and stop animation methods can expand or collapse
		// it; a start asked for before the menu existed is replayed here through
		// startProgressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// When the activity is recreated for a configuration change, retainingInstance is true and
		// playback goes on; any other destroy stops a playing track.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {			
			// If rotating, we'll continue to play. If not, we stop.
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		// Cancelling here keeps a late result from showing a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Handles menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			// The repeat choices are applied only while a playlist is loaded; otherwise the item
			// goes on to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh: 
			// The scroll position is saved before expanding, so the redrawn list can go back to
			// the same row.
			saveListScroll();
			expandPlaylist();
			String eventName = getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio451031");
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// When the service is active, the share text is "listening to" plus its now-playing
			// title, skipped when the title is the no-track text, with a remote item's uri added;
			// otherwise the current playlist item is described.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				
				text = describeItem(audioItem);
			}
			// An empty text falls back to "listening to" plus the theme name, so the share sheet
			// always gets some text.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeResId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);		
			startActivity(intent);
			
			handled = true;
			break;
			
		}

		// Items this switch does not handle, including the shuffle items, go on to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/** Called when the activity becomes no longer visible. */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
	        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        if (display != null) {
	        	int currentRotation = display.getRotation();
	        
				// An unchanged rotation means the user is leaving rather than rotating, so
				// playback stops; for example, starting at rotation 0 and pausing at 1 leaves the
				// track playing.
				if (initialRotation == currentRotation) {
					// If rotating, we'll continue to play. If not, we stop.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        }
		}
		
		saveListScroll();
		// The flag is cleared here; onRetainCustomNonConfigurationInstance sets it again if this
		// pause belongs to a configuration change.
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView2;
		View view;
		
		switch (id) {
		case 2: // Fill in the track info
			// The info views are filled only while the dialog is meant to be open and its view has
			// been inflated in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			textView2 = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView2 != null) {
				String title = (trackTitle != null && trackTitle.length() > 0)
					? trackTitle : getString(R.string.track_has_no_title);
				textView2.setText(title);
	    	}

	    	view = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional section has a heading, a divider line and a text view; all three are
			// hidden when the field is null or empty and shown when it has a value. Album, year,
			// the metadata text and the description below work the same way.
			if (trackArtist == null || trackArtist.length() == 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}					
			}

	    	view = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() == 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}					
			}

	    	view = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() == 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}					
			}

	    	view = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() == 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}					
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() == 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.GONE);
				}
				if (descText != null) {
					descText.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.VISIBLE);
				}
				if (descText != null) {
					descText.setText(trackDescription);
					descText.setVisibility(View.VISIBLE);
	
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null) {
						// Scroll to same position as before, once the view is laid out
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					
				}					
			}

			return;

		case 3:
			// With no item to look up, the dialog is removed in a posted runnable rather than
			// during the prepare call itself.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			} 
			
			final AudioItem item = pendingItem;

			if (item.type.isLiveStream()) {
				// If audio item is an online stream, get the stream's metadata
				if (isNewErrorHtml(item.uri)) {
					pendingItem = item;

					StreamInfoTask streamTask = new StreamInfoTask(new Audio451031TrackDownloadListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
				
				return;
			}

			pendingItem = item;

			TrackInfoCallback listener = new Audio451031TrackInfoLoadedCallback(this, item);

			if (item.isAsset()) {
				AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
				trackInfoTask = assetTask;

				try {
					String assetFileName = item.uri;
					// A bundled file is looked up under the playlist folder when one is set; for
					// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
					String audioFolder = playlist.folder;

					if (audioFolder != null && !"".equals(audioFolder)) {
						assetFileName = audioFolder + "/" + assetFileName;
					}

					AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);

					assetTask.execute(assetFd);
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showTrackInfo(item, DownloadResult.empty());
							}
						});
					}
				}
				
				return;
			}

			// Any other item is read by a StreamTrackInfoTask from its uri, and the callback
			// receives the result.
			StreamTrackInfoTask streamTrackTask = new StreamTrackInfoTask(listener);
			trackInfoTask = streamTrackTask;
			streamTrackTask.execute(item.uri);
			return;
		}
	}


	/** Prepare the options menu (shown when the menu button is pressed). */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			
			if (subMenu != null) {
				int repeatMenuId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The radio item in the repeat submenu that matches the current mode is checked,
				// so the menu shows the mode in effect.
				switch (repeatMode) {
				case OFF: repeatMenuId = R.id.repeat_mode_off; break;
				case ONE_TRACK: repeatMenuId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: repeatMenuId = R.id.repeat_mode_all; break;
				}

				MenuItem subMenuItem = subMenu.findItem(repeatMenuId);
				
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);					
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the context-menu groups for ringtone, notification and
		// alarm; alarm maps to sound type 4, as in setSoundWithPermission.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Both pending values are reset on every path, granted or not, so a later result cannot
		// reuse a stale position.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/** Called when the activity becomes visible again after being stopped. */
	@Override
	protected void onRestart() {
		super.onRestart();
				
		// Only expandable lists are checked again on return; a resource-only list does not change.
		if (!playlistExpandable)
			return;
		
		AdManager.refresh();
		
		PlaylistStatus status = Audio451031_PlaylistManager.readStatus(this);
		
		// EXPANDED means the manager holds an expanded list that has not been saved, so it is
		// expanded again; SAVED reloads the file if it is more than a day old.
		if (status == PlaylistStatus.EXPANDED) {			
			expandPlaylist();

		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistIfStale(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when the activity is being recreated for a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a configuration change, so onDestroy and onUserLeaveHint
		// leave playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when an activity may be killed so that the saved state can be restored. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			// The item under lookup is stored so that onCreate can restart the lookup after
			// recreation.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read only while it is showing; otherwise the last stored
		// value is written unchanged.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/** Called when the activity becomes visible to the user. */
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is read again on every start, so changes made elsewhere take
		// effect on return.
		preferredPlayerType = PodcastPreferences.getPlayerType(this);	
		
		// Bind to the audio service
        if (!serviceBound && !serviceBinding) {
    		// serviceBinding stays true until onStop, which stops a second bind while the first is
    		// still connecting.
    		serviceBinding = true;
        	// Binds with BIND_AUTO_CREATE, so the service is created if needed, and the result
        	// arrives in audioConnection.onServiceConnected.
        	Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // it to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
	            
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");	
        	filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_LOADED");	
        	filter.addAction("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	/** Called when the activity is no longer visible to the user. */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list not already being saved is written out before the activity leaves the screen,
		// so the next start can load it.
		if (playlistExpandable && !Audio451031_PlaylistManager.isSavingOrExpanding(this)) {
			// The save goes to the manager, which writes the JSON file that the next
			// loadPlaylistIfStale reads.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again; the service reference
		// itself is cleared only in onDestroy.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again lazily, by setStatusText and by the position broadcast
		// handler, after the next start.
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner and clears startProgressWhenReady, so a stale start is not
		// replayed on the next menu creation.
		stopRefreshAnimation();
	}

	/** Reloads the list UI view. */
	private void refreshList() {
		// Called once the playlist is built or arrives from the manager; the adapter is created on
		// the first call, and later calls only swap its playlist.
		if (recyclerView == null) return;
		
		PlaylistAdapter adapter;
		
        if (recyclerView.getAdapter() == null) {
        	adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio451031);
        	recyclerView.setAdapter(adapter);
			
        } else {
        	adapter = (PlaylistAdapter)recyclerView.getAdapter();        			

			if (adapter != null) {
				adapter.setPlaylist(playlist);				
			}
        }
        
        restoreListScroll();
                        
        // Auto-play needs both the playlist and the service; until both are present the pending
        // flags stay set, and onServiceConnected finishes the work.
        if (playlist == null || audioService == null) return;
        
		if (autoPlayTrackIndex >= 0) {
    		boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	
        	// A track is started only when the service is stopped, or paused on a different list,
        	// so playback already running or a pause on this list is left as it is.
        	if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {							
				playTrack(autoPlayTrackIndex);
			}
			
			// The requested index is used once and then cleared, and the code falls through to
			// clear initialRefreshPending as well.
			autoPlayTrackIndex = -1;
			
		} else if (initialRefreshPending) {
    		boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	
        	if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {							
				playTrack(0);
			}
		} else {
			return;
		}

		initialRefreshPending = false;
	}

	/** Set/change the repeat mode */
	private void setRepeatMode(Playlist.RepeatMode mode, String segueText) {
		// The mode is pushed to the service, the playlist and the preferences, so getRepeatMode
		// returns it on later reads.
		if (audioService != null) {
		    audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
		    playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (segueText != null && segueText.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of stacking several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(segueText);
				toast.show();
			}
		}		
	}

	/**
	 * The saved preference wins; the playlist, the service and then OFF are used only if
	 * loadSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
	
		if (repeatMode == null) {			
			if (playlist != null) {				
				repeatMode = playlist.repeatMode;
			}			
			else if (audioService != null) {
			    repeatMode = audioService.getRepeatMode();
			}
			else {
			    repeatMode = Playlist.RepeatMode.OFF;			
			}
		}
		
	    return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null) {				
				shuffleMode = playlist.shuffleMode;
			}			
			else if (audioService != null) {
			    shuffleMode = audioService.getShuffleMode();
			}
			else {
			    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;			
			}
		}
		
	    return shuffleMode;
	}

	/** Retrieve the saved repeat mode from persistent storage, return null if not present. */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		// A missing key gives OFF, so null comes back only without a preferences object, and
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	/** Helper method to determine if the play service is in use by this activity. */
	private boolean isPlayingPlaylist() {
    	// True only when the service's current list is the same playlist as this activity's; the
    	// next and previous buttons and AudioServiceReceiver depend on it.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}
	
	private boolean isNonGsmDevice() {
		// Returns true when there is no telephony service, or when it reports a phone type other
		// than PHONE_TYPE_NONE; the ringtone option is offered and accepted only when this is
		// true.
		TelephonyManager phoneMgr  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Get the ringtone type name, given the value. */ 
	private String getSoundTypeName(int ringtoneType) {
		// Only sound types 1, 2 and 4 have names; any other value throws, so callers must map
		// request code 3 to 4 first.
		int nameResId;
		switch (ringtoneType) {
		case 1: nameResId = R.string.ringtone; break;
		case 2: nameResId = R.string.notification_sound; break;
		case 4: nameResId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);		
	}

	/**
	 * Set the track as ringtone, notification sound, or alarm
	 * @param index The position of the track in the playlist
	 * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, not a
		// live stream, and ringtone allowed on this device; each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem = null;
			
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// A ringtone is refused when isNonGsmDevice returns false. onCreateItemContextMenu
				// offers the ringtone entry under the same condition.
				if (!isNonGsmDevice() && ringtoneType == 1) {					
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}				
				
				// SetRingtoneService gets the item, the playlist folder and the type, and reports
				// back by local broadcast to SetRingtoneReceiver.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/** Checks the permissions, shows a dialog explaining the permission if necessary. */
	private void setSoundWithPermission(int requestCode, int index) {
		// The pending values are stored first, because the rationale dialog and the permission
		// result both read them later.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains it
			// first; OK asks with the stored request code, and cancel clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio451031.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			return;
		}
		
		// With storage permission already held, the sound is set at once; for example, request
		// code 3 (alarm) becomes setItemAsSound(index, 4).
		switch (requestCode) {
		case 1:
			setItemAsSound(index, 1);
			break;
		case 2:
			setItemAsSound(index, 2);
			break;
		case 3:
			setItemAsSound(index, 4);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private boolean isNewErrorHtml(String htmlText) {
		// A null uri never counts as new; any other value counts as new unless it equals
		// lastErrorHtml exactly.
		return htmlText != null && !htmlText.equals(lastErrorHtml);
    }

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	private void showConfirmDialog(String message,
	DialogInterface.OnClickListener clickListener,
	DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back or an outside tap.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/** Hands the loaded playlist to the audio service, keeping the track the service is on. */
	private void migratePlayerToAudioService(Playlist newPlaylist) {
		// Passes the freshly loaded list to the service, keeping the service's current track when
		// the service is on the same logical playlist.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			// If the service's list differs from this activity's current list and is not the same
			// logical playlist as the new one, the service keeps its own list and nothing is
			// changed.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int index = servicePlaylist.getCurrentIndex();

				// When the service's stored index does not point at the item it is playing, the
				// track is found in the new list by item, then by uri; for example, x.mp3 at index
				// 2 in the old list and 3 in the new one makes 3 current.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The playback state follows the list whenever the service already had one,
			// even if the index was not carried over.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no list or a matching one; the new list then becomes the
		// service's list, and player type 1 is set as it is throughout this activity.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 1;
	}
	
	/** Load the playlist if the saved copy is older than the given age. */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// The manager reads the saved JSON file, with a maximum age in milliseconds;
		// PlaylistManagerReceiver handles the reply, and PLAYLIST_NOT_LOADED leads to
		// expandPlaylist.
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.action.LOAD", null, this, Audio451031_PlaylistManager.class);

		String filename = "Audio451031_playlist.json";
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
		
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);	
	}
	
	/**
	 * Starts the user interface animation that indicates something in progress.
	 */
	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu runs there is no menu item to expand, so the request is
		// stored in startProgressWhenReady and replayed there.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the user interface animation that indicates something in progress.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/** Saves the playlist through the playlist manager. */
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.action.SAVE", null, this, Audio451031_PlaylistManager.class);

		String filename = "Audio451031_playlist.json";
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);		

		// The manager saves the object placed in its shared slot, so the slot is set before the
		// service starts.
		Audio451031_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	/** Shows the track info dialog for an audio item. */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		// The lookup state is cleared at once so that a save made now does not restart the lookup;
		// the UI work is posted to the handler because callers may not be on the main thread.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Be sure to remove this before showing track info
					removeDialog(3);

					// DownloadResult.empty() is compared by identity; an empty result shows only
					// the item title and no metadata section.
					if (downloadResult == null || downloadResult == DownloadResult.empty()) {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// With metadata, the title becomes the item title, a blank line and the
						// song title, for example "Intro\n\nLive Song"; an empty song title leaves
						// the item title alone.
						trackTitle = (downloadResult.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine + downloadResult.getSongTitle()) : audioItem.title; 
						// The metadata text is five lines: online or offline status, current and
						// unique listeners, peak listeners, max listeners and bitrate.
						trackShoutcast =
							getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, downloadResult.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, downloadResult.bitrate);				    							    	
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections and shows only the title, the metadata and the description.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog(2) triggers onPrepareDialog, which copies these fields into the
					// views.
					showDialog(2);

	                isNewErrorHtml(audioItem.uri);
				}
			});
		} 
	}

	/** A helper method to set the status text in the list header. */
	private void setStatusText(String status) {
		statusText = status;
		// The view is looked up lazily because onStop and playTrack null the cached reference.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/** Shows the current playback time. */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Returns true if the cached file with the given name exists. */
	private boolean isCachedFilePresent(String fileName) {
		// False when there is no bound cache service or no file name; otherwise true only if the
		// file at the cache's local path exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
	}

	/** Plays the track at the indicated position in the playlist. */
	private void playTrack(int position) {
    	if (playlist != null) {
    		// The playlist index is set before the intent, so the adapter highlights the row and
    		// the service starts at the same position.
    		playlist.setCurrentIndex(position);
	    }
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter, and with no adapter or no item nothing plays.
		AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(position);
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used for binding, and the
			// playback work is repeated in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);	    	    
			}
		}
	}

	/** The persistent connection with the SoundboardService */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {        	
			ServiceBinder binder = (ServiceBinder)iBinder;

			// The binder holds a reference to the service, and get() returns the live AudioService
			// instance used by every other call here.
			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true;

			if (playlist != null && audioService != null) {
				// We want to use this object as the playlist, if it represents the same list as audioService
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this activity's playlist; a
				// service already on the same logical list is adopted, so the activity and the
				// service share one object.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;

					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Finishes a pending auto-play that refreshList could not run while the service
				// was unbound, then clears the flags so refreshList does not play again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					initialRefreshPending = false;

				} else if (initialRefreshPending) {
					playTrack(0);
					initialRefreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
    };


	private ServiceConnection cacheConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			// After binding, the cache service is pointed at the file "audio_cache.dat", and
			// "Audio451031_cache.dat" is passed to mergeAndDelete.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio451031_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingBinding = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Handles events from Audio*_PlaylistManager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies to load, expand and save requests and swaps the new list
         * into the activity and the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// The check runs before playlist is replaced, so it compares the service's list
        		// with the old one; it is true when the service has no list or the same logical
        		// list.
        		boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
                // The repeat and shuffle modes are read before the swap, so the loaded list takes
                // the current choices and not the ones stored in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
				// Retrieve the playlist shared pointer.
				Playlist loadedList = Audio451031_PlaylistManager.getLoadedPlaylist();
				
				if (loadedList != null) {
					playlist = loadedList;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	                migratePlayerToAudioService(playlist);			
	                refreshList();
	                // A loaded list is saved again through the manager; an expanded list is not,
	                // because expandPlaylist already asked for saving after expanding.
	                savePlaylist();
	                
				    if (thisPlaylist) {
				    	audioService.setPlaylist(playlist);
						audioService.playerType = 1;
				    }
				}
			
			} else if ("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy leads to a full expansion from the resource arrays.
				expandPlaylist();
				
			} else if ("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
				// Retrieve the playlist shared pointer.
				Playlist loadedList = Audio451031_PlaylistManager.getLoadedPlaylist();
				
				if (loadedList != null) {
					playlist = loadedList;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	                migratePlayerToAudioService(playlist);			
	                refreshList();
	                
				    if (thisPlaylist) {
				    	audioService.setPlaylist(playlist);
						audioService.playerType = 1;
				    }
				}
				
				stopRefreshAnimation();
				
			} else if ("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
				
			} else if ("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; valueOf throws if it is not a
				// constant, and only ERROR_EXPANDING stops the spinner.
				String errorCode = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

				if (errorCode == null) return;
				
				PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
				
				switch (status) {
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				default:
					break;
				}
			}
		}
	}

	/** Receives broadcasts from the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

    		// Broadcasts from the service are ignored unless it is playing this activity's
    		// playlist, so another screen's playback does not update this list.
    		if (!isPlayingPlaylist()) return;

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

		    	// A state change redraws every row so that the play, pause and stop indicators
		    	// follow the service.
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	
		    	if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar == null) {
					return;
				}
				
				int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

				if (audioService != null) {
					// The bar's maximum is reset from the duration on each update, so a track
					// change picks up the new length.
					seekBar.setMax(audioService.getDuration());
				}
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
											
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks up to date in the background. */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    	/**
    	 * activity has to be assigned before execute; the task reads the playlist and services
    	 * through it from the background thread.
    	 */
    	Audio451031 activity;
    	
	    @Override
		protected Boolean doInBackground(Object... params) {
			boolean notifyUpdate = false;
    		
	    	if (activity.playlist == null || activity.cacheService == null) {
	    		return notifyUpdate;
	    	}
	    	
	    	// With the cache preference off, every file counts as missing, so the downloaded flags
	    	// are cleared.
	    	boolean autoDownload = CachePreferences.isCacheEnabled();
	    	boolean cascadingDownload = CachePreferences.isAutoDownloadEnabled();
    		
	    	if (activity.audioService != null) { 
	    		boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	    		AudioItem audioItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    		int playlistCount = activity.playlist.size();
	    		
	    		for (int track = 0; track < playlistCount && !isCancelled(); ++track) {
	    			AudioItem item = activity.playlist.getItem(track);
	    			if (item == null) continue;
	    			
	    			String fromUri = item.uri;
	    			
	    			boolean isPlaying = item.isSameAs(audioItem);
	    	    	
	    			if (activity.cacheService.isInCache(fromUri)) {
	    				CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
	    				
	    				// A downloaded flag whose file is gone is cleared; a DOWNLOADED state
	    				// without the flag gets the flag if the file exists, or NONE otherwise.
	    				if (cacheItem.downloaded) {
	    					boolean found = autoDownload && activity.isCachedFilePresent(cacheItem.fileName);
	    					
	    					if (!found) {
	    						activity.cacheService.markDownloaded(fromUri, false);
	    						notifyUpdate = true;
	    					}
	    				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    					boolean found = autoDownload && activity.isCachedFilePresent(cacheItem.fileName);
	    					
	    					if (found) {
	    						activity.cacheService.markDownloaded(fromUri, true);
	    					} else {
	    						activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
	    					}
	    					notifyUpdate = true;
	    				}
	    		    			    				
	    				CacheItem.CacheState cacheState = cacheItem.state;
	    				
	    				// With auto-download on, queued remote tracks that are not live streams
	    				// start downloading.
	    				if (cascadingDownload && cacheState == CacheItem.CacheState.QUEUED) {
	    					if (item.isRemote() && !item.type.isLiveStream()) {
	    						activity.cacheService.download(item.uri);
	    					}
	    					
	    				} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
	    					// A PLAYING or STREAMING state on any track the service is not playing
	    					// from this list becomes STOPPED.
	    					if (!thisPlaylist || !isPlaying) {
		    					activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.STOPPED);
		    					notifyUpdate = true;
	    					}
	    				}
	    			} 
	    			
	    			// Only the track the service is playing from this list gets a live state of
	    			// PLAYING, STREAMING or PAUSED.
	    			if (!thisPlaylist || !isPlaying) continue;

		    		CacheItem.CacheState cacheItemCacheState;

	    			if (activity.audioService.isPlaying()) {
	    				if (activity.audioService.isStreaming()) {
	    					cacheItemCacheState = CacheItem.CacheState.STREAMING;
	    				} else {
	    					cacheItemCacheState = CacheItem.CacheState.PLAYING;
	    				}
		    			
		    			activity.cacheService.setCacheStatus(fromUri, cacheItemCacheState);
		    			notifyUpdate = true;

	    			} else if (activity.audioService.isPaused()) {
	    				cacheItemCacheState = CacheItem.CacheState.PAUSED;

		    			activity.cacheService.setCacheStatus(fromUri, cacheItemCacheState);
		    			notifyUpdate = true;
	    			}
	    		}
	    	} else {
	    		// Without a service only the downloaded flags are reconciled with the files; play
	    		// states are left alone.
	    		int playlistCount = activity.playlist.size();
	    		
	    		for (int track = 0; track < playlistCount && !isCancelled(); ++track) {
	    			AudioItem item = activity.playlist.getItem(track);
	    			if (item == null) continue;
	    			
	    			String fromUri = item.uri;
	    			
	    			if (activity.cacheService.isInCache(fromUri)) {
	    				CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
	    				
	    				if (cacheItem.downloaded) {
	    					boolean fileFound = autoDownload && activity.isCachedFilePresent(cacheItem.fileName);
	    					
	    					if (!fileFound) {
	    						activity.cacheService.markDownloaded(fromUri, false);
	    						notifyUpdate = true;
	    					}
	    				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    					boolean fileFound = autoDownload && activity.isCachedFilePresent(cacheItem.fileName);
	    					
	    					if (fileFound) {
	    						activity.cacheService.markDownloaded(fromUri, true);
	    					} else {
	    						activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
	    					}
	    					notifyUpdate = true;
	    				}
	    			}
	    		}
	    	}
	    	
	    	return notifyUpdate;
	    }
	    
	    @Override
		protected void onCancelled() {
	    	
	    }

		@Override
		protected void onPostExecute(Boolean notifyUpdate) {
			if (isCancelled()) {return;}

			// Rows are redrawn only when some cache state changed, and a cancelled task changes
			// nothing on screen.
			if (notifyUpdate && activity.recyclerView != null) {
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	
		    	if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no colour was found, so the earlier value stays.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    	// Leaving through home or recents stops playback unless the activity is being recreated
    	// for a configuration change.
    	if (audioService != null && !retainingInstance && audioService.isPlaying()) {
    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    		startService(intent);
    	}
    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
        
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 50 is the return from the write-settings screen opened by
    	// requestWriteSettingsAndSet; if access was granted, the stored request goes on to the
    	// storage-permission step, and otherwise it is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingItemIndex != -1) {
    				setSoundWithPermission(pendingRequestCode, pendingItemIndex);
    			}
    		} else {
    			pendingRequestCode = -1;
    			pendingItemIndex = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/** Builds the "listening to" text for an audio item. */
	private String describeItem(AudioItem audioItem) {
		// Builds the title with whichever of artist, album and year are present in brackets; for
		// example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)".
		String shareText = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String item1 = audioItem.artist;
				String item2 = audioItem.album;
				String item3 = audioItem.year;

				boolean hasItem1 = item1 != null && item1.length() > 0;
				boolean hasItem2 = item2 != null && item2.length() > 0;
				boolean hasItem3 = item3 != null && item3.length() > 0;

				String infoText = "";

				if (hasItem1 || hasItem2 || hasItem3) {
					infoText = audioItem.title + " (";

					if (hasItem1) {
						infoText += item1; 

						if (hasItem2) {
							infoText += ", " + item2;

							if (hasItem3) {
								infoText += ", " + item3;
							}
						} else if (hasItem3) {
							infoText += ", " + item3;
						}
					} else if (hasItem2) {
						infoText += item2; 

						if (hasItem3) {
							infoText += ", " + item3;
						}
					} else if (hasItem3) {
						infoText += item3;
					}

					infoText += ")";
				} else {
					infoText = audioItem.title;
				}

				// A remote item also gets a space and its uri, so the recipient can open the
				// track.
				if (audioItem.isRemote()) {				
					if (infoText.length() > 0) infoText += " ";

					infoText += audioItem.uri;
				}

				shareText = infoText;					

			} else {
				// With no title, only the uri is used; with neither, the wrapped text is empty.
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}		
		}
		// The result is always wrapped in the listening_to string resource.
		return getString(R.string.listening_to, shareText);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Rows can be long-pressed before the playlist finishes loading, and then no menu is
		// built.
		if (playlist == null || !playlist.isValidIndex(position)) {
			// Not finished loading yet
			return;
		}
		
		AudioItem audioItem = playlist.getItem(position);
		
        if (audioItem != null) {
    		menu.setHeaderTitle(audioItem.title);
        } else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Group ids 1 to 4 pick the action and the item id carries the position, which
        // onContextItemSelected reads back.
        if (ringtoneEnabled && isNonGsmDevice()) {
	        menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
	        menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
	        menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
	        menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }		
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that has gone away, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio451031");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
    protected boolean isParentReachable() {
    	return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    private void requestWriteSettingsAndSet(int pendingRequestCode, int pendingItemIndex) {
    	// The parameters shadow the fields, so this. is needed to store them for onActivityResult.
    	this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
    	
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this app's package, and
							// the result comes back to onActivityResult with request code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
					        startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							Audio451031.this.pendingRequestCode = -1;
							Audio451031.this.pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio451031.this.pendingRequestCode = -1;
						Audio451031.this.pendingItemIndex = -1;
					}
				});
    }
}
