/*
 * Runs a soundboard screen that lists a playlist of audio tracks and drives playback through a
 * bound audio service. The playlist is either built straight from resource arrays or requested
 * from Audio461395_PlaylistManager, which answers with local broadcasts that replace the shared
 * playlist field and hand it to the service. onStart binds the service and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. List
 * taps and context-menu entries play tracks, set ringtones after a settings and storage permission
 * chain, share text, manage cached downloads, or fetch track info into dialogs through background
 * tasks.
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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements the adapter's item-click and context-menu callbacks and the view click listener, so
 * list rows and player buttons all report back to this activity.
 */
public class Audio461395
						extends AndromoActivity
						implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener
{
	/**
	 * Theme colour id from ThemeHelper, filled in onCreate while still -1 and later passed to
	 * ThemeHelper.getThemeName for the fallback share text.
	 */
	int sourceId  = -1;
	/**
	 * Last text put in the title view, kept in the saved state so onCreate can show it again after
	 * recreation.
	 */
	private  String statusText;
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheTask playlistCacheTask;

	/**
	 * The ringtone request waiting on a permission or settings result: the request code is 1, 2 or
	 * 3 (ringtone, notification, alarm), and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex  = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy and
	 * onUserLeaveHint do not stop playback while the activity is only being recreated.
	 */
	private boolean leavingForConfigChange;

