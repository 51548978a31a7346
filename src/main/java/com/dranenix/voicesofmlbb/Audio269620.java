/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback through a bound audio
 * service. Each row also offers context actions: set a ringtone, notification or alarm sound,
 * share, cache, and show track info. In onCreate the list is either built at once from resource
 * arrays or, when expandable, handed to a playlist manager service; its LOADED and EXPANDED
 * broadcasts then install currentPlaylist and push it to the service. onStart binds the player and
 * registers three local receivers, and onStop undoes both, while the player connection reconciles
 * playlists and runs any pending autoplay. Sound requests carry their menu group and row in
 * permissionGroupId and permissionItemId across the permission dialogs, the settings screen and
 * their callbacks.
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
 * Acts as the adapter's row-click and row-context-menu listener and as the click listener for the
 * transport buttons; refreshList passes this activity to the adapter constructor three times. Most
 * paths read both currentPlaylist and audioService, and either may still be null, because the
 * playlist can arrive by broadcast and the service connects asynchronously.
 */
public class Audio269620 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
		{

	/**
	 * Dialog ids for showDialog and onCreateDialog. The track-info dialog shows a finished lookup.
	 * The getting-info dialog is an indeterminate progress dialog, and its onPrepareDialog is what
	 * starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 0x02;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 0x03;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It stays
     * apart from 1 to 3, which serve as storage permission request codes.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups (also used as permission request codes for groups 1 to 3)
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SET_TRACK_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	/**
	 * onCreateItemContextMenu here adds only groups 1 to 4. The larger group ids are still
	 * dispatched in onContextItemSelected whenever a menu item carries them.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_SET_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	private static boolean autoPlayOnFirstUse = true;
	/**
	 * Shared by every instance of this screen and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text put in the track title view, for example a player error. It is saved and restored
	 * across rotation, so the message survives a configuration change.
	 */
	private String statusText;
	/**
	 * Set by playerConnection and cleared in onDestroy. The bind completes asynchronously, so each
	 * playback path checks for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * When null, the cache actions in onContextItemSelected send intents to AudioCacheService
	 * instead of calling it directly; cancel download is the exception and does nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager obtained in onCreate; onStart registers the three receivers with it
	 * and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Cancelled and dropped in onStop, so no sync pass keeps running for a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view. It is captured on save, restored in
	 * onCreate and reapplied after layout; zero opens the dialog at its top.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog's sections. An empty or null value hides that section's heading,
	 * divider and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Row whose info lookup is under way. When non-null at save time it goes into the bundle, and
	 * onCreate then treats the info dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a stream whose info lookup failed, kept across rotation. It is declared volatile, so
	 * a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list must be expanded by the playlist manager. It chooses
	 * between load, save and expand on one side and building the list in onCreate on the other,
	 * and it is saved across rotation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next bind or refreshList starts track 0 and then clears the flag, so the
	 * first track plays at most once per request.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
	 * onUserLeaveHint check it so playback is not stopped by a configuration change.
	 */
	private boolean configRetained;
	protected RecyclerView recycler;
	protected LinearLayoutManager layout;
	/**
	 * Refresh menu item whose expanded action view acts as the progress indicator. It is null
	 * before the menu is built and whenever refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it. It is saved across rotation.
	 */
	private boolean pendingRefresh;
	/**
	 * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
	 * rotation.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is up; both of the dialog's dismiss paths clear it. It is saved
	 * so the dialog's contents are rebuilt after rotation.
	 */
	boolean trackInfoShowing;
	/**
	 * List shown in the recycler. It is replaced by the manager's broadcasts, handed to the
	 * service, and saved by savePlaylist.
	 */
	private Playlist currentPlaylist;
	private PlaylistHolder playlistHolder;
	/**
	 * Found lazily on the first POSITION_CHANGED broadcast and dropped in onStop, so a recreated
	 * layout is looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatchColor;
	/**
	 * -1 means the theme has not been read yet; onCreate fills it, and share uses it for the
	 * fallback label.
	 */
	int themeIndex = -1;
	/**
	 * Pending sound request: -1 when none, otherwise the menu group (1 ringtone, 2 notification, 3
	 * alarm) and the row. The pair outlives the confirm dialogs, the permission result and the
	 * settings screen.
	 */
	private int permissionGroupId = -1;
	private int permissionItemId = -1;
	/**
	 * Re-read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first feedback and then reused, so repeated repeat-mode changes replace the text
	 * instead of stacking toasts.
	 */
	private Toast statusToast = null;
	private int selectedColor = -536870913;
	private int unselectedColor = -536870913;
	/**
	 * bindRequested stops onStart from starting a second bind while one is in flight. onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both which context menu entries are added and whether a selected entry is
	 * acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false; // Whether Share is allowed
	private boolean shareInActionBar = false; // Whether Share appears in action bar
	/**
	 * Next visibility for the blinking time view; blinkRunner flips it on each tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread. Dialog changes are posted through it from
	 * lookup callbacks and error paths.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation when the screen was created. onPause stops playback only if the rotation is
	 * unchanged, so a pause caused by rotating keeps audio going.
	 */
	private int initialRotation = -1;
	/**
	 * Row from the launching intent's AutoPlayTrack extra; -1 means none. The service connection
	 * or refreshList consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the player service binds. It adopts or seeds the service's playlist without
	 * starting playback, then starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The service instance comes out of the binder's reference. If that yields null, the
			// guard below skips all playlist work.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			if (currentPlaylist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it. The activity takes over
				// that list only when it is the same playlist, so the selected row and playback
				// state carry over to the adapter.
				if (currentList != null && currentList.size() != 0) {
					if (currentPlaylist.isSamePlaylist(currentList)) {
						// Sync adapter with current play list
						currentPlaylist = currentList;
						audioService.playerType = 1;
						audioService.setAutoPlay(false); // Don't start playing yet
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				} else {
					// Haven't initialized playlist yet; do it now
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false); // Don't start playing yet
				}
				// A pending AutoPlayTrack takes priority over autoPlayFirstTrack. The early return
				// clears both flags, so track 0 is not started as well.
				if (autoPlayTrack >= 0) {
					// Set for autoplay of a specific track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
					return;
				}
				if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy, so null
			// checks alone do not show that the connection was lost.
			serviceBound = false;
		}
	};
	
	/**
	 * Runs when the cache service binds. It points the service at the shared cache file, then
	 * calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat"); // Caching for files
			cacheService.mergeAndDelete("Audio269620_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clears both the bound flag and the playlist holder when the cache service goes away.
			cacheServiceBound = false;
			playlistHolder = null;
		}
	};
	
	/**
	 * Each tick shows or hides the current-time view and flips the flag, so the time alternates
	 * between visible and hidden. Nothing happens before the view has been found.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time text, then reposts itself one second
	 * later while the service is playing. Once playback stops it does not run again until posted
	 * anew.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			// Attempt to update track progress
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// -1 means the service gave no position. The bar is still set to -1, which
					// ProgressBar clamps to its minimum, and the time shows 0:00.
					if (seekPos != -1) { // Check if position returned
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L); // 1000ms = 1 second
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text as title plus an optional "(album, artist, year)" group that leaves
	 * out empty parts. Remote items also get their uri, and the result is wrapped in the
	 * listening_to string. Example: title A, empty album, artist B, year Y gives "A (B, Y)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackLabel = title;
				// Parentheses appear only when at least one of album, artist or year is non-empty;
				// a title alone is used as it is.
				if (hasAlbum || hasArtist || hasYear) {
					trackLabel += " (";
					if (hasAlbum) {
						trackLabel += album;
						if (hasArtist) {
							trackLabel += ", " + artist;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackLabel += artist;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else if (hasYear) {
							trackLabel += year;
						}
					}
					trackLabel += ")";
				}
				// A remote item's uri follows the label after a single space, so the shared text
				// points at the source.
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				// Without a title the uri alone is used. An item with neither title nor uri leaves
				// an empty label, which is still passed through listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		// A null item also reaches this line with an empty label.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Sets the sound with permission.
	 * @param dialogId Dialog id, where 1 == RINGTONE, 2 == NOTIFICATION, 3 == ALARM
	 * @param position The position of the item in the list
	 */
	private void setSoundWithPermission(int dialogId, int position) {
        // The request is stored before any dialog, because the rationale listener and
        // onRequestPermissionsResult can only find the row through these fields.
        permissionGroupId = dialogId;
        permissionItemId = position;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage access is checked on every call, even after the write-settings grant, since
        // setSoundAs needs external storage.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Permission is required and not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Positive asks again and uses the stored group as the request code, which
                        // onRequestPermissionsResult switches on. The negative button clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try again to request the permission
                                ActivityCompat.requestPermissions(
                                		Audio269620.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionGroupId);
                                break;
                            default:
                                // Clear the permission request
                                permissionGroupId = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
				new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the permission request
                        permissionGroupId = -1;
                        permissionItemId = -1;
                    }
                });
            } else {
                // Request the permission. The result will be received
                // in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        dialogId); // Use dialogId in request so it gets returned to us
            }
        } else {
        	// Permission already granted
	        switch(dialogId) {
	        // With access already granted the sound is set at once, mapping group 1, 2 and 3 to
	        // the matching RingtoneManager type. Any other id does nothing.
	        case 1:
	        	setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
		        break;
	        case 2:
	        	setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
		        break;
	        case 3:
	        	setSoundAs(position, RingtoneManager.TYPE_ALARM);
		        break;
	        default:
	        	break;
	        }
        	// Clearing after immediate use keeps a later settings-screen result from repeating the
        	// request.
        	permissionGroupId = -1;
        	permissionItemId = -1;
        }
	}

	/**
	 * Sends the LOAD action to the playlist manager service with the JSON file name and a maximum
	 * age in milliseconds. onCreate passes 86,400,000 ms (one day), or 0 when track info was
	 * showing. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long mergeInterval) {
		// Load saved playlist, with sync operation performed after interval expires
		Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.action.LOAD",
				null, this, Audio269620_PlaylistManager.class);
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269620_playlist.json");
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", mergeInterval);
		startService(loadIntent);
	}

	/**
	 * Replaces the progress dialog with the info dialog for a finished lookup; itemResult may be
	 * DownloadResult.empty() or null. The work is posted to the handler, so the dialog calls run
	 * on the main thread.
	 */
	void showTrackInfo(final AudioItem item,
			final DownloadResult itemResult) {
		// Clearing the task and item first marks the lookup as finished, so a save during the
		// posted wait does not record it as pending.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String shoutcast = "";
					// A result counts as empty when it is null or the same reference as
					// DownloadResult.empty(). Only a real result fills the stream status block.
					if (itemResult != null && itemResult != DownloadResult.empty()) {
						String lineEnd = System.getProperty("line.separator");
						// When the stream reports a current song, it appears under the item title
						// after a blank line; otherwise only the item title is used.
						trackTitle = itemResult.getSongTitle().length() > 0 ? item.title +
								lineEnd + lineEnd + itemResult.getSongTitle() : item.title;
						// A non-zero status picks the online text, zero the offline text. Four
						// lines then follow with current/unique, peak and max listeners and the
						// bitrate.
						int onlineResId = itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString(onlineResId) + lineEnd
						+ getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners) + lineEnd
						+ getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + lineEnd
						+ getString(R.string.metadata_max_listeners, itemResult.maxListeners) + lineEnd
						+ getString(R.string.metadata_bitrate, itemResult.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;
					// This path has no artist, album or year, so those fields are blanked.
					// Otherwise values from an earlier item would show in the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true; // Set flag so that if screen rotation occurs, this will restart properly
					showDialog(DIALOG_TRACK_INFO_ID);
					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode the repeat mode
	 * @param feedback the feedback
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		// The mode goes to the service when bound and to the shown list when present. It is
		// persisted either way, so getRepeatMode sees it on the next run.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		// Store mode in preferences for restore on next run
		SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit(); // Apply changes
			}
		}
		// Null or empty feedback shows nothing; the options-menu callers pass null because the
		// menu's check marks already show the state.
		if (feedback != null && feedback.length() > 0) {
			// Give feedback to user
			if (statusToast == null) {
				// Allocate a toast the first time it's needed
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(feedback);
				statusToast.show(); // Show the toast (just replaces text if already showing) 
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back press and touches
	 * outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * for a file at the service's local path for that name.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getLocalPath(filename)).exists();
	}

	/**
	 * Checks if the url differs from the last one that failed.
	 *
	 * @param html the url
	 * @return true, if is different
	 */
	private boolean isDifferentFromLastFailed(String html) {
		// A null url never counts as different, so it is never fetched. With lastBadHtml null, any
		// non-null url counts as different.
		return html != null && !html.equals(lastBadHtml);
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
		// removeDialog also forgets the built dialog, so the next showDialog runs onCreateDialog
		// again and inflates a new trackInfoView.
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Stores the request, explains the need, and on OK opens the system write-settings screen for
	 * this package. onActivityResult later matches PERMISSION_REQUEST_CODE_WRITE_SETTINGS and
	 * resumes the stored request if access was granted.
	 */
	private void requestWriteSettingsPermission(int dialogId, int position) {
		permissionGroupId = dialogId;
		permissionItemId = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings screen on this app's own entry
						// instead of a general list.
						intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					// Negative clears the pending request, so a later settings result does not act
					// on it.
					default:
						// Clear the permission request
						permissionGroupId = -1;
						permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Clear the permission request
				permissionGroupId = -1;
				permissionItemId = -1;
			}
		});
	}

	/**
	 * Passes the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing without both a service and a list. A null service playlist skips the
		// reconciliation, and the new list is simply installed.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list already matches currentPlaylist, selection search is
				// skipped. When it is neither that list nor the same playlist as the new one, the
				// method returns and leaves the service on its own list.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// playing. Otherwise the new list is searched for that item, first with
					// indexOf and then by uri; with no current item the index becomes -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own selection as it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before it replaces the
				// service's list, so the rows show the right state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Stores the text so onSaveInstanceState can restore it. The title view is found lazily,
	 * because callers may clear it to force a new lookup.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {				
			trackTitleView.setText(text);
		}
	}

	/**
	 * Play track.
	 *
	 * @param index the index
	 */
	private void playTrack(int index) {
		// The playlist selection moves even if the adapter has no item at that index or the
		// service is not bound.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The item comes from the adapter, not the playlist. If the adapter yields null, or the
		// service is unbound, nothing is sent.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false); // Don't start playing yet
			
			// Playback starts from this play intent and its TRACK_INDEX extra; the service's
			// autoplay flag was just turned off.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes the next setStatusText look up the title view again.
			trackTitleView = null; // To force a reset
			// When not yet bound, the same play intent is used to bind. bindRequested stops
			// onStart from issuing a second bind before the connection arrives.
			if (!serviceBound) {
				// Attempt to start playing by binding to service if necessary
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks storage, then playlist, row, stream type and device type, in that order. Each failure
	 * shows its own toast, and only then are the item, folder and type handed to
	 * SetRingtoneService. SetRingtoneReceiver listens for RINGTONE_SET and ERROR.
	 */
	private void setSoundAs(int position, int ringtoneType) {
		// Without mounted external storage nothing is attempted; the toast names the requested
		// sound type.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = null;	    		
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					// Live streams have no file to install, so they are rejected for every sound
					// type.
					if (item.type.isLiveStream()) {
						// Ignore item if it's a stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
	        		// Only ringtones are refused on a device with no phone radio; notification and
	        		// alarm sounds still go through.
	        		if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	    		    	// Ringtone option not available on WiFi only device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
	    		    	return;
	    		    }
					// The playlist folder travels with the item, so the service can locate the
					// track relative to it.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * Gets sound type name.
	 *
	 * @param ringtoneType the ringtone type
	 * @return the sound type name
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Accepts only the three RingtoneManager types. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		int nameResId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * Lower-cases the fixed word and appends a suffix, giving soundboard_event.
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Places a playlist built without tracks, carrying the current id and modes, in the manager's
	 * static slot. It then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file, and starts the refresh animation.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio269620_PlaylistManager.class);
		// Save the default playlist for the manager to use when expanding
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the list built in place in onCreate.
		expander.id = "Audio269620/playlist_49";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager reads this static slot as the base to expand, so it must be set before the
		// intent is sent.
		Audio269620_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269620_track_files);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269620_track_titles);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269620_track_descriptions);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269620_track_types);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269620_playlist.json");
		// The manager is told to save the expanded list, so the EXPANDED handler in
		// PlaylistManagerReceiver does not save it again.
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save after expanding
		startService(expandIntent);

		// A PLAYLIST_EXPANDED broadcast will stop the animation once the expansion is done
	    startRefreshAnimation();
	}

	/**
	 * Puts currentPlaylist in the adapter, creating the adapter on first use, and restores the
	 * saved scroll position. It then starts any pending autoplay once both the list and the
	 * service exist.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}
		// The layout row id is passed once here; later refreshes only swap the playlist in the
		// existing adapter.
		if (recycler.getAdapter() == null) {
			// Set adapter for first time
			recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio269620));
		} else {
			// Get existing adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Scroll is restored after the data change, so the saved row index refers to the new list.
		restoreScrollPosition();
		if (currentPlaylist != null && audioService != null) {
			// A pending row plays only if the service is stopped, or paused on a different
			// playlist; a paused track of this list is left for the user to resume. The request is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no AutoPlayTrack, track 0 starts only when autoPlayFirstTrack is set, under
				// the same stopped-or-paused-elsewhere rule.
				if (!autoPlayFirstTrack) {
					return;
				}
				boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSameList)) {
					playTrack(0); // Start playlist beginning with first track
				}
			}
			// Reached after either branch, so a first-track request is consumed even when playback
			// was not started.
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * The saved preference comes first. getSavedRepeatMode returns null only when no preferences
	 * object is returned, and only then do the playlist, the service and finally OFF take over.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns SEQUENTIAL. expandPlaylist, onCreate and the playlist receiver store this value on
	 * the playlist.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Reads the name stored by setRepeatMode, with OFF as the default. valueOf throws
		// IllegalArgumentException if the stored name is not a RepeatMode constant.
		SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		return settings != null
				? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private void setCurrentTimeText(String text) {
		// The view is found on first use and kept, so later calls only set text.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Restore any saved list position, to reapply after returning to activity.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0, so a first visit or cleared preferences show the top of the list.
			int index = prefs.getInt("listIndex", 0);
			if (layout != null) {
				layout.scrollToPosition(index);
			}
		}
	}

	/**
	 * Save list position for later restoration.
	 * Note we scroll to the top of the view, not to the current item.
	 */
	private void saveScrollPosition() {
		if (layout != null) {
			// The first row that is fully visible is stored, not the selected row.
			int index = layout.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list; 0 is stored instead.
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

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds the same playlist as currentPlaylist. It
		// decides whether prev and next go to the service and whether player broadcasts concern
		// this screen.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant, so access counts as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone. Only PHONE_TYPE_NONE marks a device
		// without a phone radio, which hides and refuses the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if SD card external storage is mounted for read/write.
	 *
	 * @return true, if is external storage mounted
	 */
	private static boolean isExternalStorageMounted() {
		// True only for the fully mounted read/write state; read-only or removed media return
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// With no menu item yet, pendingRefresh records the request and onCreateOptionsMenu starts
		// the animation later.
		if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	    	pendingRefresh = false;
		} else {
			pendingRefresh = true;
		}
	}
	
	/**
	 * pendingRefresh is cleared even without a menu item, so a finished expansion does not start
	 * the animation when the menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
    	pendingRefresh = false;
	}

	private void savePlaylist() {
		// Store the playlist for use on activity start
		Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.action.SAVE",
				null, this, Audio269620_PlaylistManager.class);
		saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269620_playlist.json");
		// The intent carries only the file name, so the list is handed over through the manager's
		// static slot before the SAVE action is sent.
		Audio269620_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which can come from a row no longer bound to the adapter, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		
		// Log event
    	String eventName = getAnalyticsEventName();
    	String screenName = getActivityTitleForAnalytics();
    	Analytics.logEvent("Soundboard", "Play", "Audio269620");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		// Entries are added only for a valid row. Each entry's item id is the row index, which
		// onContextItemSelected reads back with getItemId.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(itemId)) {			
			AudioItem item = currentPlaylist.getItem(itemId);
			if (item != null) {
				// Use track name as menu title
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the allowed flag and a device with a phone radio,
			// matching the check in setSoundAs.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(MENU_GROUP_SET_RINGTONE, itemId, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemId, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, itemId, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SET_TRACK_SHARE, itemId, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269620_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // The settings screen does not report the grant in its result, so canWriteSettings checks
	    // it again. If granted, the stored request continues through setSoundWithPermission, which
	    // may still ask for storage access; otherwise it is dropped.
	    if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
	    	if (canWriteSettings()) {
	    		// Proceed to set the sound if a request is still pending
				if (permissionGroupId != -1 && permissionItemId != -1) {
		    		setSoundWithPermission(permissionGroupId, permissionItemId);
				}
	    	} else {
				permissionGroupId = -1;
				permissionItemId = -1;		    		
	    	}
	    }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Play, pause and stop go to the bound service. Prev and next go to
		// the service only when it holds this list; otherwise they just move the selection and
		// redraw.
		if (view != null) {
	        int viewId = view.getId();
	        if (viewId == R.id.play) {
	        	// Play installs currentPlaylist in the service and plays its selected row, or row
	        	// 0 when there is no playlist.
	        	if (audioService != null) {
	        		audioService.setPlaylist(currentPlaylist);
	        		audioService.playerType = 1;
	        		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
	        				currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
	        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
	        		startService(playIntent);
			    	// Log event
			    	String eventName = getAnalyticsEventName();
			    	String screenName = getActivityTitleForAnalytics();
			    	Analytics.logEvent("Soundboard", "Play", "Audio269620");
	        	}
	        } else if (viewId == R.id.pause) {
	        	if (audioService != null) {
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        	}
	        } else if (viewId == R.id.stop) {
	        	if (audioService != null) {
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	        } else if (viewId == R.id.prev) {
	        	// If the service holds another list, only the local selection steps back, so the
	        	// next play starts from the new row.
	        	if (isPlayingThisPlaylist()) {
	        		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        	} else {
	    	        // Update the currently selected item in the playlist
	    	        if (currentPlaylist != null) {
	    	        	currentPlaylist.previous();
	    	            RecyclerView.Adapter adapter = recycler.getAdapter();
	    	    		if (adapter != null) {
	    	    			adapter.notifyDataSetChanged();
	    	    		}
	    	        } else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
	    	        }
	        	}
	        } else if (viewId == R.id.next) {
	        	if (isPlayingThisPlaylist()) {
	        		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        	} else {
	    	        // Update the currently selected item in the playlist
	    	        if (currentPlaylist != null) {
	    	        	currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
	    	            RecyclerView.Adapter adapter = recycler.getAdapter();
	    	    		if (adapter != null) {
	    	    			adapter.notifyDataSetChanged();
	    	    		}
	    	        } else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
	    	        }
	        	}
	        } else if (viewId == R.id.indicator_shuffle) {
	        	Playlist.ShuffleMode shuffleMode;
	        	String feedback;
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        		feedback = getString(R.string.audio_shuffle_is_on);
				} else {
	        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        		feedback = getString(R.string.audio_shuffle_is_off);
				}
	        } else if (viewId == R.id.indicator_repeat) {
	        	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
	        	// toast naming the new mode.
	        	Playlist.RepeatMode mode = getRepeatMode();
	        	switch(mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
    	// The row index travels as the menu item id and the action as the group id.
    	int menuItemIndex = item.getItemId();
        // An id of -1 goes straight to the superclass. Handled groups return true, and unknown
        // groups are also passed to the superclass.
        if (menuItemIndex != -1) {
	        switch (item.getGroupId()) {
	        // Stores the row and shows the progress dialog; that dialog's onPrepareDialog starts
	        // the actual lookup.
	        case MENU_GROUP_SHOW_TRACK_INFO:
	        	if (currentPlaylist != null) {
		        	AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        	if (currentItem != null) {
		        		// Store item in case track info requested
			        	trackInfoItem = currentItem;
			        	showDialog(DIALOG_GETTING_TRACK_INFO_ID);
		        	}
	        	}
	        	break;
	        case MENU_GROUP_SET_RINGTONE:
	        	if (ringtoneAllowed) {
		        	// For the three sound groups the write-settings grant comes first. Without it
		        	// the system screen is shown and the request resumes in onActivityResult.
		        	if (canWriteSettings()) {
			        	setSoundWithPermission(MENU_GROUP_SET_RINGTONE, menuItemIndex);
		        	} else {
			        	requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, menuItemIndex);
		        	}
	        	}
	        	break;
	        case MENU_GROUP_SET_NOTIFICATION_SOUND:
	        	if (notificationAllowed) {
		        	if (canWriteSettings()) {
			        	setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, menuItemIndex);
		        	} else {
			        	requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, menuItemIndex);
		        	}
	        	}
	        	break;
	        case MENU_GROUP_SET_ALARM_SOUND:
	        	if (alarmAllowed) {
		        	if (canWriteSettings()) {
			        	setSoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, menuItemIndex);
		        	} else {
			        	requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, menuItemIndex);
		        	}
	        	}
	        	break;
	        case MENU_GROUP_SET_TRACK_SHARE:
	        	if (shareAllowed) {
	        		Intent shareIntent = null;
	        		if (currentPlaylist != null) {
		        		AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        		if (currentItem != null) {
				        	String trackLabel = buildTrackLabel(currentItem);
				        	// Falls back to listening_to with the theme name when the built label
				        	// is empty.
				        	if (trackLabel.length() == 0) {
				        		// Default to app name as track information
								trackLabel = getString(R.string.listening_to,
										ThemeHelper.getThemeName(this, themeIndex));
				        	}
			        		shareIntent = new Intent(Intent.ACTION_SEND);
			        		shareIntent.setType("text/plain");
			        		shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
		        		} else {
					    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
		        		}
	        		} else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
	        		}
	        		if (shareIntent != null) {
	        			startActivity(shareIntent);
	        		}
	        	}
	        	break;
	        // Downloads a cacheable, non-stream row and plays it when the download finishes. The
	        // PendingIntent wraps a play intent for this row with the playlist id, the manager's
	        // action prefix, the title and a nested PendingIntent that reloads the JSON playlist.
	        case MENU_GROUP_DOWNLOAD_AND_PLAY:
	        	if (currentPlaylist != null) {
		        	AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        	if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
		        		// Each PendingIntent gets a fresh request code from IdGenerator, so it is
		        		// not matched to an earlier one built from an equal intent.
		        		int requestCode = IdGenerator.nextId();
		        		Playlist playlist = currentPlaylist;
		        		String title = currentItem.title;
		        		// Intent that starts playback once the download completes
		        		Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
		        				null, this, AudioService.class);
		        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", menuItemIndex);
		        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
		        		if (playlist != null) {
		        			playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
		        		}
		        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
		        				Audio269620_PlaylistManager.getActionPrefix());
		        		if (title != null && !title.isEmpty()) {
		        			playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
		        		}
		        		Intent loadIntent = Audio269620_PlaylistManager.createLoadIntent(this, "Audio269620_playlist.json");
		        		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
		        				PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
		        		PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		        		if (autoplayIntent != null) {
		        			// A bound cache service gets the call directly. Otherwise a DOWNLOAD
		        			// intent carries the uri, the autoplay flag and the PendingIntent.
		        			if (cacheService != null) {
		        				cacheService.startDownload(currentItem.uri, false, true, autoplayIntent);
		        			} else {
		        				Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
		        						null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
		        				intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
		        				intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
		        				startService(intent);
		        			}
		        			// Log event
		        			String eventName = getAnalyticsEventName();
		        			String screenName = getActivityTitleForAnalytics();
		        			Analytics.logEvent("Soundboard", "Play", "Audio269620");
		        		} else {
		        			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
		        			.show();
		        		}
		        	}
	        	}
	        	break;
	        case MENU_GROUP_SET_DOWNLOAD:
	        	if (currentPlaylist != null) {
		        	AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        	// Don't download or cache streams
		        	if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
		        		// Plain download without autoplay; direct call when bound, intent
		        		// otherwise.
		        		if (cacheService == null) {
		        			Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
		        					null, getApplicationContext(), AudioCacheService.class);            
		        			intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
		        			intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
		        			startService(intent);
		        		} else {
		        			cacheService.download(currentItem.uri);
		        		}
		        	}
	        	}
	        	break;        	
	        case MENU_GROUP_CANCEL_DOWNLOAD:
	        	// Cancelling needs a bound cache service; without one this entry does nothing.
	        	if (currentPlaylist != null && cacheService != null) {
		        	AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        	if (currentItem != null) {
		        		cacheService.cancelDownload(currentItem.uri);
	        		}
	        	}
	        	break;
	        case MENU_GROUP_PLAY:
	        // Both play groups start the row through playTrack, whether it is a file or a stream.
	        case MENU_GROUP_PLAY_STREAM: {
	        	playTrack(menuItemIndex);
		    	// Log event
		    	String eventName = getAnalyticsEventName();
		    	String screenName = getActivityTitleForAnalytics();
		    	Analytics.logEvent("Soundboard", "Play", "Audio269620");
	        	break;
	        }
	        case MENU_GROUP_PAUSE:
	        	// Pause is sent only when the service holds this list and the row is playable. The
	        	// pause action is not tied to the row; it pauses whatever the service is playing.
	        	if (audioService != null && currentPlaylist != null
	        			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
	        			&& currentPlaylist.isPlayable(menuItemIndex)) {
	        		// Pause current playback
	        		audioService.playerType = 1;
	        		audioService.setAutoPlay(false); // Don't start playing yet
	        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    		}
	        	break;
			case MENU_GROUP_STOP:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isPlayable(menuItemIndex)) {
					// Stop current playback
					audioService.playerType = 1;
					audioService.setAutoPlay(false); // Don't start playing yet
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
	        case MENU_GROUP_RESET_PROGRESS:
	        	if (audioService != null && currentPlaylist != null) {
					boolean resetProgress = false;
					// For a playable row of the list the service holds, playback seeks to 0 and
					// the row's cache progress is zeroed. For other rows only the stored progress
					// is zeroed, which needs a bound cache service.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isPlayable(menuItemIndex)) {
						audioService.playerType = 1;
	            		audioService.setAutoPlay(false); // Don't start playing yet
	            		audioService.seekTo(0);
		    			if (cacheService != null) {
		    				cacheService.setCacheProgress(currentPlaylist.getUri(menuItemIndex), 0);
						}
		    			resetProgress = true;
	            	} else if (cacheService != null) {
	            		cacheService.setCacheProgress(currentPlaylist.getUri(menuItemIndex), 0);
	            		resetProgress = true;
	    			}
					// Rows are redrawn only when something was reset, so the progress display
					// updates.
					if (resetProgress) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
	    		}
	        	break;
	        case MENU_GROUP_DELETE_CACHE:
	        	if (currentPlaylist != null) {
		        	AudioItem currentItem = currentPlaylist.getItem(menuItemIndex);
		        	if (currentItem != null) {
		        		// Deletes the row's cached file, directly when bound or through a DELETE
		        		// intent otherwise.
		        		if (cacheService == null) {
							Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);            
							intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
							startService(intent);
		        		} else {
		        	    	cacheService.deleteCache(currentItem.uri);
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
		super.onCreate(savedInstanceState);
		// Obtained before anything registers or sends local broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this); // To send local events
		setToolbarTitle(R.string.Audio269620_activity_title);
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layout = new LinearLayoutManager(this);
		recycler.setLayoutManager(layout);
		// The theme is read only while unset, which makes the share fallback label use it.
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeColor(this);
		}
		
		// Check if already showing track info
		boolean wasShowingTrackInfo;
		// Restores what onSaveInstanceState wrote. A stored trackInfoItem means a lookup was
		// pending, so the screen counts as showing track info.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// A missing offset gives 0, so the dialog opens at its top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Refresh-animation state is restored so onCreateOptionsMenu can resume an expansion's
			// progress display.
			pendingRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}
		
		// Handle Intent, if present
		Intent intent = getIntent();
		if (intent != null) {
			// Row to autoplay from the launching intent, or -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;
		// When the manager is idle, an expandable list is loaded from JSON and arrives by
		// broadcast. Otherwise the list is built here from the resource arrays and shown at once.
		if (!Audio269620_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio269620_track_types,
					R.array.Audio269620_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Max age 0 when track info is or was showing, otherwise 86,400,000 ms, which is
				// one day.
				loadPlaylist(!trackInfoShowing && !wasShowingTrackInfo ? 86400000L : 0L); // Update merge every 1 day 
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269620/playlist_49";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio269620_track_files,
						R.array.Audio269620_track_titles,
						R.array.Audio269620_track_descriptions,
						R.array.Audio269620_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// This list is not saved or loaded, because it is rebuilt from resources on every
				// create.
				currentPlaylist = resourceExpander.build(); // Save/load unnecessary since non-expandable
				refreshList();
			}
		} else {
			// Expander process already running
			if (savedInstanceState == null) {
				// With the manager already busy and no saved state, the expandable flag is
				// computed here; otherwise it came from the bundle. The running job's broadcast
				// delivers the list.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio269620_track_types,
						R.array.Audio269620_track_files);
			}
			// Shows progress at once if the busy job is an expansion.
			if (Audio269620_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set content ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Remember rotation so that playback isn't stopped on a rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation captured here is compared in onPause to tell a rotation from a real pause.
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Builds each dialog once; onPrepareDialog fills it before every show. The info dialog
		// clears trackInfoShowing on OK and on cancel.
		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			// Set dialog view from resource
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The layout is inflated with no parent and kept in trackInfoView, so onPrepareDialog
			// and onSaveInstanceState can reach its children.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					trackInfoShowing = false;
				}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public final void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and drops it. With no task
			// running, nothing is cleared and the dialog closes normally.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
		// Share is forced into the action bar with its icon only when shareInActionBar is set;
		// otherwise it is removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		// Refresh is kept only for expandable lists. Its item is stored so the animation can run,
		// and a pending animation starts now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		    // Start progress if necessary
		    if (pendingRefresh) {
		    	startRefreshAnimation();
		    }
		} else {
			// Clearing the reference makes later animation calls fall back to pendingRefresh.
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
    	// Stops playback when the screen is destroyed for good. A configuration change sets
    	// configRetained, so the stop is skipped.
    	if (audioService != null && !configRetained && audioService.isPlaying()) {
    		// Stop playing
    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    	// The lookup is cancelled so its result does not reach a destroyed activity.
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
		boolean isProcessed;
	    // Items handled here return true; shuffle items and unknown ids fall through to the
	    // superclass.
	    switch (item.getItemId()) {
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
	    	.show();
			isProcessed = true;
			break;
	    case R.id.refresh: {
	    	// Saves the scroll position before expanding, so refreshList restores it when the new
	    	// list arrives.
	    	saveScrollPosition();
	    	expandPlaylist();

	    	// Log event
	    	String eventName = getAnalyticsEventName();
	    	String screenName = getActivityTitleForAnalytics();
	    	Analytics.logEvent("Soundboard", "Refresh", "Audio269620");
    		isProcessed = true;
	    	break;
	    }
		case R.id.repeat_mode_all:
			// Repeat items need a playlist. Without one the superclass gets the click.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // No feedback necessary -- menu shows state
				isProcessed = true;
				break;
			}
			isProcessed = false;
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); // No feedback necessary -- menu shows state
				isProcessed = true;
				break;
			}
			isProcessed = false;
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // No feedback necessary -- menu shows state
				isProcessed = true;
				break;
			}
			isProcessed = false;
			break;
	    case R.id.share: {
	    	String trackLabel = "";
			// An active service's now-playing text comes first, unless it is the no_track
			// placeholder, and a remote uri is appended. Without an active service the playlist's
			// selected row is labelled.
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					trackLabel = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += currentItem.uri;						
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				trackLabel = buildTrackLabel(currentPlaylist.getCurrentItem());
			}
	    	// With nothing found, the listening_to text names the theme.
	    	if (trackLabel.length() == 0) {
	    		// Default to app name as track information
				trackLabel = getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, themeIndex));
	    	}
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
	    	startActivity(shareIntent);
			isProcessed = true;
	    	break;
	    }
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			isProcessed = false; // Allow menu to respond to click event
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			isProcessed = false; // Allow menu to respond to click event
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			isProcessed = true;
			break;
		default:
			isProcessed = false;
			break;
	    }
	    return isProcessed || super.onOptionsItemSelected(item);
	}

	@Override
    public void onPause() {
		super.onPause();
		// Stops playback when the screen pauses at the rotation it was created with. Example:
		// created at rotation 0 and paused at 0 stops; paused after a turn to 1 keeps playing.
		if (audioService != null && audioService.isPlaying()) {
			// Stop playing, unless only the rotation changed
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        if (display != null) {
	        	int currentRotation = display.getRotation();
	    		if (initialRotation == currentRotation) {
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		}
	        }
    	}
		// The position is saved on each pause, so the next refreshList returns to the same row.
		saveScrollPosition();
    	// Cleared here and set again by onRetainCustomNonConfigurationInstance, which the platform
    	// calls later while tearing down for a configuration change. Only a pause that leads to
    	// such a change leaves it true for onDestroy.
    	configRetained = false;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// For the info dialog, the title always shows, with a placeholder when empty. Artist,
    	// album, year, stream status and description each show their heading, divider and text
    	// only when their field is non-empty.
    	if (id == DIALOG_TRACK_INFO_ID) {
    		// Filled only while the dialog is meant to be showing and its view exists.
    		if (trackInfoShowing && trackInfoView != null) {
	    		// Update title, always present
	    		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (tv != null) {
	    			tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
	    		}
	    		// Display artist if present
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		// The same show-or-hide pattern repeats for every section below, so an empty field
	    		// leaves no empty heading.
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
	    		// Display album if present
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
	    		// Display year if present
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
	    		// Display Shoutcast data if present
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
	    		// Display description if present
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if (trackDescription != null && trackDescription.length() > 0) {
		    		if (descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionLine != null) {
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				
	    				// Scroll to correct location after view drawn
    		    		final ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    		    		if (infoScrollView != null) {
    		    			// Posting delays the scroll until the text is laid out, so the
    		    			// restored offset is not lost on content that is not yet measured.
    		    			infoScrollView.post(new Runnable() {
    		    				@Override
    		    				public final void run() {
    		    					infoScrollView.scrollTo(0, trackInfoScrollY);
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
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);		    				
	    			}
				}
			}
    	} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
    		// Streams whose uri matches lastBadHtml are not fetched again; an empty record is shown
    		// instead. The return after each branch keeps the non-stream path from also running.
    		final AudioItem item = trackInfoItem;
    		if (item != null) {
    		    // Streams go through the stream info task; assets and other uris go through the
    		    // track info tasks below.
    		    if (item.type.isLiveStream()) {
        			// If url in last bad file, then don't bother re-fetching
        			if (isDifferentFromLastFailed(item.uri)) {		
        				// Kept as pending so a rotation during the lookup restores it.
        				trackInfoItem = item;
	        	    	Downloader.DownloadListener streamListener = new Audio269620TrackDownloadListener(this, item);
	        			StreamInfoTask streamTask = new StreamInfoTask(streamListener);
	        			trackInfoTask = streamTask;
	        			streamTask.execute(new String[] { item.uri });
	        			return;
        			}
    				// Previous attempt failed for the same url, so show an empty record
        			showTrackInfo(item, DownloadResult.empty());
        			return;
    		    }
    		    trackInfoItem = item;
    		    TrackInfoCallback infoListener = new Audio269620TrackInfoLoadedCallback(this, item);
    		    // Assets are opened from the playlist folder when one is set. Example: folder
    		    // sounds and uri a.mp3 give sounds/a.mp3, while an empty or null folder gives
    		    // a.mp3.
    		    if (item.isAsset()) {
    		    	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
    		    	trackInfoTask = assetTask;
    		    	try {
    		    		String uri = item.uri;
    		    		String folder = currentPlaylist != null ? currentPlaylist.folder : null;
    		    		String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    		    		assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
    		    	} catch (IOException e) {
    		    		// If the asset cannot be opened, the pending lookup is cleared and the
    		    		// progress dialog removal is posted, so it happens after this prepare call
    		    		// returns.
    		    		e.printStackTrace();
    		    		trackInfoTask = null;
    		    		trackInfoItem = null;
    		    		if (handler != null) {
    		    			handler.post(new Runnable() {
    		    				@Override
    		    				public final void run() {
    		    					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
    		    				}
    		    			});
    		    		}
    		    	}
    		    	return;
    		    }
    		    // Any other uri is read by the stream track info task with the same callback as
    		    // assets.
    		    TrackInfoTask urlTask = new StreamTrackInfoTask(infoListener);
    		    trackInfoTask = urlTask;
    		    urlTask.execute(new String[] { item.uri });
    		    return;
    		}
    		// With no pending row, for example after a restore where no lookup was stored, the
    		// progress dialog is removed again.
    		if (handler != null) {
    			handler.post(new Runnable() {
    				@Override
    				public final void run() {
    					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
    				}
    			});
    		}
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set repeat ticks
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// Ticks the submenu entry for the current repeat mode, with OFF as the default
				// tick.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int tickMenuId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					tickMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					tickMenuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(tickMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the menu group from setSoundWithPermission. An empty results array,
        // which means the request was cancelled, or a denial does nothing.
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
            	break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending ids are cleared for every code, including those passed to the superclass.
        permissionGroupId = -1;
        permissionItemId = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are re-checked. EXPANDED re-runs the expansion, SAVED loads with a
		// one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// Whenever activity restarted, check that playlist is up-to-date
			PlaylistStatus status = Audio269620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // Check for update once every 24 hrs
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
		// Set flag to prevent onDestroy from shutting down service
		configRetained = true;
		// configRetained must be set before the superclass call returns; onDestroy and
		// onUserLeaveHint read it.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Each value onCreate reads back is written here under the same key.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The live scroll offset is taken only while the dialog is showing and its scroll view
		// exists; otherwise the field's last value stays unsaved.
		if (trackInfoShowing && trackInfoView != null) {
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (infoScrollView != null) {
				trackInfoScrollY = infoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Store dialog track info in case rotation occurs
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		// Store progress status in case rotation occurs
		savedInstanceState.putBoolean("StartProgressWhenActionReady", pendingRefresh);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
        super.onStart();

		// Update player type in case changed
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds to SoundboardService once per start. onStop unbinds and clears both flags, so each
        // start/stop pair binds once.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
            		SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Track current item and progress receiver
        if (audioReceiver == null) {
        	// Each receiver is registered only when not already registered, and onStop unregisters
        	// and nulls it, which keeps registrations balanced.
        	IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
        	filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
        	filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
        	filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			broadcaster.registerReceiver(audioReceiver, filter);
    		}
    	}
        // Register for set ringtone events
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcaster.registerReceiver(ringtoneReceiver, filter);        	
	        }
        }
        // Register for playlist manager events
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcaster.registerReceiver(playlistReceiver, filter);        	
	        }
		}
	}

	@Override
	public void onStop() {
        super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// so a save does not overlap those jobs.
		if (playlistExpandable && !Audio269620_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist(); // Save upon stop in case of changes
		}
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
    	
        // Detach our existing connection to player service
        if (serviceBound) {
        	// Unbinding happens only when a connection exists; bindRequested is reset so the next
        	// onStart binds again.
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        
        // Unregister for broadcasts
        if (audioReceiver != null) {
    		broadcaster.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
    		broadcaster.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
    		broadcaster.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
		// Cached views are dropped, so the next use looks them up in the current layout.
		trackTitleView = null;
		seekBar = null;
        // Collapses the refresh view and clears pendingRefresh, so a stopped screen does not start
        // the animation later.
        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 is ignored and the last usable color is kept.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by Home or a task switch stops playback like onDestroy, unless a configuration
		// change is retaining the instance.
		if (audioService != null && !configRetained && audioService.isPlaying()) {
    		// Stop playing
    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; it receives both and takes no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Installs the list the manager left in its static slot after a load or expansion. A list that
	 * failed to load is expanded, and an expansion error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;
			if ("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before currentPlaylist is replaced. The service is updated only if it
				// has no list or holds the same playlist as the one being replaced.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					updateService = true;
				}
				// The modes are read before the swap, so the loaded list keeps the current repeat
				// setting instead of what was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio269620_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					currentPlaylist = loaded;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					// A loaded list is saved straight back, so the file reflects the modes just
					// applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved list cannot be loaded, it is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio269620_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					currentPlaylist = expanded;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					// Same service rule as for a loaded list. No save here, because expandPlaylist
					// asked the manager to save after expanding.
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.dranenix.voicesofmlbb.Audio269620.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name. Only ERROR_EXPANDING stops the animation;
				// valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus
				// constant.
				String errorMessageId = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
				if (errorMessageId != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessageId);
					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to player broadcasts by redrawing rows, updating the seek bar and showing errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All broadcasts are ignored while the service plays another playlist, so another
			// screen's player state does not change these rows.
			if (!isPlayingThisPlaylist()) {
				return; // Ignore if not ours
			}
			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
				// A state change redraws every row, so play and pause indicators follow the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					// The seek bar is found on first use after each start.
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// Update progress bar
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum is reset from the service's duration on each update, so the
						// bar scales to the current track. Example: duration 120000 and position
						// 60000 put the thumb halfway.
						seekBar.setMax(audioService.getDuration());
					}
					// Without the extra the position defaults to 0.
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// Display error message in view
				String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass over currentPlaylist that brings each row's cache record in line with the
	 * files on disk and with the service's playback state. It returns whether anything changed,
	 * and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio269620 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's fields directly from the background thread.
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null) {				
				// Playback caching controls whether a cached file counts; auto download controls
				// whether queued rows start downloading.
				boolean enablePlaybackCaching = CachePreferences.isCacheEnabled();
				boolean enableDownloadCaching = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another list playing, AudioItem.empty() stands in, so no row of this
					// list counts as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					// Checks isCancelled on every row, so cancelling in onStop ends the pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record flagged as downloaded is unflagged when playback
								// caching is off or its file is gone.
								if (cacheItem.downloaded) {
									// Example: caching on and the file present leaves the record
									// alone, while caching off unflags it even though the file is
									// still there.
									if (!(enablePlaybackCaching && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.markDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure cache status matches download status
									if (enablePlaybackCaching && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED rows start downloading when auto download is on; streams
								// and rows that are not cacheable are skipped.
								if (enableDownloadCaching && state == CacheItem.CacheState.QUEUED) {
									// Don't download streams
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									// Stop playback status if not currently playing
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
									// PLAYING or STREAMING on a row that is not the service's
									// current item, or on any row while another list plays, is
									// reset to STOPPED.
									updated = true;
								}
							}
							// The current row copies the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (isSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Update download caches even if audio service is not ready yet
					int count = activity.currentPlaylist.size();
					// Without the service only the download flags are reconciled; playback states
					// are left alone.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A flagged record whose file still exists under playback caching
								// is skipped and does not count as a change.
								if (cacheItem.downloaded) {
									if (enablePlaybackCaching && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.markDownloaded(uri, false);
								} else {
									// Make sure cache status matches download status
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Unflagged records count only when their state is
										// DOWNLOADED; any other state is skipped.
										continue;
									}
									// A DOWNLOADED state without the flag is flagged when the file
									// exists under playback caching, and reset to NONE otherwise.
									if (enablePlaybackCaching && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached after either repair above, so each fixed row marks the
								// pass as changed.
								updated = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed, because the untyped AsyncTask returns Object to onPostExecute.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Update status (may or may not have changed from before)
			Boolean updated = (Boolean) result;
			// Redraws only when the pass was not cancelled, changed something, and the recycler
			// still exists.
			if (!isCancelled() && updated.booleanValue() && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
