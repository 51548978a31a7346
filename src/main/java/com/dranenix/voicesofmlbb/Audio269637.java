/*
 * Shows a list of bundled audio tracks, plays them through a bound audio service, and lets each
 * track be set as a ringtone, notification or alarm sound, shared, cached or shown in a track-info
 * dialog. The playlist is built straight from resource arrays, or, when it is expandable, loaded
 * and expanded by a separate playlist-manager service whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and
 * onStop unbinds and unregisters them, so the playlist, audioService and cacheService fields may
 * be null outside that window. Permission prompts, the system write-settings screen and track-info
 * lookups all finish asynchronously, so the pending and track-info fields carry each request
 * across callbacks and across instance-state saves.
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the list adapter's item-click and
 * context-menu listener. In the context menus, each item's id is the track index and its group id
 * selects the action.
 */
public class Audio269637 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static final ParentChecker navigationChecker = new ParentChecker();
	/**
	 * -1 means the theme has not been read yet; onCreate fills it from ThemeHelper, and the share
	 * actions use it for their fallback text.
	 */
	int themeIndex = -1;

	/**
	 * Last value that isNewStatus compares against; it is volatile, so writes from another thread
	 * become visible here, and it is kept in the instance state under "LastBad7Html".
	 */
	volatile String lastHtml;
	private LocalBroadcastManager broadcastManager;
	/**
	 * When true, the next refreshList or service connection starts track 0, then clears the flag;
	 * onCreate always starts it as false.
	 */
	private boolean refreshPending;
	private Playlist playlist;
	private PlaylistHolder playlistLoadTask;
	private CacheUpdateTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private boolean shareMenuShown = false;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
	 * from the instance state.
	 */
	private boolean needsRefresh;
	/**
	 * True when the track arrays need the playlist manager to expand them; it decides whether
	 * onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 means no request is pending; 1, 2 and 3 stand for ringtone, notification and alarm, and
	 * the same value doubles as the permission request code.
	 */
	private int pendingType = -1;
	/**
	 * Track index that the pending ringtone, notification or alarm request applies to, or -1 when
	 * none.
	 */
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int savedProgress = -0x20000001;
	private int savedDuration = -0x20000001;

	private static final String podcastTag = "Audio269637";
	private static final String repeatModePref = "REPEAT_MODE";
	/**
	 * Stops onStart and playTrack from binding a second time while a bind is already in progress;
	 * onStop clears it after unbinding.
	 */
	private boolean serviceRequested = false;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint can tell a configuration change from a real exit.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState saves it and onPrepareDialog
	 * restores it after layout.
	 */
	int trackInfoScrollY;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	private String statusText;
	/**
	 * Item whose track info is being fetched. It goes into the instance state, so a recreated
	 * activity can show the progress dialog again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * True while the track-info dialog is open; it is cleared by the dialog's OK button and by
	 * cancelling.
	 */
	boolean trackInfoShowing;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Visibility that the blink runnable applies on its next tick, before it flips the value.
	 */
	private boolean timeBlinkVisible = false;

	private final Handler handler = new Handler();
	/**
	 * Rotation captured in onCreate. onPause compares it with the current rotation to tell an
	 * orientation change from leaving the screen.
	 */
	private int displayRotation = -1;
	private int autoPlayIndex = -1; //Index of an item to start playing as soon as we bind the audio service

	/**
	 * Handles playback broadcasts from the audio service: it redraws rows, moves the seek bar and
	 * time text, and shows error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Each broadcast describes the service's playlist, so it is ignored unless the service
			// is playing this same playlist.
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				// Change a play icon
				final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				final int type = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				// Redraws every row so that row icons follow the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				// Looked up lazily because onStop sets seekBar to null, and the view may not have
				// been found yet.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum is reset from the service's duration on every update, so a
						// track change fixes the range before the progress is applied.
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the status area
				final String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				// Error text replaces the track title in the status area, and showStatus keeps it
				// so the text survives recreation.
				if (msg != null) {
					showStatus(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results. Loaded or expanded playlists replace the field; a
	 * failed load falls back to expanding; an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean playNewPlaylist;
				// Decided before the playlist field is replaced. It is true when the service has
				// no playlist or holds the same one, so the service moves to the new instance; a
				// different playlist in the service is left playing.
				if (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					playNewPlaylist = true;
				} else {
					playNewPlaylist = false;
				}
				// Keep previous repeat & shuffle modes
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result through a static current playlist, not through
				// the broadcast extras.
				final Playlist newPlaylist = Audio269637_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current index onto the new instance before the list is
					// redrawn.
					updateServicePlaylist(playlist);
					refreshList();
					// Sends the loaded list back to the manager to write to the playlist file.
					savePlaylist();
					if (playNewPlaylist) {
						// audioService is not null here, because playNewPlaylist is only true when
						// the service exists.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			}
			if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so it is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
				return;
			}
			if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playNewPlaylist;
				if (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					playNewPlaylist = true;
				} else {
					playNewPlaylist = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio269637_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// No save follows here, because expandPlaylist already asked the manager to
					// save after expanding.
					updateServicePlaylist(playlist);

					refreshList();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Hides the refresh spinner that expandPlaylist started.
				stopRefreshAction();
				return;
			}
			if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						// Only an expanding failure ends the spinner; other errors leave it as it
						// is.
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	// Keeps the audio service's playlist in step with a newly loaded or expanded one
	private void updateServicePlaylist(final Playlist newPlaylist) {
		// Does nothing when there is no service to update or no new playlist to give it.
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			// If the service holds no playlist yet, realignment is skipped and the new playlist is
			// handed over directly.
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the old playlist does not match the current field, it must at least be the
				// same playlist; otherwise the method returns and the service keeps its different
				// playlist untouched.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Check if we need to adjust the current track
					int curIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept only if the old playlist's item at that index is the
					// one the service is playing. Otherwise the item is looked up in the new
					// playlist, first by ID and then by URI. For example, if the playing item sits
					// at index 2 of the new list, curIndex becomes 2.
					if (curIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// First try to find the current item by ID
							curIndex = newPlaylist.indexOf(current);
							if (curIndex == -1) {
								// Try to find an URL match
								curIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// A failed lookup leaves -1, which is applied only if isValidIndex accepts it;
					// otherwise the new playlist keeps its own index.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// Copies the service's playback state so rows show the right playing or paused
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	private boolean canWriteSettings() {
		// Before API level 23 the write-settings check always passes. From API 23 on, the user
		// must grant it on the system screen that requestWriteSettings opens.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			// Before Marshmallow, permission was granted automatically
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private boolean isPhone() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone. Devices reporting PHONE_TYPE_NONE lose the
		// ringtone menu entry, and setAsRingtone rejects ringtones on them.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		// Ringtone, notification and alarm sounds need external storage to be mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCurrentPlaylistActive() {
		// True only when both sides exist and the service is playing this activity's playlist;
		// button actions and broadcasts are routed on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getEventName() {
		// Yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored mode name is parsed back with valueOf and defaults to OFF when nothing is
			// stored; a stored name that matches no RepeatMode constant would throw.
			return RepeatMode.valueOf(prefs.getString(repeatModePref, RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists it, so getRepeatMode
	 * reads it back across launches.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(repeatModePref, repeatMode.name());
				// commit writes synchronously, so the value is stored before the toast appears.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// One Toast is created lazily and reused, so repeated taps update its text instead
				// of queuing new toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	private RepeatMode getRepeatMode() {
		// The stored preference wins. The playlist, then the service, then OFF are used only when
		// loading yields null.
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				return ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Uses this activity's own preference file; with no saved value, the list scrolls to row
		// 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	private boolean isNewStatus(final String html) {
		// A null value is never new; any other value counts as new when it differs from lastHtml.
		if (html != null && !html.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		infoTask = null;
		pendingTrackItem = null;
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

	// Connection to the AudioService
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName cn, final IBinder service) {
			// The binder carries a reference to the service instance, which gives direct method
			// calls instead of intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				// If the service has no tracks, it takes this playlist without auto-playing.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// A track requested by the launch intent starts once, as soon as the service
				// connects; otherwise a pending refresh starts track 0. Both flags are consumed
				// here.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName cn) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private boolean serviceBound = false;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			// Like the audio service, the cache service hands its instance over through the
			// binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			// Gives the cache service its current file name and passes this activity's own cache
			// file name to mergeAndDelete.
			cacheService.mergeAndDelete("Audio269637_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			// Also drops the playlist load task reference when the cache service goes away.
			playlistLoadTask = null;
		}
	};

	// Toggles the visibility of the current time display
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the flag, so the time text alternates between visible and
				// hidden.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the seek bar and time display once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and "0:00" is shown instead of
					// a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					// It reschedules itself one second later only while playing, so updates stop
					// on their own after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio269637.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;

	private void showCurrentTime(final String time) {
		// Found lazily because the view may not exist or may have been looked up before layout.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id passed to
		// onClick.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void saveWithPermission(final int type, final int position) {
		// The pending fields are set first, so the permission result callbacks can finish the same
		// request after an asynchronous prompt.
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants an explanation, the rationale dialog is shown first, and
			// only its OK button requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlgInterface, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// The request code is the pending type, so
								// onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
								// type.
								ActivityCompat.requestPermissions(Audio269637.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
							} else {
								pendingType = -1;
								pendingPosition = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlgInterface) {
							pendingType = -1;
							pendingPosition = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// With permission already granted, the action runs at once: for example, type 2 becomes
		// RingtoneManager.TYPE_NOTIFICATION for that track.
		switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Clears the request so a later result callback cannot repeat it.
		pendingType = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettings(final int type, final int position) {
		// Stored so that onActivityResult can resume the request after the settings screen
		// returns.
		pendingType = type;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlgInterface, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						// Request code 50 is checked in onActivityResult to resume the pending
						// request.
						startActivityForResult(intent, 50);
					} else {
						pendingType = -1;
						pendingPosition = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlgInterface) {
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	private String getSoundTypeName(final int type) {
		final int resId;
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	private void setAsRingtone(final int position, final int type) {
		// The checks run in order: storage, playlist, valid item, not a live stream, and ringtone
		// only on a phone. The first one that fails shows a toast and stops.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The actual setting is done by SetRingtoneService, which gets the item, the playlist's
		// asset folder and the sound type.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	// Fills in the track info dialog fields
	private void setTrackInfo(final AudioItem item, final DownloadResult result) {
		final String shoutcast;
		// An empty result is detected by identity with DownloadResult.empty(), so any other result
		// object, even one with blank fields, fills in the status lines.
		if (result != null && result != DownloadResult.empty()) {
			final String newline = System.getProperty("line.separator");
			// The song title is appended after a blank line: a title "Intro" with song "Live"
			// becomes "Intro", two line separators, then "Live".
			trackTitle = result.getSongTitle().length() > 0
				? item.title + newline + newline + result.getSongTitle() : item.title;
			shoutcast = getString(result.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newline
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ newline
				+ getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ newline
				+ getString(R.string.metadata_max_listeners, result.maxListeners)
				+ newline
				+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections of
		// the dialog.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clears the lookup state at once, so a cancel or save after this point will not restart
		// the lookup.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Lookup callbacks may arrive off the main thread, so the dialog work is posted to the
			// handler created with the activity.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog, so the next showDialog(3) builds it again.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewStatus(item.uri);
				}
			});
		}
	}

	@Override
	public void onClick(View viewClicked) {
		if (viewClicked != null) {
			final int viewId = viewClicked.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and starts the current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);

					final String label = getEventName();
					final String category = getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", podcastTag);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, it changes the track itself; otherwise
				// only the local selection moves and the list is redrawn.
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final ShuffleMode currentMode = getShuffleMode();
				final ShuffleMode newMode;
				final String msg;

				if (currentMode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS,
				// then OFF again, and the new mode is stored with a toast.
				final RepeatMode currentMode = getRepeatMode();
				final RepeatMode newMode;
				final String msg;
				switch (currentMode) {
					case OFF:
						newMode = RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(newMode, msg);
						return;
					case ONE_TRACK:
						newMode = RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(newMode, msg);
						return;
					case ALL_TRACKS:
						newMode = RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(newMode, msg);
						return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index that onCreateItemContextMenu attached; an id of -1 goes
		// to the superclass.
		final int id = item.getItemId();
		if (id != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1: {
					// Groups 1 to 3 need write-settings access first; without it, the system
					// screen is requested and the same type and index resume in onActivityResult.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						final Intent intent;
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								// If the described track comes back empty, the theme name is
								// shared instead.
								String status = describeTrack(item1);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						// Group 6 only records the item and opens the progress dialog;
						// onPrepareDialog starts the actual lookup.
						AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							pendingTrackItem = selected;
							showDialog(3); // Track info progress dialog
						}
					}
					break;
				}
				case 11: {
					// Download the file, then play it
					if (playlist != null) {
						AudioItem selected = playlist.getItem(id);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code, because the platform
							// would otherwise return an earlier matching PendingIntent with its
							// old extras.
							final int requestCode = IdGenerator.nextId();
							PendingIntent pi = null;

							final Playlist pl = playlist;
							final String trackTitle = selected.title;
							final Intent svcIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
							svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
							svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (pl != null) {
								svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", pl.id);
							}
							svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269637_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
							}
							// The play intent carries a second PendingIntent that reloads the
							// saved playlist file, so playback can start after the download even
							// if this activity has gone.
							final Intent loadIntent = Audio269637_PlaylistManager.createLoadIntent(this, "Audio269637_playlist.json");
							final PendingIntent loadPi = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
							svcIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPi);
							pi = PendingIntent.getService(this, requestCode, svcIntent, 0);
							if (pi != null) {
								// The bound cache service is called directly; without a binding,
								// the download is started by intent with the same autoplay intent.
								if (cacheService != null) {
									cacheService.startDownload(selected.uri, false, true, pi);
								} else {
									final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selected.uri);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								final String label = getEventName();
								final String category = getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", podcastTag);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Download the file
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(id);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							// A plain download uses the bound service when there is one, or
							// otherwise an intent with autoplay off.
							if (cacheService != null) {
								cacheService.download(selected.uri);
							} else {
								final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selected.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Stop downloading
					if (playlist != null && cacheService != null) {
						final AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							// Cancelling needs the bound service; without it, this group does
							// nothing.
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				}
				case 14: {
				}
				// Group 14 has no break, so it falls through to play the track as group 15 does.
				case 15: {
					playTrack(id);
					final String label = getEventName();
					final String category = getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", podcastTag);
					break;
				}
				case 16: {
					// Pause
					if (audioService != null) {
						final Playlist svcPlaylist = audioService.getPlaylist();

						boolean matches = false;
						if (playlist != null) {
							// Pause acts only when the service is playing this playlist and the
							// chosen row is its current track.
							matches = playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(id);
						}

						if (matches) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null) {
						final Playlist svcPlaylist = audioService.getPlaylist();

						boolean matches = false;
						if (playlist != null) {
							// Stop follows the same rule as pause: same playlist and current track
							// only.
							matches = playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(id);
						}

						if (matches) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					// Reset playback to the beginning
					boolean updatePosition = false;
					if (audioService != null && playlist != null) {
						final Playlist svcPlaylist = audioService.getPlaylist();
						// For the current track, playback seeks to 0 and its cache progress is
						// reset; for any other track, only the cache progress is reset, and only
						// when the cache service is bound.
						boolean matches = playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(id);
						if (matches) {
							updatePosition = true;
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setCacheProgress(playlist.getUri(id), 0);
							}
						} else if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(id), 0);
							updatePosition = true;
						}
						// The list is redrawn only when a position was actually reset.
						if (updatePosition) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete file from cache
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteCache(selected.uri);
							} else {
								final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes come from rows without a valid position and are ignored.
		if (index < 0) {
			return;
		}
		// Play this track
		playTrack(index);
		final String label = getEventName();
		final String category = getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269637");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		// Adds only groups 1 to 4, each gated by its allowed flag; the ringtone entry also needs
		// isPhone. The menu item id carries the track index back to onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(id)) {
			final AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, id, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, id, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, id, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, id, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	// Show status even if the toolbar is a different color
	private void showStatus(final String status) {
		// Kept in statusText so onSaveInstanceState can store it and onCreate can show it again.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The selection moves even when nothing plays, so the list shows the chosen row.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		// Nothing starts unless the adapter has an item at that index and the service is known.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next status update looks up the title view again.
			trackTitleView = null;

			if (!serviceBound) {
				// If the service is not yet bound, this binds with the same play intent.
				serviceRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private String describeTrack(final AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				boolean artistAvailable = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean albumAvailable = (album != null && album.length() > 0);
				String releaseYear = item.year;
				boolean yearAvailable = (releaseYear != null && releaseYear.length() > 0);

				// Extras go in parentheses after the title in the order artist, album, year, with
				// comma separators. For example, title "Hi" with artist "A" and album "B" gives
				// "Hi (A, B)".
				if (artistAvailable || albumAvailable || yearAvailable) {
					title += " (";
					if (artistAvailable) {
						title += artist;
						if (albumAvailable) {
							title += ", " + album;
						}
						if (yearAvailable) {
							title += ", " + releaseYear;
						}
					} else {
						if (albumAvailable) {
							title += album;
							if (yearAvailable) {
								title += ", " + releaseYear;
							}
						} else {
							if (yearAvailable) {
								title += releaseYear;
							}
						}
					}
					title += ")";
				}
				desc = title;
				// Remote items also carry their URI, after a space.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				// Without a title, only the URI describes the track.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					desc = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to template, even when desc is empty.
		String fullMsg = getString(R.string.listening_to, desc);
		return fullMsg;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio269637_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the fields that onSaveInstanceState wrote, under the same keys.
		if (b != null) {
			trackInfoShowing = b.getBoolean("ShowingTrackInfo");
			lastHtml = b.getString("LastBad7Html");
			pendingTrackItem = b.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null);
			trackTitle = b.getString("TrackInfoTitle");
			trackAlbum = b.getString("TrackInfoAlbum");
			trackArtist = b.getString("TrackInfoArtist");
			trackYear = b.getString("TrackInfoYear");
			trackShoutcast = b.getString("TrackInfoShoutcast");
			trackDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			progressWhenReady = b.getBoolean("StartProgressWhenActionReady");
			needsRefresh = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		final Intent customParams = getIntent();
		if (customParams != null) {
			// "AutoPlayTrack" names a track to start once the service binds; -1 means none.
			autoPlayIndex = customParams.getIntExtra("AutoPlayTrack", -1);
			customParams.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is idle, this activity starts the load itself; when the manager is
		// busy, its broadcasts will deliver the result.
		if (!Audio269637_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269637_track_types, R.array.Audio269637_track_files);
			if (playlistExpandable) {
				// Load the saved playlist
				needsRefresh = true;
				final long maxPlaylistAge;
				// A track-info request in progress or an open track-info dialog passes 0 instead
				// of one day (1000×60×60×24 = 86,400,000 ms) as the maximum playlist age.
				if (gettingTrackInfo || trackInfoShowing) {
					maxPlaylistAge = 0;
				} else {
					final int millisecsInDay = 1000 * 60 * 60 * 24;
					maxPlaylistAge = millisecsInDay;
				}
				loadPlaylist(maxPlaylistAge);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with the id "Audio269637/playlist_70", and shown at once.
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio269637/playlist_" + 70;
				final PlaylistExpander expanded = expander.addTracks(this, R.array.Audio269637_track_files, R.array.Audio269637_track_titles, R.array.Audio269637_track_descriptions, R.array.Audio269637_track_types);
				expanded.source = PlaylistSource.MANUAL;
				expanded.shuffleMode = getShuffleMode();
				expanded.repeatMode = getRepeatMode();
				expanded.className = getClass().getName();
				playlist = expanded.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation, the restored bundle
			// values are kept.
			if (b == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269637_track_types, R.array.Audio269637_track_files);
				needsRefresh = playlistExpandable;
			}
			// The manager is still expanding, so the spinner is shown until PLAYLIST_EXPANDED or
			// ERROR arrives.
			if (Audio269637_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Remembered so onPause can tell a rotation from leaving the screen.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269637_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		if (requestCode == 50) {
			// After the write-settings screen, a granted check resumes the saved request, which
			// may still ask for storage permission; a refusal drops it.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					saveWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		final Context context = this;
		Dialog dlg = null;

		switch (id) {
			case 2: {
				// Track info
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(context)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlgInterface, int which) {
								// Both closing paths clear the flag, so onSaveInstanceState stops
								// saving a dialog scroll position.
								trackInfoShowing = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlgInterface) {
								trackInfoShowing = false;
							}
						}
					);

				dlg = aboutBuilder.create();
				break;
			}
			case 3: {
				// Track info progress bar
				ProgressDialog progressDialog = new ProgressDialog(context);
				dlg = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlgInterface) {
							// Cancelling stops the lookup and removes the dialog, so the next
							// showDialog(3) builds it again and starts a new lookup in
							// onPrepareDialog.
							if (infoTask != null) {
								infoTask.cancel(true);

								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default:
				return super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is shown only when shareMenuShown is set; otherwise it is removed.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					final int showAsActionFlag = MenuItem.SHOW_AS_ACTION_ALWAYS;
					shareItem.setShowAsAction(showAsActionFlag);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept for playlists that need it, and a spinner that was deferred
		// before the menu existed starts now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAction();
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
		if (audioService != null) {
			// Playback stops when the activity really ends; a configuration change keeps it
			// playing.
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		// Cancels any track-info lookup so it cannot post to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshList can restore it after
				// PLAYLIST_EXPANDED.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				final String label = getEventName();
				final String category = getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", podcastTag);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String status = "";
				// While the service is active, its now-playing text is shared, with the item's URI
				// added for remote items; the "no track" text is skipped.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += item1.uri;
					}
				}
				else if (playlist != null) {
					// Without an active service, the playlist's current item is described instead,
					// if it has one.
					final int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						status = describeTrack(playlist.getCurrentItem());
					}
				}
				if (status.length() == 0) {
					// No track is playing at the moment; just share the station
					final String stationName = ThemeHelper.getThemeName(this, themeIndex);
					status = getString(R.string.listening_to, stationName);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				final ShuffleMode shuffle = ShuffleMode.SHUFFLE;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269637_PlaylistManager.class);
		// An empty preview playlist with the same id and modes becomes the manager's current
		// playlist while the expansion runs.
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio269637/playlist_" + 70;
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		final Playlist previewPlaylist = expander.build();
		Audio269637_PlaylistManager.setCurrentPlaylist(previewPlaylist);

		// The manager gets the resource ids of the track arrays, builds the tracks itself and
		// saves the result to the playlist file.
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269637_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269637_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269637_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269637_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269637_playlist.json");

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
		startRefreshAction();
	}

	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.LOAD", null, this, Audio269637_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269637_playlist.json");
		// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	private void savePlaylist() {
		// Save the playlist
		final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.action.SAVE", null, this, Audio269637_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269637_playlist.json");
		// The manager saves whatever its current playlist is, so the field is published before the
		// save intent starts.
		Audio269637_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so the list
		// keeps its listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269637));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(svcPlaylist);

				// A requested track starts when the service is stopped, or when it is paused on
				// another playlist. For example, a service paused on this same playlist stays
				// paused, and one that is playing is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without a pending refresh, nothing more happens and the flag stays as it is.
				if (!refreshPending) {
					return;
				}
				final Playlist svcPlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(svcPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	private void startRefreshAction() {
		boolean pending;
		// If the menu item does not exist yet, the request is remembered in progressWhenReady and
		// onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen stops playback; a rotation changes the display rotation, so playback
		// continues through it.
		if (audioService != null && audioService.isPlaying()) {
			final Context context = this;
			final WindowManager wm = (WindowManager)context.getSystemService(WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			if (display != null) {
				final int rotation = display.getRotation();
				if (displayRotation == rotation) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveScrollPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again only when a
		// configuration change follows.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Track info
			if (trackInfoShowing && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title;
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackTitle;
					} else {
						// A missing title gets a placeholder, so the title line is never blank.
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position after layout
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

			}
		} else if (dialogId == 3) {
			// Track info progress bar
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream is queried again only when isNewStatus reports a change; otherwise
				// the dialog opens with an empty result.
				if (item.type.isLiveStream()) {
					boolean newStatus = isNewStatus(item.uri);
					if (newStatus) {
						pendingTrackItem = item;
						Audio269637TrackDownloadListener callback = new Audio269637TrackDownloadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					// Recorded again so that a save during the lookup keeps the item.
					pendingTrackItem = item;
					TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						infoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist.folder;
							// Asset tracks are opened relative to the playlist's folder: folder
							// "sounds" with URI "a.mp3" opens "sounds/a.mp3".
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the lookup is dropped and the dialog
							// is shown from the item alone.
							infoTask = null;
							pendingTrackItem = null;
							Runnable runInfo = new Audio269637ShowTrackInfoRunnable(this, item);
							if (handler != null) {
								handler.post(runInfo);
							}
						}
					} else {
						StreamTrackInfoTask mp3Task = new StreamTrackInfoTask(callback);
						infoTask = mp3Task;
						mp3Task.execute(item.uri);
					}
				}
			} else {
				// A null item, for example after a cancel, posts an error runnable instead of a
				// lookup.
				Runnable runInfo = new Audio269637TrackInfoErrorRunnable(this);
				if (handler != null) {
					handler.post(runInfo);
				}
			}
		}
	}

	// Check the current repeat mode in the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				// The submenu entry that matches the current repeat mode is checked, with OFF as
				// the default.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem curItem = submenu.findItem(itemId);
				if (curItem != null) {
					curItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		String [] classNames = resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing "material".
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public void onRequestPermissionsResult(final int reqCode, final String[] perms, final int[] grants) {
		// The request code is the pending type from saveWithPermission; the track index comes from
		// pendingPosition, and an empty grants array, as on a cancelled prompt, does nothing.
		switch (reqCode) {
			case 1: {
				if ((grants.length > 0) && (grants[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission granted
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grants.length > 0) && (grants[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grants.length > 0) && (grants[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(reqCode, perms, grants);
				break;
		}
		// The pending request is cleared for every request code, granted or not.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload on return: an expanded status triggers a new expansion,
		// and a saved one loads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			// Reload the playlist
			PlaylistStatus status = Audio269637_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The platform calls this during a configuration change, after onPause, so onDestroy sees
		// the flag and keeps playback going.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

		// The item under lookup is saved only while a lookup is running, so onCreate can tell
		// whether one was in progress.
		if (pendingTrackItem != null) {
			b.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		b.putString("LastBad7Html", lastHtml);
		b.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live dialog view, and only while the dialog is open.
		if (trackInfoShowing && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackTitle);
		b.putString("TrackInfoAlbum", trackAlbum);
		b.putString("TrackInfoArtist", trackArtist);
		b.putString("TrackInfoYear", trackYear);
		b.putString("TrackInfoShoutcast", trackShoutcast);
		b.putString("TrackInfoDescription", trackDescription);
		b.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		b.putBoolean("NeedRefreshAction", needsRefresh);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Load default player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the soundboard service with audioConnection unless a bind already exists or is in
		// progress.
		if (!serviceBound && !serviceRequested) {
			serviceRequested = true;
			final Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so registrations stay paired.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269637.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skips saving while the manager is already saving or expanding, because that work
			// writes the file itself.
			if (!Audio269637_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// Unbinding also clears serviceRequested, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner and clears progressWhenReady, so a stopped screen shows no stale
		// progress.
		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A color of -1 is ignored, so the last known toolbar color is kept.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			// Like onDestroy, this stops playback when the user leaves, unless the activity is
			// being kept for a configuration change.
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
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
	 * Checks this playlist's cache records against the files on disk and against the service's
	 * current track, and redraws the list if any record changed. doInBackground reads activity
	 * directly, so that field must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio269637 activity;

		@Override
		protected final Boolean doInBackground(Void... v) {
			final Playlist plist = activity.playlist;
			boolean itemsChanged = false;
			if (plist != null && activity.cacheService != null) {
				final boolean keepDownloads = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only when the service plays this playlist is its current item used;
					// otherwise an empty item matches no row.
					boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem svcItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					itemsChanged = false;
					// The loop checks for cancellation on each item, so onStop can end it early.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(svcItem);
							// It may have been downloaded or deleted since this list was last displayed
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record marked downloaded is unmarked when caching is off or
								// its file name is blank or the file is missing.
								if (cacheItem.downloaded) {
									boolean fileExists = keepDownloads
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.markDownloaded(uri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloads
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();

									if (fileExists) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued track that can be cached and is
								// not a live stream starts downloading.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										// If we were queued, download this track
										activity.cacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// If this is no longer the current track, clear its status
									if (!matches || !isCurrentTrack) {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, or PAUSED; a stopped service leaves it
							// unchanged.
							if (matches && isCurrentTrack) {
								// Make sure it is currently displaying correctly
								if(activity.audioService.isPlaying()) {
									final CacheItem.CacheState state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setCacheStatus(uri, state);
									itemsChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file-on-disk checks run; no playback states are
					// touched.
					final int size = activity.playlist.size();
					itemsChanged = false;
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = keepDownloads
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.markDownloaded(uri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloads
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean itemsChanged) {
			// The list is redrawn only for an uncancelled run that changed at least one record.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
