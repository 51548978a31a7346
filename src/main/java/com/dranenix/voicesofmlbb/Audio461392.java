/*
 * Shows a list of audio tracks and drives their playback by sending intents to a bound audio
 * service, while mirroring that service's state in the list, the seek bar and the status text.
 * onStart binds the playback service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them, so every use of audioService has to allow for null. A playlist is
 * either built at once from resource arrays or loaded, expanded and saved through a playlist
 * manager service, whose broadcasts replace the current playlist and pass it on through
 * syncServicePlaylist and refreshList. Long-press menu actions set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, which carry the
 * request in two pending fields, or they start cache downloads, deletes and transport commands. A
 * track-info dialog is filled by background tasks that report back through showTrackInfo, and its
 * text survives recreation through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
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

import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, list-item and context-menu listener, so the PlaylistAdapter built in
 * refreshList gets this activity for all three roles and every row action comes back through
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio461392 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * The playlist shown in the list. It is swapped when the manager broadcasts a loaded or
	 * expanded playlist, and it is compared with the service's playlist through isSamePlaylist to
	 * decide whether transport buttons talk to the service or only move the local selection.
	 */
	private Playlist playlist;
	private PlaylistHolder playlistLoader;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept while a
	 * confirm dialog, a permission prompt or the system settings screen is open. -1 means nothing
	 * is pending, and every accept, refuse or cancel path sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Gates both the share entry added to the long-press menu and the handling of group 4, so the
	 * menu and the handler stay consistent.
	 */
	private boolean shareAllowed = false;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item entirely instead of hiding
	 * it.
	 */
	private boolean shareActionVisible = false;
	/**
	 * When set, the next service connection or refreshList call starts track 0 if the service can
	 * be taken over. onCreate clears it, and both of those paths clear it after they use it.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
	 * configuration change and before onDestroy. onDestroy and onUserLeaveHint read it and leave
	 * playback running. onPause clears it, so it only covers the current teardown.
	 */
	private boolean retaining;
	private int toolbarColor;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only matters before
	 * the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by setRepeatMode, so quick repeat taps replace the shown text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Receives the playback service once bindService in onStart or playTrack succeeds, and
	 * reconciles playlists. If the service already holds this playlist, the activity adopts the
	 * service's copy so the current index matches. If the service holds nothing, it is given the
	 * local one. If it holds a different non-empty playlist, that playlist is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service object is read from the binder's serviceReference field, so the binder
			// returned by the service must be a ServiceBinder or this cast throws.
			Audio461392.this.audioService = (AudioService) binder.serviceReference.get();
			Audio461392.this.serviceBound = true;
			// Nothing is reconciled until onCreate or a manager broadcast has produced a playlist.
			// A connection that arrives earlier only records the service.
			if (Audio461392.this.playlist != null && Audio461392.this.audioService != null) {
				Playlist newPlaylist = Audio461392.this.audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (Audio461392.this.playlist.isSamePlaylist(newPlaylist)) {
						Audio461392.this.playlist = newPlaylist;
						// Player type 1 and autoplay off are set each time the activity hands over
						// or adopts a playlist, here and in the other places that do so.
						Audio461392.this.audioService.playerType = 1;
						Audio461392.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio461392.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					Audio461392.this.audioService.setPlaylist(Audio461392.this.playlist);
					Audio461392.this.audioService.playerType = 1;
					Audio461392.this.audioService.setAutoPlay(false);
				}
				// A track index from the launching intent is played once and then set back to -1,
				// so a later rebind after onStop and onStart does not restart it. refreshPending
				// is dropped at the same time, so the two autoplay paths never both fire.
				if (Audio461392.this.autoPlayTrack >= 0) {
					Audio461392.this.playTrack(Audio461392.this.autoPlayTrack);
					Audio461392.this.autoPlayTrack = -1;
					Audio461392.this.refreshPending = false;
					return;
				} else if (Audio461392.this.refreshPending) {
					Audio461392.this.playTrack(0);
					Audio461392.this.refreshPending = false;
					return;
				} else {
					return;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared and audioService keeps its last reference. Code that checks
			// audioService for null still reaches the old object until onDestroy clears it.
			Audio461392.this.serviceBound = false;
		}
	};

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	/**
	 * Text for the sections of the track-info dialog. onPrepareDialog hides any section whose
	 * string is null or empty, and all of them are written to and read from the saved instance
	 * state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private AudioCacheService audioCacheService;
	/**
	 * On connection the cache service is pointed at the shared audio_cache.dat file, and the
	 * entries of this activity's own Audio461392_cache.dat file are passed to mergeAndDelete.
	 * Disconnection also drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio461392.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Audio461392.this.cacheBound = true;
			Audio461392.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio461392.this.audioCacheService.mergeAndDelete("Audio461392_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio461392.this.cacheBound = false;
			Audio461392.this.playlistLoader = null;
		}
	};
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private boolean titleBlinkOn = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each run flips titleBlinkOn after applying it, so successive ticks alternate the
	 * current-time view between visible and invisible. Nothing happens before that view has been
	 * looked up.
	 */
	private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio461392.this.currentTimeView != null) {
				Audio461392.this.currentTimeView.setVisibility(Audio461392.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				Audio461392.this.titleBlinkOn = !Audio461392.this.titleBlinkOn;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so work posted to it from task callbacks
	 * runs on the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	private int rotation = -1;
	/**
	 * Copies the service position into the seek bar and the time label, then posts itself again
	 * after 1000 ms only while the service reports playing, so the loop ends by itself on pause or
	 * stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio461392.this.audioService != null) {
				if (Audio461392.this.seekBar != null) {
					int newPosition = Audio461392.this.audioService.getCurrentPosition();
					if (newPosition != -1) {
						Audio461392.this.seekBar.setProgress(newPosition);
						if (Audio461392.this.currentTimeView == null) {
							Audio461392.this.currentTimeView = (TextView) Audio461392.this.findViewById(R.id.time_current);
						}
						if (Audio461392.this.currentTimeView != null) {
							Audio461392.this.currentTimeView.setText(TimeFormatter.format(newPosition));
						}
					} else {
						Audio461392.this.seekBar.setProgress(newPosition);
						if (Audio461392.this.currentTimeView == null) {
							Audio461392.this.currentTimeView = (TextView) Audio461392.this.findViewById(R.id.time_current);
						}
						if (Audio461392.this.currentTimeView != null) {
							Audio461392.this.currentTimeView.setText("0:00");
						}
					}
					if (Audio461392.this.audioService.isPlaying()) {
						Audio461392.this.seekBar.postDelayed(Audio461392.this.progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Remembers that the refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand the action view once the item is created. It is also saved
	 * across recreation.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is used by
	 * whichever of the service connection and refreshList can act first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The URI that isNewHtml compares against. It is saved under the key LastBad7Html, and a live
	 * stream whose URI equals it gets its track info without a download.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose track info is being fetched. It is saved as a Parcelable, so after recreation
	 * onPrepareDialog for dialog 3 finds it and starts a fresh lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * -1 marks the theme color as not yet read, and onCreate replaces it. It also feeds
	 * ThemeHelper.getThemeName for fallback share text.
	 */
	int defaultColor = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461392_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * Lower-cases the activity type and appends a suffix, giving "soundboard_event".
	 */
	private static String getAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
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
	protected boolean isParentReachable() {
		// Asks the shared static ParentChecker whether the parent screen is reachable, using the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load Audio461392_playlist.json. maxAge is passed in
	 * milliseconds, where callers use 86400000 for one day or 0. The outcome arrives later as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.LOAD", null, this, Audio461392_PlaylistManager.class);
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461392_playlist.json");
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Routes the player buttons by view id. Null views and unknown ids are ignored, and buttons
	 * that need the service do nothing while it is not bound.
	 */
	@Override
	public void onClick(View v) {
		Intent mediaIntent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The playlist is handed to the service before the play intent, so TRACK_INDEX
					// refers to this list. Without a playlist the index sent is 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					mediaIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					mediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					mediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
					startService(mediaIntent);
					Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio461392");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist the step goes to the service. Otherwise
				// only the local selection moves and the list is redrawn, so nothing starts
				// playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode shuffleMode2 = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap on the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, and the new mode is saved and announced by setRepeatMode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes long-press actions, where the menu item id carries the track index and the group id
	 * carries the action, matching how the menu items are added. Groups 1 to 4 come from
	 * onCreateItemContextMenu, and the others are handled here as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no track index, so it is left to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem clickedItem;
		int groupId = item.getGroupId();
		// Group 6 stores the item and opens progress dialog 3. The lookup itself starts in
		// onPrepareDialog, which also runs when a recreated activity restores that dialog.
		if (groupId == 6) {
			if (this.playlist != null) {
				clickedItem = this.playlist.getItem(position);
				if (clickedItem != null) {
					this.pendingItem = clickedItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (this.ringtoneAllowed) {
					// Setting a sound takes two steps. First the system write-settings permission
					// is checked, and if it is missing the settings screen opens and
					// onActivityResult resumes the flow. Then setAsTypeWithPermission checks the
					// storage permission.
					if (canWriteSettings()) {
						setAsTypeWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;
					int msgResId;
					if (this.playlist != null) {
						AudioItem itemAt = this.playlist.getItem(position);
						if (itemAt != null) {
							String text = describeItem(itemAt);
							// If describeItem gives an empty string, the share text falls back to
							// the listening_to string formatted with the theme name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.defaultColor));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							msgResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
						}
					} else {
						msgResId = R.string.error_no_playlist;
						Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 11 downloads the track and plays it when the download completes. A
			// PendingIntent for the play command goes to the cache service, with the playlist id,
			// the manager prefix and a pending load intent, so the service can rebuild the
			// playlist if it is needed.
			case 11:
				if (this.playlist != null) {
					clickedItem = this.playlist.getItem(position);
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
						// A fresh request code for each PendingIntent matters because flag 0
						// returns an existing PendingIntent with its old extras whenever the
						// request code and intent match, which would play a stale track index.
						int playRequestCode = IdGenerator.nextId();
						Playlist playlistClone = this.playlist;
						String title = clickedItem.title;
						Intent autoPlayIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (playlistClone != null) {
							autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistClone.id);
						}
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio461392_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
						}
						Intent itemLoadIntent = Audio461392_PlaylistManager.createLoadIntent(this, "Audio461392_playlist.json");
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), itemLoadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);
						if (playIntent != null) {
							// When the cache service is bound it is called directly. Otherwise the
							// same request goes out as a DOWNLOAD intent with the autoplay extras,
							// which starts the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(clickedItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio461392");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					clickedItem = this.playlist.getItem(position);
					// Group 12 downloads without playing. Items that are not cacheable and live
					// streams are skipped silently.
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							Intent startIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", clickedItem.uri);
							startIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							startService(startIntent);
						} else {
							this.audioCacheService.download(clickedItem.uri);
						}
					}
				}
				break;
			case 13:
				// Group 13 cancels a download only while the cache service is bound. There is no
				// intent fallback as there is for download and delete.
				if (this.playlist != null && this.audioCacheService != null) {
					clickedItem = this.playlist.getItem(position);
					if (clickedItem != null) {
						this.audioCacheService.cancelDownload(clickedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio461392");
				break;
			case 16:
				if (this.audioService != null && this.playlist != null) {
					// Pause (16) and stop (17) act only when the service holds this playlist and
					// the chosen row is its current track, so a long press on any other row
					// changes nothing.
					boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrentTrack2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
					if (isCurrentTrack2) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 18:
				// Group 18 rewinds. For the current track of the playing playlist it seeks to 0
				// and resets the cache progress. For any other row it only resets the cache
				// progress, which needs the cache service. The list is redrawn only when one of
				// these took place.
				if (this.audioService != null && this.playlist != null) {
					boolean updated = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setCacheProgress(this.playlist.getUri(position), 0);
						}
						updated = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setCacheProgress(this.playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					clickedItem = this.playlist.getItem(position);
					if (clickedItem != null) {
						// Deleting the cached file works whether or not the cache service is
						// bound, through a DELETE intent when it is not.
						if (this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", clickedItem.uri);
							startService(deleteIntent);
						} else {
							this.audioCacheService.deleteCache(clickedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list and then restores the saved state before choosing how to get the
		// playlist, because the restored flags decide the load age and whether a refresh is shown.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461392_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultColor == -1) {
			this.defaultColor = ThemeHelper.getThemeColor(this);
		}
		// This local is also set when a track-info lookup was in flight, so the playlist load
		// below skips the one-day cache age in that case as well.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			boolean z = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = z;
			this.showingTrackInfo = z;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setStatusText(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The notification flag is read but not stored, and only AutoPlayTrack is kept.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// If the manager is not already loading or expanding, an expandable playlist is loaded
		// from file. Its maximum age is one day (86400000 ms) on a plain start and 0 when either
		// track-info flag is set. A playlist that is not expandable is built at once from the four
		// resource arrays and shown.
		if (!Audio461392_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461392_track_types, R.array.Audio461392_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000 : 0);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio461392/playlist_15";
				PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio461392_track_files, R.array.Audio461392_track_titles, R.array.Audio461392_track_descriptions, R.array.Audio461392_track_types);
				tracksExpander.source = PlaylistSource.MANUAL;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				this.playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy the current work is not restarted. A fresh start only
			// works out whether a refresh item is needed, and a running expansion shows its
			// progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461392_track_types, R.array.Audio461392_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio461392_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this
		// screen is in front.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is recorded so that onPause can tell a rotation from the user
		// leaving.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track-info sheet and dialog 3 is the indeterminate progress shown while info
	 * is fetched. Both are managed dialogs, so they are rebuilt after recreation and filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView, because onPrepareDialog and
				// onSaveInstanceState look up its child views by id.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio461392.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio461392.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio461392.this.metadataTask != null) {
							Audio461392.this.metadataTask.cancel(true);
							Audio461392.this.metadataTask = null;
							Audio461392.this.pendingItem = null;
							Audio461392.this.removeDialog(3);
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
		// Action flag 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
		if (this.shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible. A progress request made before
		// the menu existed is carried out here.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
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
		// Playback is stopped when the activity is destroyed for good. During a configuration
		// change retaining is true, so the service keeps playing across the rotation.
		if (!(this.audioService == null || this.retaining || !this.audioService.isPlaying())) {
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The share text comes from the service's now-playing text, with a space and the URI
			// added for remote items. Without an active service it comes from the local current
			// item. If both give nothing, the listening_to string with the theme name is used.
			case R.id.share:
				String shareString = "";
				if (this.audioService != null && this.audioService.isActive()) {
					String title = this.audioService.getNowPlayingText();
					// A now-playing text equal to the no_track string is treated as no title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString = shareString + " ";
						}
						shareString = shareString + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareString = describeItem(this.playlist.getCurrentItem());
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.defaultColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareString);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			// This item only shows the no-current-track message and never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so the refreshed list can scroll back when
				// refreshList calls restoreListPosition.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", "Audio461392");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode2 = ShuffleMode.SEQUENTIAL;
				break;
		}
		// Items not handled here are passed to the base class, and the method reports true if
		// either side handled them.
		if (handled || super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// While playing, an unchanged rotation is taken to mean the user is leaving, so playback
		// stops. If the rotation changed, this pause is part of a rotation restart and playback
		// continues.
		if (this.audioService != null && this.audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			if (display != null) {
				int newRotation = display.getRotation();
				if (this.rotation == newRotation) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
		saveListPosition();
		// Cleared after each pause, so a retain flag left from an earlier rotation cannot stop a
		// later onDestroy from stopping playback.
		this.retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream status, description) follows one rule. An
			// empty or null string hides the heading, divider and text with visibility 8 (GONE). A
			// non-empty one sets the text and shows all three with 0 (VISIBLE).
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
				}
				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(8);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(8);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(8);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(0);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(0);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(0);
					}
				}
				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(8);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(8);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(8);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(0);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(0);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(0);
					}
				}
				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(8);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(8);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(8);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(0);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(0);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(0);
					}
				}
				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(8);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(8);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(8);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(0);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(0);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(0);
					}
				}
				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(8);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(8);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(8);
					}
					// When the description is empty there is nothing to scroll, so the saved
					// scroll offset is not applied.
					return;
				}
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(0);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(0);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(0);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the ScrollView has no laid-out content yet
						// while the dialog is being prepared, and an immediate scrollTo would be
						// clamped.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio461392.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingItem. Asset tracks read their tags
			// through an AssetFileDescriptor, and other tracks go through StreamTrackInfoTask.
			// Every path ends in showTrackInfo or in removal of the dialog.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// For a live stream, the stream info is only fetched when its URI differs from
					// lastBadHtml. Otherwise track info opens at once with no download result.
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						this.metadataTask = new StreamInfoTask(new Audio461392TrackDownloadListener(this, item));
						this.metadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoCallback taskListener = new Audio461392TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					this.metadataTask = new AssetTrackInfoTask(taskListener);
					try {
						String assetFilename = item.uri;
						String folder = this.playlist.folder;
						// Assets are opened relative to the playlist folder when one is set. For
						// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while an
						// empty folder opens "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
						this.metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still shows the item's own
						// title and description, posted to the UI thread through the same
						// showTrackInfo call used for empty results.
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio461392.this.showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
						return;
					}
				}
				this.metadataTask = new StreamTrackInfoTask(taskListener);
				this.metadataTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, such as a restored dialog whose item was not saved, the
			// progress dialog is removed in a later message instead of being left spinning.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio461392.this.removeDialog(3);
						Audio461392.this.showingTrackInfo = false;
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			int id;
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				// Checks the repeat submenu entry that matches the current mode, falling back to
				// the off entry for any other value.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 (alarm is 4, not 3). A
			// grant result of 0 is PERMISSION_GRANTED. The pending fields are cleared whatever the
			// outcome.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtone(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtone(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtone(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's saved status decides the next step.
		// EXPANDED expands again, SAVED loads from file with a one-day age, and any other status
		// does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio461392_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		// Marks this teardown as a configuration change so onDestroy leaves playback running.
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view, because the field only holds the
		// value restored or set when the sheet was filled.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// bindRequested stops a second bindService while the first is still pending. The service
		// is started with player type 1, the same type the activity sets on the service elsewhere.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			// Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
			// running.
			bindService(startIntent, this.playbackConnection, 1);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field to null again, which keeps the pairs balanced across start and stop cycles.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.ERROR");
			filter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so two writes of the playlist file are not started at once.
		if (this.playlistExpandable && !Audio461392_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again. The cached views are also
		// dropped, because they are looked up again on demand.
		if (this.serviceBound) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means no swatch color, which keeps the previous toolbar color.
		if (rgb != -1) {
			this.toolbarColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Playback stops when the user leaves the app through Home or a similar action, except
		// while the activity is being retained for a configuration change.
		if (this.audioService != null && !this.retaining && this.audioService.isPlaying()) {
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
	}

	/**
	 * True when the service holds the same playlist, whether it is playing, paused or stopped.
	 * Buttons and the service receiver use it to decide whether service events concern this list.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private void restoreListPosition() {
		// The first fully visible row is stored under listIndex in this activity's private
		// preferences, and 0 is the default when nothing was stored.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as an empty list, and that is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
	 * where getRepeatMode reads it first. A null or empty message skips the toast, as the menu
	 * items do.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The stored preference takes priority, and it falls back to OFF when nothing was stored. The
	 * playlist, service and OFF fallbacks below apply only if loadRepeatMode returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Gives SEQUENTIAL, which is the mode that new, loaded and expanded playlists receive.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Hands the manager a playlist built with the id, modes and class name but no tracks, then
	 * starts EXPAND with the four resource array ids. The manager is told to save after expanding,
	 * so PLAYLIST_EXPANDED does not trigger another save.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461392_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio461392/playlist_15";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The playlist is passed through a static slot on the manager, so it must be set before
		// startService or the service reads the previous playlist.
		Audio461392_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461392_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461392_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461392_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461392_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461392_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void showRefreshAction() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the progress indicator, and
			// hideRefreshAction collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			// The menu item is not created yet; show the progress once it is.
			pending = true;
		}
		this.progressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.action.SAVE", null, this, Audio461392_PlaylistManager.class);
		saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461392_playlist.json");
		// As in expandPlaylist, the static slot is filled before the service starts so the SAVE
		// action writes this playlist.
		Audio461392_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * Maps the ringtone types 1, 2 and 4 to their display names. Any other type throws, so callers
	 * pass only those three.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Gives false only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE).
	 * A missing manager counts as telephony being present.
	 */
	private boolean hasTelephony() {
		boolean z = true;
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm == null || tm.getPhoneType() != 0) {
			z = false;
		}
		return !z;
	}

	private void setAsTypeWithPermission(int requestCode, final int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		// Without storage permission a rationale dialog is shown first when the system asks for
		// one. Its OK button (-1) requests the permission with the pending code, and any other
		// button or a cancel clears the pending state. Otherwise the permission is requested
		// directly and onRequestPermissionsResult continues.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1:
								ActivityCompat.requestPermissions(Audio461392.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio461392.this.pendingRequestCode);
								return;
							case -2:
								Audio461392.this.pendingRequestCode = -1;
								Audio461392.this.pendingItemIndex = -1;
								return;
							default:
								Audio461392.this.pendingRequestCode = -1;
								Audio461392.this.pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio461392.this.pendingRequestCode = -1;
						Audio461392.this.pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// With permission granted, the request code maps to a ringtone type (1 to 1, 2 to 2, 3 to
		// 4) and the pending state is cleared.
		switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, 1);
				break;
			case 2:
				setAsRingtone(itemIndex, 2);
				break;
			case 3:
				setAsRingtone(itemIndex, 4);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that the device has telephony when the
	 * type is ringtone (1). Each failed check shows its own message, and only full success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || type != 1) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
						return;
					}
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onItemClick(int track) {
		// Negative positions from the adapter are ignored.
		if (track >= 0) {
			playTrack(track);
			Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio461392");
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each item added gets the track index as its id and the action as its group (1 ringtone,
		// 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone
		// entry also needs telephony.
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The selection moves even when nothing can be played, but the play intent is sent only when
	 * the adapter has an item at that index and the service is bound. If the binding was lost, the
	 * same play intent is used to bind again.
	 */
	private void playTrack(int i) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(i);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping the cached title view makes setStatusText look it up again.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.playbackConnection, 1);
			}
		}
	}

	private void refreshList() {
		if (this.recyclerView != null) {
			// The adapter is created once. Later calls swap its playlist instead of replacing it,
			// so scroll state and listeners are kept. The saved list position is then restored.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio461392));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			restoreListPosition();
			if (!(this.playlist == null || this.audioService == null)) {
				if (this.autoPlayTrack >= 0) {
					boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// Autoplay only takes over the service when it is stopped, or when it is
					// paused on a different playlist. Playback of this playlist that is already
					// running is not restarted.
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
						playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else if (this.refreshPending) {
					boolean playlistMatches2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches2)) {
						playTrack(0);
					}
				} else {
					return;
				}
				// Reached only after autoplay or refreshPending was considered, and it clears
				// refreshPending in both cases. When neither applies the method returns early.
				this.refreshPending = false;
			}
		}
	}

	private void setStatusText(String s) {
		// The text is stored as well as shown, so onSaveInstanceState can carry it and onCreate
		// can put it back.
		this.statusText = s;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(s);
		}
	}

	private void setCurrentTimeText(String s) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 (Marshmallow) writing system settings needs no runtime grant, so this is
		// true.
		return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		// The OK button (-1) opens the system write-settings screen for this package with request
		// code 50, and onActivityResult picks up the result. Any other button or a cancel clears
		// the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						permissionIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						Audio461392.this.startActivityForResult(permissionIntent, 50);
						return;
					case -2:
						Audio461392.this.pendingRequestCode = -1;
						Audio461392.this.pendingItemIndex = -1;
						return;
					default:
						Audio461392.this.pendingRequestCode = -1;
						Audio461392.this.pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio461392.this.pendingRequestCode = -1;
				Audio461392.this.pendingItemIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the flow resumes with the same pending code and index
		// if the grant was given and both are still set. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			} else if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
				setAsTypeWithPermission(this.pendingRequestCode, this.pendingItemIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The one click listener is used for both buttons, and it tells OK (-1) from Cancel (-2)
		// by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean cacheFileExists(String uri) {
		// Returns false without a bound cache service or with a null or empty name. Otherwise it
		// checks the file at the path the cache service gives for that name.
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getLocalPath(uri)).exists();
	}

	private boolean isNewHtml(String html) {
		// False for a null URI or one equal to lastBadHtml, including when both are null.
		return (html == null || html.equals(this.lastBadHtml)) ? false : true;
	}

	/** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
	void finishTrackInfoLoad() {
		metadataTask = null;
		pendingItem = null;
	}

	/** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/** Makes the track-info dialog open at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Hands a newly loaded playlist to the service. If the service holds no playlist, the new one
	 * is set directly. If the service holds a playlist that neither matches the local one nor is
	 * the same playlist, the service is left alone. Otherwise the service's current track is kept
	 * selected and its playback state is copied before the new playlist is set.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist.
					int index = current.getCurrentIndex();
					// If the service's index no longer points at the item it is playing, the item
					// is looked up in the new playlist, first as an item and then by URI. No match
					// leaves -1, which isValidIndex rejects, so the default selection stays.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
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
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	void showTrackInfo(AudioItem item, DownloadResult result) {
		final AudioItem audioItem = item;
		final DownloadResult downloadResult = result;
		// The task fields are cleared at once, on whatever thread calls this, so a save that
		// happens before the posted work runs does not restart the lookup.
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio461392.this.removeDialog(3);
					// An empty or null result shows the item title with blank stream text. A real
					// result adds the song title after a blank line and builds a stream status
					// block with online or offline status, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					if (downloadResult == null || downloadResult == DownloadResult.empty()) {
						Audio461392.this.trackInfoTitle = audioItem.title;
						Audio461392.this.trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						Audio461392.this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle() : audioItem.title;
						// A status of 0 is shown as offline and any other value as online.
						Audio461392.this.trackInfoShoutcast = Audio461392.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio461392.this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + lineSeparator + Audio461392.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + lineSeparator + Audio461392.this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + lineSeparator + Audio461392.this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
					}
					// Artist, album and year are always blanked here, so those sections stay
					// hidden for info shown through this path.
					Audio461392.this.trackInfoArtist = "";
					Audio461392.this.trackInfoAlbum = "";
					Audio461392.this.trackInfoYear = "";
					Audio461392.this.trackInfoDescription = audioItem.description;
					Audio461392.this.trackInfoScrollY = 0;
					Audio461392.this.showingTrackInfo = true;
					Audio461392.this.showDialog(2);
					Audio461392.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts and their commas. For
	 * example, title "Hello", album "A" and artist "B" give "Hello (A, B)". A remote item gets a
	 * space and its URI added. With no title the URI alone is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String score = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					score = audioItem.uri;
				}
			} else {
				boolean hasAlbum;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				if (album == null || album.length() <= 0) {
					hasAlbum = false;
				} else {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				score = title;
				if (audioItem.isRemote()) {
					String uri = audioItem.uri;
					if (score.length() > 0) {
						score = score + " ";
					}
					score = score + uri;
				}
			}
		}
		return getString(R.string.listening_to, score);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read
		// and written.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the ringtone service's set and error broadcasts. It reads the
		 * action and changes nothing on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For a loaded playlist, whether the service should follow is decided before the local
			// playlist is replaced, by comparing the service's playlist with the old local one.
			// The current repeat and shuffle modes are carried over to the new playlist, and it is
			// then synced, shown and saved.
			boolean loaded = "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = false;
			if (loaded) {
				if (Audio461392.this.audioService != null && (Audio461392.this.audioService.getPlaylist() == null || Audio461392.this.audioService.getPlaylist().isSamePlaylist(Audio461392.this.playlist))) {
					updateService = true;
				}
				RepeatMode repeatMode = Audio461392.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio461392.this.getShuffleMode();
				Playlist loadedPlaylist = Audio461392_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio461392.this.playlist = loadedPlaylist;
					Audio461392.this.playlist.repeatMode = repeatMode;
					Audio461392.this.playlist.shuffleMode = shuffleMode;
					Audio461392.this.syncServicePlaylist(Audio461392.this.playlist);
					Audio461392.this.refreshList();
					Audio461392.this.savePlaylist();
					if (updateService) {
						Audio461392.this.audioService.setPlaylist(Audio461392.this.playlist);
						Audio461392.this.audioService.playerType = 1;
					}
				}
				return;
			}
			// A playlist that could not be loaded from file is rebuilt by expanding it from the
			// resource arrays.
			if ("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio461392.this.expandPlaylist();
				return;
			}
			// Same update as for a loaded playlist, but without saving, because the expansion was
			// started with save-after-expanding. The refresh progress is hidden whether or not a
			// playlist came back.
			if ("com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio461392.this.audioService != null && (Audio461392.this.audioService.getPlaylist() == null || Audio461392.this.audioService.getPlaylist().isSamePlaylist(Audio461392.this.playlist))) {
					updateService = true;
				}
				RepeatMode repeatMode = Audio461392.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio461392.this.getShuffleMode();
				Playlist expandedPlaylist = Audio461392_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio461392.this.playlist = expandedPlaylist;
					Audio461392.this.playlist.repeatMode = repeatMode;
					Audio461392.this.playlist.shuffleMode = shuffleMode;
					Audio461392.this.syncServicePlaylist(Audio461392.this.playlist);
					Audio461392.this.refreshList();
					if (updateService) {
						Audio461392.this.audioService.setPlaylist(Audio461392.this.playlist);
						Audio461392.this.audioService.playerType = 1;
					}
				}
				Audio461392.this.hideRefreshAction();
				return;
			}
			// Only an ERROR broadcast with status ERROR_EXPANDING has an effect, which is to hide
			// the refresh progress. valueOf throws if the status text is not a PlaylistStatus
			// name.
			if (!"com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dranenix.voicesofmlbb.Audio461392.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							Audio461392.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so events from
			// another screen's playback do not touch this list.
			if (!Audio461392.this.isPlaylistPlaying()) {
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Audio461392.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up again after onStop cleared it. Its maximum is reset
				// from the service duration on each position event, so a new track's length
				// applies before the progress is set.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (Audio461392.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						Audio461392.this.seekBar.setMax(audioService.getDuration());
					}
					Audio461392.this.seekBar.setProgress(seekPosition);
					Audio461392.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			// Only ERROR has an effect here. It shows the error message, if any, in the status
			// text.
			if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio461392.this.setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the playback state,
	 * for every track of the activity's playlist, off the UI thread. activity must be set before
	 * execute, because every step reads through it. The result says whether anything changed, and
	 * onPostExecute uses it to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio461392 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePreferences.isStorageAvailable();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the items are compared against
					// AudioItem.empty(), and playlistActive separately blocks the status update
					// for the current track.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, is unmarked. A record in DOWNLOADED state that
								// is not flagged is flagged if its file exists, and otherwise
								// reset to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markDownloaded(uri, true);
									} else {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download enabled, queued cacheable non-live tracks
								// start downloading. PLAYING or STREAMING left on any track other
								// than the service's current one is set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the playing playlist takes its state from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused. In
							// any other state it is skipped and its record is left unchanged.
							if (playlistActive && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setCacheStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are reconciled with the
					// files, and playback states are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.markDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markDownloaded(uri, true);
									} else {
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and reported a change, so
			// an onStop cancellation leaves the views alone.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
