/*
 * Shows a list of audio tracks and drives their playback through a bound audio service. The
 * playlist is either built at once from array resources or loaded and expanded by a playlist
 * manager service, which reports back through local broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. When the audio service connects it is handed the playlist and may autoplay a track. A
 * long-press menu on a track sets it as a ringtone, notification or alarm sound through a chain of
 * permission steps, shares it, manages its download cache, or fetches track info into a dialog.
 * The playlist, audioService, the trackInfo fields and the pending permission fields are the state
 * shared across these paths.
 */
package com.dranenix.voicesofmlbb;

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
import android.media.RingtoneManager;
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
 * Serves as the click listener for the transport buttons and as both adapter callbacks;
 * updatePlaylistView passes this activity to the adapter for every listener role.
 */
public class Audio269556 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// status save/restore keys
	private static final String SHOWING_TRACK_INFO_STATUS_KEY = "ShowingTrackInfo";
	/**
	 * Stores the parcelled item whose info was still being fetched; onCreate treats a restored
	 * item as track info in progress.
	 */
	private static final String GETTING_TRACK_INFO_STATUS_KEY = "GettingTrackInfo";
	/**
	 * Carries lastErrorHtml across recreation, so a stream URL recorded there is still skipped
	 * after rotation.
	 */
	private static final String LAST_BAD_7_HTML_STATUS_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";
	/**
	 * Carries refreshProgressActive, so a refresh animation that was asked for before the menu
	 * existed still starts once onCreateOptionsMenu finds the refresh item.
	 */
	private static final String SHOW_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_STATUS_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATUS_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_STATUS_KEY = "StatusText";
	// context menu item groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * onCreateItemContextMenu puts each action in its own group and uses the track index as the
	 * item id, so onContextItemSelected switches on the group and reads the track back from the
	 * id.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_STREAM = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_REMOTE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog; preparing it starts the fetch task, whose result later replaces it with
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// permission request codes
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * Used as runtime permission request codes and as pendingPermissionRequest values;
	 * onRequestPermissionsResult and requestStoragePermissionThenSet map each one to a
	 * RingtoneManager type.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, kept apart from the three permission
	 * codes so onActivityResult can recognise the return from it.
	 */
	private static final int SETTINGS_ACTIVITY_REQUEST = 50;
	private static boolean enabled = true;

	/**
	 * Static, so every instance shares it; isParentReachable queries it with this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last status line shown; it is saved in the bundle and passed back through setStatusText in
	 * onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, read from its scroll view in onSaveInstanceState
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the track-info dialog; a null or empty value hides that row with its
	 * heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending; it is parcelled on save so the lookup can
	 * resume, and cleared once a result or failure arrives.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against stream URLs in differsFromLastBadUrl; volatile, so a write on one thread is
	 * visible to the others.
	 */
	volatile String lastErrorHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause; while true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for while refreshMenuItem was still null;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistHolder playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means not yet read; onCreate fills it from ThemeHelper, and the share fallback text uses
	 * it for the theme name.
	 */
	int themeColor = -1;
	/**
	 * Both stay at -1 when idle; they keep the request type and track index through the permission
	 * dialog or settings screen, and are reset on denial, cancel or after the result is handled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode, so repeated taps change the text of one toast instead of stacking
	 * new ones.
	 */
	private Toast toast = null;
	private int sentinelA = -536870913;
	private int sentinelB = -536870913;
	/**
	 * Together these keep onStart from binding a second time before the first connection arrives;
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareActionVisible = false;
	private boolean progressTextVisible = false;
	/**
	 * Created on the thread that builds the activity, so fetch callbacks post their dialog and
	 * field updates through it onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause compares against it to tell a rotation from leaving
	 * the screen.
	 */
	private int startRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
	 * onServiceConnected or updatePlaylistView first has both a playlist and a service plays it
	 * and resets it.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; its result is null-checked together
			// with playlist before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist gets this one; a service already on the same playlist
				// keeps its own instance, which the activity and adapter adopt so the list shows
				// the service's current index; a different non-empty playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Same player type value that the PLAYER_TYPE extra carries in the intents
					// sent from this activity.
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit index wins over first-track autoplay, and both flags are cleared so
				// updatePlaylistView does not start the track a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at the shared cache file, then hands it the
			// activity-specific file name through mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio269556_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// playlistTask is dropped with the connection.
			playlistTask = null;
		}
	};

	// toggles the visibility of the current time text
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run applies the current flag and then flips it, so successive ticks alternate:
			// false hides the text, the next tick shows it.
			if (currentTimeView != null) {
				if (progressTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressTextVisible = !progressTextVisible;
			}
		}
	});

	// updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs once and reschedules itself every 1000 ms only while the service reports
			// playing, so it stops by itself when playback ends.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar is given that value and the
					// text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio269556.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};


	@Override
	public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

