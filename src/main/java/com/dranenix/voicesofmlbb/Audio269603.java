/*
 * Shows a soundboard list of audio tracks and drives playback, caching, sharing and set-as-sound
 * actions for it. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the playlist manager service. That service's local broadcasts replace the
 * playlist, push it into the playback service and redraw the RecyclerView. onStart binds to the
 * playback service and registers the receivers; onStop saves an expandable playlist, unbinds and
 * unregisters, and playback stops when the user leaves or pauses without a rotation. Preparing the
 * progress dialog starts a track-info lookup whose result reaches showTrackInfo, which swaps in
 * the info dialog. Setting a ringtone, notification or alarm sound passes through write-settings
 * and storage permission steps, with the request and the track kept in pendingRequestCode and
 * pendingTrackIndex between them.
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
 * Passes itself to the PlaylistAdapter it creates in refreshList, so row taps arrive in
 * onItemClick and per-row context menus are built in onCreateItemContextMenu.
 */
public class Audio269603 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog: preparing the progress dialog
	 * starts the metadata lookup, and showTrackInfo later removes it and shows the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Sentinels for pendingRequestCode and pendingTrackIndex; onActivityResult resumes a
	 * set-as-sound action only when both differ from these.
	 */
	private static final int NO_REQUEST_CODE = -1;
	private static final int NO_TRACK_INDEX = -1;
	/**
	 * Each of these three serves both as the runtime-permission request code and, in
	 * onRequestPermissionsResult and checkPermissionAndSetRingtone, as the selector of the
	 * RingtoneManager type.
	 */
	private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids; onContextItemSelected switches on the group to pick the action,
	 * while the item id carries the playlist index of the row.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int PLAY_DOWNLOADED_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int STREAM_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int DELETE_DOWNLOAD_GROUP = 19;

	/**
	 * Maximum playlist age in milliseconds, passed to the playlist manager on a normal load and on
	 * restart after a save: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text shown in the title view; kept in instance state so onCreate can restore it after
	 * recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text; saved in onSaveInstanceState while the dialog is
	 * showing and reapplied by a posted scrollTo in onPrepareDialog. It is zeroed when a new
	 * lookup finishes, so fresh info opens at the top.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the menu choice until showTrackInfo or a cancel
	 * clears it. It is saved as a Parcelable, so a recreated activity shows the progress dialog
	 * again and restarts the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's URI by hasNewHtml; a live item whose URI equals it skips the
	 * network task and shows empty stream info.
	 */
	volatile String lastFetchedHtml;
	/**
	 * True when the track arrays need expansion by the playlist manager service rather than a
	 * direct build; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first chance to play (the service connection or refreshList) starts track 0
	 * if the service is idle; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running, so a configuration change does not
	 * stop the track.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu shows it once the item is there.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is up; OK and cancel clear it, and it is saved so the
	 * dialog is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistHolder cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * -1 means the theme color is not resolved yet; onCreate fills it once from ThemeHelper.
	 */
	int colorTheme = -1;
	/**
	 * These remember which set-as-sound request and which track are waiting on a permission step.
	 * They survive the trip to the system settings screen or the permission dialog and are reset
	 * to the sentinels once that step ends.
	 */
	private int pendingRequestCode = NO_REQUEST_CODE;
	private int pendingTrackIndex = NO_TRACK_INDEX;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int backgroundColor = -536870913;
	private int textColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, and serviceBindRequested stops onStart from
	 * binding again while a bind is pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	private boolean currentTimeHidden = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate; onPause compares against it to tell a rotation, where
	 * playback keeps going, from leaving the screen, where playback is stopped. It stays -1 until
	 * read.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by the
	 * service connection or by refreshList, whichever has both a playlist and a service first.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Binds the activity to the playback service and reconciles the two playlists when the
	 * connection comes up.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast assumes it is an
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds this same playlist, its instance is adopted,
					// so the list shows the index and state the service is playing. A different
					// non-empty playlist in the service is left untouched here.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist or an empty one receives this activity's
					// playlist, with auto-play off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play wins: it plays the requested index, clears that index and
				// pendingRefresh, and returns before the pendingRefresh branch can start track 0.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
					return;
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; on connect it selects the shared cache data file and then passes
	 * the activity-specific file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio269603_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A lost connection also drops cacheListener.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// toggles the visibility of the current time view
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Blink step: each run flips the view between visible and invisible, with
			// currentTimeHidden recording the state just applied. It does nothing until
			// currentTimeView has been found.
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	/**
	 * Progress poller: copies the service position into the seek bar and the time label, then
	 * reposts itself after 1000 ms while the service reports playing, so the loop ends by itself
	 * once playback stops. A position of -1 shows "0:00", and ProgressBar clamps the -1 progress
	 * to 0.
	 */
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass that reconciles the cache record of each playlist item with the files on
	 * disk and with the playback service. It returns whether any record changed, and onPostExecute
	 * redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			
			// Both the playlist and the cache service are needed; without either, the task reports
			// no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cache preferences are read once per run; with keepDownloaded false, each
				// downloaded record is treated as missing and reset.
				boolean keepDownloaded = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item matters only when the service plays this
					// playlist. Otherwise an empty placeholder is compared, and with
					// playlistIsCurrent false no row receives a playback state.
					boolean playlistIsCurrent = 
						(activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					AudioItem playThis = (playlistIsCurrent)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked before each item, so a cancel from onStop ends the loop
						// promptly.
						if (isCancelled()) {
							break;
						}
						AudioItem item0 = activity.playlist.getItem(i);
						if (item0 != null) {
							String uri0 = item0.uri;
							boolean isCurrent = item0.isSameAs(playThis);
							if (activity.audioCacheService.isInCache(uri0)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri0);
								// A record flagged downloaded keeps the flag only when caching is
								// on and the local file exists. For example, a record whose file
								// was deleted is marked not downloaded, and that counts as a
								// change.
								if (cacheItem.downloaded) {
									boolean exists = keepDownloaded &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!exists) {
										activity.audioCacheService.markDownloaded(uri0, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag is repaired
									// either way: the flag is set when the file exists, otherwise
									// the state falls back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = keepDownloaded &&
												(activity.audioCacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (exists) {
											activity.audioCacheService.markDownloaded(uri0, true);
										} else {
											activity.audioCacheService.setCacheStatus(uri0, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading here,
								// provided the item is cacheable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if ((item0.isCacheable()) &&
											(!item0.type.isLiveStream())) {
										activity.audioCacheService.download(item0.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if ((!playlistIsCurrent) || (!isCurrent)) {
										activity.audioCacheService.setCacheStatus(uri0, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. These
							// writes count as a change on every run, so the list is redrawn while
							// something plays.
							if (playlistIsCurrent && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheStatus(uri0, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheStatus(uri0, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheStatus(uri0, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = keepDownloaded &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!exists) {
										activity.audioCacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = keepDownloaded &&
												(activity.audioCacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
										if (exists) {
											activity.audioCacheService.markDownloaded(uri, true);
										} else {
											activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null){
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task leaves the adapter alone even if records changed.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference
		 * it.
		 */
		Audio269603 activity;
	}

	@Override // AndromoActivity
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override // AndromoActivity
	protected String getActivityTitleForAnalytics() {
		return getString(com.dranenix.voicesofmlbb.R.string.Audio269603_activity_title);
	}

	@Override // AndromoActivity
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override // AndromoActivity
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.dranenix.voicesofmlbb.R.array.activity_000_classes);
	}

	@Override // AndromoActivity
	protected boolean isDetailActivity() {
		return false;
	}

	@Override // AndromoActivity
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override // AndromoActivity
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Return from the system write-settings screen: if the permission is now granted, the
	 * remembered request continues with the storage-permission check; if not, the remembered
	 * request is dropped. Other request codes go straight to the base class.
	 */
	@Override // AndromoActivity
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != NO_REQUEST_CODE && pendingTrackIndex != NO_TRACK_INDEX) {
					this.checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = NO_REQUEST_CODE;
				this.pendingTrackIndex = NO_TRACK_INDEX;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override // Activity
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands the playlist to the service and starts its play action at the
	 * playlist's current index, or 0 without a playlist; pause and stop act only with a connected
	 * service. Previous and next go to the service when it plays this playlist; otherwise they
	 * just move the local index and redraw the rows.
	 */
	@Override // View.OnClickListener
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int id = view.getId();
			if (id == com.dranenix.voicesofmlbb.R.id.play) {
				if (audioService != null) {
				    audioService.setPlaylist(playlist);
				    audioService.playerType = 1;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269603");
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.prev) {
				if (isCurrentPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.next) {
				if (isCurrentPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(com.dranenix.voicesofmlbb.R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(com.dranenix.voicesofmlbb.R.string.audio_shuffle_is_off);
				}
			} else if (id == com.dranenix.voicesofmlbb.R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step is applied to the
				// service, the playlist and the preferences, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dranenix.voicesofmlbb.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dranenix.voicesofmlbb.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dranenix.voicesofmlbb.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override // Activity
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		// The item id is the playlist index placed by onCreateItemContextMenu; -1 marks an item
		// this activity does not handle, which goes to the base class.
		int order = item.getItemId();
		boolean handleAction = (order != -1);
		if (handleAction) {
			AudioItem audioItem;
			int group = item.getGroupId();
			switch (group) {
			// Ringtone, notification and alarm follow one path. With write-settings access the
			// storage permission is checked next; without it the user is first sent to grant write
			// settings. Both routes record the request code and index for the later step.
			case RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_RINGTONE, order);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, order);
					}
				}
				break;
				
			case NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_NOTIFICATION, order);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION, order);
					}
				}
				break;
				
			case ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_ALARM, order);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM, order);
					}
				}
				break;
				
			// Share sends a plain-text ACTION_SEND with the track label; without a playlist or an
			// item, only a toast is shown and no intent starts.
			case SHARE_GROUP:
				if (shareMenuEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(order);
						if (audioItem != null) {
							String shareMessage = buildTrackLabel(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(com.dranenix.voicesofmlbb.R.string.listening_to,
										ThemeHelper.getThemeName(this, colorTheme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog picks the lookup task
			// from the item's kind.
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					audioItem = playlist.getItem(order);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Cacheable, non-live items are downloaded directly through a bound cache service.
			// When the cache service is not bound, it is started with a DOWNLOAD intent and
			// autoplay false.
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					audioItem = playlist.getItem(order);
					if ((audioItem != null) &&
							(audioItem.isCacheable()) &&
							(!audioItem.type.isLiveStream())) {
						if (audioCacheService == null) {
							boolean autoplay = false;
							intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", autoplay);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
				
			// Download-then-play: a PendingIntent that makes AudioService play this index is
			// handed to the download as its autoplay action. It carries the playlist id, the
			// manager action prefix, the title and a pending load intent for the saved playlist
			// file.
			case PLAY_DOWNLOADED_GROUP:
				if (playlist != null) {
					audioItem = playlist.getItem(order);
					if ((audioItem != null) &&
							(audioItem.isCacheable() ) &&
							(!audioItem.type.isLiveStream())) {
                        // Fresh request codes from IdGenerator keep PendingIntent.getService from
                        // returning an earlier matching PendingIntent. With flags 0, such a match
                        // would keep its old extras, such as an older track index.
                        int requestCode0 = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", order);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                        	playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                        	playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
						Intent playlistManagerIntent = Audio269603_PlaylistManager.createLoadIntent(this, "Audio269603_playlist.json");
						PendingIntent pendingPlaylistManagerIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistManagerIntent, 0);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistManagerIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode0, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio269603");
						} else {
							Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			// Cancelling needs a bound cache service; without it the choice does nothing.
			case CANCEL_DOWNLOAD_GROUP:
				if ((playlist != null) && (audioCacheService != null)) {
					audioItem = playlist.getItem(order);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Deletion goes through the bound cache service, or through a DELETE intent that
			// starts it.
			case DELETE_DOWNLOAD_GROUP:
				if (playlist != null) {
					audioItem = playlist.getItem(order);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			
		    // Play and stream both go through playTrackAt, which plays only when the adapter has
		    // an item at that index and the service is connected.
		    case PLAY_GROUP:
		    case STREAM_GROUP:
		        playTrackAt(order);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269603");
		    	break;
		    	
			// Pause and stop act only when the service plays this activity's playlist and the
			// index is playable; otherwise the choice is ignored.
			case PAUSE_GROUP:
				if (audioService != null) {
					if (playlist != null) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isPlayable(order))) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			case STOP_GROUP:
				if (audioService != null) {
					if (playlist != null) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isPlayable(order))) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			// Restart rewinds the service to 0 when it plays this playlist and zeroes the saved
			// cache progress for the track; for another playlist, only the cache progress is
			// zeroed. Both branches need a connected service, and the rows are redrawn when
			// anything changed.
			case RESTART_GROUP:
				boolean dataSetChanged = false;
				if (audioService != null) {
					if (playlist != null) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isPlayable(order))) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								int cachePosition = 0;
								audioCacheService.setCacheProgress(playlist.getUri(order), cachePosition);
							}
							dataSetChanged = true;
						} else if (audioCacheService != null) {
							int cachePosition = 0;
							audioCacheService.setCacheProgress(playlist.getUri(order), cachePosition);
							dataSetChanged = true;
						}
						if (dataSetChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
			}
		}
		// Any handled group returns true; unknown groups have already returned the base result.
		return handleAction || super.onContextItemSelected(item);
	}

	@Override // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.dranenix.voicesofmlbb.R.string.Audio269603_activity_title);

        // The list and its layout manager are set up before the playlist, since refreshList and
        // the scroll helpers use them.
        recyclerView = (RecyclerView)findViewById(com.dranenix.voicesofmlbb.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (colorTheme == -1) {
			colorTheme = ThemeHelper.getThemeColor(this);
		}

		boolean showTrackInfo = false;
		// Restores dialog, refresh and title state after recreation. showTrackInfo becomes true
		// when the info dialog was showing or a lookup was running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed by the launcher is kept for auto-play once the service and the
			// playlist are ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;

		// When the playlist manager is already loading or expanding, no new request is sent, and
		// its broadcast will deliver the playlist. A fresh start still decides whether the refresh
		// item is needed, and an expansion in progress shows the refresh progress.
		boolean isPlaylistLoadingOrExpanding = Audio269603_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(
									this, 
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_types, 
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_files);
			// Expandable lists are loaded from the saved JSON by the manager service, with a
			// maximum age of one day, or 0 when track info was showing or loading. The result
			// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = (showingTrackInfo || showTrackInfo) ? 0L : ONE_DAY_MILLIS;
				startPlaylistLoad(maxAge);
			} else {
				// Non-expandable lists are built right away from the four track arrays, with the
				// stored repeat mode and sequential order, and then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269603/playlist_29";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, 
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_files, 
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_titles,
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_descriptions, 
									com.dranenix.voicesofmlbb.R.array.Audio269603_track_types);
				tracksExpander.source = Playlist.PlaylistSource.MANUAL;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, 
						com.dranenix.voicesofmlbb.R.array.Audio269603_track_types, 
						com.dranenix.voicesofmlbb.R.array.Audio269603_track_files);
				needRefresh = playlistExpandable;
			}
			boolean isExpanding = Audio269603_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showRefreshAction();
			}
		}
		
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)this.findViewById(com.dranenix.voicesofmlbb.R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		
		// The rotation seen at creation is the baseline onPause compares against.
		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

	}

	/**
	 * Builds the two dialogs. The info dialog inflates trackInfoView, which onPrepareDialog fills
	 * before each show, and OK or cancel mark it closed. Cancelling the progress dialog cancels
	 * the running lookup, forgets the item and removes the dialog, but only while a task exists.
	 */
	@Override // AndromoActivity
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(com.dranenix.voicesofmlbb.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
								.setTitle(com.dranenix.voicesofmlbb.R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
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
			
		case DIALOG_TRACK_INFO_PROGRESS:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.dranenix.voicesofmlbb.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	@Override // Activity
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuResId = com.dranenix.voicesofmlbb.R.menu.soundboard_list_options_menu;

		inflater.inflate(menuResId, menu);

		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareOptionVisible) {
			MenuItem share = menu.findItem(com.dranenix.voicesofmlbb.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(com.dranenix.voicesofmlbb.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.dranenix.voicesofmlbb.R.id.share);
		}
		
        // The refresh item stays only for expandable playlists. A refresh that started before the
        // menu existed is shown now, through refreshInProgress.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.dranenix.voicesofmlbb.R.id.refresh);
            if (refreshInProgress) {
            	showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
    		menu.removeItem(com.dranenix.voicesofmlbb.R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override // AndromoActivity
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(com.dranenix.voicesofmlbb.R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Stops playback when the activity is really finishing; during a configuration change
	 * retainingConfiguration is true and the track keeps playing. Any running lookup is cancelled
	 * and the service reference is dropped.
	 */
	@Override // Activity
	public void onDestroy() {
		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override // Activity
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
		case com.dranenix.voicesofmlbb.R.id.goto_current_track:
			Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case com.dranenix.voicesofmlbb.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case com.dranenix.voicesofmlbb.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case com.dranenix.voicesofmlbb.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
        case com.dranenix.voicesofmlbb.R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case com.dranenix.voicesofmlbb.R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        // Refresh saves the scroll position first, so the rebuilt list returns to it, and then
        // asks the manager to expand the playlist again.
        case com.dranenix.voicesofmlbb.R.id.refresh:
			saveScrollPosition();
        	expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio269603");
        	handled = true;
        	break;

        // Share prefers what the service is playing: its now-playing text, unless that is the
        // no-track placeholder, plus the URI for remote items. For example, text "Song" and URI U
        // give the listening-to message for "Song" followed by " U". Without an active service the
        // local current item's label is used, and an empty result falls back to the theme name.
        case com.dranenix.voicesofmlbb.R.id.share:
            String shareMessage = "";
            if ((audioService != null) && (audioService.isActive())) {
	            String title = audioService.getNowPlayingText();
	            if ((title != null) && (title.length() > 0) &&
	            	(!title.equals(getString(com.dranenix.voicesofmlbb.R.string.no_track)))) {
	            	shareMessage = getString(com.dranenix.voicesofmlbb.R.string.listening_to, title);
	            }
	            AudioItem audioItem = audioService.getCurrentItem();
	            if ((audioItem != null) && (audioItem.isRemote())) {
	                if (shareMessage.length() > 0) {
	                    shareMessage += " ";
	                }
	                shareMessage += audioItem.uri;
	            }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            	shareMessage = buildTrackLabel(playlist.getCurrentItem());
            }
            if (shareMessage.length() == 0) {
            	shareMessage = getString(com.dranenix.voicesofmlbb.R.string.listening_to, 
            								ThemeHelper.getThemeName(this, colorTheme));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            handled = true;
            break;

        case com.dranenix.voicesofmlbb.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

        default:
			break;
		}

		// Unhandled ids, including the shuffle entries, fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving the screen while a track plays stops it, unless the display rotation differs from
	 * the one captured in onCreate. For example, created at rotation 0 and paused at 0 stops
	 * playback, while paused at 1 keeps it playing. The list position is saved and the
	 * configuration flag is cleared.
	 */
	@Override // Activity
	public void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
				Display d = windowManager.getDefaultDisplay();
				if (d != null) {
					int newRotation = d.getRotation();
					if (displayRotation == newRotation) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
		}
		saveScrollPosition();
		retainingConfiguration = false;

	}

	@Override // Activity
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each info section (artist, album, year, stream status and description) hides its
			// heading, rule and text when its value is null or empty and shows them otherwise; the
			// title falls back to a no-title string.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(com.dranenix.voicesofmlbb.R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						} 
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View albumHeading = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						} 
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View yearHeading = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						} 
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View shoutcastHeading = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						} 
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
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
					}

					View descriptionHeading = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						} 
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out, and the saved offset then has content to reach.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.scrollview);
							if (scrollView != null) {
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
			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// Starts the lookup that matches the item. Live streams fetch stream status unless
			// their URI equals lastFetchedHtml, assets read tags from the packaged file, and
			// anything else reads tags from the URI. Each task reports through a callback created
			// with this activity and the item.
			if (pendingTrackInfoItem != null) {
				final AudioItem items = pendingTrackInfoItem;
				if (items.type.isLiveStream()) {
					boolean hasNewHtml = hasNewHtml(items.uri);
					if (hasNewHtml) {
						pendingTrackInfoItem = items;
						final Downloader.DownloadListener listener = new Audio269603TrackInfoDownloadListener(this, items);
		            	StreamInfoTask htmlTask = new StreamInfoTask(listener);
		            	metadataTask = htmlTask;
		            	htmlTask.execute(new String[] { items.uri });
					} else {
						showTrackInfo(items, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = items;
					final TrackInfoCallback listener = new Audio269603TrackInfoLoadedCallback(this, items);
					if (items.isAsset()) {
						AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(listener);
						metadataTask = trackInfoTask;
						try {
							String uri = items.uri;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder: folder "sounds" and
							// URI "a.mp3" open "sounds/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(uri);
							trackInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
	
									@Override
									public void run() {
										showTrackInfo(items, DownloadResult.empty());
									}
									
								});
							}
						}
					} else {
						StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(listener);
						metadataTask = trackInfoTask;
						trackInfoTask.execute(new String[] { items.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch; the removal is posted so it runs
				// after the current show.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
			break;
			
		default:
			break;
		}

	}

	/**
	 * Checks the repeat submenu entry that matches the current repeat mode, with the OFF entry as
	 * the default target.
	 */
	@Override // Activity
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(com.dranenix.voicesofmlbb.R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = com.dranenix.voicesofmlbb.R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = com.dranenix.voicesofmlbb.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = com.dranenix.voicesofmlbb.R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem menuItem = submenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs the remembered set-as-sound once the storage permission is granted; an empty result
	 * array means the request was cancelled. The pending request is cleared afterwards whatever
	 * the outcome, including for codes passed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = NO_REQUEST_CODE;
        pendingTrackIndex = NO_TRACK_INDEX;
    }

	/**
	 * Coming back to an expandable list: an EXPANDED status triggers a new expansion, and a SAVED
	 * status reloads the saved file with a one-day limit, while other statuses do nothing.
	 * Non-expandable lists skip all of this.
	 */
	@Override // Activity
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio269603_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(ONE_DAY_MILLIS);
			}
		}
	}

	@Override // Activity
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override // Activity
	public void onResume() {
		super.onResume();
	}

	@Override // AndromoActivity
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change, so onDestroy keeps playback going.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state and texts, the refresh flags and the title. The dialog's scroll
	 * offset is read from its view only while the dialog is showing.
	 */
	@Override // Activity
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFetchedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(com.dranenix.voicesofmlbb.R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Reads the player-type preference, binds to SoundboardService once per start, and registers
	 * the three local receivers. The null checks keep a repeated onStart from registering twice,
	 * and onStop undoes each step.
	 */
	@Override // Activity
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound) {
        	if (!serviceBindRequested) {
        		serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running yet; the bind intent
                // carries the START action and player type 1.
                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        	}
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
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, 
	        			   filter);
	        }
		}

		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, 
	        			   filter);
	        }
		}

		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, 
	        			   filter);
	        }
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds and unregisters the receivers. It also drops the cached title and
	 * seek-bar views so they are looked up again, and hides the refresh progress.
	 */
	@Override // Activity
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean isPlaylistSavingOrExpanding = Audio269603_PlaylistManager.isSavingOrExpanding(this);
			if (!isPlaylistSavingOrExpanding) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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

		titleView = null;
		seekBar = null;
		
		hideRefreshAction();

	}

	@Override // AndromoActivity
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorDark) {
		// -1 means no vibrant color was found, so the previous toolbar color is kept.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}
	
	/**
	 * The user leaving, for example with the home key, stops a playing track unless a
	 * configuration change is under way.
	 */
	@Override // Activity
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
	}

	@Override // AndromoActivity
	protected void setContentView() {
		setContentView(com.dranenix.voicesofmlbb.R.layout.audio_main);
	}

	@Override // PlaylistAdapter.ItemClickListener
	public final void onItemClick(int viewNdx) {
		// Negative positions mean no row and are ignored.
		if (viewNdx < 0) {
			return;
		}
		playTrackAt(viewNdx);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269603");
	}

	/**
	 * Adds the set-as-sound and share entries, each with the row's index as item id so
	 * onContextItemSelected can find the track. An invalid index gets no menu entries, and the
	 * ringtone entry needs a phone radio.
	 */
	@Override // PlaylistAdapter.ContextMenuListener
	public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
    	if (playlist != null) {
	    	if (playlist.isValidIndex(menuItemIndex)) {
	    		AudioItem item = playlist.getItem(menuItemIndex);
		        if (item != null) {
		            menu.setHeaderTitle(item.title);
		        } else {
		            menu.setHeaderTitle(com.dranenix.voicesofmlbb.R.string.audio_context_menu_title);
		        }
		        if (ringtoneMenuEnabled) {
		                if (hasTelephony()) {
		                	menu.add(RINGTONE_GROUP, menuItemIndex, 0, com.dranenix.voicesofmlbb.R.string.audio_context_menu_ringtone);
		                }
		        }
		        if (notificationMenuEnabled) {
		        	menu.add(NOTIFICATION_GROUP, menuItemIndex, 0, com.dranenix.voicesofmlbb.R.string.audio_context_menu_notification_sound);
		        }
		        if (alarmMenuEnabled) {
		        	menu.add(ALARM_GROUP, menuItemIndex, 0, com.dranenix.voicesofmlbb.R.string.audio_context_menu_alarm_sound);
		        }
		        if (shareMenuEnabled) {
		        	menu.add(SHARE_GROUP, menuItemIndex, 0, com.dranenix.voicesofmlbb.R.string.audio_context_menu_share);
		        }
	    	}
    	}
	}

	/**
	 * Builds the share text: the title plus any of artist, album and year in parentheses. For
	 * example, title T, artist A and year Y give "T (A, Y)", and album B alone gives "T (B)".
	 * Remote items get their URI appended after a space, and an item without a title uses its URI.
	 * With neither, the label is empty; the label is then wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				label = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(com.dranenix.voicesofmlbb.R.string.listening_to, label);
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing maxAge as its maximum age
	 * in milliseconds; the result comes back as a broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.action.LOAD", null, this,
				Audio269603_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269603_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields. With a stream result other than the one DownloadResult.empty()
	 * returns, the title gets the stream's song title after a blank line. The status field then
	 * lists online state (status non-zero), current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are blanked, so their sections are hidden,
	 * and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String details;
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			details = new StringBuilder()
					.append(getString(result.status != 0 ? com.dranenix.voicesofmlbb.R.string.metadata_status_online
							: com.dranenix.voicesofmlbb.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.dranenix.voicesofmlbb.R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(com.dranenix.voicesofmlbb.R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(com.dranenix.voicesofmlbb.R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(com.dranenix.voicesofmlbb.R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a lookup: task and item are cleared at once. The UI work is then posted to the
	 * handler created with the activity: the progress dialog is removed, the fields filled, the
	 * scroll reset and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; a back-press
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * False for a null URI; for example, URI U with lastFetchedHtml equal to U gives false, and
	 * the live-stream lookup is skipped.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastFetchedHtml);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place. A service
	 * playlist that matches the activity's is replaced directly. One that is neither matching nor
	 * the same playlist is left alone, because the method returns. Otherwise the index is carried
	 * over: the service's current index is kept if it still points at the service's current item;
	 * failing that, the item is looked up in the new list by identity and then by URI, and a valid
	 * result becomes the new current index.
	 */
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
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
				// The playback state is copied, so the new list shows what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text in statusText for instance state and looks the view up lazily, since onStop
	 * and playTrackAt clear titleView.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.dranenix.voicesofmlbb.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dranenix.voicesofmlbb.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Yields "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Starts a full expansion. A playlist shell carrying the id, modes and class name is placed in
	 * the manager's static slot, and the intent passes the four track-array resource ids, the file
	 * name and a save-after flag. The result arrives as PLAYLIST_EXPANDED, and the refresh
	 * progress shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio269603_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269603/playlist_29";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269603_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				com.dranenix.voicesofmlbb.R.array.Audio269603_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				com.dranenix.voicesofmlbb.R.array.Audio269603_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.dranenix.voicesofmlbb.R.array.Audio269603_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.dranenix.voicesofmlbb.R.array.Audio269603_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269603_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then restores the saved
	 * scroll. With both a playlist and a service present it may start playback: a pending
	 * auto-play index, or track 0 when pendingRefresh is set. That track plays only if the service
	 * is stopped, or paused on another playlist, since && binds tighter than ||. The auto-play
	 * index is consumed even when nothing plays.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dranenix.voicesofmlbb.R.layout.audio_list_row_audio269603));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!pendingRefresh) {
					return;
				}
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences under "listIndex".
	 * NO_POSITION, from an empty list or no fully visible row, is saved as 0, and commit writes
	 * synchronously.
	 */
	private void saveScrollPosition() {
        if (layoutManager != null) {
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == RecyclerView.NO_POSITION) {
	        	index = 0;
	        }
	        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
	        if (sharedPreferences != null) {
		        SharedPreferences.Editor editor = sharedPreferences.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", index);
		            editor.commit();
		        }
	        }
        }
	}
	
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The stored mode comes first. loadRepeatMode yields OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

	/**
	 * Returns SEQUENTIAL, so playlists built or loaded here get sequential order.
	 */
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

	/**
	 * Applies the mode to the service and the playlist, stores its enum name in the shared
	 * settings file, and shows a toast for non-empty messages; menu calls pass null and show none.
	 * The one toast is reused, so quick repeated taps replace its text instead of queuing new
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor sharedPrefsEditor = settings.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedPrefsEditor.commit();
			}
		}
		
		if (message != null) {
			if (message.length() > 0) {
				if (message != null) {
					if (message.length() > 0) {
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
		}
	}

	/**
	 * Parses the stored enum name with valueOf, which throws IllegalArgumentException on a string
	 * that names no constant. setRepeatMode writes name(), which parses back.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String repeatModeStr = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		
		return repeatMode;
	}

	/**
	 * True only when the service is connected and holds the same playlist as this activity.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or defers it through
	 * refreshInProgress until onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// the menu is not ready yet, show the progress once it is
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The playlist travels to the manager through its static setCurrentPlaylist slot; the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.action.SAVE", null, this,
				Audio269603_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269603_playlist.json");
		Audio269603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the playlist to index and looks the item up through the adapter, so recyclerView must
	 * exist. When an item is found and the service is connected, the service gets the playlist and
	 * its play action is started. titleView is cleared to be looked up again, and a bind is
	 * requested if the connection is down.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 1;
	        	audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
	        }
		}
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Second permission step: records the request and the track, then needs
	 * WRITE_EXTERNAL_STORAGE. When the permission is missing, either a rationale dialog leads to
	 * the request or the request is made directly, and onRequestPermissionsResult continues. When
	 * it is granted, the sound is set at once and the pending values are cleared.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String message = getString(com.dranenix.voicesofmlbb.R.string.file_save_permission_request);
            	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				                ActivityCompat.requestPermissions(Audio269603.this, permissions, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = NO_REQUEST_CODE;
								pendingTrackIndex = NO_TRACK_INDEX;
								break;
						}
					}

            	};
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = NO_REQUEST_CODE;
						pendingTrackIndex = NO_TRACK_INDEX;
					}
            		
            	};
            	showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_RINGTONE:
                	setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_NOTIFICATION:
                	setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_ALARM:
                	setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            	default:
            		break;
            }
            pendingRequestCode = NO_REQUEST_CODE;
            pendingTrackIndex = NO_TRACK_INDEX;
        }

	}

	/**
	 * First permission step: explains the need, then opens the system write-settings page for this
	 * package, and onActivityResult picks up the remembered request on return. Declining or
	 * cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
    	String message = getString(com.dranenix.voicesofmlbb.R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
	                    final String packageName = "com.dranenix.voicesofmlbb";
	                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    settingsIntent.setData(Uri.parse("package:" + packageName));
	                    startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = NO_REQUEST_CODE;
						pendingTrackIndex = NO_TRACK_INDEX;
						break;
				}
			}

    	};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = NO_REQUEST_CODE;
				pendingTrackIndex = NO_TRACK_INDEX;
			}
    		
    	};
    	showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound through SetRingtoneService. First it
	 * checks that external storage is mounted, that the index is valid, that the item is not a
	 * live stream and, for ringtones, that the device has telephony. Each failed check shows a
	 * toast instead.
	 */
	private void setAsSound(int clickedTrackIndex, int type) {
		final int idx = clickedTrackIndex;
		final int SOUND_TYPE = type;
		AudioItem item = null;
		Intent intent = null;

		if (Audio269603.isExternalStorageMounted()) {
            if (playlist != null) {
    	    	if (playlist.isValidIndex(idx)) {
    	    		item = playlist.getItem(idx);
    	    	}
    	    	if (item != null) {
    	        	if (item.type.isLiveStream()) {
    	        		Toast.makeText(this, 
    	        						getString(com.dranenix.voicesofmlbb.R.string.unable_to_set_live_stream, getSoundTypeName(SOUND_TYPE)),
    	        						Toast.LENGTH_LONG).show();
    	        	} else if ((!hasTelephony()) && (SOUND_TYPE == RingtoneManager.TYPE_RINGTONE)) {
    	        		Toast.makeText(this, 
    	        							com.dranenix.voicesofmlbb.R.string.unable_to_set_ringtone_on_wifi,
    	        							Toast.LENGTH_LONG).show();
    	        	} else {
    	        		intent = new Intent(this, SetRingtoneService.class);
    	        		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
    	        		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	        		intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", SOUND_TYPE);
    	        		startService(intent);
    	        	}
    	    	} else {
    	    		Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	    	}
            } else {
            	Toast.makeText(this, com.dranenix.voicesofmlbb.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
        	Toast.makeText(this, 
        					getString(com.dranenix.voicesofmlbb.R.string.unable_to_set_no_external_storage,
        								  getSoundTypeName(SOUND_TYPE)),
        					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = "";
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(com.dranenix.voicesofmlbb.R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(com.dranenix.voicesofmlbb.R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(com.dranenix.voicesofmlbb.R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return typeName;
	}

	/**
	 * Listens to the playback service's local broadcasts, ignoring all of them while the service
	 * plays another playlist. State changes redraw the rows, and position changes update the seek
	 * bar, whose maximum comes from the service's duration, and the time label. Errors show their
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int type = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					// Found lazily, because onStop clears seekBar.
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Takes the manager service's results. LOADED and EXPANDED replace the playlist with the
	 * manager's, reapply the stored repeat mode and sequential order, sync the service and redraw;
	 * LOADED also saves. NOT_LOADED starts an expansion. ERROR hides the progress only for
	 * ERROR_EXPANDING, and an unknown status name makes valueOf throw.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service had no playlist or this one is checked before the playlist
				// is replaced, that is, against the old playlist; if so, the service is given the
				// new one afterwards.
				boolean playlistIsCurrent = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					playlistIsCurrent = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio269603_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncAudioServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsCurrent = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					playlistIsCurrent = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio269603_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncAudioServicePlaylist(playlist);
					refreshList();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Expansion is done, so the progress indicator is hidden whether or not a playlist
				// arrived.
				hideRefreshAction();
			} else if ("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.Audio269603.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void clearTrackInfoState() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoView() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
}
