/*
 * An activity that lists the soundboard's tracks in a RecyclerView and drives playback through a
 * bound AudioService, with downloads handled by a bound AudioCacheService. An expandable playlist
 * is loaded, expanded and saved by the Audio269597_PlaylistManager service, which reports back
 * through local broadcasts. A fixed playlist is built in place from resource arrays. Context-menu
 * picks carry the row position as the item id and the action as the group id. Setting a ringtone
 * first passes through write-settings and storage permission steps, and track info moves from
 * pendingItem to a loading dialog, then a background task, then showTrackInfo.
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
 * Soundboard screen; it is its own row click listener and context-menu listener for the
 * PlaylistAdapter it creates in setupAdapter.
 */
public class Audio269597 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Bundle keys: onSaveInstanceState writes them and onCreate reads them back, so track-info,
	 * refresh and status state survive a recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Menu group ids pick the action in onContextItemSelected, while the item id carries the
	 * playlist position. onCreateItemContextMenu adds groups 1 to 4; the other groups are handled
	 * in onContextItemSelected.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_GROUP_SHOW_INFO = 6;
	private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESTART = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for showDialog, built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int LIST_REQUEST_PSET = 50;

	/**
	 * Name of the saved playlist file passed to the playlist manager for SAVE, LOAD and EXPAND.
	 */
	private static final String SAVED_PLAYLIST_FILE = "Audio269597_playlist.json";
	/**
	 * The cache connection makes the table name the cache's current file, then has the service
	 * merge and delete the db file.
	 */
	private static final String AUDIO_CACHE_DB = "Audio269597_cache.dat";
	private static final String AUDIO_CACHE_TABLE = "audio_cache.dat";
	/**
	 * Preferences file holding the repeat mode under REPEAT_MODE_KEY.
	 */
	private static final String SOUNDBOARD_PREFS = "com.dranenix.voicesofmlbb.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static boolean enabled = true;

	/**
	 * Static, so all instances share one checker; used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share text uses it
	 * for the theme name.
	 */
	int themeId = -1;

	/**
	 * The pending ringtone action: request id 1, 2 or 3 (ringtone, notification, alarm) and the
	 * row position. Both are -1 when nothing is pending, and they outlive the settings-screen and
	 * permission-dialog round trips.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * refreshItem is the refresh menu item, or null before the menu exists or when it was removed.
	 * refreshAnimating is true only while an animation was asked for with no menu item to show it
	 * on. refreshNeeded decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Last error shown in the title bar, kept so onCreate can show it again after a recreation.
	 */
	private String statusText;
	private Playlist playlist;
	private PlaylistHolder playlistHolder;
	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views found lazily with findViewById. onStop clears titleView and seekBar, and playTrack
	 * clears titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * One toast reused by setRepeatMode, so repeated taps change its text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;

	private int textColor = -536870913;
	private int backgroundColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBinding is set when bindService is called and keeps onStart and playTrack from
	 * binding twice before the connection reports back; onStop clears both flags after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection. While it is null, download and delete actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Gate which context-menu entries are added and whether their picks are acted on; share is off
	 * here.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	/**
	 * When false, onCreateOptionsMenu removes the share options item.
	 */
	private boolean shareMenuShown = false;

	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and
	 * onPrepareDialog post through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private SyncCacheTask cacheSyncTask;

	// display rotation at creation, to tell a rotation from leaving the screen
	private int initialRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever runs with a bound
	 * service and a playlist, onServiceConnected or setupAdapter, plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Asks for track 0 to be played once the service and playlist are ready; onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint stop playback only while it is false.
	 */
	private boolean retainingInstance;

	/**
	 * Chooses between the playlist manager (load, expand, save) and a playlist built directly from
	 * resources; saved across recreation.
	 */
	private boolean playlistExpandable;

	// track info
	private View infoView;
	/**
	 * Contents of the info dialog, written by showTrackInfo and saved in the bundle so
	 * onPrepareDialog can refill a dialog restored after rotation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, and onCreate takes a non-null
	 * value to mean a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled by the loading dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewError and saved across recreation.
	 */
	volatile String lastErrorHtml;

	/**
	 * On connect, the activity and service settle on one playlist, then any pending autoplay runs,
	 * since playTrack needs audioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder is a ServiceBinder; its serviceReference gives the service object.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, it is adopted only if it is
				// this playlist; a different one is left playing and the activity keeps its own
				// list.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
						}
					}
				} else {
					// With no playlist, or an empty one, in the service, the activity's list is
					// handed over, with player type 1 and autoplay off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A specific track from the intent wins over the play-first-track request; both
				// flags are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The cache's current file is set before the merge, so the merged records land in the
			// table file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(AUDIO_CACHE_TABLE);
			cacheService.mergeAndDelete(AUDIO_CACHE_DB);
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			// The holder is dropped together with the cache binding.
			playlistHolder = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, and timeBlinkVisible
	 * tracks which comes next.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time label, and reposts itself every
	 * 1000 ms while the service plays. A position of -1 means none: the bar gets -1 and the label
	 * reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(position));
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that brings cache records in line with the files on disk
	 * and with the service's playback state. It returns whether any record changed, so
	 * onPostExecute can redraw the list.
	 */
	private class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changed = false;
			// Does nothing without both a playlist and a bound cache service; the result is then
			// false.
			if (playlist != null && cacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					// With another playlist in the service, the current item is AudioItem.empty(),
					// so the playback-state updates below apply only to the service's own item.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked once per item, so a cancel from onStop ends the loop at the next
						// row.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isInCache(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// Two ways a record can claim a download: the downloaded flag,
								// checked here, and a DOWNLOADED state without the flag, handled
								// in the else branch.
								if (cacheItem.downloaded) {
									// Starts from keepCached, so when cached files are not kept
									// every downloaded record is cleared whether or not its file
									// exists. A null or empty fileName also counts as missing.
									boolean fileExists = keepCached;
									// item says it's downloaded, but make sure the
									// file really exists
									if (fileExists && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File file = new File(cacheService.getLocalPath(cacheItem.fileName));
										if (file.exists()) {
											fileExists = true;
										} else {
											fileExists = false;
										}
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// the file is gone, or cached files are not kept
										cacheService.markDownloaded(url, false);
										changed = true;
									}
								} else {
									// The state says DOWNLOADED but the flag does not. A file that
									// is present sets the flag, otherwise the state drops to NONE,
									// and either way the row is marked changed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCached;
										// item says it's downloaded, but make sure
										// the file really exists
										if (fileExists && cacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getLocalPath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											} else {
												fileExists = false;
											}
										} else {
											fileExists = false;
										}
										if (fileExists) {
											// the file is there, so mark it downloaded
											cacheService.markDownloaded(url, true);
										} else {
											cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Auto-download starts queued, cacheable, non-live items. A record
								// left PLAYING or STREAMING that is not the service's current item
								// of this playlist becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isCurrentPlaylist || !isCurrentItem) {
											cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The service's current item always gets its live state, PLAYING or
							// STREAMING while it plays and PAUSED when paused. A stopped player
							// leaves the record untouched.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (audioService.isPaused()) {
										cacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isInCache(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = keepCached;
									// item says it's downloaded, but make sure the
									// file really exists
									if (fileExists && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File file = new File(cacheService.getLocalPath(cacheItem.fileName));
										if (file.exists()) {
											fileExists = true;
										} else {
											fileExists = false;
										}
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// the file is gone, or cached files are not kept
										cacheService.markDownloaded(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCached;
										// item says it's downloaded, but make sure
										// the file really exists
										if (fileExists && cacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getLocalPath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											} else {
												fileExists = false;
											}
										} else {
											fileExists = false;
										}
										if (fileExists) {
											// the file is there, so mark it downloaded
											cacheService.markDownloaded(url, true);
										} else {
											cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task makes no UI change, and the list is redrawn only if a record
			// changed.
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The playlist itself goes through setCurrentPlaylist; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.SAVE", null, this,
				Audio269597_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		Audio269597_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * True only when the service is bound and plays this activity's playlist; false if either is
	 * null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Drops every broadcast unless this activity's playlist is the one the service plays, so
	 * another soundboard's events do not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				// A state change redraws all rows so each row's play state indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar's maximum is reset from the service duration on every position
				// broadcast, before the progress is set; a missing position extra counts as 0.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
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
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title and is stored in statusText, so it also
				// survives rotation.
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
	 * onCreate passes 0 or 86400000 (24 hours) and onRestart passes 86400000. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.LOAD", null, this,
				Audio269597_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The text is stored even when the view is not found yet, so it can be shown again later.
	 */
	private void setStatusTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Marks the index as current in the activity's playlist. Only if the adapter has an item there
	 * and the service is bound does it hand the playlist to the service and start a PLAY intent
	 * with TRACK_INDEX. Without a service, only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter item is used only to confirm that the index holds a track.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so the title is looked up again once the new track is showing.
			titleView = null;
			// Binds with the same PLAY intent if the connection is not up yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds the sharing text. The title gets an optional bracket with the artist, album and year
	 * that are present; a remote item gets its uri appended; an item with no title uses its uri
	 * alone. The result is wrapped in the listening_to string. Example: title T, no artist, album
	 * A, year Y gives "T (A, Y)".
	 */
	private String describeTrack(AudioItem currentTrack) {
		String track = "";
		if (currentTrack != null) {
			String title = currentTrack.title;
			if (title != null && title.length() > 0) {
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						} else {
							if (haveYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// Remote items get a space and their uri after the title text.
				if (currentTrack.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentTrack.uri;
				}
				track = title;
			} else {
				String url = currentTrack.uri;
				if (url != null && url.length() > 0) {
					track = currentTrack.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If writing is now allowed and a request is pending,
		// the flow goes on to the storage permission step; otherwise the pending request is
		// dropped.
		if (requestCode == LIST_REQUEST_PSET) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player buttons, told apart by view id. Play, pause and stop only send intents when the
	 * service is bound. Previous and next go to the service only while this playlist is playing;
	 * otherwise they move the activity's own cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 with no playlist.
					intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269597");
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					} else {
						if (id == R.id.prev) {
							if (isCurrentPlaylistPlaying()) {
								Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isCurrentPlaylistPlaying()) {
									Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
										shuffleMode = Playlist.ShuffleMode.SHUFFLE;
										getString(R.string.audio_shuffle_is_on);
									} else {
										shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
										getString(R.string.audio_shuffle_is_off);
									}
								} else if (id == R.id.indicator_repeat) {
									Playlist.RepeatMode repeatMode = getRepeatMode();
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
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position put in by onCreateItemContextMenu. An id of -1 or an
		// unknown group goes to super; every handled group returns true.
		int selected = item.getItemId();
		if (selected != -1) {
			switch (item.getGroupId()) {
			// The request ids 1, 2 and 3 passed on here are the ones requestRingtonePermission and
			// onRequestPermissionsResult map to ringtone, notification and alarm. Without
			// write-settings access, the settings step comes first.
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, selected);
					} else {
						requestWriteSettings(1, selected);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, selected);
					} else {
						requestWriteSettings(2, selected);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, selected);
					} else {
						requestWriteSettings(3, selected);
					}
				}
				break;
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_STREAM: {
				playTrack(selected);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269597");
				break;
			}

			// Pause and stop act only when this playlist is the service's and the row is playable.
			// The intent carries no index, so they act on whatever the service is playing.
			case CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isPlayable(selected)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isPlayable(selected)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Restart rewinds the service to 0 when this playlist is playing and the row is
			// playable, and in both cases resets the row's cache progress. The rows are redrawn
			// only if something was reset.
			case CONTEXT_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(selected)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(selected), 0);
						}
						needRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(selected), 0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Shares the describeTrack text for the row through an ACTION_SEND chooser, with
			// toasts for a missing playlist or item.
			case CONTEXT_GROUP_SHARE_TRACK:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(selected);
						if (item2 != null) {
							String description = describeTrack(item2);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// The fetch starts in onPrepareDialog for the loading dialog, which reads pendingItem,
			// so it must be set before showDialog.
			case CONTEXT_GROUP_SHOW_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(selected);
					if (item2 != null) {
						pendingItem = item2;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
			// Only cacheable, non-live items are downloaded. Without a bound cache service an
			// intent starts AudioCacheService with autoplay off.
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(selected);
					if (item2 != null) {
						if (item2.isCacheable() && !item2.type.isLiveStream()) {
							if (cacheService == null) {
								Intent dlIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
								dlIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
								startService(dlIntent);
							} else {
								cacheService.download(item2.uri);
							}
						}
					}
				}
				break;
			// Queues a download that, once done, plays the row. A PLAY PendingIntent for
			// AudioService carries the index, player type, playlist id, manager prefix, optional
			// title and a nested PendingIntent that reloads the saved playlist. It is given to the
			// cache service as the autoplay intent.
			case CONTEXT_GROUP_QUEUE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(selected);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// A fresh request code from IdGenerator keeps this PendingIntent from
						// matching an earlier one with a different extras set.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", selected);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
								Audio269597_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
						}
						Intent loadIntent = Audio269597_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILE);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						// The autoplay intent is passed directly to a bound cache service, or
						// inside a DOWNLOAD intent otherwise.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(item2.uri, false, true, autoplayIntent);
							} else {
								Intent dlIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
								dlIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(dlIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio269597");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; with none, the pick is ignored.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(selected);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			// Deletes the cached file directly when bound, or through a DELETE intent to
			// AudioCacheService otherwise.
			case CONTEXT_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(selected);
					if (item2 != null) {
						if (cacheService == null) {
							Intent delIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
							startService(delIntent);
						} else {
							cacheService.deleteCache(item2.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores saved state and reads the autoplay extra, then picks the playlist source. If
		// the manager is already loading or expanding, no new request is made and the refresh
		// animation resumes while it expands. Otherwise an expandable playlist is requested from
		// the saved file, and a fixed one is built from resource arrays and bound at once.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio269597_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeColor(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pendingItem means a track-info fetch was underway; it affects the maximum
			// age used for the playlist load.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio269597_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269597_track_types, R.array.Audio269597_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// no maximum age while track info is shown or being fetched
				long age = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
				loadPlaylistIfStale(age);
			} else {
				// Fixed playlist: tracks come from the files, titles, descriptions and types
				// arrays, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio269597/playlist_24";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio269597_track_files,
						R.array.Audio269597_track_titles, R.array.Audio269597_track_descriptions, R.array.Audio269597_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			// On a fresh start with the manager busy, the flags are computed here; after
			// recreation they were already read from the bundle.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269597_track_types, R.array.Audio269597_track_files);
			}
			if (Audio269597_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is the baseline onPause compares against.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog keeps its inflated view in infoView, where onPrepareDialog and
		// onSaveInstanceState look up the fields. The loading dialog's cancel listener cancels the
		// running task, clears pendingItem and removes the dialog, but only if a task exists.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_LOADING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_LOADING_TRACK_INFO);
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
		// The share item is removed unless shareMenuShown. The refresh item is kept only while
		// refreshNeeded, and an animation asked for before the menu existed starts now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// remove the share menu item if we don't intend to show it
		if (shareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Playback is stopped only when the activity is not being kept for a configuration change.
		// The info task is cancelled and the service reference dropped, whatever the case.
		if (audioService != null) {
			// stop playing if not retaining instance
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled ids, and repeat picks made without a playlist, leave result false and go to
		// super.
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				result = true;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				result = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				result = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.refresh:
			result = true;
			// Refresh keeps the scroll position, then asks the manager for a fresh expansion.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio269597");
			break;
		case R.id.share:
			result = true;
			Intent sendIntent = null;
			String description = null;
			// With an active service, the share text is the now-playing text, or empty when it is
			// missing or equals the no_track string. A remote item's uri is appended. Example:
			// text equal to no_track for a remote item gives the uri alone. Otherwise the
			// playlist's current item is described. An empty result falls back to the theme name.
			if (audioService != null && audioService.isActive()) {
				description = audioService.getNowPlayingText();
				if (description == null || description.length() == 0 || description.equals(getString(R.string.no_track))) {
					description = "";
				} else {
					description = getString(R.string.listening_to, description);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
			}
			if (description == null || description.length() == 0) {
				description = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
			}
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			result = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Only shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The stop intent is sent only while playing and with the rotation unchanged since
		// onCreate. The scroll position is saved and retainingInstance cleared on every pause.
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				// stop unless the pause comes from a screen rotation
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int rotation = display.getRotation();
					if (initialRotation == rotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// The info dialog shows the title, falling back to track_has_no_title, then five sections:
		// artist, album, year, shoutcast and description. Each section's heading, line and text
		// are shown when its field is non-empty and set GONE otherwise. Nothing is filled unless
		// showingTrackInfo is set.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (infoView != null) {
					TextView tv = (TextView) infoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}
					View divider = infoView.findViewById(R.id.artist_heading);
					View dividerLine = infoView.findViewById(R.id.artist_line);
					tv = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = infoView.findViewById(R.id.album_heading);
					dividerLine = infoView.findViewById(R.id.album_line);
					tv = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = infoView.findViewById(R.id.year_heading);
					dividerLine = infoView.findViewById(R.id.year_line);
					tv = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = infoView.findViewById(R.id.shoutcast_heading);
					dividerLine = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = infoView.findViewById(R.id.description_heading);
					dividerLine = infoView.findViewById(R.id.description_line);
					tv = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text has been laid
								// out; the offset comes from infoScrollY, which is saved in the
								// bundle.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else {
			// The loading dialog starts the fetch for pendingItem. A live stream gets a
			// StreamInfoTask only when isNewError accepts its uri and otherwise shows info with an
			// empty result. An asset gets an AssetTrackInfoTask on its opened file, and anything
			// else a StreamTrackInfoTask.
			if (id == DIALOG_LOADING_TRACK_INFO) {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewError(item.uri)) {
							pendingItem = item;
							Downloader.DownloadListener callback = new Audio269597TrackDownloadListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new Audio269597TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							infoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the uri: folder
								// "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
								// folder leaves "a.mp3".
								fileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								// A missing asset clears the fetch state, then removes the dialog
								// and shows a toast in a posted runnable, so that happens after
								// onPrepareDialog has returned.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_LOADING_TRACK_INFO);
											String errorMsg = getString(R.string.unable_to_find_asset, item.uri);
											Toast.makeText(Audio269597.this, errorMsg, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
							infoTask = streamTrackInfoTask;
							streamTrackInfoTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, the loading dialog is removed straight away through a
					// posted runnable.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_LOADING_TRACK_INFO);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored repeat mode, with OFF as the default
		// choice.
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem mode = submenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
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

	/**
	 * Results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist, reapply
	 * the stored modes, sync it with the service and rebind the adapter; LOADED then saves, and
	 * EXPANDED stops the animation. NOT_LOADED starts an expansion. An ERROR whose status is
	 * ERROR_EXPANDING stops the animation. PLAYLIST_SAVED is registered but no branch handles it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the previous list: true when the service has no playlist or plays that
				// list.
				boolean playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio269597_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (playItem) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// unable to load the playlist, so expand it
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio269597_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (playItem) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	}

	/**
	 * Hands the loaded playlist to the service without losing the track it is on. If the service's
	 * playlist is the same list but not a match, the service's current item is looked up in the
	 * loaded list, first as an item and then by uri, and made current there. The loaded list then
	 * takes the service's playback state.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// sync the main activity's playlist with the audio service
				if (!currentPlaylist.matches(playlist)) {
					// A different playlist in the service ends the method here, before
					// setPlaylist, so that playback is left alone.
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentPlaying = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted unless it is -1 or points at a different
					// item than the service reports as current.
					if (currentPlaying == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPlaying), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPlaying = loadedPlaylist.indexOf(currentItem);
							if (currentPlaying == -1) {
								// find by URL
								currentPlaying = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentPlaying = -1;
						}
					}
					// An index not found stays -1 and is rejected here, keeping the loaded list's
					// own current index.
					if (loadedPlaylist.isValidIndex(currentPlaying)) {
						loadedPlaylist.setCurrentIndex(currentPlaying);
					}
				}
				// The loaded playlist takes the service's playback state only when the service
				// already had a playlist.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is, is stored as "listIndex" in the
			// activity's private preferences and read back by restoreScrollPosition. commit writes
			// it before returning.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// save scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expandable playlists only: an EXPANDED status triggers another expansion, and SAVED
		// reloads the file if it is at most 24 hours old; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio269597_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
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
		// don't stop playing if rotating
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog scroll offset is written only while the info dialog is showing; otherwise the
		// key is absent and onCreate reads 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastErrorHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// save scroll position for track info
		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
		outState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		// Binds to SoundboardService with START and player type 1, unless bound or binding
		// already; the connection treats the binder's service as an AudioService. Each of the
		// three local receivers is registered once, and onStop unregisters it.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds the audio service, unregisters every receiver that was
		// registered in onStart, and drops cached views.
		super.onStop();
		if (playlistExpandable && !Audio269597_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later swaps its playlist, then restores the scroll
	 * row. A pending autoplay runs only if the service is stopped, or paused on another playlist,
	 * and it is consumed either way. Without a bound service it waits for onServiceConnected.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269597));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean includesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !includesCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean includesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !includesCurrent)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Asks the manager to expand the playlist. The shell playlist set here holds the id, source,
	 * modes and class name, while the resource array ids and the save file travel in the intent
	 * with SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269597.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio269597_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio269597/playlist_24";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio269597_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269597_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269597_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269597_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269597_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Applies the mode to the service and the playlist if present, and always to preferences, so
	 * getRepeatMode returns it from then on. The toast appears only for a non-empty message, which
	 * the options-menu picks do not pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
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
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * The saved preference wins. loadRepeatModePref returns null only when getSharedPreferences
	 * gives null, and only then are the playlist's mode, the service's mode, or OFF used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as OFF; valueOf throws IllegalArgumentException if the stored
			// name is not a RepeatMode.
			String value = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private void restoreScrollPosition() {
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveScrollPosition, or 0 when none was saved.
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored; any other row starts playing and is logged as a Play
		// event.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269597");
	}

	/**
	 * With the menu item present, its action view is expanded and nothing is left pending. Without
	 * it, refreshAnimating stays true so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean ok = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			ok = false;
		}
		refreshAnimating = ok;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Refuses when external storage is not mounted, the playlist or item is missing, the item is a
	 * live stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						boolean setSound = true;
						if (!hasTelephony()) {
							// notify user that they can't set a ringtone on a
							// Wifi-only device
							if (type == RingtoneManager.TYPE_RINGTONE) {
								setSound = false;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
						if (setSound) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
	 */
	private static String getEventName() {
		String name = "Soundboard";
		name = name.toLowerCase() + "_event";
		return name;
	}

	/**
	 * Records the pending request, then checks storage permission. With it granted, request ids 1,
	 * 2 and 3 run setAsSound as ringtone, notification or alarm and the pending pair is cleared.
	 * Without it, the system request uses the request id as its code, after a rationale dialog
	 * when one is called for, and onRequestPermissionsResult finishes the job.
	 */
	private void requestRingtonePermission(int requestId, int itemId) {
		pendingPermissionRequest = requestId;
		pendingPermissionItem = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The field is used instead of requestId because the listener runs
							// later; a dialog answer clears the field on negative.
							ActivityCompat.requestPermissions(Audio269597.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
			}
		} else {
			switch (requestId) {
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	private boolean hasTelephony() {
		// return if device supports telephony
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a null
		// manager counts as telephony.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by the which argument; a
		// back-press cancel goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean isNewError(String html) {
		// True for a non-null value that differs from lastErrorHtml, so a null value gives false.
		return html != null && !html.equals(lastErrorHtml);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult shoutcast) {
		// Clears the fetch state at once, then builds the dialog contents in a main-thread
		// runnable, so a callback can call it from any thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					String shoutcastString = "";
					if (shoutcast != null) {
						// Only the shared DownloadResult.empty() instance skips the shoutcast
						// block. Any other result puts its song title under the item title after
						// two line separators, and lists status, current and unique listeners,
						// peak, maximum and bitrate. A non-zero status reads as online.
						if (shoutcast != DownloadResult.empty()) {
							String lineSep = System.getProperty("line.separator");
							String description = shoutcast.getSongTitle();
							if (description.length() > 0) {
								infoTitle = item.title + lineSep + lineSep + description;
							} else {
								infoTitle = item.title;
							}
							shoutcastString = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
									+ getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSep
									+ getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
									+ lineSep + getString(R.string.metadata_bitrate, shoutcast.bitrate);
						} else {
							infoTitle = item.title;
						}
					} else {
						infoTitle = item.title;
					}
					// Album, artist and year are cleared and the scroll reset; showingTrackInfo is
					// set before showDialog because onPrepareDialog fills the views only while it
					// is set.
					infoShoutcast = shoutcastString;
					infoAlbum = "";
					infoArtist = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewError(item.uri);
				}
			});
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Header is the item title, with a generic title for a null item. Each entry uses the row
		// position as its item id, which onContextItemSelected reads back. The ringtone entry is
		// added only on devices with telephony. Invalid positions or a missing playlist leave the
		// menu empty.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasTelephony()) {
						menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXT_GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269597_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Records the pending request and asks to open the system write-settings screen for this
	 * package. onActivityResult resumes under LIST_REQUEST_PSET, and a negative answer or cancel
	 * drops the pending request.
	 */
	private void requestWriteSettings(int requestId, int itemId) {
		pendingPermissionRequest = requestId;
		pendingPermissionItem = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
					startActivityForResult(intent, LIST_REQUEST_PSET);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	@Override
	protected void onToolbarSwatchReady(int color, int defaultColor) {
		// A color of -1 is ignored, keeping the previous toolbar color.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the screen, under the same retainingInstance and
		// isPlaying checks as onDestroy.
		if (audioService != null) {
			// keep playing across a configuration change
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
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
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void prepareTrackInfoDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void resetTrackInfoState() {
		infoScrollY = 0;
	}

}