	/**
	 * Reacts to player broadcasts from the audio service; it is registered in onStart and dropped
	 * in onStop, and every broadcast is ignored while the service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
							{
			@Override
			public void onReceive(Context context, Intent intent)
				{String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
				{
				// Both extras are read and discarded; any state change simply redraws every row so
				// the play indicators follow the service.
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
				{
				// The seek bar and time label are looked up lazily because onStop clears seekBar
				// and a position update may arrive before any lookup.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
					{
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum is refreshed on every update so a track change resizes the
						// bar; without a service reference the previous maximum stays.
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
				{
				// A non-null message replaces the track title and also becomes statusText, which
				// survives recreation.
				String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (message != null)
					{
					setTrackTitle(message);
					}
				}
				}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
								{
				@Override
				public void onReceive(Context context, Intent intent)
					{
					}
								}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
	 * keeps the repeat and shuffle modes in effect before it arrived, goes through onPlaylistReady
	 * and the adapter, and is handed to the service again when that service had no playlist or the
	 * same one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
					{
					@Override
					public void onReceive(Context context, Intent intent)
						{
						String action = intent.getAction();

						if ("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
							{
							// decided against the playlist that was current before the load
							boolean rebindService = false;
							if (audioService != null)
								{
								if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
									rebindService = true;
								}
							// Modes are read before the field is replaced so the new playlist
							// inherits the current choices rather than whatever the stored file
							// held.
							Playlist.RepeatMode repeatMode = currentRepeatMode();
							Playlist.ShuffleMode shuffleMode = currentShuffleMode();
							Playlist newPlaylist = Audio461395_PlaylistManager.getCurrentPlaylist();
							if (newPlaylist != null)
								{
								playlist = newPlaylist;

								playlist.repeatMode = repeatMode;
								playlist.shuffleMode = shuffleMode;

								onPlaylistReady(playlist);
								refreshAdapter();
								// Only the load path saves here; the expand request already asks
								// the manager to save after expanding.
								savePlaylist();

								if (rebindService == true)
									{
									audioService.setPlaylist(playlist);
									audioService.playerType = 1;
									}
								}
							}
						else if ("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
							{
							// No stored copy could be loaded, so the playlist is rebuilt from the
							// resource arrays by expanding it.
							expandPlaylist();
							}
						else if ("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
							{
							boolean rebindService = false;
							if (audioService != null)
								{
								if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
									rebindService = true;
								}
							Playlist.RepeatMode repeatMode = currentRepeatMode();
							Playlist.ShuffleMode shuffleMode = currentShuffleMode();
							Playlist newPlaylist = Audio461395_PlaylistManager.getCurrentPlaylist();
							if (newPlaylist != null)
								{
								playlist = newPlaylist;

								playlist.repeatMode = repeatMode;
								playlist.shuffleMode = shuffleMode;

								onPlaylistReady(playlist);
								refreshAdapter();
								if (rebindService == true)
									{
									audioService.setPlaylist(playlist);
									audioService.playerType = 1;
									}
								}
							// The spinner is hidden even when getCurrentPlaylist returned null, so
							// an empty result does not leave it running.
							hideRefreshAction();
							}
						else if (!"com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
								&& "com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.ERROR".equals(action))
							{
							String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
							if (statusString != null)
								{
								// valueOf throws IllegalArgumentException for a status name that
								// is not a PlaylistStatus constant. Only ERROR_EXPANDING changes
								// the screen, by stopping the refresh spinner.
								PlaylistStatus status = PlaylistStatus.valueOf(statusString);
								switch (status)
									{
									case ERROR_EXPANDING:
										hideRefreshAction();
										break;
									default:
										break;
									}
								}
							}
						}
					}

	/**
	 * The playlist shown in the list; after onServiceConnected adopts the service's playlist, this
	 * field and the service refer to the same object, so index and mode changes here reach the
	 * service too.
	 */
	private Playlist        playlist;
	private PlaylistHolder  playlistAdapter;
	protected RecyclerView      recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when track 0 should start once both the playlist and the service are ready;
	 * onServiceConnected and refreshAdapter consume and clear it.
	 */
	private boolean refreshPending;
	/**
	 * True when the track types call for expansion by the playlist manager; decides whether the
	 * refresh menu item, saving on stop and reloading on restart apply.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType  = PlayerType.STREAM;
	private Toast      toast       = null;
	/**
	 * serviceBinding marks a bind in progress so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean    serviceBound   = false;
	private boolean    serviceBinding = false;
	private AudioService     audioService;

	/**
	 * On connection the two playlists are reconciled: a non-empty service playlist that matches
	 * ours is adopted, while an empty or missing one is replaced by ours, and a service busy with
	 * another playlist is left alone. A pending auto-play index, or else a pending refresh, then
	 * starts playback.
	 */
	private  ServiceConnection                    playerConnection           = new ServiceConnection()
		{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder)
						{audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
					serviceBound = true;
					if (playlist != null && audioService != null)
						{
						Playlist playingPlaylist = audioService.getPlaylist();
						if (playingPlaylist != null && playingPlaylist.size() != 0)
							{
							if (playlist.isSamePlaylist(playingPlaylist))
								{
								// adopt the playlist the service is already playing
								playlist = playingPlaylist;

								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null)
									adapter.setPlaylist(playingPlaylist);
								}
							}
						else
							{
							audioService.setPlaylist(playlist);
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							}
						// autoPlayTrack wins over refreshPending, and both are cleared once used
						// so a later reconnection does not start the track again.
						if (autoPlayTrack >= 0)
							{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							refreshPending = false;
							}
						else if (refreshPending)
							{
							playTrack(0);
							refreshPending = false;
							}
						}
						}

				@Override
				public final void onServiceDisconnected(ComponentName name)
						{serviceBound = false;
						}
		};
	private AudioCacheService audioCacheService;
	private boolean           cacheBound;
	/**
	 * On connection the cache service is pointed at the shared cache file, and the per-screen
	 * cache file is merged into it and removed.
	 */
	private  ServiceConnection                    cacheConnection            = new ServiceConnection()
		{

				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder)
						{audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
					cacheBound = true;
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio461395_cache.dat");
						}

				@Override
				public final void onServiceDisconnected(ComponentName name)
						{cacheBound    = false;
					playlistAdapter = null;
						}
		};

	private boolean needRefresh;
	private static boolean sFirstRun = true;
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	// Track info status
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	private boolean    progressStarted;
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		private View  trackInfoView;
		AudioItem pendingItem;
		TrackInfoTask metadataTask;
		/**
		 * Compared by isNewBadHtml so a live-stream URL equal to it skips the network lookup;
		 * carried across recreation under the LastBad7Html key.
		 */
		volatile String lastBadHtml;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int seekTarget       = -536870913;
	private int lastSeekPosition = -536870913;
		int trackInfoScrollY;
	/**
	 * These flags decide both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed        = true;
	private boolean notificationAllowed    = true;
	private boolean alarmAllowed           = true;
	private boolean shareAllowed           = false;
	/**
	 * When true onCreateOptionsMenu keeps the share item as an always-visible icon; otherwise the
	 * item is removed from the menu.
	 */
	private boolean shareIconVisible       = false;
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that creates the activity, and used to post dialog and
	 * track-info work so it runs after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time label's visibility; blinkVisible starts false, so the first tick
	 * hides the label and the next shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int startRotation  = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 when none; consumed by whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrack  = -1;
	/**
	 * Pushes the service's current position into the seek bar and time label, then reposts itself
	 * every 1000 ms for as long as the service reports playing, so the loop ends by itself when
	 * playback stops. A position of -1 is written to the bar as is while the label shows 0:00.
	 */
	private Runnable   progressUpdater = new Runnable()
		{
				@Override
				public final void run()
						{if (audioService != null && seekBar != null)
							{
							int position = audioService.getCurrentPosition();
							if (position != -1)
								{
								seekBar.setProgress(position);
								if (currentTimeView == null)
									currentTimeView = (TextView) findViewById(R.id.time_current);
								if (currentTimeView != null)
									currentTimeView.setText(TimeFormatter.format(position));
								}
							else
								{
								seekBar.setProgress(position);
								if (currentTimeView == null)
									currentTimeView = (TextView) findViewById(R.id.time_current);
								if (currentTimeView != null)
									currentTimeView.setText("0:00");
								}
							if (audioService.isPlaying())
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
		};

	@Override
	protected String getActivityTitleForAnalytics()
		{return getString(R.string.Audio461395_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{return "Soundboard";
		}

	/**
	 * Builds share text for a track: the title with a parenthesised, comma-joined list of the
	 * non-empty artist, album and year, plus the URI for remote items, or only the URI when the
	 * title is empty. For example title Hello, artist A, album B and no year give Hello (A, B).
	 * The text always goes through the listening_to string resource, even when it is empty.
	 */
	private String describeItem(AudioItem currentItem)
		{String title = "";
		String album = "";
		String artist = "";
		String year = "";
		String uri = "";
		if (currentItem != null)
			{
			if (currentItem.title != null && currentItem.title.length() > 0)
				{
				title = currentItem.title;
				artist = currentItem.artist;
				album = currentItem.album;
				year = currentItem.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (year != null && year.length() > 0)
					hasYear = true;
				// Parentheses are added only when at least one detail exists, so a bare title
				// never gets an empty pair.
				if (hasArtist || hasAlbum || hasYear)
					{
					title += " (";
					if (hasArtist)
						{
						title += artist;
						if (hasAlbum)
							{
							title += ", ";
							title += album;
							}
						if (hasYear)
							{
							title += ", ";
							title += year;
							}
						}
					else if (hasAlbum)
						{
						title += album;
						if (hasYear)
							{
							title += ", ";
							title += year;
							}
						}
					else if (hasYear)
						{
						title += year;
						}
					title += ")";
					}
				if (currentItem.isRemote())
					{
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
					}
				}
			else
				{
				// Without a title only the URI is used; a null or empty URI leaves the text empty.
				uri = currentItem.uri;
				if (uri != null && uri.length() > 0)
					{
					title = currentItem.uri;
					}
				}
			}

		return getString(R.string.listening_to, title);
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
		{return false;
		}

	/**
	 * The checker is static, so every instance of this screen shares it.
	 */
	@Override
	protected boolean isParentReachable()
		{return sParentChecker.isReachable(this, "material");
		}

	@Override
	protected boolean isToolbarEnabled()
		{return true;
		}

	/**
	 * A swatch colour of -1 means none was found, and the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark)
		{if (primaryColor != -1)
			toolbarColor = primaryColor;
		}

	/**
	 * Second step of the ringtone flow: records the request, then makes sure
	 * WRITE_EXTERNAL_STORAGE is granted. If it is, request code 1, 2 or 3 maps to ringtone,
	 * notification or alarm and is applied at once; if not, the same code becomes the permission
	 * request code so onRequestPermissionsResult can finish with pendingTrackIndex. The pending
	 * pair is cleared when the request finishes here or the user declines.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
		{pendingRequestCode = requestCode;
		pendingTrackIndex   = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
			// When the system advises a rationale, a confirm dialog explains the need first, and
			// only its OK button triggers the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio461395.this,
										new String[] {permission}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
								break;
							}
						}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
						{pendingRequestCode = -1;
						pendingTrackIndex  = -1;
						}
				});
				}
			else
				ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
			}
		else
			{
			switch (requestCode)
				{
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
			}
		}

	/**
	 * Asks the playlist manager service to load the stored JSON file with a maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
		{Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.action.LOAD", null, this, Audio461395_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461395_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461395_activity_title);
		// The list gets a fixed size and a linear layout here; its adapter is attached later by
		// refreshAdapter once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1)
			{
			sourceId = ThemeHelper.getThemeColor(this);
			}

		boolean showTrackInfo = false;

		// Restores the track-info dialog fields and refresh flags; a pending lookup or an open
		// dialog both count as showing track info, which later makes the load request use a
		// maximum age of 0.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showTrackInfo = true;
			if (showingTrackInfo)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent = getIntent();
		if (intent != null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
			}

		refreshPending = false;

		// When the manager is idle this instance starts the work itself; when it is busy, its
		// broadcast will deliver the playlist, so only the flags and the spinner are set up.
		if (!Audio461395_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461395_track_types,
					R.array.Audio461395_track_files);
			boolean cacheValid = true;
			if (playlistExpandable)
				{
				// needRefresh keeps the refresh item in the options menu.
				needRefresh = true;
				if (showingTrackInfo || showTrackInfo)
					cacheValid = false;
				// One day is TimeUnit.DAYS.toMillis(1) = 86400000 ms; 0 is sent instead while the
				// track-info dialog is being restored.
				loadPlaylist(cacheValid ? TimeUnit.DAYS.toMillis(1) : 0L);
				}
			else
				{
				// A fixed playlist is built directly from the four resource arrays, with the same
				// id, source and modes that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio461395/playlist_31";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio461395_track_files,
						R.array.Audio461395_track_titles, R.array.Audio461395_track_descriptions,
						R.array.Audio461395_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = currentRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
				}
			}
		else
			{
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// value is kept.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461395_track_types,
						R.array.Audio461395_track_files);
				needRefresh = playlistExpandable;
				}
			if (Audio461395_PlaylistManager.isExpanding(this))
				showRefreshAction();
			}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Stored so onPause can tell a rotation, which keeps playback running, from leaving the
		// screen, which stops it.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display       = manager.getDefaultDisplay();
		if (display != null)
			startRotation = display.getRotation();
		}

	/**
	 * Builds the two track-info dialogs; their content is filled in onPrepareDialog, which runs
	 * before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
		{Dialog dialog = null;
		switch (dialogId)
			{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							// Closing by OK or by cancel clears showingTrackInfo, so a later save
							// does not record the dialog as open.
							@Override
							public void onClick(DialogInterface dialog, int which)
								{showingTrackInfo = false;
								}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
						{showingTrackInfo = false;
						}
				}).create();
				break;
			case DIALOG_TRACK_INFO_WAITING:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait stops the running lookup and forgets the item, and
				// removeDialog discards the dialog so it is rebuilt next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
						{if (metadataTask != null)
							{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAITING);
							}
						}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		return dialog;
		}

	/**
	 * Fills the result dialog from the trackInfo fields, or, for the waiting dialog, starts the
	 * lookup that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
		{super.onPrepareDialog(dialogId, dialog);
		String description;
		switch (dialogId)
			{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
					{
					TextView title;
					View heading;
					View line;
					TextView text;
					// Each section below is shown only when its field is non-empty; otherwise its
					// heading, divider line and text are all hidden.
					description = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText(description);
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null && trackInfoArtist.length() > 0))
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
							{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
						}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
							{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
						}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null && trackInfoYear.length() > 0))
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
							{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
						}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
							{

							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
						}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null && trackInfoDescription.length() > 0))
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
							{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// Scrolling is posted because the scroll view has no laid-out height
							// yet; trackInfoScrollY restores the position saved before recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
										{scrollView.scrollTo(0, trackInfoScrollY);
										}
								});
								}
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
						}
					}
			break;
			case DIALOG_TRACK_INFO_WAITING:
				// pendingItem is restored from saved state, so a recreation while waiting starts
				// the lookup again here.
				if (pendingItem != null)
					{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
						{
						String urlStr = item.uri;
						// A live stream is queried only when its URL differs from lastBadHtml;
						// otherwise the dialog is filled from the empty result without a network
						// request.
						if (isNewBadHtml(urlStr))
							{
							pendingItem = item;
							Downloader.DownloadListener callbacks = new Audio461395TrackDownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callbacks);
							metadataTask = task;
							task.execute(urlStr);
							}
						else
							showTrackInfo(item, DownloadResult.empty());
						}
					else
						{
						pendingItem = item;
						TrackInfoCallback callbacks = new Audio461395TrackInfoLoadedCallback(this, item);
						// Assets are opened through a file descriptor, with a non-empty playlist
						// folder prefixed, so folder sounds and uri a.mp3 give sounds/a.mp3.
						if (item.isAsset())
							{
							AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
							metadataTask = task;
							try
								{
								String uri = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								task.execute(getAssets().openFd(uri));
								}
							catch (IOException e)
								{
								// On a failed open the lookup is dropped and the empty info is
								// posted, so the dialog switch happens after this prepare call
								// returns.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
									{
									handler.post(new Runnable()
									{
										@Override
										public void run()
											{showTrackInfo(item, DownloadResult.empty());
											}
									});
									}
								}
							}
						else
							{
							StreamTrackInfoTask task = new StreamTrackInfoTask(callbacks);
							metadataTask = task;
							task.execute(item.uri);
							}
						}
					}
				else if (handler != null)
					{
					// With nothing to look up, the waiting dialog is removed in a later message,
					// outside this prepare call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
							{removeDialog(DIALOG_TRACK_INFO_WAITING);
							}
					});
					}
			break;
				}
		}

	/**
	 * Removes the share item unless shareIconVisible and the refresh item unless needRefresh. A
	 * spinner requested by showRefreshAction before the menu existed is started here through
	 * progressStarted.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{MenuInflater inflater = getMenuInflater();

			inflater.inflate(R.menu.soundboard_list_options_menu, menu);
			if (shareIconVisible)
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
		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
				showRefreshAction();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(inflater, menu, true);
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null)
			{
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null)
				{
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
				item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Share, refresh, stop, repeat and go-to-current entries are handled here; the repeat choices
	 * take effect only when a playlist exists and are applied after the switch without a toast.
	 * Unhandled items go to the base activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String title = "";
				// While the service is active the share text comes from its now-playing text,
				// dropped when empty or equal to the no_track string, with the URI appended for
				// remote tracks; otherwise the playlist's current item is described, and the theme
				// name is the last fallback.
				if (audioService != null && audioService.isActive())
				{
					title       = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, title);
					else
						title = "";
					AudioItem currentItem  = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					title = describeItem(currentItem);
				}
				String extra = title;
				if (extra.length() == 0)
					extra = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extra);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.refresh:
				// The scroll position is saved first because the expanded playlist is put into the
				// list again and restoreListPosition reads it back.
				saveListPosition();
				expandPlaylist();
				String category = getActivityTypeForAnalytics();
				String event = category.toLowerCase() + "_event";
				getActivityTitleForAnalytics();
				Analytics.logEvent(category, "Refresh", "Audio461395");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		if (repeatMode != null)
			setRepeatMode(repeatMode, null);

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use or hands it the new playlist, restores the scroll position,
	 * and then consumes a pending auto-play index or refresh when a service reference exists. The
	 * pending value is cleared even when playback is not started, for example while the service is
	 * already playing.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461395));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			boolean refreshed = false;
			if (autoPlayTrack >= 0)
			{
				int track = autoPlayTrack;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the track when stopped, or when paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(track);
				autoPlayTrack = -1;
				refreshed = true;
			}
			else if (refreshPending)
			{
				int track = 0;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the track when stopped, or when paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(track);
				refreshed = true;
			}

			if (refreshed)
				refreshPending = false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
		{super.onRestoreInstanceState(state);
		}

	/**
	 * Stops playback when the activity pauses at the rotation it started with; a changed rotation,
	 * say 0 at start and 1 now, marks a configuration change, so playback continues. The list
	 * position is saved on every pause.
	 */
	@Override
	public void onPause()
		{super.onPause();

		if (audioService != null && audioService.isPlaying())
			{
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			if (display != null)
				{
				int orientation = display.getRotation();
				if (startRotation == orientation)
					{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				}
			}
		saveListPosition();
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when this
		// pause is part of a recreation.
		leavingForConfigChange = false;
		}

	@Override
	public void onResume()
		{super.onResume();
		}

	/**
	 * Returning from the system write-settings screen: when access was granted, the pending
	 * ringtone request resumes with the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
			{if (canWriteSettings())
				{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			else
				{
				pendingRequestCode = -1;
				pendingTrackIndex  = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * The request code tells which sound type was asked for and the track comes from
	 * pendingTrackIndex. A denied or empty result does nothing, and the pending pair is cleared in
	 * every case, also for codes passed to the base activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{switch (requestCode)
			{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		pendingRequestCode = -1;
		pendingTrackIndex  = -1;
		}

	/**
	 * Before API 23 there is no separate write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings()
		{if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
		}

	/**
	 * When the playlist is expandable, reads the manager's last status: EXPANDED triggers a new
	 * expansion, SAVED reloads the file with a one-day maximum age, and any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart()
		{super.onRestart();
		if (playlistExpandable)
			{
			AdManager.refresh();
			PlaylistStatus status = Audio461395_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}

		/**
		 * Binds the soundboard service with player type 1 and registers the three broadcast
		 * receivers; each registration runs only when its field is null, and onStop clears the
		 * fields again.
		 */
		@Override
		public void onStart()
			{
			super.onStart();
			playerType = PodcastPreferences.getPlayerType(this);
			if (!serviceBound && !serviceBinding)
				{
				serviceBinding = true;
				Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
				intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				// BIND_AUTO_CREATE creates the service if needed; playerConnection receives it
				// asynchronously, after this method has returned.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}

			if (audioServiceReceiver == null)
				{
				IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
				filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
				filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
				filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null)
					localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}

			if (setRingtoneReceiver == null)
				{
				IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				setRingtoneReceiver = new SetRingtoneReceiver();
				if (setRingtoneReceiver != null)
					localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
				}

			if (playlistManagerReceiver == null)
				{
				IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null)
					localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}

		@Override
		public void onStop()
			{
			super.onStop();

			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding, in which case its own work is left to finish.
			if (playlistExpandable && !Audio461395_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

			if (playlistCacheTask != null)
				{
				playlistCacheTask.cancel(true);
				playlistCacheTask = null;
				}

			// onServiceDisconnected is not called for a voluntary unbind, so both flags are reset
			// here.
			if (serviceBound)
				{
				unbindService(playerConnection);
				serviceBound = false;
				serviceBinding = false;
				}

			if (audioServiceReceiver != null)
				{
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
				}

			if (setRingtoneReceiver != null)
				{
				localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
				}

			if (playlistManagerReceiver != null)
				{
				localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
				}

			// Views are looked up again when next needed, which lets the position handler and
			// setTrackTitle find the current ones.
			titleView = null;
			seekBar = null;

			hideRefreshAction();
			}

		/**
		 * Stops playback unless the activity is being recreated, then cancels any track-info
		 * lookup and drops the service reference.
		 */
		@Override
		public void onDestroy()
			{if (audioService != null && !leavingForConfigChange && audioService.isPlaying())
				{
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
				}

			if (metadataTask != null)
				{
				metadataTask.cancel(true);
				metadataTask = null;
				}
			pendingItem = null;

			audioService = null;

			super.onDestroy();
			}

	/**
	 * Leaving through the home key or a similar user action stops playback, except during a
	 * recreation.
	 */
	@Override
	protected void onUserLeaveHint()
		{if (audioService != null && !leavingForConfigChange && audioService.isPlaying())
			{
			String action = audioService.getStopAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			startService(intent);
			}
		}

	@Override
	public void onBackPressed()
		{super.onBackPressed();
		}

	/**
	 * Called only when the activity is being recreated for a configuration change, which is what
	 * the flag records.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{leavingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Saves the dialog state and refresh flags under the keys onCreate reads; the scroll offset is
	 * taken from the live dialog only while it is showing, otherwise the key is absent and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{super.onSaveInstanceState(outState);
		if (pendingItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	/**
	 * Player buttons. Play hands the playlist to the service and starts its current index;
	 * previous and next go to the service when it plays this playlist, and otherwise only move the
	 * selection locally and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// With no playlist the index sent is 0.
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);
					String category = getActivityTypeForAnalytics();
					String event = category.toLowerCase() + "_event";
					getActivityTitleForAnalytics();
					Analytics.logEvent(category, "Play", "Audio461395");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context entries carry the track index as their item id and the action as their group id; an
	 * item id of -1 goes straight to the base activity. Every recognised group reports the event
	 * as handled, even when its preconditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{boolean handled = false;

	int trackIndex = item.getItemId();
	if (trackIndex != -1)
	{
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6:   // Get Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAITING);
					}
				}
				handled = true;
				break;
			case 1:     // Set as ringtone
				// Settings write access comes first; without it requestWriteSettings sends the
				// user to the system screen and the flow resumes in onActivityResult.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
				}
				handled = true;
				break;
			case 2:     // Set as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
				}
				handled = true;
				break;
			case 3:     // Set as alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
				}
				handled = true;
				break;
			case 4:     // Share
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String title = describeItem(audioItem);
							if (title.length() == 0)
								title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case 12:     // Download without playing
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only cacheable, non-live items are downloaded; with the cache service
					// connected the call is direct, otherwise a DOWNLOAD intent with AUTOPLAY
					// false starts it.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
                            audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 11:     // Download, play when ready
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Prepares a play intent for the finished download carrying the track
						// index, playlist id, manager prefix, optional title and a pending
						// playlist load; each PendingIntent gets its own IdGenerator id as request
						// code, so the system does not merge it with an earlier one.
						int pendingIntentId = IdGenerator.nextId();
						Playlist cachePlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (cachePlaylist != null)
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", cachePlaylist.id);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio461395_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
						Intent loadIntent = Audio461395_PlaylistManager.createLoadIntent(this, "Audio461395_playlist.json");
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String category = getActivityTypeForAnalytics();
							String event = category.toLowerCase() + "_event";
							getActivityTitleForAnalytics();
							Analytics.logEvent(category, "Play", "Audio461395");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				handled = true;
				break;
			case 13:     // Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			case 18:    // Reset progress
				if (audioService != null && playlist != null)
				{
					// Only the track that is current in the service's playlist is rewound; other
					// tracks just have their cache progress set to 0, which needs the cache
					// service.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
						handled = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
							handled = true;
						}
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:    // Delete cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						Intent intent;
						if (audioCacheService == null)
						{
							String action = "com.dranenix.voicesofmlbb.AudioCache.action.DELETE";
							intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				handled = true;
				break;
			case 16:    // Pause track
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the track the service is currently on; for any
					// other track the entry does nothing.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:    // Stop track
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						String action = audioService.getStopAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 14:    // Play selected track
			// Groups 14 and 15 both start the chosen track and log a Play event.
			case 15:
			{
				playTrack(trackIndex);
				String category = getActivityTypeForAnalytics();
				String event = category.toLowerCase() + "_event";
				getActivityTitleForAnalytics();
				Analytics.logEvent(category, "Play", "Audio461395");
				handled = true;
			}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		}
	else
		handled = super.onContextItemSelected(item);
	return handled;
	}

	/**
	 * Adds the ringtone, notification, alarm and share entries for a valid index, with group ids 1
	 * to 4 that onContextItemSelected switches on and the track index as item id. The ringtone
	 * entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True when a service reference exists and its playlist counts as the same as ours under
	 * isSamePlaylist; false with no service or no playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{boolean isCurrent = false;
		if (audioService != null && playlist != null)
		{
		boolean isEnqueued = playlist.isSamePlaylist(audioService.getPlaylist());
		if (isEnqueued)
			{
			isCurrent = true;
			}
		}
	return isCurrent;
	}

	private void onPlaylistReady(Playlist supersetPlaylist)
	{
		// This hands the loaded playlist to the service, first carrying over the service's current
		// track and playback state.
		if (audioService != null && supersetPlaylist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.prepare();
				if (!playingPlaylist.matches(playlist))
				{
					if (!playingPlaylist.isSamePlaylist(supersetPlaylist))
						return;
					// playingPlaylist is part of supersetPlaylist, so carry over the current index
					int currentIndex = playingPlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is on; otherwise that item is searched in the new playlist by
					// identity, then by URI, giving -1 when it is absent or no item is current.
					if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = supersetPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = supersetPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An invalid index such as -1 leaves the new playlist's current index
					// untouched.
					if (supersetPlaylist.isValidIndex(currentIndex))
						supersetPlaylist.setCurrentIndex(currentIndex);
				}
				// The playback state is copied even when both playlists are the same object.
				supersetPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(supersetPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Places a playlist built with this screen's id and modes but no tracks added into the
	 * manager, then asks the manager service to fill it from the four resource arrays and save it;
	 * PLAYLIST_EXPANDED arrives later, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461395_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio461395/playlist_31";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.className = getClass().getName();
		Playlist current = builder.build();
		Audio461395_PlaylistManager.setCurrentPlaylist(current);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461395_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461395_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461395_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461395_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461395_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The manager reads the playlist from its static current slot, so the slot is set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461395.PlaylistManager.action.SAVE", null, this, Audio461395_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461395_playlist.json");
		Audio461395_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Also stores the text in statusText so onSaveInstanceState keeps it; the view lookup is lazy
	 * because onStop and playTrack clear titleView.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Negative indexes are ignored; otherwise a tap plays the row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);
		String category = getActivityTypeForAnalytics();
		String event = category.toLowerCase() + "_event";
		getActivityTitleForAnalytics();
		Analytics.logEvent(category, "Play", "Audio461395");
	}

		/**
		 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE so
		 * loadRepeatMode returns it next time, and shows the message when non-empty; one Toast is
		 * reused so quick taps replace its text.
		 */
		private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}

			}

			if (message != null && message.length() > 0)
				{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
					{
					toast.setText(message);
					toast.show();
					}
				}
		}

		/**
		 * Final step of the ringtone flow: checks external storage, the playlist and the index,
		 * refuses live streams, and refuses the phone ringtone on devices without telephony;
		 * otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
		 * type. Each refusal shows a toast.
		 */
		private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
		{
		if (isExternalStorageMounted())
			{
			if (playlist != null)
				{
					AudioItem item = null;
					if (playlist.isValidIndex(trackIndex))
					{
						item = playlist.getItem(trackIndex);
					}
				if (item != null)
					{
					boolean isLive = item.type.isLiveStream();
					if (isLive)
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

		/**
		 * Names a RingtoneManager type for messages; any other value throws
		 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm
		 * types.
		 */
		private String getRingtoneTypeName(int ringtoneType)
		{
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		/**
		 * One listener serves both buttons, so it must switch on the button id it receives;
		 * cancelling by back or an outside touch goes to cancelListener instead.
		 */
		private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener)
		{new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
		}

		/**
		 * Selects the index, then starts it only if the adapter has an item there and a service
		 * reference exists; the play intent doubles as the bind intent when the connection is
		 * gone. recyclerView must already be set, as it is after onCreate, and titleView is
		 * cleared so the next title update finds it again.
		 */
		private void playTrack(int index)
		{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceBound)
					{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				}
			}
		}

		/**
		 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
		 */
		private boolean isNewBadHtml(String urlStr)
		{boolean isNewBadHtml = false;
		if (urlStr != null && !urlStr.equals(lastBadHtml))
		{
			isNewBadHtml = true;
		}
		return isNewBadHtml;
		}

		/** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
		void finishTrackInfoLoad()
		{metadataTask = null;
		pendingItem = null;
		}

		/** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
		void refreshTrackInfoViews()
		{removeDialog(DIALOG_TRACK_INFO);
		}

		/** Makes the track-info dialog open at its top. */
		void prepareTrackInfoDialog()
		{trackInfoScrollY = 0;
		}

		/**
		 * Takes a lookup result from a background task or the empty result, clears the lookup
		 * state at once, and posts the update to the handler. There the waiting dialog is removed,
		 * the trackInfo fields are filled and the result dialog is shown.
		 */
		void showTrackInfo(final AudioItem item, DownloadResult result)
		{metadataTask = null;
		pendingItem = null;
		if (handler != null)
			{
			final DownloadResult result2 = result;
			handler.post(new Runnable()
			{
				@Override
				public void run()
					{applyTrackInfo(result2);
					}

				private void applyTrackInfo(DownloadResult result)
					{
					removeDialog(DIALOG_TRACK_INFO_WAITING);

					String description = "";
					String shoutcast = "";
					// DownloadResult.empty() is compared by reference, so only that shared
					// instance means no data.
					if (result != null && result != DownloadResult.empty())
						{
						String newLine = System.getProperty("line.separator");
						description = result.getSongTitle();
						if (description.length() > 0)
							{
							// A non-empty song title is shown under the track title after a blank
							// line; without one the track title stands alone.
							description = item.title + newLine + newLine + description;
							}
						else
							description = item.title;
						// A result status of 0 reads as offline and any other value as online;
						// listener counts, peak, maximum and bitrate follow, one per line.
						shoutcast = "" + getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);
						}

						if (description != null && description.length() > 0)
						{
						trackInfoTitle = description;
						}
						else
						{
						trackInfoTitle = item.title;
						}

						trackInfoShoutcast = shoutcast;
						// Artist, album and year are blanked here, so those sections stay hidden
						// in this dialog.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(item.uri);
					}
			});
			}
		}

		/**
		 * First step of the ringtone flow when settings access is missing: stores the request and
		 * asks for confirmation; OK opens the system write-settings screen for this package with
		 * request code 50, and any other answer drops the request.
		 */
		private void requestWriteSettings(int requestCode, int trackIndex)
		{pendingRequestCode = requestCode;
		pendingTrackIndex   = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{switch (which)
					{
					default:
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
						break;
					}
				}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
				{pendingRequestCode = -1;
				pendingTrackIndex  = -1;
				}
		});
		}

		/**
		 * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
		 */
		private void restoreListPosition()
		{SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
			{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
			}
		}

		/**
		 * Starts from SEQUENTIAL; the playlist and service are consulted only when that value is
		 * null.
		 */
		private Playlist.ShuffleMode currentShuffleMode()
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (shuffleMode == null)
			{
				if (playlist != null)
					shuffleMode = playlist.shuffleMode;
				else if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

			return shuffleMode;
		}

		/**
		 * The stored preference takes priority; the playlist, then the service, then OFF are used
		 * only when loadRepeatMode yields null.
		 */
		private Playlist.RepeatMode currentRepeatMode()
		{Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
			{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
			}
		return repeatMode;
		}

		/**
		 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to
		 * OFF; valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		 * constant.
		 */
		private Playlist.RepeatMode loadRepeatMode()
		{Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
		}

		private static boolean isExternalStorageMounted()
		{return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

		/**
		 * A missing TelephonyManager counts as telephony, so only a reported phone type of NONE
		 * returns false.
		 */
		private boolean hasTelephony()
		{TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		/**
		 * If the menu item exists the spinner starts now; otherwise progressStarted records the
		 * request and onCreateOptionsMenu starts it once the menu is built.
		 */
		private void showRefreshAction()
			{if (refreshMenuItem != null)
				{
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				progressStarted = false;
				}
			else
				progressStarted = true;
			}

		/**
		 * Clearing progressStarted also withdraws a request that was still waiting for the menu.
		 */
		private void hideRefreshAction()
			{if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			progressStarted = false;
			}

		/**
		 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		 * stored as 0.
		 */
		private void saveListPosition()
		{if (layoutManager != null)
			{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			final int listIndex = index;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);
					editor.commit();
					}
				}
			}
		}

		@Override
		public void onDelayedAdLoad()
			{super.onDelayedAdLoad();
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, adLayout);
			}

	/**
	 * Dialog ids for showDialog: 2 shows the result, 3 the waiting spinner while a lookup runs.
	 */
	private static final int DIALOG_TRACK_INFO         = 2;
	private static final int DIALOG_TRACK_INFO_WAITING = 3;

		/**
		 * Request code for the write-settings screen, distinct from the storage permission codes 1
		 * to 3 used for sound types.
		 */
		private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	public class SetRingtoneReceiver extends BroadcastReceiver
						{
		@Override
		public void onReceive(Context context, Intent intent)
			{String action = intent.getAction();
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
				}
					}
							}

		/**
		 * Background pass that reconciles the cache service's record for each playlist track with
		 * the files on disk and, when a player service is known, with what it plays. It reads the
		 * activity's fields from the worker thread, and onPostExecute redraws the list when any
		 * record changed.
		 */
		final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean>
		{
			Audio461395 activity;

			PlaylistCacheTask(Audio461395 activity)
			{
				this.activity = activity;
			}

			@Override
			protected void onCancelled()
			{
			}

			@Override
			protected Boolean doInBackground(Object[] params)
			{boolean cacheChanged = false;

				if (activity.playlist != null && activity.audioCacheService != null)
				{
					// With caching disabled no file counts as available, so every record flagged
					// downloaded is reset.
					boolean locallyCached = CachePreferences.isCacheEnabled();
					boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

					if (activity.audioService != null)
					{
						boolean isCurrentSource = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// When the service plays another playlist, isCurrentSource is false, so
						// playing records are marked stopped and nothing is mirrored from the
						// player.
						AudioItem curItem = isCurrentSource ? activity.audioService.getCurrentItem() : AudioItem.empty();

						// We have a player service, so check all cache items against player state
						int count = activity.playlist.size();
						for (int index = 0; index < count && !isCancelled(); ++index)
						{
							AudioItem item = activity.playlist.getItem(index);
							if (item != null)
							{
								String itemUri = item.uri;
								boolean isCurrentItem = item.isSameAs(curItem);
								if (activity.audioCacheService.isInCache(itemUri))
								{
									CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
									// A record flagged downloaded is reset when its file name is
									// empty or the local file is gone.
									if (cacheItem.downloaded)
									{
										boolean fileIsAvailable = locallyCached && (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (!fileIsAvailable)
										{
											activity.audioCacheService.markDownloaded(itemUri, false);
											cacheChanged = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// A DOWNLOADED state without the flag is repaired either
										// way: the flag is set when the file exists, otherwise the
										// state returns to NONE.
										boolean fileIsAvailable = locallyCached && (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (fileIsAvailable)
											activity.audioCacheService.markDownloaded(itemUri, true);
										else
											activity.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
										cacheChanged = true;
									}

									CacheItem.CacheState state = cacheItem.state;
									if (autoDownload && state == CacheItem.CacheState.QUEUED)
									{
										// Item is queued, so start its download
										boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
										if (downloadable)
											activity.audioCacheService.download(item.uri);
									}
									else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
										// Item is not the current track, so mark it as stopped
										if (!isCurrentSource || !isCurrentItem)
										{
											activity.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheState.STOPPED);
											cacheChanged = true;
										}
									}
								}
								// Mirror the player state of the current item into the cache
								if (isCurrentSource && isCurrentItem)
								{
									if (activity.audioService.isPlaying())
									{
										// Streaming playback maps to STREAMING and local playback
										// to PLAYING; a stopped player leaves the record as it is.
										activity.audioCacheService.setCacheStatus(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheState.PAUSED);
										cacheChanged = true;
									}
								}
							}
						}
					}
					else
					{
						// No player service, so only check whether the cached files are still available
						int count = activity.playlist.size();
						// Without a player service only the file checks run, so queued and playing
						// states are left untouched.
						for (int index = 0; index < count && !isCancelled(); ++index)
						{
							AudioItem item = activity.playlist.getItem(index);
							if (item != null)
							{
								String itemUri = item.uri;
								if (activity.audioCacheService.isInCache(itemUri))
								{
									CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
									if (cacheItem.downloaded)
									{
										boolean fileIsAvailable = locallyCached && (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (!fileIsAvailable)
										{
											activity.audioCacheService.markDownloaded(itemUri, false);
											cacheChanged = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileIsAvailable = locallyCached && (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (fileIsAvailable)
											activity.audioCacheService.markDownloaded(itemUri, true);
										else
											activity.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}

				return cacheChanged;
			}

			@Override
			protected void onPostExecute(Boolean obj)
			{
				// The redraw happens only when some record changed and the task was not cancelled.
				boolean cacheChanged = obj;
				if (!isCancelled())
				{
					if (cacheChanged)
					{
						if (activity.recyclerView != null)
						{
							RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
}