/**
 * Receiver used to receive status broadcasts from the playlist manager.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			Playlist loadedPlaylist = null;
			// Worked out before the playlist field is replaced, since it compares against the old
			// playlist; it is also true when the service holds no playlist.
			boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			// Read before adopting the loaded playlist, so the user's repeat and shuffle choice
			// overrides whatever was stored with it.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The manager hands the playlist over through a static getter rather than an intent
			// extra.
			loadedPlaylist = Audio269556_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Order matters: the service is synced first, then the list is rebuilt, then the
				// loaded playlist is written back through the manager.
				syncPlaylistChanges(playlist);
				updatePlaylistView();
				savePlaylist();
				if (alreadyPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
		} else if ("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist available, it falls back to expanding from the array
			// resources, which also starts the refresh animation.
			expandPlaylist();
		} else if ("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same handling as a load, but without saving here, because expandPlaylist already
			// asked the manager to save after expanding.
			Playlist loadedPlaylist = null;
			boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			loadedPlaylist = Audio269556_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistChanges(playlist);
				updatePlaylistView();
				if (alreadyPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
			// Ends the animation that expandPlaylist started.
			stopRefreshAnimation();
		} else if ("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.ERROR".equals(action)) {
			String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
			if (s != null) {
				// valueOf throws IllegalArgumentException for a status string that names no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(s);
				switch (status) {
				// Only an expansion error ends the refresh animation; other errors are ignored
				// here.
				case ERROR_EXPANDING:
	                stopRefreshAnimation();
					break;
				default:
					break;
				}
			}
		}
	}
}

/**
 * Receiver used to receive broadcasts from the {@link AudioService}.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Ignores every broadcast unless the service is playing this activity's playlist, which
		// also guarantees audioService is non-null below.
		if (!isPlaylistPlaying()) {
			return;
		}
		if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
			intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
			intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
			// A state change redraws every row so each one reads the playlist's state again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
		} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
			// The seek bar is looked up again when needed, because onStop clears the field.
			if (Audio269556.this.seekBar == null) {
				Audio269556.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			final SeekBar seekBar = Audio269556.this.seekBar;
			if (seekBar != null) {
				int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
				// The maximum is reset from the service's duration on every position update, so a
				// new track's length is picked up.
				seekBar.setMax(audioService.getDuration());
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(seekPosition));
				}
			}
		} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
			// Error text from the service goes to the status line, where it is also saved for
			// recreation.
			String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				setStatusText(errorMessage);
			}
		}
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Back from the write-settings screen: if writing is now allowed the remembered request
	// continues to the storage permission step; otherwise the pending request is dropped.
	if (requestCode == SETTINGS_ACTIVITY_REQUEST) {
		if (canWriteSettings()) {
			if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
				requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
			}
		} else {
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio269556_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
	// Activity type reported to analytics.
	return "Soundboard";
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
protected boolean isParentReachable() {
    // Asks the shared checker whether the parent can be reached under the "material" key.
    return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
public void onBackPressed() {
	// called when the system's back button is pressed
	// pass it off to the superclass method
	super.onBackPressed();
}

@Override
public void onClick(View v) {
	if (v != null) {
		switch (v.getId()) {
		// Hands the service this playlist and then starts it with the play action and the current
		// index, 0 when there is no playlist; startService keeps the service running after onStop
		// unbinds it.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio269556.this, audioService.getClass());
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269556");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio269556.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio269556.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service plays this playlist it moves; otherwise only the local index moves
			// and the list is redrawn, and with no playlist a toast reports it.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio269556.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// only move within the playlist
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio269556.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, Audio269556.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// only move within the playlist
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio269556.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode newShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			int message = newShuffleMode == Playlist.ShuffleMode.SHUFFLE ?
					R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
			getString(message);
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; an
			// unlisted mode leaves message at 0 and changes nothing.
			Playlist.RepeatMode newRepeatMode = getRepeatMode();
			message = 0;
			switch (newRepeatMode) {
			case OFF:
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				message = R.string.repeating_current_song;
				break;
			case ONE_TRACK:
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = R.string.repeating_all_songs;
				break;
			case ALL_TRACKS:
				newRepeatMode = Playlist.RepeatMode.OFF;
				message = R.string.repeat_is_off;
				break;
			default:
				break;
			}
			if (message != 0) {
				setRepeatMode(newRepeatMode, getString(message));
			}
			break;
		}
	}
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	// The item id is the track index set in onCreateItemContextMenu; an id of -1 is routed to the
	// superclass as not ours.
	int index = item.getItemId();
	int menuGroup = index != -1 ? item.getGroupId() : -1;
	Intent shareIntent = null;

	switch (index == -1 ? -1 : menuGroup) {
	case -1:
		// unknown item
		return super.onContextItemSelected(item);
	case CONTEXT_MENU_GROUP_RINGTONE:
		if (ringtoneAllowed) {
			// From API 23 the app must be allowed to write system settings before a sound can be
			// set, so a missing grant first opens the settings screen; either way the storage
			// permission step follows before startRingtoneService.
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(RINGTONE_REQUEST, index);
			} else {
				requestWriteSettingsThenSet(RINGTONE_REQUEST, index);
			}
		}
		break;
	case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
		if (notificationAllowed) {
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(NOTIFICATION_REQUEST, index);
			} else {
				requestWriteSettingsThenSet(NOTIFICATION_REQUEST, index);
			}
		}
		break;
	case CONTEXT_MENU_GROUP_ALARM_SOUND:
		if (alarmAllowed) {
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(ALARM_REQUEST, index);
			} else {
				requestWriteSettingsThenSet(ALARM_REQUEST, index);
			}
		}
		break;
	case CONTEXT_MENU_GROUP_SHARE:
		if (shareAllowed) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					String message = getListeningToText(selectedItem);
					if (message.length() == 0) {
						message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					shareIntent = sendIntent;
				} else {
					Toast.makeText(Audio269556.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio269556.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
		}
		break;
	case CONTEXT_MENU_GROUP_DOWNLOAD:
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(index);
			// Only cacheable tracks that are not live streams can be downloaded.
			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
				// A fresh request code per download keeps each PendingIntent separate, since
				// PendingIntents that differ only in extras would otherwise be treated as the same
				// one.
				int downloadId = IdGenerator.nextId();
				Playlist onDownloadPlaylist = playlist;
				String title = selectedItem.title;
				// the action that plays the track once it has downloaded
				Intent downloadBroadcastIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
						null, Audio269556.this, AudioService.class);
				// These extras tell the audio service which track of which playlist to play once
				// the download completes.
				downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
				downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				if (onDownloadPlaylist != null) {
					downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
							onDownloadPlaylist.id);
				}
				downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
						Audio269556_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
				}
				// the load action, so the playlist can be reloaded if needed
				final Intent loadIntent = Audio269556_PlaylistManager.createLoadIntent(this, "Audio269556_playlist.json");
				// The load action travels with the play intent so the service can reload the saved
				// playlist if it no longer holds it.
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
				downloadBroadcastIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
						loadPendingIntent);
				PendingIntent broadcastIntent = PendingIntent.getService(this, downloadId,
						downloadBroadcastIntent, 0);
				if (broadcastIntent != null) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// the service with autoplay on and the play PendingIntent attached.
					if (audioCacheService != null) {
						audioCacheService.startDownload(selectedItem.uri, false, true, broadcastIntent);
					} else {
						final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
								broadcastIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269556");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
	case CONTEXT_MENU_GROUP_STREAM:
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
				Intent downloadIntent;
				if (audioCacheService != null) {
					// Starts a download with no autoplay intent, directly or through a DOWNLOAD
					// intent with AUTOPLAY false.
					audioCacheService.download(selectedItem.uri);
				} else {
					downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
		}
		break;
	case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
		// Cancelling needs the bound cache service; without it nothing happens.
		if (playlist != null && audioCacheService != null) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				audioCacheService.cancelDownload(selectedItem.uri);
			}
		}
		break;
	case CONTEXT_MENU_GROUP_PLAY_CACHED:
	// Both entries go through playTrack; the activity does not choose between the cached and the
	// remote copy.
	case CONTEXT_MENU_GROUP_PLAY_REMOTE:
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269556");
		break;
	case CONTEXT_MENU_GROUP_PAUSE:
		// Acts only when the service is on this playlist and the index is playable; the pause
		// intent carries no index, so the service pauses its current track.
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isPlayable(index)) {
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, Audio269556.this, audioService.getClass());
			startService(pauseIntent);
		}
		break;
	case CONTEXT_MENU_GROUP_STOP:
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isPlayable(index)) {
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent stopIntent = new Intent(audioService.getStopAction(),
					null, Audio269556.this, audioService.getClass());
			startService(stopIntent);
		}
		break;
	case CONTEXT_MENU_GROUP_REWIND:
		// On this playlist the service seeks to 0 and the track's cache progress is reset;
		// otherwise only the cache progress is reset; the list is redrawn only when one of these
		// ran.
		boolean refreshList = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isPlayable(index)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setCacheProgress(playlist.getUri(index), 0);
				}
				refreshList = true;
			} else if (audioCacheService != null) {
				audioCacheService.setCacheProgress(playlist.getUri(index), 0);
				refreshList = true;
			}
			if (refreshList) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
		break;
	case CONTEXT_MENU_GROUP_DELETE_CACHE:
		// Deletes through the bound cache service, or with a DELETE intent that starts it.
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				Intent deleteIntent;
				if (audioCacheService != null) {
					audioCacheService.deleteCache(selectedItem.uri);
				} else {
					deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
				}
			}
		}
		break;
	case CONTEXT_MENU_GROUP_TRACK_INFO:
		// Remembers the item and shows the progress dialog; onPrepareDialog for that dialog starts
		// the actual fetch.
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				trackInfoItem = selectedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		break;
	default:
		return super.onContextItemSelected(item);
	}

	// Every handled group ends here, telling the framework the selection was consumed.
	return true;
}

/**
 * Called when the activity is first created.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	// findViewById right after super.onCreate needs the content view to be in place by then.
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio269556_activity_title);
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// The list's size does not depend on its content, which lets the RecyclerView skip full
	// relayouts on item changes.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// Reads the theme colour only once, while it still holds the -1 marker.
	if (themeColor == -1) {
		themeColor = ThemeHelper.getThemeColor(this);
	}

	// set if track info was showing or still being fetched
	boolean showingTrackInfo = false;

	// restore selected state
	if (savedInstanceState != null) {
		// The field keeps the saved dialog flag, while the local becomes true as well when a fetch
		// was still pending; the playlist age check below tests both.
		showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATUS_KEY);
		this.showingTrackInfo = showingTrackInfo;
		lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML_STATUS_KEY);
		// A restored item means a fetch was under way; the progress dialog being restored runs
		// onPrepareDialog again, which restarts it.
		trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATUS_KEY);
		if (trackInfoItem != null) {
			showingTrackInfo = true;
		}
		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
		trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
		trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
		trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
		trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);
		statusText = savedInstanceState.getString(STATUS_TEXT_STATUS_KEY);
		if (statusText != null) {
			// Puts the restored text back into the title view as well as the field.
			setStatusText(statusText);
		}
		refreshProgressActive = savedInstanceState.getBoolean(SHOW_PROGRESS_KEY);
		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATUS_KEY);
		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATUS_KEY);
	}

	// check for an incoming intent
	Intent intent = getIntent();
	if (intent != null) {
		// -1, the default, means no track was asked for.
		autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	
		autoPlayFirstTrack = false;

	// When the manager is already loading or expanding, no new request is made; its broadcast
	// delivers the result to the receiver.
	if (!Audio269556_PlaylistManager.isLoadingOrExpanding(this)) {

		// an expandable playlist is loaded through the playlist manager;
		// otherwise it's built right away from the array resources
		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269556_track_types, R.array.Audio269556_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;

			// accept a saved playlist up to a day old, unless track info is involved
			long playlistMaxAge = 86400000L;
			// 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or pending the
			// limit drops to 0.
			if (this.showingTrackInfo || showingTrackInfo) {
				playlistMaxAge = 0;
			}
			loadPlaylistWithMaxAge(playlistMaxAge);
		} else {
			// Built right here from the array resources, with the same id that expandPlaylist
			// uses.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.id = "Audio269556/playlist_3";
			Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio269556_track_files,
					R.array.Audio269556_track_titles,
					R.array.Audio269556_track_descriptions,
					R.array.Audio269556_track_types);
			tracksExpander.source = Playlist.PlaylistSource.MANUAL;
			tracksExpander.shuffleMode = getShuffleMode();
			tracksExpander.repeatMode = getRepeatMode();
			tracksExpander.className = getClass().getName();
			playlist = tracksExpander.build();
			updatePlaylistView();
		}
	} else {
		// a playlist operation is already running; the PlaylistManagerReceiver
		// picks up its result
		if (savedInstanceState == null) {
			// Only on a fresh start, where no saved flags exist; the chained assignment sets both
			// flags from one check.
			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269556_track_types, R.array.Audio269556_track_files);
		}
		// If the menu is not built yet, startRefreshAnimation records the request and the menu
		// starts it later.
		if (Audio269556_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
	}

	// make the volume controls control music, not ringtone volume
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Loads the banner into its layout slot.
	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	// A null display leaves startRotation at -1.
	if (display != null) {
		// remembered so onPause() can tell a rotation from leaving the activity
	    startRotation = display.getRotation();
	}

	}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;

	switch (id) {
	case DIALOG_TRACK_INFO:
		// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can read
		// its scroll position.
		trackInfoView = LayoutInflater.from(Audio269556.this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(Audio269556.this)
		.setTitle(R.string.track_info_dialog_title)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				// Clearing the flag stops the dialog from being restored after recreation.
				showingTrackInfo = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			}
		})
		.create();
		break;
	case DIALOG_GETTING_TRACK_INFO:
		ProgressDialog progressDialog = new ProgressDialog(Audio269556.this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		// Only acts while a task exists: it interrupts the task, forgets the item and removes the
		// dialog so the next showDialog builds a fresh one.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	// Pins the share action to the toolbar when it is enabled, and removes it otherwise.
	if (shareActionVisible) {
		final MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	// The refresh item is kept for the animation, and an animation that was asked for earlier
	// starts now.
	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshProgressActive)
		{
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
	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
public void onDestroy() {
	// stop playback unless the instance is being retained
	if (audioService != null) {
		// Stops playback only when the activity is finishing for good; a configuration change
		// leaves the service playing.
		if (!retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio269556.this, audioService.getClass());
				startService(intent);
			}
		}
	}
	// Interrupts any running lookup so it cannot post into this dead instance's dialogs.
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	trackInfoItem = null;
	audioService = null;
	super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	Playlist.ShuffleMode shuffleMode;

	switch (item.getItemId())
	{
	case R.id.shuffle_mode_on:
		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		handled = false;
		break;
	case R.id.shuffle_mode_off:
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		handled = false;
		break;
	case R.id.repeat_mode_all:
		// Menu choices set the mode without a toast; with no playlist the item falls to the
		// superclass.
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		} else {
			handled = false;
		}
		break;
	case R.id.repeat_mode_off:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
		} else {
			handled = false;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		} else {
			handled = false;
		}
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(),
					null, Audio269556.this, audioService.getClass());
			startService(intent);
		}
		break;
	// Prefers the service's now-playing text, adding the URI for a remote item, then the current
	// playlist item, then the theme name; for example now-playing "A" on a remote item gives the
	// listening_to text for "A", a space, then its URI.
	case R.id.share: {
		String message = "";
		if (audioService != null && audioService.isActive()) {
			String status = audioService.getNowPlayingText();
			// The placeholder no_track text is not shared as a title.
			if (status != null && status.length() > 0 &&
					!status.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, status);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += currentItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			message = getListeningToText(currentItem);
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(sendIntent);
		}
		break;
	case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		break;
	case R.id.refresh:
        // The scroll position is saved first, so updatePlaylistView can restore it when the
        // expanded list arrives.
        saveListScrollPosition();
        expandPlaylist();
    	getEventName();
    	getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Refresh", "Audio269556");
        break;
	default:
		handled = false;
		break;
	}
	// The superclass is asked only when no case here handled the item.
	return handled || super.onOptionsItemSelected(item);
}

@Override
public void onPause() {
	super.onPause();

	// stop playback unless the pause comes from a rotation
	if (audioService != null) {
		if (audioService.isPlaying()) {
		    boolean stop = false;
	        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        if (display != null) {
	        	int rotation = display.getRotation();
			    stop = startRotation == rotation;
	        }
		    if (stop) {
		    	Intent intent = new Intent(audioService.getStopAction(),
					null, Audio269556.this, audioService.getClass());
				startService(intent);
		    }
		}
	}
	// Saves the scroll position every time the activity leaves the foreground.
	saveListScrollPosition();
	// Reset here because onRetainCustomNonConfigurationInstance sets it again later, after onStop
	// and before onDestroy, only when the activity is being recreated.
	retainingInstance = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	switch (id) {
	case DIALOG_TRACK_INFO:
		// Each of the five sections below shows its heading, divider and text when the value is
		// non-empty, and hides all three otherwise.
		if (showingTrackInfo && trackInfoView != null) {

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.VISIBLE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.GONE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumLabel = trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.VISIBLE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.GONE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.VISIBLE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.GONE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.VISIBLE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.GONE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.VISIBLE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// Posted so it runs after layout, once the scroll view knows its content
					// height; scrolling earlier would be clamped to the top.
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null) {
						scrollview.post(new Runnable() { 
							@Override
						    public final void run() { 
						        scrollview.scrollTo(0, trackInfoScrollY);
						    } 
						});
					}
				}
			} else {
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.GONE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		break;
	case DIALOG_GETTING_TRACK_INFO:
		final AudioItem item = trackInfoItem;
		if (item != null) {
			// A live stream's info comes from its stream server, unless its URL matches
			// lastErrorHtml, in which case the dialog opens at once with an empty result.
			if (item.type.isLiveStream()) {
				// live streams get their info from the stream server, unless this
				// URL already failed
				String streamUrl = item.uri;
				if (differsFromLastBadUrl(streamUrl)) {
					trackInfoItem = item;
					// The listener is built with this activity and the item.
					Downloader.DownloadListener holder = new Audio269556TrackDownloadListener(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(holder);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {streamUrl});
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
			} else {
				trackInfoItem = item;
				// The callback clears the task and item first, then posts the dialog work through
				// handler so it runs on the handler's thread.
				TrackInfoCallback holder = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						trackInfoItem = null;
						trackInfoTask = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (trackInfo != null) {
										// Null tag values become empty strings, so onPrepareDialog
										// hides those rows; a null trackInfo empties every row.
										trackInfoTitle = trackInfo.title != null ? trackInfo.title : "";
										trackInfoAlbum = trackInfo.album != null ? trackInfo.album : "";
										trackInfoArtist = trackInfo.artist != null ? trackInfo.artist : "";
										trackInfoYear = trackInfo.year != null ? trackInfo.year : "";
										trackInfoDescription = trackInfo.comment != null ? trackInfo.comment : "";
										// The stream-status row is always hidden for tracks that
										// are not live streams.
										trackInfoShoutcast = "";
									} else {
										trackInfoTitle = "";
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
			       				}
							});
						}
					}
				};
				// Assets are opened by path; with folder "sounds" and uri "a.mp3" the path is
				// "sounds/a.mp3", and with no folder the uri is used as is.
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(holder);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
			       				}
							});
						}
					}
				} else {
					// Any other track is read from its uri by a stream task.
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(holder);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
			}
		} else {
			// With no item to look up, the dialog is dropped and the status line shows no_track.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String dialogText = getString(R.string.no_track);
						setStatusText(dialogText);
					}
				});
			}
		}
	break;
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
	if (repeatMenu != null) {
		SubMenu sub = repeatMenu.getSubMenu();
		if (sub != null) {
			// Checks the submenu entry for the current repeat mode; OFF and any other mode both
			// map to repeat_mode_off.
			Playlist.RepeatMode mode = getRepeatMode();
			int modeId = R.id.repeat_mode_off;
			switch (mode) {
			case ONE_TRACK:
				modeId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				modeId = R.id.repeat_mode_all;
				break;
			default:
				break;
			}
			MenuItem modeItem = sub.findItem(modeId);
			if (modeItem != null) {
				modeItem.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	case RINGTONE_REQUEST:
		// An empty grantResults array, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case NOTIFICATION_REQUEST:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case ALARM_REQUEST:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	// Cleared for every request code, including ones handled by the superclass.
	pendingPermissionRequest = -1;
	pendingPermissionTrack = -1;
}

@Override
protected void onRestart() {
	super.onRestart();
	// Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED loads a
	// saved playlist up to a day old, and any other status does nothing.
	if (playlistExpandable) {
		AdManager.refresh();
    	PlaylistStatus status = Audio269556_PlaylistManager.readStatus(this);
    	if (status == PlaylistStatus.EXPANDED) {
	        expandPlaylist();
    	} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistWithMaxAge(86400000L);
    	}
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

@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Marks a configuration change so onDestroy keeps playback running.
	retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle icicle) {
	super.onSaveInstanceState(icicle);

	// The item is written only while a lookup is pending; its absence restores as null.
	if (trackInfoItem != null) {
		icicle.putParcelable(GETTING_TRACK_INFO_STATUS_KEY, trackInfoItem);
	}
	icicle.putString(LAST_BAD_7_HTML_STATUS_KEY, lastErrorHtml);

	icicle.putBoolean(SHOWING_TRACK_INFO_STATUS_KEY, showingTrackInfo);
	// The scroll is read from the live view only while the dialog shows; otherwise the key is
	// absent and onCreate falls back to 0.
	if (showingTrackInfo && trackInfoView != null) {
		final View scrollview = trackInfoView.findViewById(R.id.scrollview);
		if (scrollview != null) {
			trackInfoScrollY = scrollview.getScrollY();
			icicle.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
		}
	}
	icicle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
	icicle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
	icicle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
	icicle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
	icicle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
	icicle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

	icicle.putBoolean(SHOW_PROGRESS_KEY, refreshProgressActive);
	icicle.putBoolean(NEED_REFRESH_ACTION_STATUS_KEY, needRefreshAction);
	icicle.putBoolean(PLAYLIST_IS_EXPANDABLE_STATUS_KEY, playlistExpandable);

	icicle.putString(STATUS_TEXT_STATUS_KEY, statusText);
}

@Override
public void onStart() {
	super.onStart();
	playbackType = PodcastPreferences.getPlayerType(this);
	// Binds once per start, with the START action and player type 1, to the service whose binder
	// onServiceConnected casts to AudioService.
	if (!serviceBound && !serviceBindRequested) {
		serviceBindRequested = true;
		Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
			null, Audio269556.this, SoundboardService.class);
		intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	}
	// the cache actions of the track context menu go through the bound cache service
	if (!cacheServiceBound) {
		// The cache actions in the track menu go through this bound service.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
	}

	// register the receiver for broadcasts from the audio service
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

	// register the receiver for broadcasts from the set ringtone service
	if (ringtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null) {
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
	}

	// register the receiver for broadcasts from the playlist manager
	if (playlistManagerReceiver == null) {
		IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
}

@Override
public void onStop() {
	super.onStop();

	// save the playlist when we stop
	if (playlistExpandable) {
    	if (!Audio269556_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
    	}
	}

	if (cacheUpdateTask != null) {
		cacheUpdateTask.cancel(true);
		cacheUpdateTask = null;
	}

	// Flags are cleared here because onServiceDisconnected is not called for an explicit unbind;
	// without this onStart would not bind again.
	if (serviceBound) {
		unbindService(audioServiceConnection);
		serviceBound = false;
		serviceBindRequested = false;
	}
	if (cacheServiceBound) {
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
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

	// These views are looked up again when next used, by setStatusText and the position handling.
	trackTitleView = null;
	this.seekBar = null;

	// Also clears refreshProgressActive, so the animation is not restarted by a menu rebuilt
	// later.
	stopRefreshAnimation();
}

@Override
protected void onToolbarSwatchReady(int color, int numPixels) {
	// -1 means no colour was found, so the previous toolbar colour is kept.
	if (color != -1) {
		toolbarColor = color;
	}
}

@Override
protected void onUserLeaveHint() {
	// Stops playback when the user leaves the activity, for example by going home, unless it is
	// being recreated.
	if (audioService != null) {
		if (!retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, Audio269556.this, audioService.getClass());
				startService(intent);
			}
		}
	}
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * Builds "title (artist, album, year)" from the parts present, adds the uri for remote items, and
 * uses the uri alone when there is no title; title T, album A and year Y with no artist give "T
 * (A, Y)".
 */
