/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound SoundboardService. A context menu on each row can set it as ringtone, notification or
 * alarm sound, share it, download it or play it. The playlist is either built here from resource
 * arrays in onCreate or requested from Audio269604_PlaylistManager, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts swap in the manager's shared playlist and push it to the service. onStart
 * binds the service and registers three local receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them, so the two must stay balanced. Track details use dialog 3 for
 * progress while a background task runs and dialog 2 for the result, and playback is stopped when
 * the screen is left except across a configuration change.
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
 * Acts as both the row click listener and the row context-menu listener of PlaylistAdapter: taps
 * arrive at onItemClick, long presses at onCreateItemContextMenu, and the chosen entries are
 * handled by onContextItemSelected.
 */
public class Audio269604 extends AndromoActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Theme color index, -1 until onCreate asks ThemeHelper for it; the share actions pass it to
	 * ThemeHelper.getThemeName for the fallback text when no track description is available.
	 */
	int themeIndex = -1;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent can be reached for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * The three receivers are non-null only between onStart, which creates and registers each one
	 * if it is null, and onStop, which unregisters it and sets it back to null; the null checks
	 * keep a receiver from being registered twice.
	 */
	private Audio269604.AudioServiceReceiver audioServiceReceiver;
	private Audio269604.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio269604.SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private Audio269604.CacheSyncTask cacheSyncTask;

	/**
	 * Fields of the track-info dialog (id 2). setTrackInfo fills them, onPrepareDialog copies them
	 * into the dialog views, and onSaveInstanceState writes them to the bundle so onCreate can
	 * restore them after recreation. trackInfoScrollY is the description's scroll offset, reset to
	 * 0 when new info arrives.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Track whose info lookup is running, or is to be started when dialog 3 is prepared; it is
	 * saved as a parcelable so a recreated activity can start the lookup again, and it is cleared
	 * when the lookup ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	// Restored from and saved to the instance state
	volatile String lastStatusHtml;

	/**
	 * True when the track resources need the playlist manager to build the list; it decides
	 * whether onCreate loads through the manager, whether onStop saves the playlist and whether
	 * onRestart reloads it, and it is carried across recreation in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the audio service exist;
	 * onServiceConnected or setupAdapter consumes it, and autoPlayTrack takes precedence when both
	 * are set.
	 */
	private boolean pendingPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
	 * is recreated for a configuration change, and cleared at the end of onPause; while it is
	 * true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;

	// UI widgets
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;		// Refresh button in action bar; null if the playlist can't be refreshed
	/**
	 * Remembers that the refresh spinner should run; startRefreshProgress sets it when the menu
	 * item does not exist yet, and onCreateOptionsMenu starts the spinner once the item is
	 * created.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
	 * restored from the bundle.
	 */
	private boolean needsRefresh;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * Ringtone request waiting on a permission prompt or the system write-settings screen: the
	 * request code is the action type (1 ringtone, 2 notification, 3 alarm) and the item id is the
	 * playlist index. -1 in either means nothing is pending; the dialogs' cancel paths and the
	 * permission result reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private AudioService audioService;
	private PlayerType playbackType = PlayerType.STREAM; // Will be overwritten in onStart
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private PlaylistHolder playlistConnection;

	/**
	 * One toast is reused by setRepeatMode, so a new prompt replaces the text of the toast already
	 * on screen instead of stacking another.
	 */
	private Toast toast = null;
	private int sentinelX = 0xDFFFFFFF;
	private int sentinelY = 0xDFFFFFFF;

	/**
	 * serviceBound is set by onServiceConnected, while serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Each flag gates a context-menu entry in onCreateItemContextMenu and the matching action in
	 * onContextItemSelected; shareActionShown decides whether the share item stays in the options
	 * menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareActionShown = false;

	/**
	 * Visibility to apply on the next blinkTimer tick; the runnable flips it after each use.
	 */
	private boolean timeVisible = false;
	/**
	 * Created on the thread that builds the activity; dialog removal and display after background
	 * track-info callbacks are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation when onCreate ran; onPause compares the current rotation with it to tell a
	 * rotation from the user leaving the screen.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
	 * consumed by onServiceConnected or setupAdapter and then reset to -1, so the track is started
	 * at most once.
	 */
	private int autoPlayTrack = -1;

	// Handles status responses from the audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and its reference resolved to the service; the
			// result is checked for null below before any use.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			isUpdatingControls();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service already holds this same playlist, the activity adopts the
					// service's object, so the adapter shows the index and state the service
					// updates rather than a separate copy.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Playing from the shared playlist; use the service's copy
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(isUpdatingCache());
						isUpdatingCache();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service has no current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(isUpdatingCache());
				}

				isUpdatingCache();

				// An explicit autoplay index wins over pendingPlayFirst: both are cleared and the
				// method returns, so a single playTrack call is made for the connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayFirst = false;
					return;
				}

				if (pendingPlayFirst)
				{
					playTrack(0);
					pendingPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Handles status responses from the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The current cache file name is set on the service first, and this screen's own cache
			// file name is passed to mergeAndDelete after it.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio269604_cache.dat");
			isUpdatingCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistConnection = null;
			isUpdatingCache();
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag is flipped after being applied, so starting from false the first tick
				// hides the time, the second shows it, and so on.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service position and reposts itself every
	 * 1000 ms only while the service reports playing, so the loop ends by itself after a pause or
	 * stop. A position of -1 is treated as stopped and shows "0:00"; with no seek bar it ends
	 * without rescheduling.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int iPlayheadTime = audioService.getCurrentPosition();
					if (iPlayheadTime != -1)
					{
						seekBar.setProgress(iPlayheadTime);
						setCurrentTimeText(formatTime(iPlayheadTime));
					}
					else
					{
						// Reset seek bar when stopped
						seekBar.setProgress(iPlayheadTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio269604.this.progressUpdater, 1000L);
					}
					return;
				}

				isUpdatingControls();
			}
		}
	};

	//
	// Track info dialog
	// -----------------
	private String getTrackDescription(AudioItem item)
	{
		// Builds the share text for a track. With a title, the present parts of artist, album and
		// year follow in parentheses in that order: title "Intro" with only album "Live" gives
		// "Intro (Live)", and with none of them just "Intro". A remote item then gets its URI
		// appended after a space; without a title the URI alone is used, and a null item yields an
		// empty part inside the listening_to string.
		String titleAndArtist = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					String s = title + " (";
					if (haveArtist)
					{
						s += artist;
						if (haveAlbum)
						{
							s += ", " + album;
						}
						if (haveYear)
						{
							s += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						s += album;
						if (haveYear)
						{
							s += ", " + year;
						}
					}
					else if (haveYear)
					{
						s += year;
					}
					titleAndArtist = s + ")";
				}
				else
				{
					titleAndArtist = title;
				}

				if (item.isRemote())
				{
					if (titleAndArtist.length() > 0)
					{
						titleAndArtist += " ";
					}
					titleAndArtist += item.uri;
				}
			}
			else
			{
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					titleAndArtist = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, titleAndArtist);
	}

	//
	// Ringtone and similar permissions related
	// -----------------------------------------
	private void setAsRingtoneWithPermission(int type, int itemId)
	{
		// Save type and item, in case we get prompted.
		pendingRequestCode = type;
		pendingItemId = itemId;

		// The type doubles as the permission request code, so onRequestPermissionsResult maps it
		// back to 1 ringtone, 2 notification or 3 alarm. The pending fields are filled first
		// because both the rationale dialog and the system prompt answer asynchronously.
		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the platform asks for one; its OK button
			// issues the request with the saved code, while Cancel, any other button or dismissing
			// the dialog drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show text explaining why the file save permission is needed
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
							ActivityCompat.requestPermissions(Audio269604.this, permissions, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};

				showConfirmDialog(text, clickListener, cancelListener);
				return;
			}

			// No rationale is needed, so the system prompt is shown directly and its answer
			// arrives in onRequestPermissionsResult.
			String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		// Permission was granted, so proceed.
		switch (type)
		{
		case 1:
			setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// The request is finished here, whether a known type was started or an unknown one
		// skipped, so the pending fields are cleared.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * One permission is requested, so the first grant result alone decides; the pending fields are
	 * cleared whether it was granted or denied, and codes other than 1 to 3 go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Below API 23 no runtime check is made and true is returned; from API 23 on the answer comes
	 * from Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Explains the need for write-settings access and, on OK, opens the system screen for this
	 * package with request code 50; onActivityResult then resumes the ringtone flow from the saved
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		// Show text explaining that the write settings permission needs to be granted
		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};

		showConfirmDialog(text, clickListener, cancelListener);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Instead of
	 * the result code, canWriteSettings is asked again: when access was granted the flow restarts
	 * through setAsRingtoneWithPermission, which still checks the storage permission, and
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Return from manage write settings
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					setAsRingtoneWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument; the
	 * separate cancel listener covers dismissal without a button, such as the back key.
	 */
	private void showConfirmDialog
			(String text, DialogInterface.OnClickListener
					clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio269604_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String type = "Soundboard";
		return type;
	}

	/**
	 * Delegates to the shared static checker with the "material" theme name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = themeChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no color, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int headerColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	/**
	 * Order matters: the RecyclerView and its layout manager are set before any setupAdapter call
	 * below, because setupAdapter installs the adapter and restoreScrollPosition scrolls through
	 * that layout manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio269604_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = ThemeHelper.getThemeColor(this);
		}

		boolean onlineTextChanged = false;
		// A restored track-info dialog or a pending info lookup sets onlineTextChanged, which
		// below makes the playlist load request use a maximum age of 0 instead of one day.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			onlineTextChanged = showingTrackInfo;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				onlineTextChanged = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line into the track title view; showTrackTitle also stores
			// it back into statusText.
			if (statusText != null)
			{
				this.showTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Start playing automatically, if requested
		Intent intent = this.getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlayFirst = false;
		// When the manager is not already loading, an expandable playlist is requested from it and
		// arrives later as a broadcast, while a fixed one is built here from the four resource
		// arrays and shown at once.
		if (!Audio269604_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable
									(this,
									  R.array.Audio269604_track_types,
									  R.array.Audio269604_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;

				long refreshMillis = 86400000L;	// 24 hours
				// A fresh start with no dialog and no pending lookup passes 86,400,000 ms, one
				// day; a recreation with the info dialog showing or a lookup pending passes 0.
				long timeSpan = (!showingTrackInfo && !onlineTextChanged) ? refreshMillis : 0L;
				this.loadPlaylist(timeSpan);
			}
			else
			{
				// Builder methods return the builder so they can be chained
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// The same id string is used in expandPlaylist, so both ways of building give this
				// screen's playlist one id.
				expander.id = "Audio269604/playlist_28";
				expander = expander
							.addTracks
							(this,
							  R.array.Audio269604_track_files,
							  R.array.Audio269604_track_titles,
							  R.array.Audio269604_track_descriptions,
							  R.array.Audio269604_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				this.setupAdapter();
			}
		}
		else
		{
			// The manager is already loading: on a fresh start expandability is computed here, and
			// after recreation the value restored from the bundle is kept. If an expansion is
			// running the spinner is started, or deferred until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
										(this,
										  R.array.Audio269604_track_types,
										  R.array.Audio269604_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio269604_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Initialize the volume control according to this activity
		setVolumeControlStream(3);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Recorded for onPause, which keeps playback running if the rotation differs when the
		// screen is paused.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than the given
	 * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long timeSpan)
	{
		Intent downloadIntent = new Intent
									 (
										 "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.action.LOAD",
										 null,
										 this,
										 Audio269604_PlaylistManager.class
									 );

		downloadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269604_playlist.json");
		downloadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", timeSpan);

		startService(downloadIntent);
	}

	/**
	 * If the refresh item exists its action view is expanded now and the flag cleared; otherwise
	 * the flag is left set for onCreateOptionsMenu to act on.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			// While creating the option menu, we'll start the refresh progress
			refreshInProgress = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, because otherwise the next onCreateOptionsMenu
	 * would start the spinner again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshInProgress = false;
	}

	/**
	 * The first call installs a PlaylistAdapter with this activity as context and both listeners,
	 * and later calls only swap the playlist in. After the scroll position is restored, a pending
	 * autoplay is honoured only when playlist and service both exist, and only if the service is
	 * stopped or paused on a different playlist, so a list already playing is not restarted.
	 */
	private void setupAdapter()
	{
		// Setup the list adapter
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter
							(
							  new PlaylistAdapter
										(
										  this,
										  this,
										  this,
										  playlist,
										  R.layout.audio_list_row_audio269604
										)
							);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Autoplay
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Autoplay only if not already playing this playlist
				boolean playing = playlist.isSamePlaylist
				(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playing))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared even when nothing was played, so a later adapter refresh does not start
				// it.
				autoPlayTrack = -1;
			}
			else if (pendingPlayFirst)
			{
				boolean playing = playlist.isSamePlaylist
									(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
			}

			// Cleared only inside this block: if the service is not bound yet, the request
			// survives for onServiceConnected.
			pendingPlayFirst = false;
		}
	}

	/**
	 * Builds a track-less playlist with this screen's id and modes and hands it to the manager as
	 * the shared playlist before starting the EXPAND request, which names the four track resource
	 * arrays. The extras ask the manager to save the result to the JSON file, completion is
	 * reported as PLAYLIST_EXPANDED, and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent openIntent = new Intent
									(
										 "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.action.EXPAND",
										 null,
										 this.getApplicationContext(),
										 Audio269604_PlaylistManager.class
									);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269604/playlist_28";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist unexpandedPlaylist = expander.build();
		Audio269604_PlaylistManager.setSharedPlaylist(unexpandedPlaylist);

		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269604_track_files);
		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269604_track_titles);
		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269604_track_descriptions);
		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269604_track_types);

		final String saveFileName = "Audio269604_playlist.json";
		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", saveFileName);
		openIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(openIntent);

		this.startRefreshProgress();
	}

	/**
	 * Publishes the current playlist as the manager's shared playlist first, then sends the SAVE
	 * request naming the same JSON file that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent
									   (
										 "com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.action.SAVE",
										 null,
										 this,
										 Audio269604_PlaylistManager.class
									   );

		saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269604_playlist.json");

		Audio269604_PlaylistManager.setSharedPlaylist(playlist);

		this.startService(saveIntent);
	}

	/**
	 * Dialog 2 shows track details in a view kept in trackInfoView, which onPrepareDialog fills;
	 * dialog 3 is an indeterminate progress dialog shown while a lookup runs. Closing dialog 2 by
	 * OK or cancel clears showingTrackInfo, so a state save does not bring it back.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				AlertDialog.Builder titledB = b.setTitle(R.string.track_info_dialog_title);
				titledB = titledB.setView(trackInfoView);
				titledB = titledB.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				titledB = titledB.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				AlertDialog alertDialog = b.create();
				dialog = alertDialog;
			}
			break;

		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				// Prepare status string
				String s = this.getString(R.string.getting_track_info);
				progressDialog.setMessage(s);

				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task, drops the pending item
				// and removes the dialog, so the next showDialog(3) builds a fresh one; with no
				// task, nothing is done.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case 2:
			// Skipped until showTrackInfo has set the flag and onCreateDialog has built the view.
			// Each optional section below (artist, album, year, stream status, description) shows
			// its heading, rule and text when the value is non-empty and hides all three with GONE
			// otherwise, so no empty headings remain.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null)
			{
				title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								this.getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistRule != null)
				{
					artistRule.setVisibility(View.VISIBLE);
				}

				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}

				if (artistRule != null)
				{
					artistRule.setVisibility(View.GONE);
				}

				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumRule != null)
				{
					albumRule.setVisibility(View.VISIBLE);
				}

				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}

				if (albumRule != null)
				{
					albumRule.setVisibility(View.GONE);
				}

				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearRule != null)
				{
					yearRule.setVisibility(View.VISIBLE);
				}

				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}

				if (yearRule != null)
				{
					yearRule.setVisibility(View.GONE);
				}

				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastRule != null)
				{
					shoutcastRule.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastRule != null)
				{
					shoutcastRule.setVisibility(View.GONE);
				}

				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View desriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (desriptionHeading != null)
				{
					desriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionRule != null)
				{
					descriptionRule.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll happens after the dialog has been laid out; it
						// applies the offset saved in onSaveInstanceState, or 0 after new info.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (desriptionHeading != null)
				{
					desriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionRule != null)
				{
					descriptionRule.setVisibility(View.GONE);
				}

				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}

			break;

		// Preparing dialog 3 starts the lookup for pendingTrackItem. A live stream whose URL
		// differs from lastStatusHtml is queried with StreamInfoTask and otherwise shown at once
		// with an empty result; an asset is read through its file descriptor; any other item is
		// read from its URI by StreamTrackInfoTask. Results come back through the callback object
		// given to each task.
		case 3:
			final AudioItem statusableTrackItem = pendingTrackItem;
			if (statusableTrackItem != null)
			{
				if (statusableTrackItem.type.isLiveStream())
				{
					// Stream
					String statusUrl = statusableTrackItem.uri;
					if (isNewStatus(statusUrl))
					{
						pendingTrackItem = statusableTrackItem;
						Downloader.DownloadListener callbacks = new Audio269604TrackDownloadListener(this, statusableTrackItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { statusUrl });
						return;
					}

					showTrackInfo(statusableTrackItem, DownloadResult.empty());
					return;
				}

				pendingTrackItem = statusableTrackItem;
				TrackInfoCallback callbacks = new Audio269604TrackInfoLoadedCallback(this, statusableTrackItem);

				if (statusableTrackItem.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
					trackInfoTask = task;

					try
					{
						String getInfoUrl = statusableTrackItem.uri;
						String folder = playlist.folder;
						// Assets live under the playlist folder when one is set: folder "sounds"
						// and uri "a.mp3" give "sounds/a.mp3", while a null or empty folder leaves
						// "a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + getInfoUrl : getInfoUrl;
						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened ends the lookup: the state is cleared and
						// the progress dialog is removed by a posted call rather than from inside
						// its own preparation.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				StreamTrackInfoTask task = new StreamTrackInfoTask(callbacks);
				trackInfoTask = task;
				task.execute(new String[] { statusableTrackItem.uri });
				return;
			}

			// No item to look up, so the progress dialog is removed again, likewise through a
			// posted call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	/**
	 * A null URL counts as not new, so such a live stream goes straight to showTrackInfo with an
	 * empty result.
	 */
	private boolean isNewStatus(String statusUrl)
	{
		boolean isNew = (statusUrl != null) && (!statusUrl.equals(lastStatusHtml));
		return isNew;
	}

	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	// Always false in this activity.
	private static boolean isUpdatingControls()
	{
		return false;
	}

	// Always false in this activity.
	private static boolean isUpdatingNowPlaying()
	{
		return false;
	}

	// Always false in this activity.
	private static boolean isUpdatingCache()
	{
		return false;
	}

	// Always false in this activity.
	private static boolean isUpdatingList()
	{
		return false;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service maps the name to a local path and the file's presence on disk decides.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			   new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * The view is looked up on first use and then kept in the field.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Passes the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The carry-over runs only when the service's list differs from the activity's
				// current one yet is the same playlist as newPlaylist; an unrelated playlist
				// returns here and leaves the service alone. The current track is taken from the
				// service index if it still points at the playing item, otherwise searched in
				// newPlaylist by item and then by URI: index 4 no longer holding the playing item,
				// found at 2 in the new list, makes 2 current.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								// Find by URI
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copied whenever the service had a playlist, whether or not the index was carried
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	@Override
	public void onDestroy()
	{
		// Playback is stopped here unless configChanging marks a recreation, in which case the
		// sound keeps playing into the new instance.
		if (audioService != null && !configChanging && audioService.isPlaying())
		{
			// Stop any playback
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		// A running lookup is cancelled and its item dropped, so its result is not delivered to
		// the destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (audioService != null && audioService.isPlaying())
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				// The same rotation as in onCreate means the user is leaving, so playback is
				// stopped; a different rotation is taken as a rotation in progress and playback
				// continues, e.g. lastRotation 0 and current 1 keeps playing.
				if (lastRotation == rotation)
				{
					// Stop playback unless the activity is only being rotated
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// The first fully visible row is stored so setupAdapter can scroll back to it.
		saveScrollPosition();

		configChanging = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read from preferences on each start, replacing the STREAM default.
		this.playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			// The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
			// creates the service if needed, and onServiceConnected finishes the setup
			// asynchronously.
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
											null,
											this,
											SoundboardService.class);
			startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

			this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for service broadcasts
		if (this.audioServiceReceiver == null)
		{
			// State, text, position, track and error broadcasts reach AudioServiceReceiver through
			// the local broadcast manager, which delivers within this app's process.
			IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Audio269604.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio269604.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Audio269604.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving.
		if (playlistExpandable && !Audio269604_PlaylistManager.isSaving(this))
		{
			// Save current playlist
			savePlaylist();
		}

		// The cache sync task is cancelled, since its result only redraws this screen's list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (this.serviceBound)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// These views are found again on demand by showTrackTitle and the position broadcast
		// handler.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The keys written here match those read in onCreate. The scroll offset is written only while
	 * the info dialog is showing; otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save any pending status item
		AudioItem statusAudioItem = pendingTrackItem;
		if (statusAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", statusAudioItem);
		}

		outState.putString("LastBad7Html", lastStatusHtml);

		// Save track info details
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// commit writes synchronously, so the index is stored before the screen goes
					// away.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the index saved by saveScrollPosition, 0 when none, and scrolls the list there;
	 * setupAdapter calls it after installing the playlist.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Reads the mode name stored by setRepeatMode, defaulting to OFF; a stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		return (prefs != null) ?
			   Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			   null;
	}

	/**
	 * The preference wins; the playlist's mode, then the service's, then OFF are used only when
	 * loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				// Default to off
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is kept and forced into the action bar with its icon only when
		// shareActionShown is set; otherwise it is removed.
		if (shareActionShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that can be refreshed, and a spinner
		// requested before the menu existed is started now that refreshItem is set.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		 MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		 if (repeatItem != null)
		 {
			 SubMenu subItem = repeatItem.getSubMenu();
			 if (subItem != null)
			 {
				 Playlist.RepeatMode mode = getRepeatMode();
				 int modeId = R.id.repeat_mode_off;
				 // The radio item for the current repeat mode is checked; any mode other than
				 // ONE_TRACK or ALL_TRACKS checks the off item.
				 switch (mode)
				 {
				 case ONE_TRACK:
					 modeId = R.id.repeat_mode_single;
					 break;

				 case ALL_TRACKS:
					 modeId = R.id.repeat_mode_all;
					 break;

				 default:
					 break;
				 }

				 MenuItem checkedItem = subItem.findItem(modeId);
				 if (checkedItem != null)
				 {
					 checkedItem.setChecked(true);
				 }
			 }
		 }

		 boolean result = super.onPrepareOptionsMenu(menu);
		 return(result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// The scroll position is saved before expanding, because the new playlist replaces the
		// adapter's list and setupAdapter restores the saved position.
		case R.id.refresh:
			saveScrollPosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio269604");
			break;

		// Repeat items need a playlist, and without one the item is passed to the superclass.
		// setRepeatMode gets no prompt here, so no toast is shown.
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.share:
			String trackDescription = "";
			// The share text prefers what the active service reports as playing, ignoring the
			// no_track placeholder, and appends a remote item's URI. Without an active service the
			// playlist's current track is described, and failing both the theme name fills the
			// listening_to string.
			if (this.audioService != null && this.audioService.isActive())
			{
				String nowPlayingText = this.audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(this.getString(R.string.no_track)))
				{
					trackDescription = this.getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem nowPlayingAudioItem = this.audioService.getCurrentItem();
				if (nowPlayingAudioItem != null && nowPlayingAudioItem.isRemote())
				{
					if (trackDescription.length() > 0)
					{
						trackDescription += " ";
					}

					trackDescription += nowPlayingAudioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackDescription = getTrackDescription(playlist.getCurrentItem());
			}

			if (trackDescription.length() == 0)
			{
				trackDescription = this.getString(R.string.listening_to,
												  ThemeHelper.getThemeName(this, themeIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			this.startActivity(sendIntent);
			break;

		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
			}
			break;

		// The stop request is sent as a startService intent built from the service's own stop
		// action and class.
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			break;

		default:
			handled = false;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Applies the mode to the service, the playlist and the preference read by loadRepeatMode, so
	 * it survives restarts and is applied to playlists loaded later. A toast appears only for a
	 * non-empty prompt, which the repeat indicator passes and the menu does not.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String promptMode)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		String prefsName = "com.dranenix.voicesofmlbb.SoundBoardActivity";
		SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (promptMode != null && promptMode.length() > 0)
		{
			if (promptMode != null && promptMode.length() > 0)
			{
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (this.toast != null)
				{
					this.toast.setText(promptMode);
					this.toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int itemId = item.getItemId();
		// An item id of -1 is not a track and goes to super. Otherwise the id is the track index
		// given to contextMenu_.add in onCreateItemContextMenu, and the group id selects the action.
		if (itemId == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			int groupId = item.getGroupId();
			// Group 6 opens the track-info flow: the item is stored as pending and dialog 3 is
			// shown, whose preparation starts the lookup.
			if (groupId == 6)
			{
				// Show track info
				if (this.playlist != null)
				{
					AudioItem statusableTrackItem = this.playlist.getItem(itemId);
					if (statusableTrackItem != null)
					{
						pendingTrackItem = statusableTrackItem;
						showDialog(3);
					}
				}
			}
			else
			{
				switch (groupId)
				{
				// Groups 1 to 3 first need write-settings access; without it the user is sent to
				// the system screen, and the flow then continues through
				// setAsRingtoneWithPermission, which checks the storage permission.
				case 1:
					// Set as ringtone
					if (this.ringtoneAllowed)
					{
						if (this.canWriteSettings())
						{
							setAsRingtoneWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;

				case 2:
					// Set as notification sound
					if (this.notificationAllowed)
					{
						if (this.canWriteSettings())
						{
							setAsRingtoneWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;

				case 3:
					// Set as alarm sound
					if (this.alarmAllowed)
					{
						if (this.canWriteSettings())
						{
							setAsRingtoneWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				// Shares the track's description, using the theme name when it is empty; a missing
				// item or playlist gives an error toast instead.
				case 4:
					// Share
					if (this.shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null)
							{
								String trackDescription = this.getTrackDescription(shareItem);
								if (trackDescription.length() == 0)
								{
									trackDescription = this.getString(R.string.listening_to,
																	  ThemeHelper.getThemeName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 11:
					// Download and play when done
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Download then play: a PLAY intent with this index, the playlist id,
							// the manager prefix, the title and a pending LOAD intent is wrapped
							// in a PendingIntent for the audio service and given to the cache
							// download as its autoplay intent. Fresh ids from IdGenerator serve as
							// request codes so these PendingIntents do not replace one another.
							int commandId = IdGenerator.nextId();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playTrackIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
																null, this, AudioService.class);
							playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
							playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null)
							{
								playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
													 Audio269604_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
							}
							Intent loadIntent = Audio269604_PlaylistManager.newLoadIntent(this, "Audio269604_playlist.json");
							playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
													 PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							PendingIntent autoPlayPending =
									PendingIntent.getService
									(
									  this,
									  commandId,
									  playTrackIntent,
									  0
									);

							if (autoPlayPending != null)
							{
								// Without a bound cache service the same request is sent as a
								// DOWNLOAD intent carrying the URI, the autoplay flag and the
								// pending intent.
								if (this.audioCacheService != null)
								{
									audioCacheService.startDownload
													   (
														 audioItem.uri,
														 false,
														 true,
														 autoPlayPending
													   );
								}
								else
								{
									Intent downloadIntent = new Intent
																  (
																	"com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
																	null,
																	this.getApplicationContext(),
																	AudioCacheService.class
																  );

									downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
															audioItem.uri);
									downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",
															true);
									downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
															autoPlayPending);

									startService(downloadIntent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio269604");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// A plain download of a cacheable, non-live item, made directly when the cache
				// service is bound and by intent otherwise.
				case 12:
					// Download
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (this.audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",
										false);
								this.startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					// Cancel download
					if (this.playlist != null)
					{
						if (this.audioCacheService != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				// Both play groups start the track the same way and log a play event.
				case 14:
				case 15:
					// Play
					playTrack(itemId);

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269604");
					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; autoplay is turned off before the request is sent.
				case 16:
					// Pause
					if (this.audioService != null && playlist != null &&
						playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;

				case 17:
					// Stop
					if (this.audioService != null && playlist != null &&
						playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;

				// Restart on the current track seeks the player to 0 and resets its cache
				// progress; on any other track only the cache progress is reset, which needs the
				// cache service. The list is redrawn when either happened.
				case 18:
					// Restart
					if (this.audioService != null && playlist != null)
					{
						boolean playingTrack = false;
						if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null)
							{
								audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							}
							playingTrack = true;
						}
						else if (this.audioCacheService != null)
						{
							audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
							playingTrack = true;
						}

						if (playingTrack)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy, directly when the cache service is bound and by DELETE
				// intent otherwise.
				case 19:
					// Delete download
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (this.audioCacheService != null)
							{
								audioCacheService.deleteCache(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
										audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called when the button (a view) is clicked
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			// Play hands the activity's playlist to the service and starts the playlist's current
			// index, or 0 when there is no playlist.
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;

					Intent intent = new Intent
												(
												  this.audioService.getPlayAction(),
												  null,
												  this,
												  this
													.audioService
													.getClass()
												);

					int trackIndex = (playlist != null) ?
									  playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

					this.startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269604");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
											   this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
											   this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Previous and next go to the service when it is playing this playlist; otherwise
				// only the playlist's cursor moves and the list is redrawn to show the new
				// selection.
				if (this.isPlayingPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null,
											   this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (this.isPlayingPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null,
											   this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// toasting the new setting each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int promptId = -1;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					promptId = R.string.repeat_is_off;
					this.setRepeatMode(repeatMode, getString(promptId));
					break;

				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					promptId = R.string.repeating_current_song;
					this.setRepeatMode(repeatMode, getString(promptId));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					promptId = R.string.repeating_all_songs;
					this.setRepeatMode(repeatMode, getString(promptId));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen; AudioServiceReceiver uses it
	 * to ignore broadcasts about other lists, and prev and next use it to choose between the
	 * service and the local cursor.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = (this.audioService != null) &&
						  (this.playlist != null) &&
						  this.playlist.isSamePlaylist
								(this.audioService.getPlaylist());
		return playing;
	}

	// PlaylistAdapter.ItemClickListener
	@Override
	public void onItemClick(int index_)
	{
		// Negative indexes are ignored, so nothing is played or logged for them.
		if (index_ < 0)
		{
			return;
		}

		this.playTrack(index_);

		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269604");
	}

	// PlaylistAdapter.ContextMenuListener
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu_, int index_)
	{
		// Each entry uses the row index as item id and the action as group id, which
		// onContextItemSelected decodes; the ringtone entry also requires telephony.
		if (this.playlist != null &&
			playlist.isValidIndex(index_))
		{
			AudioItem audioItem = playlist.getItem(index_);
			if (audioItem != null)
			{
				contextMenu_.setHeaderTitle(audioItem.title);
			}
			else
			{
				contextMenu_.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasTelephony())
			{
				contextMenu_.add(1, index_, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed)
			{
				contextMenu_.add(2, index_, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed)
			{
				contextMenu_.add(3, index_, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed)
			{
				contextMenu_.add(4, index_, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present, while PHONE_TYPE_NONE, as on a
	 * device without phone support, counts as absent.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return mounted;
	}

	/**
	 * The playlist's index is set first so the selection changes even when the service is not
	 * bound yet. Playback needs both an adapter item at the index and a service; the PLAY intent
	 * carries the index and, if the service is not bound, also serves as the bind intent.
	 */
	private void playTrack(int index)
	{
		Playlist activityPlaylist = this.playlist;
		if (activityPlaylist != null)
		{
			// Update selected index in shared playlist
			activityPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ?
				  (AudioItem)adapter.getItem(index) :
				  null;
		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			this.startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for the ringtone type, each failure showing its own toast. The copying
	 * and setting are done by SetRingtoneService, which gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int index, int ringType)
	{
		boolean canUse = isExternalStorageMounted();
		if (canUse)
		{
			if (this.playlist != null)
			{
				AudioItem audioItem =
								 (playlist.isValidIndex(index)) ?
								 playlist.getItem(index) :
								 null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && (ringType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Async cache and set ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringType);
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts the three RingtoneManager types that setAsRingtone receives from the permission
	 * flow; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int titleId = 0;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		String title = getString(titleId);
		return title;
	}

	/**
	 * Gives "soundboard_event".
	 */
	private static String getEventName()
	{
		String actionTarget = "Soundboard";
		return (actionTarget.toLowerCase() + "_event");
	}

	/**
	 * On return to a stopped screen with an expandable playlist, the manager's status decides:
	 * EXPANDED starts a fresh expansion, SAVED reloads with a one-day maximum age, and other
	 * states change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio269604_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				long refreshMillis = 86400000L;	// 24 hours
				this.loadPlaylist(refreshMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the user leaves on purpose, for example with the home key; playback is stopped
	 * unless a configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (this.audioService != null && !this.configChanging && this.audioService.isPlaying())
		{
			// Stop any playback
			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			this.startService(intent);
		}
	}

	/**
	 * Marks the coming recreation so onDestroy leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can carry it into the recreated
	 * screen's title view.
	 */
	private void showTrackTitle(String statusText)
	{
		this.statusText = statusText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	private void setTrackInfo(AudioItem statusableAudioItem, DownloadResult streamInfo)
	{
		String s;
		// A real stream result, one that is not the DownloadResult.empty() instance (compared by
		// identity), extends the title with the current song after a blank line, e.g. "Radio",
		// blank line, "Tune". It also builds a status block of online state, listeners, peak,
		// maximum and bitrate, one per line. Otherwise the block is empty and onPrepareDialog
		// hides that section.
		if (streamInfo != null && streamInfo != DownloadResult.empty())
		{
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
								statusableAudioItem.title + newLine + newLine + streamInfo.getSongTitle() :
								statusableAudioItem.title;

			s = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				newLine +
				getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
				newLine +
				getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
				newLine +
				getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
				newLine +
				getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = statusableAudioItem.title;
			s = "";
		}

		trackInfoShoutcast = s;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = statusableAudioItem.description;
	}

	void showTrackInfo(final AudioItem statusableAudioItem, final DownloadResult streamInfo)
	{
		// Cleared at once, so a state save made before the posted block runs does not restart the
		// lookup.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (handler != null)
		{
			// The progress dialog is removed first; the scroll offset is reset so new info opens
			// at the top, and the flag is set before showDialog(2) because onPrepareDialog skips
			// filling the views while it is false.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(statusableAudioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(statusableAudioItem.uri);
				}
			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles status responses from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sameList = false;
			// sameList is decided against the old playlist before it is replaced. The repeat and
			// shuffle modes are also read before the swap, so the saved settings replace those of
			// the loaded list; the new list is then synced to the service, shown and saved.
			if ("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio269604_PlaylistManager.getSharedPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					isUpdatingList();
					isUpdatingControls();
					isUpdatingCache();
				}
				return;
			}

			if ("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the track
				// resources.
				Audio269604.this.expandPlaylist();
				return;
			}

			// Handled like a load but without saving, since the expand request already asked the
			// manager to save; the spinner stops even when no shared playlist is present.
			if ("com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio269604_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					isUpdatingCache();
				}

				stopRefreshProgress();
				return;
			}

			// Errors are handled here and a save confirmation needs nothing. The status extra is
			// parsed with valueOf, and ERROR_EXPANDING stops the spinner.
			if (!"com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.dranenix.voicesofmlbb.Audio269604.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String actionState = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (actionState != null)
				{
					PlaylistStatus state = PlaylistStatus.valueOf(actionState);
					switch (state)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isUpdatingCache();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are ignored.
			if (!Audio269604.this.isPlayingPlaylist())
			{
				return;
			}

			// State changes redraw the rows so each shows its current play state.
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int playheadTime = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum is reset from the service duration on each update, so the
						// bar scales to the track playing: duration 90000 ms and position 45000
						// put the thumb halfway, with the label showing formatTime(45000).
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(playheadTime);
					setCurrentTimeText(formatTime(playheadTime));
				}
				else
				{
					isUpdatingControls();
				}
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isUpdatingNowPlaying();
			}
			else if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) &&
					 "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the track title line.
				String errorText = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					showTrackTitle(errorText);
				}
			}
		}
	}

	// Checks the cache state of each playlist item against the files and the audio service
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute, because doInBackground and onPostExecute read the playlist,
		 * the services and the list through it.
		 */
		Audio269604 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Reconciles the cache service's records with the files and the player, setting
			// changed when a record is updated so onPostExecute redraws the list; each loop checks
			// isCancelled so onStop can cut it short.
			boolean changed = false;
			if (this.activity.playlist != null &&
				this.activity.audioCacheService != null)
			{
				boolean segmentCacheEnabled = CachePreferences.isCacheEnabled();
				boolean trackDownloadCacheEnabled = CachePreferences.isAutoDownloadEnabled();

				if (this.activity.audioService != null)
				{
					boolean playlistIsPlaying = this.activity.playlist
							.isSamePlaylist
							(
							  this.activity.audioService.getPlaylist()
							);

					// When this playlist is not the one playing, AudioItem.empty() is used as the
					// current item.
					AudioItem currentAudioItem = playlistIsPlaying ?
							this.activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String audioUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

							if (this.activity.audioCacheService.isInCache(audioUrl))
							{
								// Check files in case they were deleted externally
								CacheItem audioCacheItem = this.activity.audioCacheService.getCacheItem(audioUrl);

								// A record flagged downloaded is reset when the cache is disabled
								// or its file is gone; a record in DOWNLOADED state without the
								// flag is marked downloaded if the file exists, or set back to
								// NONE otherwise.
								if (audioCacheItem.downloaded)
								{
									if (!(segmentCacheEnabled && this.activity.cacheFileExists(audioCacheItem.fileName)))
									{
										this.activity.audioCacheService.markDownloaded(audioUrl, false);
										changed = true;
									}
								}
								else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (segmentCacheEnabled && this.activity.cacheFileExists(audioCacheItem.fileName))
									{
										this.activity.audioCacheService.markDownloaded(audioUrl, true);
									}
									else
									{
										// Reset cache state to no cache
										this.activity.audioCacheService.setCacheStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = audioCacheItem.state;
								// With auto-download on, a queued cacheable non-live track is
								// downloaded now; a PLAYING or STREAMING record that is not the
								// current track of the playing list becomes STOPPED.
								if (trackDownloadCacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										this.activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
										 (!playlistIsPlaying || !isCurrentItem))
								{
									this.activity.audioCacheService.setCacheStatus(audioUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistIsPlaying && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setCacheStatus(audioUrl,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setCacheStatus(audioUrl,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setCacheStatus(audioUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Playlist but no audio service
					int trackCount = this.activity.playlist.size();
					// Without a service only the file checks run: a flagged record keeps its flag
					// when the cache is enabled and its file exists, and otherwise the same resets
					// as above apply.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String audioUrl = audioItem.uri;
							if (this.activity.audioCacheService.isInCache(audioUrl))
							{
								CacheItem audioCacheItem = this.activity.audioCacheService.getCacheItem(audioUrl);
								if (audioCacheItem.downloaded)
								{
									if (segmentCacheEnabled && this.activity.cacheFileExists(audioCacheItem.fileName))
									{
										continue;
									}
									this.activity.audioCacheService.markDownloaded(audioUrl, false);
								}
								else
								{
									if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (segmentCacheEnabled && this.activity.cacheFileExists(audioCacheItem.fileName))
									{
										this.activity.audioCacheService.markDownloaded(audioUrl, true);
									}
									else
									{
										this.activity.audioCacheService.setCacheStatus(audioUrl, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService playlistCacheService = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object resultObject)
		{
			Boolean changed = (Boolean)resultObject;
			// The list is redrawn only when the task was not cancelled and some record changed.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Drops the built track-info dialog (id 2), so the next showDialog builds its views from the
	 * current fields.
	 */
	void updateTrackInfoState()
	{
		removeDialog(2);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void notifyTrackInfoChanged()
	{
		trackInfoScrollY = 0;
	}
}
