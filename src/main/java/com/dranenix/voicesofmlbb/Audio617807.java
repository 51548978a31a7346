/*
 * Drives a soundboard screen: it builds or loads a playlist of tracks from resource arrays, shows
 * it in a RecyclerView through PlaylistAdapter, and hands playback to a bound AudioService by
 * sending it intents that carry a track index. Loading and expanding the playlist run in
 * Audio617807_PlaylistManager as a started service, and the results come back as local broadcasts.
 * PlaylistManagerReceiver handles those broadcasts by swapping in the new playlist, syncing it
 * with the service and refreshing the adapter. The service binding and the three broadcast
 * receivers are set up in onStart and torn down in onStop, so player calls only work between the
 * two. Long-press options set a track as ringtone, notification or alarm after a write-settings
 * check and a storage permission request, and the pending choice is kept in fields across that
 * round trip; a progress dialog (id 3) and an info dialog (id 2) fetch and show track metadata.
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
 * The activity is its own click listener for the player buttons, and also its own row-click and
 * context-menu listener for the PlaylistAdapter, which refreshAdapter builds by passing this three
 * times.
 */
public class Audio617807 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	private static boolean keepAlive = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setTrackTitle; it is saved as "StatusText", and onCreate puts it back
	 * into the title view after recreation.
	 */
	private String statusText;
	/**
	 * Filled by playerConnection once binding completes, which happens after onStart returns, so
	 * every player action checks it for null; it is cleared only in onDestroy, not on disconnect.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection; while it is null, the download, download-and-play and delete
	 * actions start AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created in onCreate; onStart and onStop register and unregister every receiver against it,
	 * so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so that a running sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is first built; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset, and both skip their work while it is null.
	 */
	private View dialogView; // for dialogs

	/**
	 * Text and scroll offset of the track-info dialog: showTrackInfo writes them,
	 * onPrepareDialog(2) shows them, and they are saved and restored under the TrackInfo* keys so
	 * the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; a non-null value at save time is stored as
	 * "GettingTrackInfo", and onCreate then loads the playlist with a max age of zero.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo and finishTrackInfoLoad.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup.
	 * It is saved under the "LastBad7Html" key, and onCreate must read it back with exactly that
	 * spelling.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays describe an expandable playlist; it gates the save in
	 * onStop and the reload in onRestart, and is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshAdapter plays index 0, and whichever acts
	 * first clears it; onCreate sets it to false.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared in onPause; while it is true, onDestroy and onUserLeaveHint let playback continue.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when the menu
	 * drops it; the show and hide helpers check it before touching the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can expand
	 * the refresh item once the menu is built; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; onCreate sets it for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed; when it is true at creation, the
	 * playlist is loaded with a max age of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It may be the very object the service holds, because
	 * playerConnection adopts the service's instance when both name the same playlist.
	 */
	private Playlist currentPlaylist;
	private PlaylistHolder playlistHolder;

	/**
	 * Views found lazily by id; seekBar and titleView are set to null in onStop, and titleView
	 * also in playTrack, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarSwatch;

	/**
	 * -1 means the theme has not been read yet; onCreate fills it from ThemeHelper, and the share
	 * actions use it to name the theme when there is no track text.
	 */
	int themeId = -1;
	/**
	 * -1 marks that nothing is pending. The type (1 ringtone, 2 notification, 3 alarm, as mapped
	 * in setSoundWithPermission) also serves as the permission request code, and the index names
	 * the playlist row to use once permission arrives.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by setRepeatMode, so repeated taps replace its text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	private int lastX = -536870913;
	private int lastY = -536870913;
	/**
	 * serviceBinding is raised before bindService so that a second onStart or playTrack does not
	 * bind again while the connection is pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags control which long-press options onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on; showShareAction controls the toolbar share item.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	private boolean showShareAction = false;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the track-info path
	 * run on the UI thread, where dialogs and toasts may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause compares it with the current rotation to tell a
	 * rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, or -1 for none; it is consumed once, either
	 * by the service connection or by refreshAdapter.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reconciles the two playlists on connect. If the service already holds a non-empty
		// playlist with the same identity, the activity adopts the service's object so the list
		// state matches the player. If the service holds no playlist or an empty one, the
		// activity's playlist is handed over; a different non-empty playlist is left playing
		// untouched. After that, a pending autoPlayTrack is played, taking precedence over
		// playFirstOnConnect, and both requests are cleared.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; if get() yields null, the null check
			// below skips the rest of the method.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted object so that row states track
						// the player.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					return;
				}
				if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		// Only the bound flag is lowered; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at "audio_cache.dat", then passes it the per-activity file name
		// through mergeAndDelete, before any download action uses it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio617807_cache.dat");
		}

		// Drops the holder along with the bound flag; audioCacheService itself keeps its
		// reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistHolder = null;
		}
	};

	// toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn holds the state the next run shows: true makes the time visible, then
				// the flag flips, so successive runs alternate between visible and invisible.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Copies the player position into the seek bar and time label, then reschedules itself one
		// second later only while the service reports playing, so the loop ends by itself after a
		// pause or stop. A position of -1 shows "0:00".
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
						seekBar.postDelayed(Audio617807.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item: the title, then whichever of album, artist and year are
	 * non-empty in parentheses. For example, title "Intro", album "Best", artist "Crew" and no
	 * year give "Intro (Best, Crew)". Remote items get their uri after a space, and an item with
	 * no title uses the uri alone. The result is always wrapped in the listening_to string, even
	 * when the item is null.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String listeningToText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					listeningToText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					listeningToText = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningToText = audioItem.uri;
				}
			}
		}
		listeningToText = getString(R.string.listening_to, listeningToText);
		return listeningToText;
	}

	/**
	 * Compares playlist identity only, not playback state, so a paused or stopped service on this
	 * playlist still counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if (audioService != null && currentPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			isCurrent = currentPlaylist.isSamePlaylist(audioServicePlaylist);
		}
		return isCurrent;
	}

	/**
	 * Sets a track as ringtone, notification or alarm once storage write permission is held. The
	 * pending type and index are stored first because the answer to a permission request arrives
	 * later in onRequestPermissionsResult, which reads the index back; soundType doubles as that
	 * request code.
	 */
	private void setSoundWithPermission(int soundType, int index) {
		pendingPermissionType = soundType;
		pendingPermissionIndex = index;

		int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                     android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this,
	                                     android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system says a rationale should be shown, OK requests the permission, while
			// Cancel or back clears the pending request.
			if (explain) {
				String explanation = getString(R.string.file_save_permission_request);
				showConfirmDialog(explanation,
					new DialogInterface.OnClickListener() {
		                // clicks on Ok or Cancel button
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
		                        ActivityCompat.requestPermissions(Audio617807.this,
		                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
		                        break;
	                        case DialogInterface.BUTTON_NEGATIVE: default:
								pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
		                        break;
		                    }
		                }
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
						}
					}
				);
			} else {
				// No rationale is needed, so the permission is requested directly with soundType
				// as the request code.
				ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
        } else {
	        // Permission is already held: 1, 2 and 3 map to the RingtoneManager types and the
	        // pending request is cleared; any other value does nothing.
	        switch (soundType) {
				case 1: { setAsSound(index, RingtoneManager.TYPE_RINGTONE); break; }
				case 2: { setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break; }
				case 3: { setAsSound(index, RingtoneManager.TYPE_ALARM); break; }
				default: break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
        }
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing how old the file
	 * may be. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on
	 * the latter, PlaylistManagerReceiver expands the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.action.LOAD", null, this, Audio617807_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio617807_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Finishes a track-info lookup. The task fields are cleared at once, then the dialog work is
	 * posted to the UI handler: the progress dialog (3) is removed, the text fields are filled,
	 * and the info dialog (2) is shown from its top. A null result, or the shared empty result
	 * (compared by identity), gives a title-only dialog; otherwise status, listener counts and
	 * bitrate form the stream section. Artist, album and year are reset to empty on every call.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
	             @Override
	             public void run() {
					removeDialog(3);
					String shoutcastInfo;
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title from the stream is shown below the item title,
						// after a blank line.
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A non-zero status is reported as online.
						if (result.status != 0) {
							shoutcastInfo = getString(R.string.metadata_status_online);
						} else {
							shoutcastInfo = getString(R.string.metadata_status_offline);
						}
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
										result.peakListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
										result.maxListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackTitle = item.title;
						shoutcastInfo = "";
					}
					trackShoutcast = shoutcastInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
                    isNewHtml(item.uri);
	             }
			});
		}
	}

	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	// called when the user picks one of the menu items for repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		// The mode goes to the service, the playlist and the shared preference "REPEAT_MODE",
		// which getRepeatMode reads back. The enum name is what gets stored, so loading depends on
		// the constant names staying the same. A null or empty message skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the new mode is stored before the options menu
				// is next prepared.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	private void expandPlaylist() {
        // fire an intent to expand the playlist
        // When the PlaylistManager has finished expanding the
        // playlist, it will broadcast PLAYLIST_EXPANDED. Listen
        // for this event in the PlaylistManagerReceiver.onReceive() method

		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.action.EXPAND",
                                        null,
                                        this.getApplicationContext(),
                                        Audio617807_PlaylistManager.class);

		// The manager is seeded through its static setter with a playlist carrying this screen's
		// id, source, current modes and class name. The extras name the four track resource arrays
		// and the file to save to after expanding.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio617807/playlist_92";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = this.getClass().getName();

		Audio617807_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617807_track_files);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617807_track_titles);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617807_track_descriptions);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617807_track_types);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio617807_playlist.json");
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		// Shows the refresh spinner until PlaylistManagerReceiver hears PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		showRefreshAction();
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons, so callers switch on which; dismissing with back goes
		// to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog =
			builder.setMessage(message)
			       .setPositiveButton(android.R.string.ok, onClickListener)
			       .setNegativeButton(android.R.string.cancel, onClickListener)
			       .setOnCancelListener(onCancelListener)
			       .create();
		dialog.show();
	}

	// true if the cached file still exists on disk
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the local path that the cache service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	// point the service at the given playlist, keeping the service's current track if it is in it
	private void syncWithServicePlaylist(Playlist playlist) {
		// Hands a newly loaded or expanded playlist to the service while keeping the service's
		// place. If the service's playlist matches currentPlaylist, nothing is remapped; if it is
		// a different playlist altogether, the method returns without handing anything over.
		// Otherwise the service's current item is looked up in the new list: first by the
		// service's index when that index still points at the playing item, then by item equality,
		// then by uri. A valid result becomes the new current index, and a service with no
		// playlist simply receives this one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem mediaItem = audioService.getCurrentItem();
						if (mediaItem != null) {
							currentIndex = playlist.indexOf(mediaItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(mediaItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list so that its rows show
				// the right state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	private void refreshAdapter() {
		// Creates the adapter on the first call and only swaps its playlist on later calls, then
		// restores the saved scroll row. With a bound service and a playlist, it runs any pending
		// auto-play: a notification index first, otherwise index 0 when playFirstOnConnect is set.
		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
	 					new PlaylistAdapter(
	 							this,this,this, currentPlaylist, R.layout.audio_list_row_audio617807));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
			}

			restoreScrollPosition();

			if (currentPlaylist != null && audioService != null) {
				if (this.autoPlayTrack >= 0) { // by notification

                    boolean playIsNew =
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // playIsNew is true when the service already holds this playlist, so a track
                    // paused here is left alone; playback starts only when the service is stopped,
                    // or paused on another playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playIsNew)) {
                        playTrack(this.autoPlayTrack);
                    }

                    // The notification index is cleared whether or not it was played, so it acts
                    // at most once.
                    this.autoPlayTrack = -1;

				} else if (playFirstOnConnect) {

					boolean playIsNew =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playIsNew)) {
						playTrack(0);
					}
				} else {
					// Nothing is pending, so the method returns before clearing
					// playFirstOnConnect, which is already false here.
					return;
				}
                playFirstOnConnect = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatModePref yields OFF when nothing is stored, so the playlist and service
		// fallbacks apply only when no preferences object is available.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// load the saved repeat mode
	private Playlist.RepeatMode loadRepeatModePref() {
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		SharedPreferences sharedPreferences =
			getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (sharedPreferences != null) {
			String modeStr =
				sharedPreferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return repeatMode;
	}

	private void setCurrentTime(String time) {
		// The label is looked up on first use and kept afterwards.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void restoreScrollPosition() {
		// Reads "listIndex" from this activity's own preferences, defaulting to row 0, and jumps
		// there without animation.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }

		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, as with an empty list or no fully
			// visible row, is stored as 0 so that the restore stays in range.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) { scrollPos = 0; }
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);
					editor.commit();
				}
			}
		}
	}

    /**
     * Keeps the text in statusText so that onSaveInstanceState can carry it across recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

	/**
	 * Starts a row playing. The playlist's current index is set first, even when no service is
	 * bound, so the list position can move without playback. The item comes from the adapter, so
	 * recyclerView must already exist. With a service, the playlist is handed over and a play
	 * intent carries the index; if the service is not bound yet, it is also bound with that
	 * intent.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem =
			(adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 1;
                audioService.setAutoPlay(false);

				// tell audioService to start playing the current item
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
				startService(intent);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setAsSound(int index, int type) {
		// Checks run in this order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for ringtones a phone radio. Each failure shows its own toast. Success hands
		// the item, the playlist folder and the type to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					audioItem = currentPlaylist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream,
									       getSoundTypeName(type)),
									  Toast.LENGTH_LONG)
							.show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast
								.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
											  Toast.LENGTH_LONG)
								.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// Note: audioItem is a Parcelable
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int nameId = 0;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: { nameId = R.string.ringtone; break; }
			case RingtoneManager.TYPE_NOTIFICATION: { nameId = R.string.notification_sound; break; }
			case RingtoneManager.TYPE_ALARM: { nameId = R.string.alarm_sound; break; }
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(nameId);
	}

	/**
	 * Returns false for null, or for the value already stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean canWriteSettings() {
		// Below API 23 no special grant exists, so the result is true; from API 23 on,
		// Settings.System.canWrite reports the user's grant needed to change system sounds.
		boolean canWrite = true;
		int MARSHMALLOW = 23;
		if (Build.VERSION.SDK_INT >= MARSHMALLOW) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

    /**
     * Stores the pending choice. After OK, it opens the system write-settings screen for this
     * package with request code 50, and onActivityResult re-checks the grant and retries; Cancel
     * or back clears the pending choice.
     */
    private void requestWriteSettingsPermission(
            final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                explanation,
                new DialogInterface.OnClickListener() {
                    // clicks on Ok or Cancel button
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
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; a phone type of NONE, as on
        // devices without a phone radio, gives false, which hides or refuses the ringtone option.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony =
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction() {
		// Before the menu exists, the request is remembered in startProgressWhenReady and replayed
		// by onCreateOptionsMenu; otherwise the refresh item's action view is expanded right away.
		startProgressWhenReady = (refreshItem == null);
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also drops any remembered request, so a later menu build does not restart the spinner.
		startProgressWhenReady = false;
	}

	private void saveCurrentPlaylist() {
		// The playlist is passed through the manager's static current-playlist slot, which is the
		// same slot expandPlaylist seeds and the receiver reads back; the SAVE intent names the
		// file.
		Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.action.SAVE", null, this, Audio617807_PlaylistManager.class);
		intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio617807_playlist.json");
		Audio617807_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

    // brings the cache states of the playlist items in line with the player and the cache on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because every step reads the activity's playlist and
         * services through it.
         */
        Audio617807 activity;

        /**
         * Walks the playlist once, reconciling each cached item with its file and with the player.
         * Downloaded flags are dropped when caching is off or the file is gone, and set when the
         * state says DOWNLOADED and the file is kept. With a bound player, queued items resume
         * downloading when auto-download is on, and the playing item takes the live player state.
         * Returns whether any row changed; cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean updateDisplay = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Preferences are read once per run, so a change made during the run applies only
                // to the next run.
                final boolean keepInCache = CachePreferences.isCacheEnabled();
                final boolean resumeDownloadQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, isCurrent is false: the
                    // playing-state updates below are skipped and any PLAYING or STREAMING row is
                    // set to STOPPED.
                    AudioItem nowPlayingItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // The item is flagged as downloaded but no longer kept, so the flag is
                            // cleared and the row stops showing it as cached.
                            if (cacheItem.downloaded) {
                                boolean isKept = keepInCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!isKept) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    updateDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isKept = keepInCache && activity.cachedFileExists(cacheItem.fileName);
                                if (isKept) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateDisplay = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items restart only when auto-download is on, and never for
                            // uncacheable or live-stream items.
                            if (resumeDownloadQueue && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // if the player is not playing this item the cache
                                // should be in a stopped state, not a playing state
                                if (!isCurrent || !isNowPlaying) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                        }
                        // The playing item's state is overwritten with the live player state; a
                        // player that is neither playing nor paused leaves it unchanged.
                        if (isCurrent && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setCacheStatus(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                updateDisplay = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                updateDisplay = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are reconciled.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean isKept = keepInCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!isKept) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    updateDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isKept = keepInCache && activity.cachedFileExists(cacheItem.fileName);
                                if (isKept) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateDisplay = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateDisplay;

        }

        /**
         * Redraws the whole list once, and only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateDisplay = (Boolean)result;
            if (!isCancelled()) {
                if (updateDisplay) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		 return getString(R.string.Audio617807_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
    	return "Soundboard";
    }

    /**
     * Class names of the parent screens come from the activity_000_classes array resource.
     */
    @Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNameArray =
			getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNameArray;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 from the palette means there is no vibrant swatch, and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int dominantSwatch) {
		if (vibrantSwatch != -1) {
			toolbarSwatch = vibrantSwatch;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Handles the player bar. Play hands the playlist to the service and starts it at the
	 * playlist's current index, or at 0 without a playlist. Pause and stop go straight to the
	 * service. Previous and next go to the service only when it is on this playlist; otherwise
	 * only the list position moves and the rows are redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    // user clicked on the media player's play button
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

		            getEventName();
		            getActivityTitleForAnalytics();
		            Analytics.logEvent("Soundboard", "Play", "Audio617807");
	            }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// user clicked on the media player's pause button
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// user clicked on the media player's stop button
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// the current playlist is not playing, so only move its position
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// the current playlist is not playing, so only move its position
					if (currentPlaylist != null) {
						currentPlaylist.next(
								Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String toastMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastMsg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through the repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each
				// with its own toast.
				switch (repeatMode) {
					case OFF: {
						String toastMsg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
						break;
					}
					case ONE_TRACK: {
						String toastMsg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
						break;
					}
					case ALL_TRACKS: {
						String toastMsg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
						break;
					}
					default: break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen opened by requestWriteSettingsPermission. The
		// grant is re-checked with canWriteSettings rather than taken from resultCode, and the
		// retry may go on to ask for storage permission.
		if (requestCode == 50) {
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					// try the set sound action again now that we have permission
					setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes are the sound types stored by setSoundWithPermission; an empty result
			// array, as when the request is interrupted, counts as denied.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending choice is cleared after every result, including codes passed on to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

    /**
     * Sets up the list first, since refreshAdapter needs recyclerView and layoutManager, then
     * restores saved dialog and menu state. If the playlist manager is idle, an expandable
     * playlist is loaded from its saved file, while a fixed one is built straight from the four
     * resource arrays and shown at once. If the manager is busy, the screen waits for its
     * broadcast and shows the spinner when the work is an expansion.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio617807_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // item size does not change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
	    if (this.themeId == -1) {
		    themeId = ThemeHelper.getThemeColor(this);
	    }
		boolean reloadPlaylist = false;
		// check to see if we are re-initializing following an orientation change
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at save time makes the load below use a max age of
            // zero.
            reloadPlaylist = gettingTrackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
            // A row index passed by a notification, played once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

		if (!Audio617807_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio617807_track_types,
                            R.array.Audio617807_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when the info dialog was showing or a lookup was in
                // progress; otherwise the longer limit is used.
                loadPlaylist(showingTrackInfo || reloadPlaylist ? 0L : 86400000L);
            } else {
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.id = "Audio617807/playlist_92";
                expander = expander.addTracks(this,
                    R.array.Audio617807_track_files,
                    R.array.Audio617807_track_titles,
                    R.array.Audio617807_track_descriptions,
                    R.array.Audio617807_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
		} else {
            // The PlaylistManager is loading or expanding the playlist.
            // When it is finished [see PlaylistManagerReceiver.onReceive()]
            // a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // will be sent to tell us the playlist expansion has finished.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here; after recreation the
                // saved value is kept.
                needRefreshAction = playlistExpandable =
		                Playlist.isExpandable(this,
                            R.array.Audio617807_track_types,
                            R.array.Audio617807_track_files);
            }
            if (Audio617807_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add ad layout to the content view
        AdManager.loadBanner(this,
                     (LinearLayout)findViewById(R.id.contentAdLayout));

		// Recorded for the rotation check in onPause.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Builds the toolbar menu. The share item stays only when showShareAction is set, and the
	 * refresh item only when needRefreshAction is set; in that case a spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// find action menu items to add or remove
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareAction) {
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

		// only an expandable playlist has a refresh action
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        boolean retVal = super.onCreateOptionsMenu(menuInflater, menu, true);
        return retVal;
	}

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

	    getEventName();
	    getActivityTitleForAnalytics();
	    Analytics.logEvent("Soundboard", "Play", "Audio617807");
    }

    /**
     * Each option encodes its action in the group id and the row index in the item id, and
     * onContextItemSelected decodes both. The ringtone option appears only on devices with a phone
     * radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem == null) {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                contextMenu.setHeaderTitle(audioItem.title);
            }

            if (showRingtoneOption && hasTelephony()) {
	            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
	            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
	            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
	            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
		}
    }

    /**
     * Dispatches on the group id set when the menu was built, with the row index carried as the
     * item id; an item id of -1 goes to the superclass. Group 6 opens the progress dialog, whose
     * onPrepareDialog starts the track-info lookup. Groups 1 to 3 need the write-settings grant
     * first, then storage permission inside setSoundWithPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId(); // item contains the index

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (showRingtoneOption) {
	                if (canWriteSettings()) {
						setSoundWithPermission(1, index);
	                } else {
						requestWriteSettingsPermission(1, index);
	                }
                }
	            break;
            }
            case 2: {
                if (showNotificationOption) {
	                if (canWriteSettings()) {
		                setSoundWithPermission(2, index);
	                } else {
						requestWriteSettingsPermission(2, index);
	                }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
	                if (canWriteSettings()) {
		                setSoundWithPermission(3, index);
	                } else {
						requestWriteSettingsPermission(3, index);
	                }
                }
                break;
            }
            case 4: {
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                String theme = ThemeHelper.getThemeName(this, themeId);
                                listeningToText = getString(R.string.listening_to, theme);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
			case 11: {
				// download to the cache, then play
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// A fresh id from IdGenerator is the request code, because PendingIntents
						// whose intents differ only in extras would otherwise match an earlier one
						// and keep its old track index.
						int actionId = IdGenerator.nextId();
						Playlist playlist = currentPlaylist;
						String alias = audioItem.title;
						// The play intent carries everything needed to start playback after the
						// download: row index, player type, playlist id, manager prefix, title,
						// and a PendingIntent that reloads this screen's playlist file.
						Intent autoPlayIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (playlist != null) {
							autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                                       Audio617807_PlaylistManager.getPrefix());
						if (alias != null && !alias.isEmpty()) {
							autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", alias);
						}
						Intent loadIntent = Audio617807_PlaylistManager.createLoadIntent(this, "Audio617807_playlist.json");
						autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
						                               PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoPlayPendingIntent =
								PendingIntent.getService(this, actionId, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							// With the cache service bound, the download starts directly;
							// otherwise a DOWNLOAD intent carries the uri and the auto-play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.uri,
										false,
										true,
										autoPlayPendingIntent);
							} else {
								Intent cacheServiceIntent =
									new Intent(
										"com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
										null, // uri not used, but null is OK here
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheServiceIntent.putExtra(
										"com.dranenix.voicesofmlbb.extra.FROM_URI",
										audioItem.uri);
								cacheServiceIntent.putExtra(
										"com.dranenix.voicesofmlbb.extra.AUTOPLAY",
										true);
								cacheServiceIntent.putExtra(
										"com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
										autoPlayPendingIntent);
								startService(cacheServiceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio617807");
						} else {
							Toast.makeText(this,
									              R.string.error_unable_to_start_audio_service,
									              Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12: {
				// download to the cache
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent cacheServiceIntent =
									new Intent(
											"com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
											null, // uri not used, but null is OK here
											getApplicationContext(),
											AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.dranenix.voicesofmlbb.extra.FROM_URI",
									audioItem.uri);
							cacheServiceIntent.putExtra(
									"com.dranenix.voicesofmlbb.extra.AUTOPLAY",
									false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel the download
				if (currentPlaylist != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				// user clicked on the long-press "Play" menu item
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio617807");
				break;
			}
			case 16: {
				// pause
				if (audioService != null && currentPlaylist != null) {
					// Pause acts only when the service is on this playlist and the row is its
					// current track; stop below follows the same rule.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								                              audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				// stop
				if (audioService != null && currentPlaylist != null) {
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								                              audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// reset to start
				if (audioService != null && currentPlaylist != null) {
					// For the service's current row, the player seeks to 0 and the cached progress
					// is reset. For any other row only the cached progress is reset, which needs
					// the cache service.
					boolean shouldUpdateAdapter = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheProgress(currentPlaylist.getUri(index), 0);
						}
						shouldUpdateAdapter = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setCacheProgress(currentPlaylist.getUri(index), 0);
							shouldUpdateAdapter = true;
						}
					}
					if (shouldUpdateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// remove from the cache
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent cacheServiceIntent =
									new Intent(
											"com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
											null, // uri not used, but null is OK here
											getApplicationContext(),
											AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.dranenix.voicesofmlbb.extra.FROM_URI",
									audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
	        default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
	}

	/**
	 * Dialog 2 is the track-info dialog, built once around an inflated view kept in dialogView; OK
	 * and back both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
	 * cancelling it cancels the lookup and removes the dialog so the next showDialog(3) builds it
	 * anew.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			dialogView = inflater.inflate(R.layout.audio_track_info, null);
			dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(dialogView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
										                    int which) {
											showingTrackInfo = false;
										}
									}
							)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									}
							)
							.create();
			break;
		}
		case 3: {
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Acts only while a lookup is running, because a finished lookup has
							// already cleared infoTask.
							if (infoTask != null) {

								infoTask.cancel(true);
								infoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
			);
			break;
		}
		default: { dialog = super.onCreateDialog(id); break; }
		}
		return dialog;
	}

    /**
     * Runs before each display. For dialog 2 it fills the title, with a fallback. It then shows
     * each of artist, album, year, stream and description together with its heading and divider,
     * or hides all three when the text is empty. For dialog 3 it starts the lookup for
     * gettingTrackInfoItem, so reopening the dialog after recreation restarts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		if (showingTrackInfo && dialogView != null) {
	    		TextView titleText = (TextView)dialogView.findViewById(R.id.title_text);
	    		if (titleText != null) {
		    		titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
		    				trackTitle : getString(R.string.track_has_no_title));
	    		}

                View artistHeading = dialogView.findViewById(R.id.artist_heading);
                View artistLine = dialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = dialogView.findViewById(R.id.album_heading);
                View albumLine = dialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = dialogView.findViewById(R.id.year_heading);
                View yearLine = dialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descHeading = dialogView.findViewById(R.id.description_heading);
                View descLine = dialogView.findViewById(R.id.description_line);
                TextView descText = (TextView)dialogView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackDescription);
	                    descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the dialog has been
                            // laid out.
                            scrollView.post(
                                     new Runnable() {
                                           @Override
                                               public void run() {
                                                   scrollView.scrollTo(0, trackInfoScrollY);
                                           }
                                      }
                            );
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
	    	}
    	} else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams query stream info with StreamInfoTask; other items read their info
				// from the asset or from the stream through a TrackInfoCallback.
				if (item.type.isLiveStream()) {

					// A live stream whose URI equals lastBadHtml skips the fetch and shows the
					// dialog with no stream info.
					if (isNewHtml(item.uri)) {
						this.gettingTrackInfoItem = item;
						Downloader.DownloadListener callback =
								new Audio617807TrackDownloadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						// the stream page was already found to have no info
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio617807TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
						try {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String assetPath = item.uri;
                            // A null or empty folder leaves the uri as the asset path.
                            String dir = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                String separator = "/";
                                assetPath = dir + separator + assetPath;
                            }
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					} else {
						StreamTrackInfoTask streamTrackTask =
								new StreamTrackInfoTask(callback);
                        infoTask = streamTrackTask;
                        streamTrackTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// There is no item to query, so the posted runnable closes the progress dialog and
				// shows a toast.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
    }

	/**
	 * Toolbar actions. Repeat choices need a playlist; without one they fall through to the
	 * superclass. Refresh saves the scroll row before expanding, so refreshAdapter returns the
	 * list there once the new playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed;
		switch (menuItem.getItemId()) {

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
            case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio617807");
				consumed = true;
				break;
            }
	        case R.id.share: {
                Intent shareIntent = null;
	            String listeningToText = "";
	            // Share text prefers the service's now-playing text, unless it equals the no_track
	            // string, and appends the uri for remote items. Without an active service it uses
	            // the playlist's current item, and as a last resort it names the theme.
	            if (audioService != null && audioService.isActive()) {
			        String trackTitle = audioService.getNowPlayingText();
	                if (trackTitle != null && trackTitle.length() > 0) {
				        if (!trackTitle.equals(getString(R.string.no_track))) {
					        listeningToText = getString(R.string.listening_to, trackTitle);
				        }
	                }
	                AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null && audioItem.isRemote()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
                        }
				        listeningToText += audioItem.uri;
			        }
	            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
		            // the service is not playing, so use the playlist's current item
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
		            listeningToText = getListeningToText(audioItem);
                }
                if (listeningToText.length() == 0) {
	                String theme = ThemeHelper.getThemeName(this, themeId);
	                listeningToText = getString(R.string.listening_to, theme);
                }
	            shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
	            startActivity(shareIntent);
	            consumed = true;
                break;
	        }
	        case R.id.stop: {
		        consumed = true;
		        if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
		        }
		        break;
	        }
            default: { consumed = false; break; }
		}
		return consumed || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; any mode other than ONE_TRACK
	 * and ALL_TRACKS checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItemParent = menu.findItem(R.id.repeat_mode);
		if (repeatItemParent != null) {
			SubMenu modeMenu = repeatItemParent.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: { menuItemId = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { menuItemId = R.id.repeat_mode_all; break; }
					default: break;
				}
				MenuItem menuItem = modeMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Stops playback when leaving the screen but not on a rotation. If the display rotation still
     * equals the one recorded in onCreate (ROTATION_0 then ROTATION_0), the pause counts as
     * leaving and a stop intent is sent; ROTATION_0 then ROTATION_90 keeps playing. Then the
     * scroll row is saved and retainingInstance is reset.
     */
    @Override
    public void onPause() {
		super.onPause();

        // stop playback unless the pause is caused by a rotation
        if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
        }
    	saveScrollPosition();
    	retainingInstance = false;
    }

    /**
     * Keys must match the ones read in onCreate. The dialog's scroll offset is read live only
     * while the info dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (gettingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	/**
	 * Called during a configuration change before onDestroy, so the flag tells onDestroy to leave
	 * playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Add ad layout to the content view
		AdManager.loadBanner(this,
		               (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Back from the background, an expandable playlist is refreshed according to the manager's
	 * last status: EXPANDED triggers another expansion and SAVED a load from the file; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio617807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
			}
		}
	}

    /**
     * Binds to SoundboardService with a START intent unless it is already bound or binding, then
     * registers each receiver that is not yet registered. onStop undoes all of this, so the two
     * methods must stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
					                              null,
					                              this,
					                              SoundboardService.class);
			intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds the player, unregisters the receivers and forgets the lazily
	 * found views.
	 */
	@Override
	public void onStop() {
        super.onStop();

        // save the playlist so we can return without reloading it
		if (playlistExpandable && !Audio617807_PlaylistManager.isSavingOrExpanding(this)) {
			saveCurrentPlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

	/**
	 * Stops playback when the activity really goes away, but not when the instance is being
	 * retained across a configuration change; any running lookup is cancelled.
	 */
	@Override
    public void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * Runs when the user leaves by choice, for example by pressing Home, and stops playback under
	 * the same conditions as onDestroy.
	 */
	@Override
	protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies playlist manager results. For a loaded or expanded playlist, playlistWasPlaying
		 * is worked out before the swap: it is true when the service has no playlist or holds the
		 * same one as before. The new list takes the stored repeat and shuffle modes, is synced
		 * with the service and shown, and is handed back to the service when the service was
		 * playing it. Only a loaded list is saved again here; after an expansion the spinner is
		 * hidden.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio617807_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    saveCurrentPlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A load that failed falls back to expanding the playlist from the resource
            	// arrays.
            	expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio617807_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dranenix.voicesofmlbb.Audio617807.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
		                                               "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
			String action = intent.getAction();
			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Player broadcasts are ignored unless the service is on this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so the rows follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					// The max is set from the service's duration before the progress, so the new
					// position is not clamped to an old max.
					if (audioService != null) {
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text, which also lands in statusText.
				String errorMsg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

    static class AssetErrorRunnable implements Runnable {
        /**
         * Static, with an explicit activity reference; it is posted on the handler when an asset
         * cannot be opened.
         */
        private Audio617807 activity;
        private AudioItem item;
        private AssetErrorRunnable(Audio617807 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(3);
            String toastMsg =
                    activity.getString(R.string.error_loading_asset_track_info,
                                                  item.title);
            Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    static class NoItemRunnable implements Runnable {
    	/**
    	 * Static, with an explicit activity reference; it is posted on the handler when dialog 3
    	 * is prepared with no item to query.
    	 */
    	private Audio617807 activity;
    	private NoItemRunnable(Audio617807 activity) {
    		this.activity = activity;
    	}
	    @Override
	    public void run() {
		    activity.removeDialog(3);
	    	Toast.makeText(activity, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
	    }
    }

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		infoTask = null;
		gettingTrackInfoItem = null;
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
}