private String getListeningToText(AudioItem item) {
	String listeningTo = "";
	if (item != null) {
		String title = item.title;
		if (title != null && title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				listeningTo = title + " (";
				if (hasArtist) {
					listeningTo += artist;
					if (hasAlbum) {
						listeningTo += ", " + album;
					}
					if (hasYear) {
						listeningTo += ", " + year;
					}
				} else if (hasAlbum) {
					listeningTo += album;
					if (hasYear) {
						listeningTo += ", " + year;
					}
				} else if (hasYear) {
					listeningTo += year;
				}
				listeningTo += ")";
			} else {
				listeningTo = title;
			}
		    if (item.isRemote()) {
		    	if (listeningTo.length() > 0) {
		    		listeningTo += " ";
		    	}
		    	listeningTo += item.uri;
		    }
		} else {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				listeningTo = item.uri;
			}
		}
	}
	// The result is always wrapped in the listening_to string, even when the item was null.
	return getString(R.string.listening_to, listeningTo);
}

@Override
public final void onItemClick(int position) {
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (position < 0) {
		return;
	}
	playTrack(position);
	getEventName();
	getActivityTitleForAnalytics();
	Analytics.logEvent("Soundboard", "Play", "Audio269556");
}

@Override
public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
	// Builds nothing for an invalid index or a missing playlist.
	if (playlist != null && playlist.isValidIndex(selectedIndex)) {
		AudioItem trackItem = playlist.getItem(selectedIndex);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with phone service, the same check
		// startRingtoneService makes.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
		}
		// the cache actions, for a remote file the download cache can hold, by its cache state
		if (audioCacheService != null && trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
			// Cache entries depend on state: queued or downloading offers cancel, a local copy
			// offers play cached and delete, anything else offers download, stream and play
			// remote.
			CacheItem.CacheState cacheState = audioCacheService.getCacheItem(trackItem.uri).state;
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
			} else if (audioCacheService.hasLocalFile(trackItem.uri)) {
				menu.add(CONTEXT_MENU_GROUP_PLAY_CACHED, selectedIndex, 0, R.string.audio_context_menu_play_cached);
				menu.add(CONTEXT_MENU_GROUP_DELETE_CACHE, selectedIndex, 0, R.string.audio_context_menu_delete_cache);
			} else {
				menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, selectedIndex, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_GROUP_STREAM, selectedIndex, 0, R.string.audio_context_menu_stream);
				menu.add(CONTEXT_MENU_GROUP_PLAY_REMOTE, selectedIndex, 0, R.string.audio_context_menu_play_remote);
			}
		}
	}
}

