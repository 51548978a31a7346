/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound AudioService,
 * with AudioCacheService handling downloads. onCreate either builds the playlist from resource
 * arrays or, when the tracks are expandable, asks Audio454012_PlaylistManager to load, expand or
 * save a JSON playlist file. The manager answers through local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist, a service sync and a list
 * refresh. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so these two calls must stay paired. Context-menu actions set a track as a
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * share a track description, or open a track-info dialog that background tasks fill.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as its own click, item-click and context-menu listener. refreshList passes this activity to
 * the adapter three times, once for each of those roles.
 */
public class Audio454012 extends AndromoActivity implements View.OnClickListener,
														PlaylistAdapter.ItemClickListener,
														PlaylistAdapter.ContextMenuListener {
	/**
	 * Category string for every Analytics.logEvent call here, and the value that
	 * getActivityTypeForAnalytics returns. getAnalyticsEventName derives "soundboard_event" from
	 * it by lower-casing it and appending "_event".
	 */
	private static final String ANALYTICS_VIEW = "Soundboard";

	/**
	 * Request codes 1 to 3 serve three roles: context-menu group ids (group 4 is share),
	 * permission request codes, and the pending action held while a prompt is open. For that
	 * reason setAsRingtoneOrSound and onRequestPermissionsResult switch on the same values.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending ringtone or sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
	 * showDialog runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Further group ids that onContextItemSelected accepts. In every case it reads the menu item
	 * id as the track index.
	 */
	private static final int GET_INFO_ID = 6;
	private static final int DOWNLOAD_ID = 11;
	private static final int CACHE_ITEM_ID = 12;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int PLAY_ID = 14;
	private static final int TRACK_LIST_ITEM = 15;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int RESET_ID = 18;
	private static final int UNCACHE_ITEM_ID = 19;

	/**
	 * Values shown by the track-info dialog. They round-trip through the instance state so the
	 * dialog survives recreation, and onPrepareDialog hides each row whose value is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. A non-null value means a lookup is under way, and after
	 * recreation onCreate then forces a fresh playlist load with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewErrorText compares a live-stream uri against this to decide whether a new
	 * StreamInfoTask is started. It is saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;

	/**
	 * playlistExpandable chooses between building the playlist in place and going through the
	 * playlist manager. refreshNeeded keeps the refresh menu item. startProgressWhenReady
	 * remembers a refresh that started before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean trackInfoShowing;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private static boolean sEnabled = true;

	private Playlist playlist;
	private PlaylistHolder pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String trackStatusText;

	private int toolbarColor;
	/**
	 * -1 means not yet set, so onCreate looks up the theme color only on the first creation.
	 */
	int swatchColor = -1;

	private MenuItem refreshMenuItem;

	private View trackInfoView;
	private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	private int lastState = -536870913;
	private int lastSavedState = -536870913;
	/**
	 * serviceStartRequested stops onStart from binding a second time before onServiceConnected
	 * sets serviceBound. onStop clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate which context-menu entries appear and which actions run. They all start
	 * false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	/**
	 * -1 means no pending action. Both values are set before a permission or settings prompt and
	 * reset to -1 when the prompt ends.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;
	private LocalBroadcastManager localBroadcastManager;
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog changes from task callbacks and from error paths
	 * inside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinkTask;
	/**
	 * Rotation recorded in onCreate. onPause compares against it to tell a rotation apart from
	 * leaving the screen.
	 */
	private int displayRotation = -1;
	/**
	 * -1 means the launching intent asked for no track. Any other value is played once, as soon as
	 * both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next pause. While it is
	 * set, onUserLeaveHint and onDestroy do not stop playback.
	 */
	private boolean retainingInstance;

	// Refreshes the seek bar and the elapsed time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				seekBar.setProgress(position);
				// A position of -1 still goes to setProgress, but the time text shows 0:00.
				if (position != -1) {
					showCurrentTime(TimeFormatter.format(position));
				} else {
					showCurrentTime("0:00");
				}

				// Reschedules only while playing, so the loop ends by itself after a pause or
				// stop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * BlinkTimer's runnable toggles the elapsed-time view between visible and invisible on each
	 * call, flipping blinkVisible after each change. Nothing happens until currentTimeView has
	 * been looked up.
	 */
	public Audio454012() {
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio454012_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// swatchColor is still -1 on a fresh instance, so the theme color is read here.
		if (swatchColor == -1) {
			swatchColor = ThemeHelper.getThemeColor(this);
		}

		boolean needUpdate = false;

		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup pending at save time counts as a reason to refresh, and it sets max age 0
			// below.
			needUpdate = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.trackStatusText = savedInstanceState.getString("StatusText");
			// Restored status text is shown at once, so an error message from before recreation
			// stays visible.
			if (this.trackStatusText != null) {
				showStatusText(this.trackStatusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skipped while the manager is already loading or expanding, because that operation's
		// broadcast will supply the playlist.
		if (! Audio454012_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			          R.array.Audio454012_track_types,
			          R.array.Audio454012_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// Max age 0 forces a fresh load when the info dialog is showing or a lookup was
				// pending. Otherwise a saved playlist up to 86400000 ms old, which is 24 hours, is
				// accepted.
				long maxAgeMilliSecs = (trackInfoShowing || needUpdate) ? 0L : 86400000L;

				loadPlaylist(maxAgeMilliSecs);
			}
			else {
				// Non-expandable case: the playlist is built synchronously from four parallel
				// resource arrays, under the same id that expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio454012/playlist_67";
				expander = expander.addTracks(this,
				          R.array.Audio454012_track_files,
				          R.array.Audio454012_track_titles,
				          R.array.Audio454012_track_descriptions,
				          R.array.Audio454012_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// Only on a fresh start; after recreation these flags come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
			            R.array.Audio454012_track_types,
			            R.array.Audio454012_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion still running gets its refresh progress shown again.
			if (Audio454012_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The rotation is recorded only when a display is returned. Otherwise it stays -1, and
		// onPause then never matches it.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_VIEW;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio454012_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the previous toolbar color is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through the shared static checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				   .setTitle(R.string.track_info_dialog_title)
				   .setView(trackInfoView)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   trackInfoShowing = false;
					   }
				   })
				   .setOnCancelListener(new DialogInterface.OnCancelListener() {
				   	   @Override
				   	   public void onCancel(DialogInterface dlg) {
				   		   trackInfoShowing = false;
				   	   }
				   })
				   .create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progDlg = new ProgressDialog(this);
				dialog = progDlg;
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, clears the pending item and
				// removes the dialog, so the next showDialog builds a fresh one.
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio454012.this.removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five blocks below shows its heading, divider and text when the value
				// is non-empty, and hides all three otherwise. Example: an empty year hides
				// year_heading, year_line and year_text.
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title falls back to the no-title string instead of
						// hiding the row.
						textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the dialog's
								// views have been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// Read once into a local because the lookup callbacks clear the field.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					final Handler handler = this.handler;

					if (item.type.isLiveStream()) {
						// Live stream: fetch the stream's status information

						if (isNewErrorText(item.uri)) {
							pendingTrackInfoItem = item;
							Downloader.DownloadListener listener = new Audio454012TrackDownloadListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						// Not a live stream, so read the track's own metadata

						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new Audio454012TrackInfoLoadedCallback(this, item);

						// Assets are opened as file descriptors, with the playlist folder prefixed
						// when one is set. Example: uri "a.mp3" in folder "sounds" opens
						// "sounds/a.mp3".
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;

							try {
								String assetPath = item.uri;
								String folder = playlist.folder;
								if (folder != null && ! "".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_VIEW, "Play", "Audio454012");
	}

    @Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only when hasTelephony passes. That check also passes
				// when no TelephonyManager is available.
				if (ringtoneAllowed && hasTelephony()) {
					contextMenu.add(REQUEST_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(REQUEST_NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(REQUEST_ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			Intent intent;

			switch (item.getGroupId()) {
				case REQUEST_RINGTONE_PERMISSION:
					if (ringtoneAllowed) {
						// From API 23, changing a system sound needs WRITE_SETTINGS granted
						// through a system screen. So the action either runs now or waits for
						// requestWriteSettings and onActivityResult.
						if (canWriteSettings()) {
							setAsRingtoneOrSound(REQUEST_RINGTONE_PERMISSION, id);
						} else {
							requestWriteSettings(REQUEST_RINGTONE_PERMISSION, id);
						}
					}
					break;

				case REQUEST_NOTIFICATION_PERMISSION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsRingtoneOrSound(REQUEST_NOTIFICATION_PERMISSION, id);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, id);
						}
					}
					break;

				case REQUEST_ALARM_PERMISSION:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsRingtoneOrSound(REQUEST_ALARM_PERMISSION, id);
						} else {
							requestWriteSettings(REQUEST_ALARM_PERMISSION, id);
						}
					}
					break;

				case 4:
					if (shareAllowed) {
						intent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String shareText = describeTrack(track);
								// Falls back to a message naming the theme when the description
								// comes out empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, swatchColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case DOWNLOAD_ID:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						// Only remote tracks that are not live streams are downloaded. A pending
						// play intent goes along with the download, so the track plays when the
						// cache service triggers it.
						if (track != null && track.isRemote() && ! track.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();

							// Find the track in the playlist, load the playlist, and play the track
							Playlist playlist = this.playlist;
							String title = track.title;
							int trackIndex = id;

							// The play intent carries the track index, player type 1, the playlist
							// id and the manager's action prefix. Further down it also gets a
							// pending intent that loads the playlist JSON file.
							Intent playPlaylistTrackIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
							playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
							playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
							}
							playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio454012_PlaylistManager.getActionPrefix());
							if (title != null) {
								if (! title.isEmpty()) {
									playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
								}
							}

							Intent loadPlaylistIntent = Audio454012_PlaylistManager.createLoadIntent(this, "Audio454012_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// intents from one download do not replace those of another.
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
							playPlaylistTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playPlaylistTrackIntent, 0);

							// Download the file
							if (pendingIntent != null) {
								AudioCacheService cacheService = this.cacheService;

								// Uses the bound cache service when there is one. Otherwise it
								// starts the service with a DOWNLOAD intent that carries the same
								// uri and pending play intent.
								if (cacheService != null) {
									cacheService.startDownload(track.uri, false, true, pendingIntent);
								}
								else {
									Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
									serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent(ANALYTICS_VIEW, "Play", "Audio454012");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_ID:
					if (playlist != null) {
						// Cancelling goes only through the bound cache service; without one the
						// request does nothing.
						AudioCacheService audioService = cacheService;
						if (audioService != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								audioService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				case PLAY_ID:
				case TRACK_LIST_ITEM:
					playTrack(id);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_VIEW, "Play", "Audio454012");
					break;

				case PAUSE_ID:
					// Pause, stop and reset act on playback only when this playlist is the one
					// loaded in the service and the index is its current track.
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean ok = playingPlaylist && playlist.isCurrentIndex(id);

						if (ok) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case STOP_ID:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean ok = playingPlaylist && playlist.isCurrentIndex(id);

						if (ok) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// The current track is rewound to 0 and its cache progress cleared. For any other
				// track only the cache progress is cleared. The list is redrawn when either
				// happened.
				case RESET_ID:
					boolean performedAction = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setCacheProgress(playlist.getUri(id), 0);
							}
							performedAction = true;
						}
						else if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(id), 0);
							performedAction = true;
						}

						if (performedAction) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case GET_INFO_ID:
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Must be set before showDialog, because onPrepareDialog reads it to
							// choose and start the lookup task.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case CACHE_ITEM_ID:
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						// Same remote, non-live rule as the download-and-play case, but with
						// autoplay off and no pending intent.
						if (track != null && track.isRemote() && ! track.type.isLiveStream()) {
							AudioCacheService audioService = cacheService;
							if (audioService != null) {
								audioService.download(track.uri);
							}
							else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case UNCACHE_ITEM_ID:
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						// Deletion goes through the bound service, or through a DELETE intent when
						// the service is not bound.
						if (track != null) {
							AudioCacheService audioService = cacheService;
							if (audioService != null) {
								audioService.deleteCache(track.uri);
							}
							else {
								intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				int currentRotation = display.getRotation();

				// Keep playing across a rotation, stop otherwise
				if (this.displayRotation == currentRotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListScroll();

		// Cleared on each pause, so only a retain request that comes after this pause can mark the
		// coming destroy as a configuration change.
		retainingInstance = false;
	}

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
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			// Stored so that showRefreshAction and hideRefreshAction can expand and collapse its
			// action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_VIEW, "Refresh", "Audio454012");
				break;

			case R.id.share:
				String message = "";

				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, swatchColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int menuId;

				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK: {
					menuId = R.id.repeat_mode_single;
					break;
				}
				case OFF:
					// Fall through
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				item = repeatMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", trackStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onUserLeaveHint() {
	    if (audioService != null && ! retainingInstance && audioService.isPlaying()) {
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
	    }
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceStartRequested) {
			serviceStartRequested = true;

			Intent startServiceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			// BIND_AUTO_CREATE creates the service if needed. audioServiceConnection stores the
			// service once it connects.
			bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio454012_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio454012_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next use looks these views up again through findViewById.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (audioService != null && ! retainingInstance && audioService.isPlaying()) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsRingtoneOrSound(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent = null;
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or from index 0 when no playlist is
					// loaded.
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_VIEW, "Play", "Audio454012");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				int resId;

				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					resId = R.string.audio_shuffle_is_on;
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					resId = R.string.audio_shuffle_is_off;
				}

				getString(resId);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();

				switch (repeatMode) {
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

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Receives a lookup result. It clears the lookup state and, through the handler, replaces the
	 * progress dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		final Handler handler = this.handler;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String description = "";

					// No result, or the shared empty result, shows only the item title. Otherwise
					// a non-empty song title is added after a blank line, and the stream
					// statistics fill the shoutcast row. Example: item "Radio" with song "Tune"
					// gives "Radio", two line separators, then "Tune".
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						String NEWLINE = System.getProperty("line.separator");

						String extra1 = result.getSongTitle();
						if (extra1.length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline, and any other value as online.
						String title = getString((result.status != 0)
						                           ? R.string.metadata_status_online
						                           : R.string.metadata_status_offline);

						description = title + NEWLINE +
						              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE +
						              getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
						              getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
						              getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A freshly shown dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorText(item.uri);
				}
			});
		}
	}

	/**
	 * Scrolls to the index that saveListScroll stored, or to 0 when none was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row. -1, meaning no row is fully visible, is stored as 0.
	 * commit writes synchronously, so the value is there before a quick recreate.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					ed.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the JSON file. The result arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.action.LOAD", null, this, Audio454012_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454012_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist goes into the manager's static current-playlist slot before the SAVE intent
	 * starts, so the service saves this object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.action.SAVE", null, this, Audio454012_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454012_playlist.json");
		Audio454012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without tracks but with this id and these modes. It
	 * then sends the resource array ids so the service builds the tracks and saves them
	 * afterwards; PLAYLIST_EXPANDED later delivers the result.
	 */
	private void expandPlaylist() {
		String cacheKey = "Audio454012/playlist_67";
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454012_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = cacheKey;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = getClass().getName();

		Audio454012_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454012_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454012_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454012_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454012_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454012_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Sets the playlist's current index. If the adapter has an item there and the service is
	 * bound, it then hands the playlist to the service and sends the play action.
	 */
	private void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		AudioItem audioItem;
		audioItem = ((adapter != null) ? (AudioItem)((PlaylistAdapter) adapter).getItem(id) : null);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
			startService(playTrackIntent);

			trackTitleView = null;

			// Binds with the play intent if not yet bound, so the connection callback fills
			// audioService.
			if (! serviceBound) {
				serviceStartRequested = true;
				bindService(playTrackIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then restores
	 * the scroll position and runs at most one pending auto-play once both playlist and service
	 * exist.
	 */
	private void refreshList() {
	    if (recyclerView == null) {
	        return;
	    }

	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454012);
            recyclerView.setAdapter(adapter);
        }
        else {
        	adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

		restoreListScroll();

		if (playlist != null && audioService != null) {
			boolean startPlayer;

			if (autoPlayTrack >= 0) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// Auto-play starts only if the service is stopped, or paused on another playlist,
				// so a track paused on this playlist is not restarted.
				startPlayer = audioService.isStopped() || (audioService.isPaused()
				                                   && ! playlist.isSamePlaylist(playingPlaylist));

				if (startPlayer) {
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not playback started, so the request runs at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist playingPlaylist = audioService.getPlaylist();
				Playlist currentPlaylist = playlist;
				startPlayer = audioService.isStopped() || (audioService.isPaused()
				                                   && ! currentPlaylist.isSamePlaylist(playingPlaylist));

				if (startPlayer) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
    }

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the uri for remote
	 * items, or uses just the uri when the title is empty, then wraps the result in listening_to.
	 * Example: title "A", artist "B", year "Y" and no album give "A (B, Y)".
	 */
	private String describeTrack(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				message = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}

		message = getString(R.string.listening_to, message);
		return message;
	}

	private static String getAnalyticsEventName() {
		return ANALYTICS_VIEW.toLowerCase() + "_event";
	}

	/**
	 * Records the pending pair, then checks storage permission. If it is missing, it asks for it
	 * (after an explanation dialog when Android suggests one) and returns, leaving the result
	 * handler to finish. If it is present, it sets the sound at once and clears the pair.
	 */
	private void setAsRingtoneOrSound(int requestCode, final int id) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = id;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// Uses the stored request code so onRequestPermissionsResult knows
							// which sound type to set.
							ActivityCompat.requestPermissions(Audio454012.this, permissions, pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Fall through
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				setItemAsSound(id, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage and a valid item that is not a live stream; a ringtone also
	 * needs telephony. The work goes to SetRingtoneService along with the item, the playlist
	 * folder and the type.
	 */
	private void setItemAsSound(int id, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					item = playlist.getItem(id);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String category = soundTypeName(type);
						final String message = getString(R.string.unable_to_set_live_stream, category);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String category = soundTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, category);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Explains why the setting is needed, then on OK opens this app's write-settings screen, whose
	 * result comes back in onActivityResult. Cancel or back clears the pending pair.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));

					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// Fall through
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		final android.support.v7.app.AlertDialog alert = builder.setMessage(message)
		                       .setPositiveButton(android.R.string.ok, listener)
		                       .setNegativeButton(android.R.string.cancel, listener)
		                       .setOnCancelListener(cancelListener).create();
		alert.show();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when a phone type exists, and also when no TelephonyManager is returned.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewErrorText(String errorText) {
		// True only for non-null text that differs from lastErrorHtml; null text is never new.
		boolean isNew = (errorText != null && ! errorText.equals(lastErrorHtml));
		return isNew;
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the text for onSaveInstanceState and writes it to track_title, looking that view up
	 * only when it is not cached.
	 */
	private void showStatusText(String text) {
		this.trackStatusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * local path for it.
	 */
	private boolean hasCachedFile(String localFile) {
		return cacheService != null && localFile != null && localFile.length() > 0
		       && new File(cacheService.getLocalPath(localFile)).exists();
	}

	/**
	 * Starts from SEQUENTIAL. The playlist, service and default fallbacks apply only when that
	 * starting value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The saved preference wins. The playlist's mode, then the service's, then OFF are fallbacks,
	 * used only when savedRepeatMode returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Reads the name stored by setRepeatMode and defaults to OFF. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);

		Playlist.RepeatMode mode = (prefs != null)
		               ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
		               : null;
		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, saves it, and shows the message through
	 * one reused Toast, so quick taps update a single toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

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

	private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void showRefreshAction() {
		// When the menu item does not exist yet, records that progress should start once
		// onCreateOptionsMenu finds it.
		startProgressWhenReady = (refreshMenuItem == null);

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track and position
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from ours but is the same playlist as the
				// loaded one, the service's current item is looked up in the loaded playlist,
				// first as an item and then by uri. An index of -1 leaves the loaded playlist's
				// current index as it was.
				if (! playerPlaylist.matches(playlist)) {
					if (! playerPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int trackIndex = playerPlaylist.getCurrentIndex();

					if (trackIndex == -1
					    || ! AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied whenever the service already had a playlist.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * On connect, adopts the service's playlist when it is the same non-empty playlist; otherwise
	 * the service gets ours. Any pending auto-play then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playingPlaylist)) {
						playlist = playingPlaylist;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist.
			boolean ourPlaylist = isPlayingOurPlaylist();

			if (! ourPlaylist) {
				return;
			}

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int newPlayerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The seek bar's maximum follows the service's duration on every position
						// update.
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
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// Selects the shared cache file and merges this screen's own cache file into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio454012_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Turns manager results into UI state. LOADED and EXPANDED install the manager's playlist with
	 * the current modes, sync it to the service and redraw. NOT_LOADED starts an expansion, and an
	 * expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startPlayback = false;

				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();
					// The service is handed the new playlist afterwards when it has none or holds
					// the same one.
					if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
						startPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audio454012_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					// Saved again so the repeat and shuffle modes just applied are written with
					// the playlist.
					savePlaylist();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlayback = false;

				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						startPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audio454012_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Hidden even when no playlist came back, so the progress never stays stuck.
				hideRefreshAction();
			}
			else if ("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dranenix.voicesofmlbb.Audio454012.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					// valueOf throws for a status name that matches no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}
					default:
						break;
					} // switch
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback. It returns whether any record changed, so that onPostExecute can redraw. The
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio454012 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadAfterStreaming = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int ix = 0; ix < count; ++ix) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(ix);
						if (item != null) {
							// Check cache status and download queued items

							String fromUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.isInCache(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								if (cacheItem.downloaded) {
									// A record marked downloaded is unmarked when caching is off
									// or its file no longer exists.
									if (! (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.markDownloaded(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.markDownloaded(fromUri, true);
									}
									else {
										activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued remote non-live items are
								// downloaded. Otherwise, a PLAYING or STREAMING state on an item
								// that is not currently playing becomes STOPPED.
								if (autoDownloadAfterStreaming &&
								    cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && ! item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
								          cacheState == CacheItem.CacheState.STREAMING)
								         && (! isCurrentPlaylist || ! itemIsCurrent)) {
									activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Check if this is the item that is playing / paused and set its status appropriately

							if (isCurrentPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded-flag checks run, and every adjusted
					// record counts as a change.
					int count = activity.playlist.size();
					for (int ix = 0; ix < count; ++ix) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(ix);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.cacheService.isInCache(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								if (cacheItem.downloaded) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.markDownloaded(fromUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.markDownloaded(fromUri, true);
									}
									else {
										activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		} // doInBackground()

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

			// Redraws only when something changed and the task was not cancelled.
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} // onPostExecute()

	} // CacheSyncTask
}
