/*
 * Shows one fixed playlist of audio tracks in a list and lets the user play them, move through
 * them and change repeat mode, while a bound playback service does the actual playing. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by a
 * separate playlist manager service. That service reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into the shared playlist field, the list adapter and the service's
 * playlist. onStart binds the player and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the two must stay paired. Long-press menus route tracks to a ringtone service
 * after a two-step permission check, to cache download and delete actions, and to a track-info
 * lookup whose progress and result dialogs survive rotation through saved instance state.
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
 * The adapter reports row taps through onItemClick and row long-presses through
 * onCreateItemContextMenu, so the activity passes itself as both listeners when setupAdapter
 * builds the PlaylistAdapter.
 */
public class Audio454022 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// accent color of the current theme
	int accentColor = -1;
	// references to activity components
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to store and reapply the first fully
	 * visible row between visits.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
	 * removed; startRefreshProgress then falls back to the refreshProgressActive flag.
	 */
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	// services and receivers for several asynchronous operations
	private AudioService audioService;
	/**
	 * serviceBindRequested is set before bindService is called and serviceBound when the
	 * connection arrives; checking both in onStart stops a second bind while the first is pending,
	 * and onStop clears both so the next start binds again.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Assigned only in cacheConnection's onServiceConnected; while it is null, the download and
	 * delete actions start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Each receiver reference is non-null only between onStart and onStop, which lets onStart
	 * register each one exactly once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// The LocalBroadcastManager is used to send and receive local broadcasts.
	private LocalBroadcastManager localBroadcastManager;
	// information that doesn't persist through rotation, etc.
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from a notification; whichever of setupAdapter
	 * and the player connection first has both a playlist and a service plays track 0 and clears
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Compared with an item's uri by differsFromLastHtml and carried across recreation through the
	 * saved instance state; it is volatile so a value written on another thread is visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	// check permission to save file
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	// current track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view; onSaveInstanceState reads it from the
	 * live view and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Cleared by the dialog's OK button and cancel listener; while true, onCreate passes 0 as the
	 * playlist max age instead of one day.
	 */
	boolean showingTrackInfo;
	// View used by dialog is maintained as a reference so it can be scrolled.
	private View trackInfoView;
	// menu item and dialog
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose information is being fetched. TRACK_INFO sets it before showDialog and
	 * onPrepareDialog starts the lookup from it; it is saved in the instance state, and a restored
	 * non-null value makes onCreate treat track info as being restored.
	 */
	AudioItem gettingTrackItem;
	private PlaylistHolder playlistLoader;
	private CacheSyncTask cacheTask;
	// playlist that maintains saved track info, selected media player
	private String statusText;
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * True when the resource arrays need the playlist manager to expand them; it controls the
	 * refresh menu item, saving in onStop and the reload checks in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a refresh-progress request made before the menu item existed; onCreateOptionsMenu
	 * replays it, and the flag is saved across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	private Toast toast = null; // General purpose toast to be updated as needed
	private int backgroundColor = -536870913;
	private int foregroundColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady whenever the reported background is not -1.
	 */
	private int toolbarColor;
	// Analytics constants
	private static final String ANALYTICS_ACTIVITY_TYPE = "Soundboard";
	@Override
	protected String getActivityTypeForAnalytics() {return ANALYTICS_ACTIVITY_TYPE;}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio454022_activity_title); }
	// Parent activity names for back navigation
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	// Analytics event name
	private static String soundboardEventName() {return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";}
	// Booleans indicating whether optional menu items are present in context menu.
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	private boolean showShareAction = false;
	// context menu groups 1-9 device functions
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	// context menu groups 11-19 represent cache options
	private static final int DOWNLOAD = 11;
	private static final int BACKGROUND_DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_STREAM = 14;
	private static final int PLAY_DOWNLOADED_FILE = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int DELETE_LOCAL_FILES = 19;
	// view/dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// request code for the system write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private boolean timeVisible = false; // blinks current time when repeating a single track
	// Handler used to post work to the UI thread
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the time view and then flips timeVisible, so successive ticks
	 * alternate; the time view therefore blinks only while the timer keeps calling this runnable.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		public void run() {

			if (currentTimeView != null) {
				// Set visibility to the state in this timer step
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				// Toggle the state for next time
				timeVisible = !timeVisible;
			}
		}
	});
	// Display rotation recorded when the activity was created
	private int initialRotation = -1;
	// Index of track to play automatically
	private int autoPlayTrackIndex = -1;
	// Checks whether the parent activity can be reached
	private static ParentChecker parentChecker;
	private static boolean enabled = true;

	static {
		// One checker is created when the class loads and shared by every instance, through
		// isParentReachable.
		parentChecker = new ParentChecker();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						// Falls back to index 0 when there is no playlist, so the service starts
						// at the top of whatever list it already holds.
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						// play audio file
						startService(intent);
						Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio454022");
					}
					return;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return;
				case R.id.prev:
					// When the service plays this list, the service moves the track itself;
					// otherwise only the local selection changes and notifyDataSetChanged repaints
					// the highlighted row.
					if (isPlayingThisPlaylist()) {
						// Do normal previous action
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Select previous track but don't play it yet
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Just select the next track, don't play it yet
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = currentShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = currentRepeatMode();
					// Example: a saved mode of ONE_TRACK becomes ALL_TRACKS, and setRepeatMode
					// applies it to the service and the playlist, stores it in preferences and
					// shows the matching toast.
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
					}
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Looks the view up lazily because onStop and playTrack null the reference; statusText is kept
	 * even when the view cannot be found, so it can be saved and shown later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio454022_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The theme color is looked up only while accentColor still holds its -1 default.
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restore track info state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// -1 means no track was requested; setupAdapter or the player connection plays a
			// requested index and then resets it to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a launch with no saved state and no fromNotification extra sets
		// autoPlayPending, so track 0 plays once both playlist and service are ready; reopening
		// from the notification does not.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, either ask it for the saved list, or build the list here from
		// the four resource arrays; when it is busy, its broadcast will deliver the list later.
		if (!Audio454022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio454022_track_types,
					R.array.Audio454022_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 86400000 ms (one day) normally, and 0 while the track-info
				// dialog is showing or being restored.
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The id given here is the same one expandPlaylist uses, so both ways of building
				// the list yield the same playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio454022/playlist_69";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio454022_track_files,
						R.array.Audio454022_track_titles, R.array.Audio454022_track_descriptions,
						R.array.Audio454022_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = currentShuffleMode();
				loaded.repeatMode = currentRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				setupAdapter();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation they were already restored
			// from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio454022_track_types, R.array.Audio454022_track_files);
			}
			// No menu exists yet at this point, so this call only sets refreshProgressActive for
			// onCreateOptionsMenu to replay.
			if (Audio454022_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The creation-time rotation lets onPause tell a rotation from the user leaving the
		// screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// In any case, reset pending permissions request
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * Stores the pending request first, because the OK button leads to the system settings screen
	 * and the answer returns in onActivityResult, which needs both values to continue.
	 */
	private void checkWriteSettingsPermission(int type, int itemId) {
		pendingPermissionType = type;
		pendingItemId = itemId;
		String descr = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask again for WRITE_SETTINGS permission
						openAndroidPermissionsMenu();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Do nothing. User canceled the request.
						pendingPermissionType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Do nothing. User canceled the request.
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		};
		// Back or an outside tap goes to the cancel listener rather than to the button listener,
		// so both listeners clear the pending pair.
		showConfirmDialog(descr, listener, cancelListener);
	}

	private void showConfirmDialog(String descr, DialogInterface.OnClickListener listener
			, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder
				builder = new AlertDialog.Builder(this)
				.setMessage(descr)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog d = builder.create();
		d.show();
	}

	// Start system settings permissions dialog.
	private void openAndroidPermissionsMenu() {
		// The package URI opens the write-settings page for this app rather than the general list.
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
		startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingItemId != -1) {
						checkStoragePermission(pendingPermissionType, pendingItemId);
					}
				} else {
					// Reset pending variables.
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Before checking WRITE_EXTERNAL_STORAGE permission, check for WRITE_SETTINGS permission!
	private void checkStoragePermission(int type, int itemId) {
		pendingPermissionType = type;
		pendingItemId = itemId;
		// Check WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission not granted yet; check whether we should show a request rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a confirmation dialog for why we need external storage permission.
				String descr = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask again for write external storage permission
								ActivityCompat.requestPermissions(Audio454022.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do nothing. User canceled the request.
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Do nothing. User canceled the request.
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(descr, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already granted; call the appropriate method
			switch (type) {
				case RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Below API 23 the write-settings check is not made and access is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	// Ask the SetRingtoneService to install the selected track as ringtone, notification or alarm sound.
	private void setAsRingtone(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// describeRingtoneType throws for any type other than the three ringtone constants, and
		// only those three reach this method from the permission callbacks.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the manager to load the saved JSON file subject to the given maximum age; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes the
	 * receiver expand the list instead.
	 */
	private void loadPlaylistIfStale(long millisecs) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.LOAD", null, this,
				Audio454022_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454022_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(intent);
	}

	// Show dialog with information about current track.
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Check for online stream
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String description = result.getSongTitle();
						// Example: item title "Intro" with song title "Live" gives "Intro", a
						// blank line, then "Live"; an empty song title leaves just "Intro".
						trackInfoTitle = (description.length() > 0) ? item.title + lineSeparator + lineSeparator
								+ result.getSongTitle() : item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// Status of the online source
						StringBuilder sb = new StringBuilder();
						// Any non-zero status counts as online. The block then lists current and
						// maximum listeners, peak listeners, maximum listeners and bitrate, one
						// per line.
						int onlineStringId = (result.status != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline;
						sb.append(getString(onlineStringId)).append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
								result.maxListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
								.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						// Use item info available so far
						trackInfoTitle = item.title;
						// Clear stream-specific info
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}
					// The dialog opens at its top; onSaveInstanceState later records how far the
					// user scrolled.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when html is non-null and differs from lastBadHtml; a null html gives false, and a
	 * null lastBadHtml with any non-null html gives true.
	 */
	private boolean differsFromLastHtml(String html) {
		boolean result = false;
		// Compare with last saved HTML source
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
	void finishTrackInfoLoad() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** Makes the track-info dialog open at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder
						builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				AlertDialog dlg = builder.create();
				result = dlg;
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the running lookup and forgets its
				// item, so no result dialog follows and nothing is restored later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					// Artist tag
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					// Album tag
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						// No album tag; hide album header section
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					// Year tag
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						// No year tag; hide year header section
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					// Shoutcast metadata
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						// No Shoutcast metadata; hide shoutcast header section
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// Description/comment tag
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scroll view to last known location
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (gettingTrackItem != null) {
					final AudioItem item = gettingTrackItem;
					// Live streams get a stream-status lookup unless their uri equals lastBadHtml,
					// in which case the dialog is shown straight away with the empty result.
					if (item.type.isLiveStream()) {
						// Check for online stream
						boolean isOnlineStream = differsFromLastHtml(item.uri);
						if (isOnlineStream) {
							gettingTrackItem = item;
							final Downloader.DownloadListener callback = new Audio454022TrackDownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// No description data
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						gettingTrackItem = item;
						// Determine whether there might be some metadata to display for this track
						final TrackInfoCallback callback = new Audio454022TrackInfoLoadedCallback(this, item);
						// Assets are read through an asset file descriptor; other items are
						// fetched by uri with StreamTrackInfoTask.
						if (item.isAsset()) {
							// Attempt to display audio recording metadata
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							trackInfoTask = task;
							try {
								// Position specifies file path of audio asset
								String assetPath = item.uri;
								// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a
								// null or empty folder leaves the uri as it is.
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								task.execute(fd);
							} catch (IOException ioe) {
								// On failure the lookup state is cleared and an error dialog
								// replaces the progress dialog, posted to the handler.
								ioe.printStackTrace();
								// Cancel asynchronous task
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											// Update user about error condition
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											AlertDialog alertDialog = new AlertDialog.Builder(Audio454022.this).create();
											alertDialog.setTitle(R.string.could_not_access_file_title);
											String msg = getString(R.string.could_not_access_file_msg, item.uri);
											alertDialog.setMessage(msg);
											DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											};
											alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, Audio454022.this
													.getString(android.R.string.ok), listener);
											// Present the dialog (non-modal)
											alertDialog.show();
										}
									});
								}
							}
						} else {
							// Attempt to display metadata
							StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Reached when the progress dialog is shown with no item, such as after
					// recreation without a saved lookup item; the user gets a generic error
					// instead of an endless spinner.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								// Update user about error condition
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								AlertDialog alertDialog = new AlertDialog.Builder(Audio454022.this).create();
								alertDialog.setTitle(R.string.unknown_error_title);
								String msg = getString(R.string.unknown_error_msg);
								alertDialog.setMessage(msg);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								};
								alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, Audio454022.this.
										getString(android.R.string.ok), listener);
								// Present the dialog (non-modal)
								alertDialog.show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop playback unless the display rotation has changed
		if (audioService != null && audioService.isPlaying()) {
			Display rotationCheck = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (rotationCheck != null) {
				int rotation = rotationCheck.getRotation();
				if (initialRotation == rotation) {
					// Stop playback if we've ended up in the same rotation
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
		}
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio454022_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Check for updated list
				final long oneDayMillisecs = 86400000L;
				loadPlaylistIfStale(oneDayMillisecs);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset player mode
		playerMode = PodcastPreferences.getPlayerType(this);
		// Connect to service so we can track playback status
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register broadcast receiver for AudioService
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
		// Register broadcast receiver for RingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Register broadcast receiver for PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	// Inflate the activity's options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Display a progress action widget for refresh operation?
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Check the menu item of the current repeat mode
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		switch (itemId) {
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					switch (itemId) {
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
					}
					setRepeatMode(repeatMode, null);
					handled = true;

				}
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", "Audio454022");
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text is chosen in order: the service's now-playing text plus the uri of a
				// remote current item, then a label for the playlist's current selection, and
				// finally a default built from the theme name.
				String statusInfo = "";

				// Add status information to current playback intent, if available
				if (audioService != null && audioService.isActive()) {
					// Use more detail when available
					String trackInfo = audioService.getNowPlayingText();
					// The placeholder no_track string is excluded so the share text never says the
					// user is listening to "no track".
					if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
						statusInfo = getString(R.string.listening_to, trackInfo);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						// Include file path as well
						if (statusInfo.length() > 0) {
							statusInfo += " ";
						}
						statusInfo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use current list selection in playlist if available
					statusInfo = buildTrackLabel(playlist.getCurrentItem());
				}
				if (statusInfo.length() == 0) {
					// Use default
					statusInfo = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusInfo);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;

		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		if (itemId != -1) {
			switch (groupId) {
				case RINGTONE:
					if (showRingtoneOption) {
						// Ringtone, notification and alarm all check write-settings access first
						// and only then storage permission, both continuing asynchronously through
						// the pending pair.
						boolean granted = canWriteSettings();
						if (granted) {
							checkStoragePermission(RINGTONE, itemId);
						} else {
							checkWriteSettingsPermission(RINGTONE, itemId);
						}
					}
					break;
				case NOTIFICATION:
					if (showNotificationOption) {
						boolean granted = canWriteSettings();
						if (granted) {
							checkStoragePermission(NOTIFICATION, itemId);
						} else {
							checkWriteSettingsPermission(NOTIFICATION, itemId);
						}
					}
					break;
				case ALARM:
					if (showAlarmOption) {
						boolean granted = canWriteSettings();
						if (granted) {
							checkStoragePermission(ALARM, itemId);
						} else {
							checkWriteSettingsPermission(ALARM, itemId);
						}
					}
					break;
				case SHARE:
					if (showShareOption) {
						intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String intentTitle = buildTrackLabel(selectedItem);
								if (intentTitle.length() == 0) {
									// Use default
									intentTitle = getString(R.string.listening_to,
											ThemeHelper.getThemeName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case DOWNLOAD:
					// Only cacheable, non-live items are downloaded. The service receives a
					// PendingIntent that plays this index in this playlist when the download
					// finishes; inside it is a second PendingIntent that reloads the saved
					// playlist file.
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);
						// Only download if uri is suitable
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator;
							// intents that differ only in extras would otherwise resolve to the
							// same PendingIntent and replace one another.
							int nextRequestCode = IdGenerator.nextId();
							final Playlist ownerPlaylist = playlist;
							final String trackTitle = playlistItem.title;
							// Create default intent to play the correct track after downloading
							Intent defaultIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
									AudioService.class);
							defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
							defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (ownerPlaylist != null) {
								defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", ownerPlaylist.id);
							}
							defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
									Audio454022_PlaylistManager.getPackagePrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
							}
							// Create playlist reload intent
							Intent loadIntent = Audio454022_PlaylistManager.createLoadIntent(this
									, "Audio454022_playlist.json");
							int loadRequestCode = IdGenerator.nextId();
							PendingIntent loadPendingIntent = PendingIntent.getService(this
									, loadRequestCode, loadIntent, 0);
							defaultIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							// Create the actual pending intent we need to pass to the CacheService
							PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode,
									defaultIntent, 0);
							if (pendingIntent != null) {
								// Let CacheService play track when the download completes
								boolean playAfterLoading = true;
								if (audioCacheService != null) {
									audioCacheService.startDownload(playlistItem.uri, false, playAfterLoading,
											pendingIntent);
								} else {
									intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null
											, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", playAfterLoading);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio454022");
							} else {
								String msg = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case BACKGROUND_DOWNLOAD:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);
						// Only download if uri is suitable
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							// Same suitability checks as DOWNLOAD, but the download is queued
							// without autoplay.
							if (audioCacheService != null) {
								audioCacheService.download(playlistItem.uri);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null
										, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case PLAY_STREAM:
				case PLAY_DOWNLOADED_FILE:
					playTrack(itemId);
					Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio454022");
					break;
				case PAUSE:
					// Pause, stop and reset act only when the service holds this same playlist and
					// the index is playable, so a long-press on one list cannot pause playback of
					// another.
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameList && playlist.isPlayable(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case STOP:
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameList && playlist.isPlayable(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case RESET:
					if (audioService != null && playlist != null) {
						boolean innerHandled = false;
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						// On the playing list, reset seeks the player to 0 and clears the cached
						// progress; on another list only the cached progress is cleared. The rows
						// refresh only when one of these happened.
						if (sameList && playlist.isPlayable(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							// Seek player to the beginning of the file
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							}
							innerHandled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							innerHandled = true;
						}
						if (innerHandled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case DELETE_LOCAL_FILES:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null
										, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case TRACK_INFO:
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the actual lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Track info is fetched when the progress dialog is prepared
							gettingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0){
			return;
		}
		playTrack(position);
		Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio454022");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption) {
				if (hasTelephony()) {
					contextMenu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationOption) {
				contextMenu.add(NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Checks that the locally stored file of a cache entry exists.
	private boolean localFileExists(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getLocalPath(localPath)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and, when a player is bound, with the player's
	 * state, returning a Boolean that says whether any record changed. Its activity field must be
	 * set before execute, since every access goes through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio454022 activity;
		@Override
		protected Object doInBackground(Object... values) {
			boolean dataSetChanged = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				// Returns a Boolean so onPostExecute can cast the result the same way on this
				// early exit.
				return false;
			}
			boolean cacheEnabled = CachePreferences.isCacheEnabled();
			boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (sameList) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					// Check playlist and cache statuses
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					boolean isCurrentTrack = item.isSameAs(currentItem);
					if (activity.audioCacheService.isInCache(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						// A record marked downloaded is unmarked when caching is disabled or its
						// local file is gone.
						if (cacheItem.downloaded) {
							// Double-check the existence of locally-stored track
							if (!(cacheEnabled && activity.localFileExists(cacheItem.fileName))) {
								activity.audioCacheService.markDownloaded(uri, false);
								dataSetChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Double-check the existence of locally-stored cached track
							if (cacheEnabled && activity.localFileExists(cacheItem.fileName)) {
								activity.audioCacheService.markDownloaded(uri, true);
							} else {
								// File has been deleted; restore record to unplayed state
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
							}
							dataSetChanged = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Kickstart download?
						if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// Return to STOPPED state if we are no longer playing this track
							if (!sameList || !isCurrentTrack) {
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
								dataSetChanged = true;
							}
						}
					}
					// Check current state of selected player if applicable
					if (sameList && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							// Mark as currently playing
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
							}
							dataSetChanged = true;
						} else if (activity.audioService.isPaused()) {
							// Mark as paused
							activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
							dataSetChanged = true;
						}
					}
				}
			} else {
				// With no player bound, only the file checks run, because there is no playback
				// state to compare against.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					// Check playlist and cache statuses
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					// Check whether track is listed in cache
					if (activity.audioCacheService.isInCache(uri)) {
						// Make sure record matches the current device state (e.g. local file deleted)
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							if (!(cacheEnabled && activity.localFileExists(cacheItem.fileName))) {
								activity.audioCacheService.markDownloaded(uri, false);
								dataSetChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Double-check the existence of locally-stored cached track
							if (cacheEnabled && activity.localFileExists(cacheItem.fileName)) {
								activity.audioCacheService.markDownloaded(uri, true);
							} else {
								// File has been deleted; restore record to unplayed state
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
							}
							dataSetChanged = true;
						}
					}
				}
			}
			return dataSetChanged;
		}

		// Update list to render any status changes found.
		@Override
		protected void onPostExecute(Object result) {
			// The list is repainted only when a record changed and the task was not cancelled in
			// the meantime.
			boolean isUpdateNeeded = (Boolean) result;
			if (!isCancelled() && isUpdateNeeded) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// If Playlist Manager is currently saving or expanding playlist, leave it alone
			if (!Audio454022_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Stop background cache tasks
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Disconnect from AudioService
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unregister AudioService receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister RingtoneService receiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister PlaylistManager receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Release references to activity components
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Stop playback unless retaining instance
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// If user has launched a different app, stop playback
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the instance is retained so playback isn't stopped
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material");}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onResume() {
		super.onResume();
	}

	// Save position of list
	private void saveListPosition() {
		if (layoutManager != null) {
			// Save index of first completely visible view on top of the list
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist when present, and always stores its name
	 * where savedRepeatMode reads it back. The single toast is reused, so fast repeated taps
	 * replace the message instead of queuing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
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

	/**
	 * True when a service is bound and holds this same playlist, whether or not it is currently
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Test for telephone to add ringtone option to long-click context menu
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// If the device has any telephony hardware, show ringtone option
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for anything else.
	 */
	private String describeRingtoneType(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or missing storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}

	/**
	 * Hands the manager an empty playlist carrying this list's id, source and modes through the
	 * static setLoadedPlaylist before starting it, together with the four resource-array ids, and
	 * asks it to save after expanding. The local playlist shadows the field, which stays unchanged
	 * until PLAYLIST_EXPANDED delivers the built list.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio454022_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio454022/playlist_69";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = getClass().getName();
		final Playlist playlist = expander.build();
		Audio454022_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio454022_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio454022_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio454022_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio454022_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454022_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	// Save expanded playlist to external file as background process.
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.action.SAVE", null, this,
				Audio454022_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454022_playlist.json");
		Audio454022_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Selects the index in the playlist, fetches the item through the adapter and, when both item
	 * and service exist, starts playback at that index. The title view reference is dropped so it
	 * is found again, and an unbound service is bound with the same play intent.
	 */
	private void playTrack(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemId) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a remote item also gets
	 * " " and its uri appended, and an item without a title uses its uri alone. The text is then
	 * wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem playlistItem) {
		String trackInfo = "";
		if (playlistItem != null) {
			String trackTitle = playlistItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Use more detail when available
				String artistTag = playlistItem.artist;
				String albumTag = playlistItem.album;
				String yearTag = playlistItem.year;
				boolean hasArtist = artistTag != null && artistTag.length() > 0;
				boolean hasAlbum = albumTag != null && albumTag.length() > 0;
				boolean hasYear = yearTag != null && yearTag.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += trackTitle + " (";
					if (hasArtist) {
						trackInfo += artistTag;
						if (hasAlbum) {
							trackInfo += ", " + albumTag;
						}
						if (hasYear) {
							trackInfo += ", " + yearTag;
						}
					} else if (hasAlbum) {
						trackInfo += albumTag;
						if (hasYear) {
							trackInfo += ", " + yearTag;
						}
					} else if (hasYear) {
						trackInfo += yearTag;
					}
					trackInfo += ")";
				} else {
					trackInfo += trackTitle;
				}
				// Append file path
				if (playlistItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += playlistItem.uri;
				}
			} else {
				// Construct title using file name
				String trackUri = playlistItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackInfo += playlistItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * The saved preference wins; since savedRepeatMode falls back to OFF when no value is stored,
	 * the playlist and service settings are only consulted when preferences are unavailable.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode result = savedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				// Prefer saved setting in current playlist to default
				result = playlist.repeatMode;
			} else if (audioService != null) {
				// Get the setting from the service
				result = audioService.getRepeatMode();
			} else {
				// Use default
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * result starts as SEQUENTIAL, so the method returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				// Prefer saved setting in current playlist to default
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				// Get the setting from the service
				result = audioService.getShuffleMode();
			} else {
				// Use default
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	// Load current settings from shared preferences
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String repeatModeName = sharedPreferences.getString("REPEAT_MODE"
					, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return result;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. Autoplay runs here only when the service is already bound; otherwise the
	 * player connection handles it once the service arrives.
	 */
	private void setupAdapter() {
		// Set up UI, but only if recyclerView view has been installed
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Rebuild UI
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio454022));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				// See if we need to play selected track
				if (autoPlayTrackIndex >= 0) {
					// A pending track is played only if the player is stopped, or paused on a
					// different list. The request is dropped either way.
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Example: with the player paused on another list, track 3 plays; with it
					// paused on this list or playing, nothing starts. The request is dropped in
					// both cases.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Restore current position of list
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Save state variables for active AsyncTasks and other special cases
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save track info state
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		// Save current state for dialogs
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Progress indicators
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		// Save Playlist Manager state
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Subtitle
		savedInstanceState.putString("StatusText", statusText);
	}

	// Connect to AudioService
	private ServiceConnection playerConnection = new ServiceConnection() {

		// An empty service playlist receives this one; a service holding the same playlist has its
		// instance adopted here and pushed into the adapter, so the selection follows playback; a
		// different non-empty list is left alone. Unlike setupAdapter, autoplay here does not
		// check the player state first.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Ensure player uses current playlist
			if (playlist != null && audioService != null) {
				Playlist otherList = audioService.getPlaylist();
				if (otherList == null || otherList.size() == 0) {
					// Use current list
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(otherList)) {
					// Use playlist produced by audio service
					playlist = otherList;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherList);
					}
				}
				// Play a track?
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	// Connect to AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Keeps the bound cache service, selects the shared cache file and passes this activity's
		// own cache file name to mergeAndDelete.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio454022_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnect also drops playlistLoader.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Updates the list and progress display from AudioService broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				// Update current item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				// Views are looked up lazily because onStop drops the seek bar reference.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// Update progress bar
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String currentTime = TimeFormatter.format(seekPosition);
						currentTimeView.setText(currentTime);
					}
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Keeps the seek bar and time text current, rescheduling itself on the seek bar every 1000 ms
	 * while the service is playing. A position of -1 shows "0:00", and the SeekBar clamps the
	 * negative progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get current time from audio service
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String currentTime = TimeFormatter.format(seekPosition);
							currentTimeView.setText(currentTime);
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Check for status
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {


			}
		}
	}

	// Hands the playlist prepared by the PlaylistManager to the audio service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Update current selection to match the service's playlist
					int selectionIndex = serviceList.getCurrentIndex();
					if (selectionIndex == -1 || !AudioItem.areSame(serviceList.getItem(selectionIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectionIndex = newPlaylist.indexOf(currentItem);
							if (selectionIndex == -1) {
								selectionIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectionIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectionIndex)) {
						newPlaylist.setCurrentIndex(selectionIndex);
					}
				}
				// Update shared playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	// Applies playlists loaded or expanded by the PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist otherList = audioService.getPlaylist();
					// Evaluated before the field is replaced, so this compares the service's list
					// with the old playlist.
					updateService = otherList == null || otherList.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio454022_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Restore adapter after saved instance state is reloaded
					setupAdapter();
					// Save playlist in case we need to restart manager
					savePlaylist();
					// Update service
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or stale saved file leads to a full expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist otherList = audioService.getPlaylist();
					updateService = otherList == null || otherList.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio454022_PlaylistManager.getLoadedPlaylist();
				// Update current list
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Restore adapter after saved instance state is reloaded
					setupAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The spinner stops even when no playlist arrived.
				stopRefreshProgress();
			} else if ("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.Audio454022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status name must be a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Keep the toolbar color reported by the swatch
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the stored toolbar color unchanged.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	/**
	 * With the menu item present, its action view is expanded and the flag cleared; without it the
	 * flag is set so onCreateOptionsMenu can start the progress later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	/**
	 * The flag is cleared even when no menu item exists, so a deferred start is not replayed.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}
}