/**
 * Asks for storage permission if needed, then sets the track as the sound
 * matching the request code.
 */
private void requestStoragePermissionThenSet(int requestCode, int selectedIndex) {
	// The pending fields are stored first, because the permission dialog and
	// onRequestPermissionsResult read them later.
	pendingPermissionRequest = requestCode;
	pendingPermissionTrack = selectedIndex;
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showMessageOKCancel(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio269556.this,
								new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
			return;
		}
		ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		return;
	}
	// With permission already granted the sound is set right away and the pending request is
	// cleared.
	switch (requestCode) {
	case RINGTONE_REQUEST:
		startRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
		break;
	case NOTIFICATION_REQUEST:
		startRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
		break;
	case ALARM_REQUEST:
		startRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM);
		break;
	default:
		break;
	}
	pendingPermissionRequest = -1;
	pendingPermissionTrack = -1;
}

/**
 * Asks the user to allow modifying system settings; the result arrives in
 * {@link #onActivityResult(int, int, Intent)}.
 */
private void requestWriteSettingsThenSet(int requestCode, int selectedIndex) {
	pendingPermissionRequest = requestCode;
	pendingPermissionTrack = selectedIndex;
	showMessageOKCancel(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The package URI opens this app's own page of the write-settings screen; the
				// result returns through onActivityResult.
				intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
				startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
				break;
			}
		}
	}, new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	});
}

