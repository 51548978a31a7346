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

public class Audio269614 extends AndromoActivity
implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	//==================================================================================================
	// Private constants
	//==================================================================================================

	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PLAYLIST_CACHE_FILENAME = "Audio269614_playlist.json";
	private static final String CACHE_FILENAME = "Audio269614_cache.dat";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * 86,400,000 ms = 24 h × 60 min × 60 s × 1000 ms. This is the maximum cache age passed to
	 * loadPlaylist; onCreate passes 0 instead while track info is being shown or fetched.
	 */
	private static final long REFRESH_PLAYLIST_INTERVAL = 86400000L;		// milliseconds

	//==================================================================================================
	// Private Classes
	//==================================================================================================

	// Capture service connection events
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; any other binder makes this cast throw
			// ClassCastException.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				// Was audio service playing another playlist?
				Playlist currentPlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as idle, so this list is installed with
				// continuous playback off.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					// Audio service is not already playing. Start playback from current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// Audio service is already playing something else. Switch to this one, if we can
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// An index from the launch intent wins over autoPlayPending. Both are cleared
				// afterwards so a later reconnect does not start the track again.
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

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	// Blinks the current time view
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

		public void run() {
			// The visibility applied comes from the flag before it flips, so successive runs
			// alternate between shown and hidden.
			if (currentTimeView != null) {
				final int visibility = (blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int progress = audioService.getCurrentPosition();
					// -1 means the track is stopped, and the time resets to "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(progress));
						}
					} else {
						// Track is stopped
						seekBar.setProgress(progress);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// It reposts itself every 1000 ms only while playing, so the updates end once
					// playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle broadcasts
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A playlist has been loaded and is ready for playback.
				boolean startPlayback = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Use the new playlist, but inherit some information from the existing list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio269614_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					updateListView();

					// Save the loaded playlist
					savePlaylist();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There isn't a playlist file to load. Expand it instead
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// A playlist has been expanded - load the results
				boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Use the new playlist, but inherit some information from the existing list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio269614_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					updateListView();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stop showing the refresh progress
				collapseRefreshAction();
			} else if ("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// A playlist has been saved successfully
			} else if ("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred
				String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant. Statuses other than ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_EXPANDING:
							// An error while expanding. Stop showing the refresh progress
							collapseRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle broadcasts
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// A ringtone has been set
			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
				// An error occurred setting the ringtone
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle broadcasts
			String action = intent.getAction();

			// If we're not playing this playlist, ignore broadcasts
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				// Update the player state in the list
				String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Notify for the entire list since current item may have changed
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// Show the seek position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (message != null) {
					// Going through setTitleText also stores the message in statusText, so it
					// survives recreation.
					setTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//==================================================================================================
	// Private Fields
	//==================================================================================================

	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Theme colors
	int themeColor = -1;
	private int toolbarColor;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	// Hold the playlist refresh action menu item so we can change it to show a progress bar
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	// Services
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	// Track info dialog
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	private View trackInfoView;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * -1 means no pending request. Both fields are set together and reset together once the
	 * request is used or refused.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;

	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// This is used when we expect the playlist to be replaced from expanding
	private boolean playlistExpandable;

	private boolean autoPlayPending;
	/**
	 * True only from onRetainCustomNonConfigurationInstance until the next onPause. While it is
	 * true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;

	/**
	 * -1 until onCreate reads the display. onPause compares against it.
	 */
	private int initialRotation = -1;
	/**
	 * -1 means no auto-play. Otherwise it holds the "AutoPlayTrack" extra from the launch intent.
	 */
	private int autoPlayTrackIndex = -1;
	private TextView trackTitleView;

	// Configuration options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareOptionVisible = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. Used to post dialog work from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * A single Toast is reused, so rapid mode changes replace its text instead of queueing more
	 * toasts.
	 */
	private Toast toast = null;

	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private PlaylistHolder cacheServiceHandle;

	//==================================================================================================
	// Overridden methods of AndromoActivity
	//==================================================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio269614_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Soundboard");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Get our parents
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		// Find out if our parents are reachable
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isDetailActivity() {
		// This is not a detail activity
		return (false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// Capture theme result only if there's a valid theme
		if (toolbarColor != -1) {
			// Update toolbar color
			this.toolbarColor = toolbarColor;
		}
	}

	//==================================================================================================
	// Overridden methods inherited from Activity
	//==================================================================================================

	// Called when the activity is starting
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the action bar title
		setToolbarTitle(R.string.Audio269614_activity_title);

		// Get the list view and set its layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the theme color
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// Initialize some items
		boolean gettingInfo = false;

		// If we have an existing session, restore their stuff
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// See if we have a track number to start with
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// If the playlist file is being loaded or (re)expanded, don't worry about it
		autoPlayPending = false;
		// While the manager is still loading or expanding, nothing new is started here; the result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio269614_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269614_track_types, R.array.Audio269614_track_files);

			if (playlistExpandable) {
				// The refresh option needs to be available. If we're displaying track info, load regardless of age
				needRefreshAction = true;
				// A maxAge of 0 is used when the track info dialog was open or being fetched
				// before recreation.
				loadPlaylist((showingTrackInfo || gettingInfo) ? 0L : REFRESH_PLAYLIST_INTERVAL);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269614/playlist_42";
				// Built synchronously from the resource arrays, with the same id string that
				// expandPlaylist uses.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio269614_track_files, R.array.Audio269614_track_titles,
					R.array.Audio269614_track_descriptions, R.array.Audio269614_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();

				updateListView();
			}
		} else {
			// The playlist is already being loaded or expanded
			if (savedInstanceState == null) {
				// After recreation the bundle has already restored these two flags, so they are
				// computed only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269614_track_types, R.array.Audio269614_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If we're currently expanding, show that in the action bar
			if (Audio269614_PlaylistManager.isExpanding(this)) {
				// Convert the options item to show a progress indicator until expanding is finished
				expandRefreshAction();
			}
		}

		// Allow volume up/down keys to affect the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Update the content ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Capture rotation at launch
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case TRACK_INFO_DIALOG:
				// Create the track info dialog (contents will be filled in onPrepareDialog)
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				dialog = gettingInfoDialog;
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling clears the task and removes the dialog, so the next
						// showDialog creates it afresh and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	// Initialize the contents of the Activity's standard options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Hide share option?
		if (shareOptionVisible) {
			// Set available as a button on the action bar if possible
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove option
			menu.removeItem(R.id.share);
		}

		// Hide refresh option?
		if (needRefreshAction) {
			// Find the refresh item so we can replace it with a progress indicator if necessary
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a progress request made before the menu existed, for example by onCreate
			// while the manager was expanding.
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			// Clear refresh item so it isn't affected
			refreshMenuItem = null;

			// Remove the option for good
			menu.removeItem(R.id.refresh);
		}

		// Return standard Activity behavior for this method
		return (super.onCreateOptionsMenu(menuInflater, menu, true));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case TRACK_INFO_DIALOG:
				// Each section is hidden when its string is null or empty. showTrackInfo sets
				// artist, album and year to "", so after a fresh fetch only title, Shoutcast and
				// description can show.
				if (showingTrackInfo && (trackInfoView != null)) {
					// Update text in the dialog. Start with the title
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Hide or show artist text and related line items
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Hide or show album text and related line items
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Hide or show year text and related line items
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Hide or show Shoutcast text and related line items
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Hide or show description text and related line items
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Scroll back to the correct spot
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout pass, when
								// the text has its full height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// Get the track info for the pending track
				if (pendingTrackItem != null) {
					// Capture a reference since we are using a background thread
					final AudioItem item = pendingTrackItem;

					if (item.type.isLiveStream()) {
						// Does the page look different from the last bad one? If not, just show what we have
						if (hasNewBadHtml(item.uri)) {
							Downloader.DownloadListener streamCallback = new Audio269614TrackDownloadListener(this, item);

							// Kick off the task to get the track info for a stream
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						TrackInfoCallback callback = new Audio269614TrackInfoLoadedCallback(this, item);

						// Do we need to open an asset?
						if (item.isAsset()) {
							// Kick off the task to get the track info for a local track
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String playlistAudioFolder = playlist.folder;
								if ((playlistAudioFolder != null) && !"".equals(playlistAudioFolder)) {
									filename = playlistAudioFolder + "/" + filename;
								}
								// Any IOException, including a missing asset, ends the fetch and
								// shows the dialog with an empty result.
								AssetFileDescriptor fd = getAssets().openFd(filename);
								assetTask.execute(fd);
							} catch (IOException ex) {
								// File could not be opened
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								// Report it
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							// Kick off the task to get the track info for a remote track
							StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				} else {
					// Dismiss without showing track info
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Playback is stopped only when the activity goes away for good. On a configuration change
		// the service keeps playing into the recreated instance.
		if ((audioService != null) && !configChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Prepare the Screen's standard options menu to be displayed.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Determine which repeat menu item should be enabled and set it
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Convert current mode to corresponding menu item ID
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (playlistRepeatMode) {

					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				// Select the menu item
				MenuItem repeatModeItemToCheck = repeatModeMenu.findItem(itemId);
				if (repeatModeItemToCheck != null) {
					repeatModeItemToCheck.setChecked(true);
				}
			}
		}

		// Return standard Activity behavior for this method
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers as
		// the context menu groups. An empty grantResults array means the request was interrupted,
		// and it is treated as a denial.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Having used the permission data, clean up
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Called when a menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Initialize
		boolean consumed = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				// There is no current track to go to
				Toast toast = Toast.makeText(Audio269614.this, R.string.no_current_track, Toast.LENGTH_LONG); // duration is 0 for short, 1 for long
				toast.show();
				consumed = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				// Turn shuffle off
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on: {
				// Turn shuffle on
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.repeat_mode_off: {
				// Turn repeat off
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				// Turn single repeat on
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				// Turn all repeat on
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}

			// The list position is saved first because the expanded list replaces the current one
			// and updateListView restores the position.
			case R.id.refresh: {
				// Try to load/expand
				saveListPosition();
				expandPlaylist();

				// Send an analytics event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio269614");
				consumed = true;
				break;
			}

			case R.id.share: {
				// Get status information from the service and create a string for sharing
				String audioItemStatus = "";
				// The service's no_track placeholder counts as nothing playing. A web uri of the
				// current item is appended after a space.
				if ((audioService != null) && audioService.isActive()) {
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
						audioItemStatus = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (audioItemStatus.length() > 0) {
							audioItemStatus += " ";
						}
						audioItemStatus += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					audioItemStatus = formatTrackText(playlist.getCurrentItem());
				}

				// If no track is playing, use a default message
				if (audioItemStatus.length() == 0) {
					audioItemStatus = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
				}

				// Send the playlist status in an Intent
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioItemStatus);
				startActivity(shareIntent);
				consumed = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
		}

		// If the item was consumed, return true for this method
		if (consumed) {
			return (consumed);
		}

		// Otherwise, return standard Activity behavior for this method
		return (super.onOptionsItemSelected(item));
	}

	// Called when the "back" button is pressed
	@Override
	public void onBackPressed() {
		// Continue with normal back button functionality
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist is expandable, handle any status left by the playlist manager
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio269614_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Force an immediate update
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load from cache if it's not too old
				loadPlaylist(REFRESH_PLAYLIST_INTERVAL);
			}
		}
	}


	// Method onStart was called before onResume.
	@Override
	public void onStart() {
		// Let parent do its thing
		super.onStart();

		// Get preferences
		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		// If not bound, bind service. If it's not already started, start it
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers are registered here and unregistered in onStop. A null field means
		// not registered, so each one is registered at most once.
		if (audioServiceReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playlistFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, playlistFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	// Method onStop was called after onPause.
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist?
		if (playlistExpandable && !Audio269614_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	// Method onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Let parent do its thing
		super.onSaveInstanceState(outState);

		// If we are getting info when we leave, keep going when we come back
		if (pendingTrackItem != null) {
			// Written only when a fetch is pending; onCreate treats the key's presence as "getting
			// info".
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

		// If we were showing track info, show it again after we reset
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// Capture scroll position, if possible
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll offset is saved only while the dialog shows; otherwise onCreate restores
			// 0.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Capture track info strings
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		// Save any other critical data
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the configuration is changing
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by the user, for example pressing Home, stops playback unless a configuration
		// change is in progress.
		if (audioService != null) {
			if (!configChanging && audioService.isPlaying()) {
				final Intent intent = new Intent(audioService.getStopAction(), null, Audio269614.this, audioService.getClass());
				startService(intent);
			}
		}
	}

	// Method pause was called before onStop.
	@Override
	public void onPause() {
		// Let parent do its thing
		super.onPause();

		// If we're playing and the orientation hasn't changed, stop playback
		if ((audioService != null) && audioService.isPlaying()) {

			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269614.this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		// Let parent do its thing
		super.onDelayedAdLoad();

		// Update the content ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each item's id holds the playlist position (see menu.add in onCreateItemContextMenu),
		// and its group id selects the action. Group 6 is track info.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId == 6) {
				// Track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingTrackItem = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return (true);
			}

			boolean changed = false;
			boolean played = false;
			Intent intent = null;
			switch (groupId) {

				case 1:
					// Ringtone
					if (ringtoneMenuEnabled) {
						// From API 23, changing a system sound needs write-settings access first.
						// The request is stored and resumed in onActivityResult with code 50.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;

				case 2:
					// Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;

				case 3:
					// Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;

				case 4:
					// Share
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								// Create a string and put it in an intent for sharing
								String audioItemStatus = formatTrackText(track);

								// If there is no text, use a default message
								if (audioItemStatus.length() == 0) {
									audioItemStatus = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
								}

								// Send the track status in an Intent
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, audioItemStatus);
							} else {
								Toast.makeText(Audio269614.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio269614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 11:
					// Play and cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						// Only download downloadable items that aren't live streams
						if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
							// Create a PendingIntent to start playing
							PendingIntent autoPlayIntent = null;
							// Each PendingIntent gets its own request code. Extras are not part of
							// PendingIntent matching, so reusing a code with an equal Intent would
							// hand back an earlier one carrying a different TRACK_INDEX.
							int notificationId = IdGenerator.nextId();

							Playlist currentPlaylist = playlist;
							String title = track.title;

							Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
								null,
								Audio269614.this,
								AudioService.class);
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269614_PlaylistManager.getKeyPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
							}

							// Create an intent to load the playlist
							Intent playlistIntent = Audio269614_PlaylistManager.createLoadIntent(Audio269614.this,
								PLAYLIST_CACHE_FILENAME);
							// The load intent travels inside the play intent, so whatever starts
							// playback from it can also load this playlist from
							// PLAYLIST_CACHE_FILENAME.
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio269614.this, IdGenerator.nextId(), playlistIntent, 0));

							// Try to create a pending intent that we can give to the cache service
							autoPlayIntent = PendingIntent.getService(Audio269614.this, notificationId, playIntent, 0);
							if (autoPlayIntent != null) {
								// Start download so we get the callback
								if (audioCacheService != null) {
									// While the cache service is bound it is called directly.
									// Otherwise the same download request goes to
									// AudioCacheService as a DOWNLOAD intent.
									audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
								} else {
									intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
									intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								played = true;
							} else {
								// Couldn't create the intent - show a toast
								Toast.makeText(Audio269614.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						// Only download downloadable items that aren't live streams
						if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 14:
				case 15:
					// Play
					playTrack(position);
					played = true;
					break;

				case 16:
					// Pause
					if ((audioService != null) && (playlist != null)) {
						// Pause, stop and reset act only when the service plays this list's source
						// and the chosen row is its current item.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					// Reset progress
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							// On the current track, playback seeks to 0 and the cached progress is
							// zeroed. On any other track only the cached progress is zeroed. In
							// both cases the list is redrawn.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete from cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(track.uri);
							} else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return (super.onContextItemSelected(item));
			}

			// Record the play event for analytics
			if (played) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269614");
			}
			return (true);
		}

		return (super.onContextItemSelected(item));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. resultCode is not consulted; access
		// is checked directly. With access granted, the stored request moves on to the storage
		// permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionItemId != -1)) {
					setSoundWithPermission(permissionRequestCode, permissionItemId);
				}
			} else {
				// Clear and ignore request for permission
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//==================================================================================================
	// Overridden methods inherited from OnClickListener
	//==================================================================================================

	// Called when a View has been clicked
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio269614.this, audioService.getClass());
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);

					// Record the play event for analytics
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269614");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio269614.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269614.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list it moves tracks itself. Otherwise only this
				// list's current index moves; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					// Ask the service for the previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269614.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					// Notify adapter in case items changed state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist to play from
					Toast.makeText(Audio269614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Ask the service for the next track
					Intent intent = new Intent(audioService.getNextAction(), null, Audio269614.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Notify adapter in case items changed state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist to play from
					Toast.makeText(Audio269614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Convert from one mode to the next, storing the change in the service and preferences.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {

					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	//==================================================================================================
	// Implementation of PlaylistAdapter listeners
	//==================================================================================================

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			// Play the track
			playTrack(position);

			// Record the play event for analytics
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio269614");
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Add options for the view
		if ((playlist != null) && playlist.isValidIndex(position)) {
			// This is the menu appearing after a long press. Add menu items for the audio item that is being held
			AudioItem menuItem = playlist.getItem(position);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//==================================================================================================
	// Private Methods
	//==================================================================================================

	// Format a status line for one track
	private String formatTrackText(AudioItem track) {
		// See if the track has a title
		String audioItemStatus = "";
		if (track != null) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				audioItemStatus = title;

				// Append the link if we have one
				if (track.isRemote()) {
					if (audioItemStatus.length() > 0) {
						audioItemStatus += " ";
					}
					audioItemStatus += track.uri;
				}
			} else if (track.uri != null && track.uri.length() > 0) {
				audioItemStatus = track.uri;
			}
		}

		// Show the track status to the user
		return (getString(R.string.listening_to, audioItemStatus));
	}


	// Set the selected item as a sound, asking for storage permission if needed
	private void setSoundWithPermission(int requestCode, int itemId) {
		// Capture ringtone save in case we need permissions
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		// We need permission to write to external storage to set a sound
		if (ContextCompat.checkSelfPermission(Audio269614.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Does the user need an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269614.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain, then request permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio269614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
			} else {
				// No explanation needed. Request the permission
				ActivityCompat.requestPermissions(Audio269614.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// We already have permission. Make it so!
			switch (requestCode) {
				case 1: {
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Having used the permission data, clean up
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.action.LOAD", null, this, Audio269614_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called from a task callback off the UI thread. The fields are cleared at once, and
	 * all dialog work is posted to handler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clear the task since we are done with it
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show the track info on the UI thread
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Set text fields
					if ((result != null) && (result != DownloadResult.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

						// Create a string for the stream header information
						String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String s = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String p = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String m = getString(R.string.metadata_max_listeners, result.maxListeners);
						String b = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = status + lineSeparator +
							s + lineSeparator +
							p + lineSeparator +
							m + lineSeparator +
							b;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Update the UI
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	// Update the current repeat mode, saving it to the service, the playlist and the preferences
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update services
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Store repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display a message about the new setting
		if (message != null && message.length() > 0) {
			if ((message != null) && (message.length() > 0)) {
				// Construct the toast message, reusing it if we have one
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); // duration is 0 for short, 1 for long
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by which.
	 */
	private void showConfirmDialog(String subject, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Ask for confirmation
		new AlertDialog.Builder(this)
			.setMessage(subject)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A null url gives false.
	 */
	private boolean hasNewBadHtml(String url) {
		// Check whether this differs from the last bad result
		return ((url != null) && !url.equals(lastBadHtml));
	}

	// Hand a new playlist to the audio service, keeping the playing track if both lists share a source
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist = newPlaylist before calling, so the matches test compares
		// the service's list with the new one. When the service has no list, the new list is
		// installed as is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					// If the playlists are different, see if they're based on each other
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The lists are both from the same source. Find out which item is currently playing
					int index = currentPlaylist.getCurrentIndex();
					// The index is searched again when the service's list has no current index
					// (-1) or its current item is not what the service reports as playing. The
					// search tries the item itself first, then its uri, and gives -1 when neither
					// is found.
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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

					// Make the playlist's current index match the item that's actually playing
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Keep the player type of the audio service
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	private boolean canWriteSettings() {
		boolean yes = true;

		// On M or later, writing system settings needs special access
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			yes = Settings.System.canWrite(this);
		}

		// Exit
		return (yes);
	}

	private void requestWriteSettings(int requestCode, int itemId) {
		// Capture ringtone save in case we need permissions
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		// Ask for access to write system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestCode = -1;
						permissionItemId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		});
	}

	private void setTitleText(String text) {
		// If we haven't yet accessed the track view, do it now
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Play the selected track
	private void playTrack(int position) {
		// Set the index for any subsequent calls to next()
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			// Create and start an intent to play
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio269614.this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so setTitleText looks the view up again the next time.
			trackTitleView = null;		// We want to read it next time it's playing

			// If we aren't already bound, bind now
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// Set a track as a ringtone, notification sound, or alarm
	private void setAsSound(int position, int type) {
		// Make sure storage is mounted and available
		if (isExternalStorageMounted()) {
			// Make sure we have a playlist
			if (playlist != null) {
				AudioItem selectedTrack = null;
				if (playlist.isValidIndex(position)) {
					selectedTrack = playlist.getItem(position);
				}

				// If we have the selected track, create an intent to do the work
				if (selectedTrack != null) {
					// Show a warning that the operation won't work
					if (selectedTrack.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedTrack);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage is missing. Notify the user
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {

			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}

			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return (getString(stringId));
	}

	// Create an event name for analytics
	private static String getEventName() {
		return ("Soundboard".toLowerCase() + "_event");
	}

	/**
	 * The current playlist is set to one built without tracks, carrying only the id, sort order,
	 * modes and activity class, before EXPAND starts. The manager fills it from the four resource
	 * arrays and saves it afterwards.
	 */
	private void expandPlaylist() {
		// Send an intent to have the playlist manager expand the playlist
		Intent service = new Intent("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269614_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269614/playlist_42";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269614_PlaylistManager.setCurrentPlaylist(expander.build());
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269614_track_files);
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269614_track_titles);
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269614_track_descriptions);
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269614_track_types);
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		// Convert the options item to show a progress indicator until expanding is finished
		expandRefreshAction();
	}

	// Set the list contents from the current playlist
	private void updateListView() {
		// If we don't have a RecyclerView yet, don't try to update the list view
		if (recyclerView == null) {
			return;
		}

		// Create the adapter if necessary, or update its contents if we already have one
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269614));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// If we have a service, handle any pending auto-play
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on another source. The
			// index is forgotten even when nothing starts.
			if (autoPlayTrackIndex >= 0) {
				// Find out if the service was already playing our same playlist
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrackIndex);
				}

				// Forget about it
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				// Find out if the service was already playing our same playlist
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}

			// Any auto-play has been handled
			autoPlayPending = false;
		}
	}

	// Get the repeat mode from last time we used it (or the default)
	private Playlist.RepeatMode getRepeatMode() {
		// Try to load a saved setting
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// If we couldn't get the saved value, use the current or the default (off)
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		// Return whatever we have
		return (repeatMode);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		// If we couldn't get the saved value, use the current or the default (off)
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		// Return whatever we have
		return (shuffleMode);

	}

	// Load the repeat mode from the preferences
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		return ((sharedPreferences != null) ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	// Scroll to the saved position in the list
	private void restoreListPosition() {
		// Scroll position is kept in this activity's private preferences under "listIndex"; 0 is
		// the top.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * -1, meaning no row is fully visible (an empty list or a row taller than the screen), is
	 * stored as 0, the top.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Store the current list position so we can return to it later
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	// Find out if the audio service is playing from this playlist
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Find out whether the device has phone capability
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means the device has no
		// voice radio.
		TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (TelephonyMgr == null) || (TelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Find out whether external storage is mounted
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	// Convert the refresh option item to show a progress indicator until expanding is finished
	private void expandRefreshAction() {
		// If the menu item isn't available yet, set a flag to start the progress later
		boolean start = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		startProgressWhenReady = start;
	}

	// Reset any progress indicator indicating that we're expanding the playlist
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Save the playlist in the background
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269614.PlaylistManager.action.SAVE", null, Audio269614.this, Audio269614_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		Audio269614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//==================================================================================================
	// Private Classes
	//==================================================================================================

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio269614 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean diskCacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadQueueEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Is Audio Service playing this list?
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioServiceTrackItem = (playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Iterate, marking items that may have been removed from cache outside the app
					int length = activity.playlist.size();
					for (int i = 0; (i < length) && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String filename = track.uri;
							boolean currentTrack = track.isSameAs(audioServiceTrackItem);
							if (activity.audioCacheService.isInCache(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								// A custom download whose file is gone, or any custom download
								// while the disk cache is disabled, is marked not downloaded. A
								// DOWNLOADED item is re-marked when its file exists and set to
								// NONE when it does not; either way the list is redrawn.
								if (cacheItem.downloaded) {
									// Did this downloaded custom file disappear?
									boolean found = diskCacheEnabled && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!found) {
										activity.audioCacheService.markDownloaded(filename, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Did this download to disk disappear?
									boolean found = diskCacheEnabled && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (found) {
										activity.audioCacheService.markDownloaded(filename, true);
									} else {
										// The file isn't in our cache. Get back to a known state
										activity.audioCacheService.setCacheStatus(filename, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// If the user has enabled the queue, download what's waiting
								CacheItem.CacheState state = cacheItem.state;
								if (downloadQueueEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// The cache says it's playing, but Audio Service isn't playing this item
									if (!playingThisList || !currentTrack) {
										activity.audioCacheService.setCacheStatus(filename, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Check for items playing/paused by Audio Service.
							if (playingThisList && currentTrack) {
								if (activity.audioService.isPlaying()) {
									// The current track is the one being played by Audio Service
									activity.audioCacheService.setCacheStatus(filename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									// The current track is the one paused by Audio Service
									activity.audioCacheService.setCacheStatus(filename, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Audio Service isn't around, so we just iterate and try to catch items that may have been
					// removed from cache outside the app
					int length = activity.playlist.size();
					for (int i = 0; (i < length) && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String filename = track.uri;
							if (activity.audioCacheService.isInCache(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								if (cacheItem.downloaded) {
									// Did this downloaded custom file disappear?
									boolean found = diskCacheEnabled && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!found) {
										activity.audioCacheService.markDownloaded(filename, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Did this download to disk disappear?
									boolean found = diskCacheEnabled && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (found) {
										activity.audioCacheService.markDownloaded(filename, true);
									} else {
										// The file isn't in our cache. Get back to a known state
										activity.audioCacheService.setCacheStatus(filename, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Return whether we updated the cache
			return (updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Update the list if necessary
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