private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
	// The same listener serves both buttons and tells them apart by the which argument; back or
	// tapping outside goes to the cancel listener.
	new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
}

private void startRingtoneService(int selectedIndex, int ringtoneType) {
	// Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
	// then phone service for the ringtone type; each failure shows its own toast.
	if (isExternalStorageMounted()) {
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio269556.this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					// disable ringtone for devices without a phone service
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder and the RingtoneManager
					// type to apply.
					Intent intent = new Intent(Audio269556.this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(Audio269556.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio269556.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(Audio269556.this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}

private String getRingtoneTypeName(int ringtoneType) {

	String name = null;
	// Only the three RingtoneManager types used by this activity are named; any other value throws
	// IllegalArgumentException.
	switch (ringtoneType) {
	case RingtoneManager.TYPE_RINGTONE:
		name = getString(R.string.ringtone); 
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		name = getString(R.string.notification_sound);
		break;
	case RingtoneManager.TYPE_ALARM:
		name = getString(R.string.alarm_sound);
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	return name;
}

private static String getEventName() {
	// Returns "soundboard_event".
	return "Soundboard".toLowerCase() + "_event";
}

/**
 * Asks the playlist manager to expand the playlist from the array resources.
 */
private void expandPlaylist() {
    // Seeds the manager's current playlist with an empty one carrying the id and current modes,
    // then sends the resource ids and file name; the manager expands, saves, and answers with
    // PLAYLIST_EXPANDED or ERROR.
    Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio269556_PlaylistManager.class);
    Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
    expanderBuilder.id = "Audio269556/playlist_3";
    expanderBuilder.source = Playlist.PlaylistSource.MANUAL;
    expanderBuilder.shuffleMode = getShuffleMode();
    expanderBuilder.repeatMode = getRepeatMode();
    expanderBuilder.className = getClass().getName();
    Audio269556_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269556_track_files);
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269556_track_titles);
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269556_track_descriptions);
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269556_track_types);
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269556_playlist.json");
	serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(serviceIntent);
	startRefreshAnimation();
}

private void loadPlaylistWithMaxAge(long maxAge) {
	// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	// expand instead.
	Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.action.LOAD",
		null, Audio269556.this, Audio269556_PlaylistManager.class);
	serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269556_playlist.json");
	serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(serviceIntent);
}

private void updatePlaylistView() {
	// Nothing happens before onCreate has found the list.
	if (recyclerView == null) {
		return;
	}
	if (recyclerView.getAdapter() == null) {
        // The first call creates the adapter with this activity in all three listener roles; later
        // calls only swap its playlist.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio269556));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}
	restoreListScrollPosition();
	// Autoplay starts only when the service is stopped, or paused on a different playlist, so it
	// never replaces what is playing from this list; the index is reset once a service is present,
	// whether or not it played.
	if (playlist != null && audioService != null) {
		if (autoPlayTrackIndex >= 0) {
			boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoPlayFirstTrack) {
			boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
				playTrack(0);
			}
		} else {
			// don't reset the autoplay flag
			return;
		}
		autoPlayFirstTrack = false;
	}
}

private Playlist.RepeatMode getRepeatMode() {
	// loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
	// fallbacks apply only when no preferences object is returned.
	Playlist.RepeatMode repeatMode = loadRepeatMode();
	if (repeatMode == null) {
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			repeatMode = audioService.getRepeatMode();
		} else {
			repeatMode = Playlist.RepeatMode.OFF;
		}
	}
	return repeatMode;
}

private void setRepeatMode(Playlist.RepeatMode mode, String message) {
	// The mode goes to the service, the playlist and shared preferences, so getRepeatMode reads it
	// back after a restart.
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
			// commit writes synchronously on the calling thread.
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}

private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	if (shuffleMode == null) {
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return shuffleMode;
}

private Playlist.RepeatMode loadRepeatMode() {
	SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
	// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	return prefs == null ? null : Playlist.RepeatMode.valueOf(
		prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
	);
}

@SuppressWarnings("deprecation")
private void restoreListScrollPosition() {
	// getPreferences uses this activity's own private preferences file, with "listIndex" as the
	// key.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		int scrollPosition = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(scrollPosition);
		}
	}
}

@SuppressWarnings("deprecation")
private void saveListScrollPosition() {
	if (layoutManager != null) {
		// The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
		int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentListIndex == RecyclerView.NO_POSITION) {
			currentListIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentListIndex);
				editor.commit();
			}
		}
	}
}

/**
 * Returns <code>true</code> if the audio service is playing the current playlist.
 */
private boolean isPlaylistPlaying() {
	// Compares playlists with isSamePlaylist, so a separate instance of the same playlist also
	// counts as playing.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

private boolean canWriteSettings() {
	// Below API 23 there is no runtime check for writing settings, so it counts as allowed.
	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
}

private boolean hasPhoneService() {
   TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
   // A missing telephony service is treated as phone service present.
   return telephonyManager == null ? true :
		   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

private void startRefreshAnimation() {
	// With a menu item the action view expands at once; otherwise the request is recorded for
	// onCreateOptionsMenu.
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		refreshProgressActive = false;
	} else {
		// start once the menu item exists
		refreshProgressActive = true;
	}
}

private void stopRefreshAnimation() {
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	refreshProgressActive = false;
}

/**
 * Asks the playlist manager to save the current playlist.
 */
private void savePlaylist() {
    Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.action.SAVE",
            null, Audio269556.this, Audio269556_PlaylistManager.class);
    serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269556_playlist.json");
    // The playlist reaches the manager through its static setter before the SAVE intent is sent.
    Audio269556_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
}

/**
 * Hands a newly loaded playlist to the audio service, keeping the track the
 * service is on where it can be found in the new playlist.
 * @param newPlaylist the new version of the playlist.
 */
private void syncPlaylistChanges(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();

			// When the service holds the activity's own playlist object its index is kept as it
			// is; otherwise the new playlist must be the same playlist, or the service is left
			// untouched.
			if (servicePlaylist != playlist) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// if the index no longer points to the service's track, look the track up
				// in the new playlist
				if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						index = newPlaylist.indexOf(serviceItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(serviceItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// An index of -1 or out of range leaves the new playlist's own current index.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Records the service's playback state whichever branch ran, so the new playlist knows
			// whether the service is playing, paused or stopped.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Also reached when the service had no playlist, which then simply receives the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 1;
	}
}

/**
 * False when the cache service is unbound or the name is empty; otherwise the name is resolved
 * through the service's getLocalPath.
 */
static boolean cacheFileExists(Audio269556 activity, String filename) {
	return activity.audioCacheService != null && filename != null && filename.length() > 0
			&& new File(activity.audioCacheService.getLocalPath(filename)).exists();
}

/**
 * Runs off the main thread to bring cache records in line with the files on disk and with playback
 * state, returning whether any record changed; onPostExecute then redraws the list.
 */
final class CacheUpdateTask extends AsyncTask {

	Audio269556 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		Playlist activityPlaylist = activity.playlist;
		boolean changes = false;
		if (activityPlaylist != null && activity.audioCacheService != null) {
			// Both cache preferences are read once per run.
			boolean cacheEnabled = CachePreferences.isCacheEnabled();
			boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, playingItem is empty, so no row counts
				// as the same track.
				AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				changes = false;
				// The loop checks for cancellation on every item and stops early when cancelled.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						boolean sameTrack = item.isSameAs(playingItem);
						if (activity.audioCacheService.isInCache(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// A record flagged downloaded is unflagged when caching is off or its
							// file is gone.
							if (cacheItem.downloaded) {
								// pinned, but the file is gone
								if (!(cacheEnabled && cacheFileExists(activity, cacheItem.fileName))) {
									activity.audioCacheService.markDownloaded(key, false);
									changes = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && cacheFileExists(activity, cacheItem.fileName)) {
									activity.audioCacheService.markDownloaded(key, true);
								} else {
									activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
							// Read from the record fetched above, so it still holds the state from
							// before the updates just made.
							CacheItem.CacheState state = cacheItem.state;
							if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !sameTrack)) {
								// marked as playing, but it isn't
								activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
						// The service's own track is set to STREAMING, PLAYING or PAUSED; a
						// stopped service leaves it unchanged.
						if (isPlaying && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PAUSED);
							}
							changes = true;
						}
					}
				}
			} else {
				// With no audio service only file presence is reconciled; playback states are left
				// alone.
				int size = activity.playlist.size();
				changes = false;
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						if (activity.audioCacheService.isInCache(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.downloaded) {
								if (cacheEnabled && cacheFileExists(activity, cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.markDownloaded(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && cacheFileExists(activity, cacheItem.fileName)) {
									activity.audioCacheService.markDownloaded(key, true);
								} else {
									activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
								}
							}
							changes = true;
						}
					}
				}
			}
		} else if (activity.playlist != null) {
			AudioCacheService service = activity.audioCacheService;
		}
		return changes;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object param) {
		// The boxed result of doInBackground; the list redraws only when the task was not
		// cancelled and something changed.
		Boolean changes = (Boolean) param;
		if (!isCancelled() && changes && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}

void showTrackInfo(final AudioItem item, final DownloadResult result) {
    // The task references are dropped at once, so a save before the posted work runs does not
    // restart the lookup.
    trackInfoTask = null;
    trackInfoItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast;
				// An empty result shows the item title alone and hides the stream-status row.
				if (result == null || result == DownloadResult.empty()) {
					trackInfoTitle = item.title;
					shoutcast = "";
				} else {
	            	String line = System.getProperty("line.separator");
	            	// A song title from the stream is placed after the item title, separated by a
	            	// blank line.
	            	if (result.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + line + line +
								result.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// Five lines built from the result; a non-zero status reads as online, zero as
					// offline.
					shoutcast = 
				    	getString(result.status != 0 ? R.string.metadata_status_online :
				    		R.string.metadata_status_offline)
					    	  + line +
							getString(R.string.metadata_current_listeners,
				    				result.currentListeners, result.uniqueListeners) +
				    			line +
						getString(R.string.metadata_peak_listeners, result.peakListeners) +
							line +
						getString(R.string.metadata_max_listeners, result.maxListeners) +
							line +
						getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Artist, album and year are cleared, and the description comes from the item
				// itself.
				trackInfoDescription = item.description;
		    	trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				differsFromLastBadUrl(item.uri);
			}
		});
	}
}

/**
 * Returns <code>true</code> if the URL is set and isn't the one that last failed.
 */
private boolean differsFromLastBadUrl(String url) {
	// A null URL gives false; with lastErrorHtml null, any non-null URL gives true.
	return url != null && !url.equals(lastErrorHtml);
}

/**
 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
 */
void finishTrackInfoLoad() {
	trackInfoTask = null;
	trackInfoItem = null;
}

/**
 * Drops the built track-info dialog, so the next showDialog builds its views from the current
 * fields.
 */
void refreshTrackInfoViews() {
	removeDialog(DIALOG_TRACK_INFO);
}

/**
 * Makes the track-info dialog open at its top.
 */
void prepareTrackInfoDialog() {
	trackInfoScrollY = 0;
}

private void setCurrentTimeText(String text) {
	// The view is looked up when needed, because onStop clears the field.
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}

private void setStatusText(String statusText) {
	// The field is updated first, so the text is saved for recreation even when the view cannot be
	// found.
	this.statusText = statusText;
	if (trackTitleView == null) {
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(statusText);
	}
}

private void playTrack(int trackIndex) {

	if (playlist != null) {
		// The index is set before the item is read, and the adapter is asked for the item at that
		// index.
		playlist.setCurrentIndex(trackIndex);
	}
	
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
	// Without a service only the local index changes and nothing plays.
	if (audioItem != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 1;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio269556.this, audioService.getClass());
		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);

		// Cleared so the next setStatusText looks the view up again.
		trackTitleView = null;
	
		// Binds with the play intent when no connection exists yet, so onServiceConnected can pick
		// up the running service.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
}

}
