/*
 * Shows a soundboard list of audio tracks from resource arrays, plays them through a bound audio
 * service and lets a long press set a track as ringtone, notification or alarm sound. onCreate
 * builds the playlist from the arrays directly or, when it is expandable, asks the playlist
 * manager service to load a saved JSON copy, expanding it when loading fails. Replies arrive as
 * local broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the
 * audio service and redraws the list. Playback controls send intents to the service, whose
 * broadcasts drive the seek bar and time label. Setting a sound first passes write-settings and
 * storage permission checks, holding the request in pendingPermissionType and pendingItemId
 * meanwhile.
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
 * Serves as the item-click and context-menu listener for the PlaylistAdapter that refreshList
 * creates. Row taps arrive in onItemClick and long presses in onCreateItemContextMenu, whose menu
 * ids then reach onContextItemSelected.
 */
public class Audio269567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugFlag = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    /**
     * These request codes double as pending permission types. requestStorageAndSet maps 1, 2 and 3
     * to the sound types 1, 2 and 4 that setAsSound and getSoundTypeName use, and
     * onRequestPermissionsResult switches on the same codes.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending set-as-sound request.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    // Configuration
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both the context-menu item that onCreateItemContextMenu adds and the
     * matching group in onContextItemSelected; with shareMenuEnabled false, group 4 is neither
     * offered nor handled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * While false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionVisible = false;
    /**
     * -1 marks the theme colour as unset; onCreate then fills it from ThemeHelper, and the share
     * fallback text uses it to look up the theme name.
     */
    int themeColor = -1;
    private int foregroundColor = -536870913;
    private int backgroundColor = -536870913;
    private int toolbarSwatchColor;

    // Saved state
    private String statusText;
    // Pending actions
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this holds a set-as-sound request across the explanation
     * dialog, the settings screen and the permission callback. -1 in either field means nothing is
     * pending, and the callbacks that end a request reset both.
     */
    private int pendingItemId = -1;

    /**
     * Replaced in onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing; OK or cancel clears it, and it is saved across
     * recreation so onCreate can tell a dialog was up.
     */
    boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, read from the live view in
	 * onSaveInstanceState and reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts dialog 2 shows; onPrepareDialog hides the heading, line
	 * and text of any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before a lookup starts and cleared when it
	 * ends, and if still set at save time onCreate treats the lookup as in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a read on any thread sees the latest write; isNewHtml compares stream URIs
	 * against it, and it survives recreation through the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track arrays make an expandable playlist. If so, the list comes through the
	 * playlist manager, is saved in onStop and reloaded in onRestart, and the refresh menu item is
	 * kept.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;

	private CacheUpdateTask cacheTask;
	private PlaylistHolder playlistLoadTask;
	/**
	 * onStart registers the three receivers below with this manager and onStop unregisters them; a
	 * null receiver field means that receiver is not registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound mirrors the connection callbacks, while serviceBinding marks a bind request
	 * already made so onStart and playTrack do not bind a second time; onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean timeLabelVisible = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated for a
	 * configuration change, and cleared in onPause; while set, onUserLeaveHint and onDestroy leave
	 * playback running.
	 */
	private boolean configChanging;

	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation at creation; onPause stops playback only when the current rotation still
	 * equals it.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * refreshList or the service connection first sees both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it has the item, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Set in onCreateOptionsMenu when refresh is kept; null means the animation methods have
     * nothing to expand or collapse.
     */
    private MenuItem refreshMenuItem;
    /**
     * trackTitleView and currentTimeView are looked up lazily on first use; trackTitleView is
     * nulled in playTrack and onStop so the next call looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

	/**
	 * Receives the audio service once the bind from onStart or playTrack completes, and reconciles
	 * the playlists on both sides.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the service instance, so
			// later calls go straight to that object.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this list, with autoplay
				// switched off.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(service_playlist)) {
					playlist = service_playlist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}

				// A launch-intent autoplay waits for both a playlist and a service. An explicit
				// autoPlayTrackIndex takes precedence, while pendingAutoPlay plays the first
				// track, and both are consumed so they fire once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * Each tick shows or hides the current-time label and flips timeLabelVisible, so successive
	 * ticks make it blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable () {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});
	/**
	 * On connect, points the cache service at "audio_cache.dat" and merges this activity's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio269567_cache.dat");


		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoadTask = null;
		}
    };
	/**
	 * Created on the thread that constructs the activity, the main thread, so posted runnables can
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself on the
	 * seek bar every 1000 ms while the service reports playing. The updates therefore stop by
	 * themselves once playback stops; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };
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
	 * Builds the share text for one item. Example: title "Intro", album "Live", no artist and year
	 * "2001" give "Intro (Live, 2001)"; for a remote item a space and its uri follow. An item with
	 * no title falls back to its uri, and a null item yields an empty track name; either way the
	 * result is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
			/*
			 * Return something like "Listening to <track> (<album>, <artist>, <year>) <uri>".
			 */

		String track = "";
		if (item == null) {
			return getString(R.string.listening_to, track);
		}

		String title = item.title;
		if (title != null && title.length() > 0) {
			track = title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			// The parenthesised part lists whichever of album, artist and year are present,
			// comma-separated and in that order, and is left out when none is.
			if (hasAlbum || hasArtist || hasYear) {
				track += " (";
				if (hasAlbum) {
					track += album;
					if (hasArtist) {
						track += ", " + artist;
					}
					if (hasYear) {
						track += ", " + year;
					}
				} else if (hasArtist) {
					track += artist;
					if (hasYear) {
						track += ", " + year;
					}
				} else {
					track += year;
				}
				track += ")";
			}

			// Remote items get their uri appended so the shared text points to the stream.
			if (item.isRemote()) {
				if (track.length() > 0) {
					track += " ";
				}
				track += item.uri;
			}
		} else {
			String fileName = item.uri;
			if (fileName != null && fileName.length() > 0) {
				track = item.uri;
			}
		}

		return getString(R.string.listening_to, track);
	}

	/**
	 * Lowercasing the literal gives "soundboard_event".
	 */
	private static String getAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Hands the playlist manager a playlist built with this activity's id, repeat and shuffle
	 * modes and class name, then starts its EXPAND action with the resource ids of the track
	 * arrays and the JSON file name, asking it to save afterwards. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269567_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio269567/playlist_10";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// Set through the manager's static setter before the intent is sent, so the playlist is in
		// place when the service handles EXPAND.
		Audio269567_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269567_track_files);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269567_track_titles);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269567_track_descriptions);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269567_track_types);
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269567_playlist.json");
		expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
		}

	/**
	 * Starts the manager's LOAD of the saved JSON, passing the given age limit in milliseconds.
	 * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which it answers
	 * by expanding the playlist.
	 */
	private void loadPlaylistWithMaxAge(long playlistMaxAge) {
		Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.action.LOAD", null, this, Audio269567_PlaylistManager.class);
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269567_playlist.json");
		loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
		startService(loadIntent);
	}

	/**
	 * The saved preference wins. loadSavedRepeatMode returns OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks below apply only when it yields null, which happens when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		// A named preferences file, unlike getPreferences, so this reads the same store
		// setRepeatMode writes; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the first fully visible row that saveScrollPosition stored in this activity's
	 * preferences, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// instance with an empty list, and that is stored as 0; commit writes synchronously
			// before returning.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its three listeners, and
	 * afterwards only swaps in the current playlist. Then it restores the scroll and runs any
	 * launch autoplay if the service is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269567));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean inSync = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist. If the service is paused on this same list,
				// nothing starts, but the request is still consumed below.
				if (audioService.isStopped() || audioService.isPaused() && !inSync) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean inSync = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !inSync) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Gives the manager this playlist through its static setter, then starts SAVE for the JSON
	 * file; the receiver takes no action on the PLAYLIST_SAVED reply.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.action.SAVE", null, this, Audio269567_PlaylistManager.class);
		saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269567_playlist.json");
		Audio269567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Fills the dialog fields from an item and an optional stream-status result. A null result or
	 * the empty() instance, compared by reference, leaves just the item title and no status text.
	 * Otherwise a non-empty song title is appended after two line breaks, and five status lines
	 * follow, with status 0 shown as offline. Artist, album and year are blanked so their sections
	 * hide.
	 */
	private void applyTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		if (result == null || result == DownloadResult.empty()) {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		} else {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title);
			shoutcastInfo =
						  getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
						+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
						+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
						+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
						+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a lookup callback, so the dialog work is posted to the main-thread
	 * handler. The task and item are cleared first, so the progress dialog's cancel listener no
	 * longer cancels anything; removeDialog(3) then drops that dialog before dialog 2 opens at the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the text in statusText too, so onSaveInstanceState can carry it back into onCreate.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and persists it under "REPEAT_MODE".
	 * It shows toastText when that is non-empty, reusing one Toast whose text is replaced on each
	 * call.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * With the refresh item present, expands its action view at once; otherwise it records the
	 * request in startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean startAnimation = true;
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startAnimation = false;
		}
		startProgressWhenReady = startAnimation;
	}

	/**
	 * Also clears any deferred request, so a menu created afterwards does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before API 23 (M), apps needed no runtime grant to write system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Stores the pending request and explains why the permission is needed. On OK it opens the
	 * system write-settings screen for this package with REQUEST_APP_SETTINGS, and the flow
	 * continues in onActivityResult; cancel, back or any other button drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int id) {
		pendingPermissionType = requestCode;
		pendingItemId = id;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent appSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri appUri = Uri.parse("package:com.dranenix.voicesofmlbb");
								appSettings.setData(appUri);
								startActivityForResult(appSettings, REQUEST_APP_SETTINGS);
								break;

							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Stores the request. Without storage permission, it either explains first, when the system
	 * says a rationale should be shown, or requests the permission directly, and the grant arrives
	 * in onRequestPermissionsResult. With permission, it sets the sound now. Mapping example:
	 * PERMISSIONS_REQUEST_ALARM_SOUND (3) becomes sound type 4.
	 */
	private void requestStorageAndSet(int requestCode, int id) {
		pendingPermissionType = requestCode;
		pendingItemId = id;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int choice) {
								switch (choice) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingItemId = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio269567.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								pendingPermissionType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {

			// Permission is already granted: the request code is translated to the sound type and
			// the pending state is cleared at once, since no callback will follow.
			int type;
			switch (requestCode) {
				case PERMISSIONS_REQUEST_RINGTONE:
					type = 1;
					setAsSound(id, type);
					break;

				case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
					type = 2;
					setAsSound(id, type);
					break;

				case PERMISSIONS_REQUEST_ALARM_SOUND:
					type = 4;
					setAsSound(id, type);
					break;

				default:
					break;
			}

			// Clear pending request
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * True when the service is bound and holds a playlist that isSamePlaylist reports as this one.
	 */
	private boolean isPlayingThisList() {
		boolean sameList = false;
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
				sameList = true;
			}
		}
		return sameList;
	}

	/**
	 * Marks the index current and fetches the row's item through the adapter. If both the item and
	 * the service exist, it hands the service this playlist and starts its play action for that
	 * index; nothing happens without an adapter, item or service. It binds when not yet bound.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackNum) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackNum);
			startService(playIntent);

			// Nulled so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, the device has telephony; a failed check
	 * shows a toast and returns. Type codes are 1 ringtone, 2 notification and 4 alarm. The item,
	 * folder and type then go to SetRingtoneService.
	 */
	private void setAsSound(int id, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(id)) {
			item = playlist.getItem(id);
		}
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * A null TelephonyManager counts as a phone; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the sound type codes 1, 2 and 4 to display names. Any other code throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * False without a bound cache service or a non-empty id; otherwise checks that the cache
	 * service's local path for the id exists on disk.
	 */
	private boolean isCachedLocally(String cachedId) {
		if (cacheService == null || cachedId == null || cachedId.length() == 0) {
			return false;
		}

		String localPath = cacheService.getLocalPath(cachedId);
		return new File(localPath).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Copies the service's position into the given playlist before handing it over; callers pass
	 * the field itself, which the parameter shadows. If the service's list is the same playlist
	 * but does not match, the current index is recovered: the service's index if its item is the
	 * one playing, else the playing item's position here, found by item and then by uri. Example:
	 * service index 3 holds another item and the playing item sits at 5 here, so 5 becomes
	 * current.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}

		// Synchronize the playlist with the service's playlist.

		Playlist service_playlist = audioService.getPlaylist();
		if (service_playlist != null) {
			int currentItemIndex = -1;
			Playlist.prepare();

			if (!service_playlist.matches(this.playlist)) {

				if (service_playlist.isSamePlaylist(playlist)) {
					currentItemIndex = service_playlist.getCurrentIndex();
					if (currentItemIndex == -1 || !AudioItem.areSame(service_playlist.getItem(currentItemIndex), audioService.getCurrentItem())) {

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentItemIndex = playlist.indexOf(item);
							if (currentItemIndex == -1) {
								currentItemIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							currentItemIndex = -1;
						}
					}
				} else {
					// Returns before setPlaylist, so a service busy with an unrelated playlist
					// keeps it.
					return;
				}

				if (playlist.isValidIndex(currentItemIndex)) {
					playlist.setCurrentIndex(currentItemIndex);
				}
			}

			// Reached in both the matching and the recovered-index cases.
			playlist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 1;
	}

	/**
	 * Play resumes at the playlist's current index, or 0 without a playlist. Prev and next move
	 * the service when it is playing this list; otherwise only the local index moves and the rows
	 * redraw, so the next play starts there.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
				if (audioService == null) {
					return;
				}

				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio269567");

			} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);

		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);

		} else if (id == R.id.prev) {
			if (isPlayingThisList()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);

			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisList()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);

			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleStatus = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleStatus = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles from OFF to one track, then to all tracks, then back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Restores dialog and menu state from the bundle and reads the autoplay index from the intent.
     * It then obtains the playlist directly from the resource arrays, through the manager's LOAD,
     * or by waiting for a load or expand already running. Finally it sets the music volume stream,
     * loads the banner and records the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio269567_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// A colour already set is kept, so only the -1 placeholder triggers a lookup.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was running, which shortens the playlist age limit
			// below.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Starts loading only when the manager is not already loading or expanding; otherwise the
		// running job's broadcast, heard by the receiver registered in onStart, delivers the list.
		if (!Audio269567_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio269567_track_types, R.array.Audio269567_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

				// 86400000 ms is 24 hours; with a track-info dialog shown or pending, the limit
				// drops to 0, which is passed on to the manager.
				long playlistMaxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					playlistMaxAge = 0L;
				}

				loadPlaylistWithMaxAge(playlistMaxAge);

			} else {
				// Non-expandable lists are built synchronously from the four arrays and shown at
				// once, without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio269567/playlist_10";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio269567_track_files, R.array.Audio269567_track_titles, R.array.Audio269567_track_descriptions, R.array.Audio269567_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation, the saved ones
			// restored above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio269567_track_types, R.array.Audio269567_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restarts the refresh spinner if an expand is still running.
			if (Audio269567_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Kept for the rotation check in onPause.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
    }

	/**
	 * Builds the options menu from its resource. The share item is pinned to the toolbar or
	 * removed per shareActionVisible. The refresh item is kept, and any deferred refresh animation
	 * started, only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Display or hide share action icon
		if (shareActionVisible) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem shareMenuItem = shareAction;
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // Load refresh action
        MenuItem refreshAction = null;
        if (needRefreshAction) {
            refreshAction = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshAction;
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs before each showing of the menu and checks the repeat submenu entry for the current
	 * mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = repeatModeMenu.findItem(repeatModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context-menu ids carry the row position and the group selects the action; groups 1 to 4
	 * match the items onCreateItemContextMenu adds. Items with id -1 and unknown groups go to the
	 * superclass, and handled groups report true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		if (id != -1) {
			int group = item.getGroupId();

			switch (group) {
				case 1:
					// Ringtone, notification and alarm groups go through the write-settings
					// request first when that permission is missing, then the storage step that
					// ends in setAsSound.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSIONS_REQUEST_RINGTONE, id);
						} else {
							requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, id);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
						} else {
							requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSIONS_REQUEST_ALARM_SOUND, id);
						} else {
							requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, id);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String currentTrack = buildListeningText(audioItem);
								if (currentTrack.length() == 0) {
									currentTrack = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Opens the progress dialog; its onPrepareDialog starts the lookup for
				// pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio269567");
					break;

				// Pause and stop apply only when the service holds this playlist with this row
				// current, so they cannot interrupt a different track.
				case 16:
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Download, then play. The play intent is wrapped in a PendingIntent and given to
				// the cache download with autoplay set, along with a PendingIntent for reloading
				// this playlist's JSON. Live streams and uncacheable items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
							break;
						}

						// Fresh request codes from IdGenerator keep these PendingIntents distinct,
						// since PendingIntents that differ only in extras and share a request code
						// would match and be reused.
						int serviceRequest = IdGenerator.nextId();
						Playlist context = playlist;

						Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
						if (context != null) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", context.id);
						}
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269567_PlaylistManager.getActionPrefix());

						String itemTitle = audioItem.title;
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio269567_PlaylistManager.createLoadIntent(this, "Audio269567_playlist.json");
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, serviceRequest, playIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound, it is called directly; otherwise an
							// explicit DOWNLOAD intent starts it with the same data.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio269567");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Download only, without playback, under the same skip rules as group 11.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
							break;
						}

						Intent cacheIntent;
						if (cacheService != null) {
							cacheService.download(audioItem.uri);

						} else {
							cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Deletes the cached copy, via the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem == null) {
							break;
						}

						Intent cacheIntent;
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);

						} else {
							cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
					break;

				// Resets the row's cache progress to 0; if it is the service's current track,
				// playback also seeks to the start. Rows redraw only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean cacheUpdated = false;

						// Check if we're playing this playlist
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setCacheProgress(playlist.getUri(id), 0);
							}
							cacheUpdated = true;
						} else if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(id), 0);
							cacheUpdated = true;
						}

						if (cacheUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Handled items return true; the rest fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll first so refreshList can restore it once the expanded playlist
			// arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio269567");
				break;

			// Share text comes from the service's now-playing text when the service is active and
			// the text is not the no_track placeholder, with a remote item's uri appended.
			// Otherwise it comes from the playlist's current item, and failing both, from the
			// theme name.
			case R.id.share:
				String currentTrack = "";
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							currentTrack = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (currentTrack.length() > 0) {
							currentTrack += " ";
						}
						currentTrack += item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						currentTrack = buildListeningText(item2);
					}
				}
				if (currentTrack.length() == 0) {
					currentTrack = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
				startActivity(shareIntent);
				break;

			// Shuffle items are left unhandled here and pass to the superclass.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				handled = false;
				break;

			// Repeat items need a playlist; without one they pass to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 is the track-info view, inflated once and kept in trackInfoView for onPrepareDialog
	 * to fill; OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate progress shown
	 * during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling a running lookup also removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the views; for
	 * dialog 3 it starts the lookup that ends in dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitle != null) {
					trackInfoTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtist != null) {
						trackInfoArtist.setText(this.trackInfoArtist);
						trackInfoArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtist != null) {
						trackInfoArtist.setVisibility(View.GONE);
					}
				}

				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbum != null) {
						trackInfoAlbum.setText(this.trackInfoAlbum);
						trackInfoAlbum.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbum != null) {
						trackInfoAlbum.setVisibility(View.GONE);
					}
				}

				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYear = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYear != null) {
						trackInfoYear.setText(this.trackInfoYear);
						trackInfoYear.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYear != null) {
						trackInfoYear.setVisibility(View.GONE);
					}
				}

				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcast != null) {
						trackInfoShoutcast.setText(this.trackInfoShoutcast);
						trackInfoShoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcast != null) {
						trackInfoShoutcast.setVisibility(View.GONE);
					}
				}

				View trackInfoDescHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDesc = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescHeading != null) {
						trackInfoDescHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescLine != null) {
						trackInfoDescLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDesc != null) {
						trackInfoDesc.setText(trackInfoDescription);
						trackInfoDesc.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after layout, when the content height allows
						// the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (trackInfoDescHeading != null) {
						trackInfoDescHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescLine != null) {
						trackInfoDescLine.setVisibility(View.GONE);
					}
					if (trackInfoDesc != null) {
						trackInfoDesc.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Without an item, it posts a placeholder dialog with the no-title text and an
			// explanation in the description.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							trackInfoTitle = getString(R.string.track_has_no_title);
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = getString(R.string.cant_get_track_title);

							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				}

				return;
			}

			// Live streams fetch stream status unless isNewHtml reports the uri as not new, in
			// which case the dialog shows the title only.
			if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					pendingTrackItem = audioItem;
					Downloader.DownloadListener callback = new Audio269567TrackDownloadListener(this, audioItem);
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{audioItem.uri});
				} else {
					showTrackInfo(audioItem, DownloadResult.empty());
				}
			}
			else {
				pendingTrackItem = audioItem;
				TrackInfoCallback callback = new Audio269567TrackInfoLoadedCallback(this, audioItem);
				// Assets are opened under the playlist folder when that is non-empty: folder
				// "sounds" and uri "a.mp3" give "sounds/a.mp3". Other items are read from their
				// uri.
				if (audioItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String filename = audioItem.uri;
						String playlistFolder = (playlist != null ? playlist.folder : null);
						String path = filename;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							path = playlistFolder + "/" + filename;
						}
						AssetFileDescriptor assetFD = getAssets().openFd(path);
						assetTask.execute(new AssetFileDescriptor[]{assetFD});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									applyTrackInfo(audioItem, DownloadResult.empty());

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				} else {
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{audioItem.uri});
				}
			}
		}
	}

	/**
	 * Stops playback when the user leaves the activity, for example by pressing Home, unless a
	 * configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService == null || configChanging) {
			return;
		}

		if (audioService.isPlaying()) {
			Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
	}

	/**
	 * Called during a configuration-driven recreation, so the flag tells onDestroy not to stop
	 * playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An empty grantResults means the request was interrupted and is treated as a denial. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 1);
				}
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 2);
				}
				break;

			case PERMISSIONS_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 4);
                }
                break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * The settings screen's result code is not used; canWriteSettings is checked again instead,
	 * and a granted permission continues to the storage step.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case REQUEST_APP_SETTINGS:
				if (canWriteSettings()) {

					// Continue the pending request now that settings may be written
					if (pendingPermissionType != -1 && pendingItemId != -1) {
						requestStorageAndSet(pendingPermissionType, pendingItemId);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(request, result, data);
	}

	/**
	 * -1 means no swatch, and the stored colour is kept then.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyColor) {
		if (swatch != -1) {
			toolbarSwatchColor = swatch;
		}
	}

	/**
	 * Binds to SoundboardService with START and player type 1, and registers the three receivers,
	 * each once until onStop unregisters it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * For expandable lists, picks the next step from the manager's status: EXPANDED runs a new
	 * expand, and SAVED reloads with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio269567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops playback if the rotation is unchanged since creation, then saves the scroll and clears
	 * configChanging.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
		}

		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding. It then cancels the
	 * cache task, unbinds, unregisters the receivers, drops cached views and stops the refresh
	 * animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio269567_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBinding is reset too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stops playback unless a configuration change is recreating the activity, and cancels any
	 * lookup.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys must match the reads in onCreate exactly, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is what onCreate gets back.
		if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269567_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Loads the banner again when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The row position goes in as the item id so onContextItemSelected can find the track, and the
	 * group id names the action. The ringtone entry appears only on telephony-capable devices.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			if (isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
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

	/**
	 * Negative positions are ignored; otherwise it plays the row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio269567");
	}

	/**
	 * Reconciles the cache service's records with files on disk and with the current playback in
	 * the background. It returns whether any record changed, so onPostExecute can redraw the rows.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio269567 activity;

		@Override
		protected final Boolean doInBackground(Void... unused) {
			boolean listChanged = false;

			Playlist playlist = activity.playlist;
			// There is nothing to reconcile without a playlist and a bound cache service.
			if (playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
				return Boolean.valueOf(listChanged);
			}

			// Preferences...
			boolean useCache = CachePreferences.isCacheEnabled();
			boolean preloadStream = CachePreferences.isAutoDownloadEnabled();

			// Current playback, if any...
			if (activity.audioService != null) {
				boolean servicePlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem serviceItem;
				if (servicePlaylistActive) {
					serviceItem = activity.audioService.getCurrentItem();
				} else {
					serviceItem = AudioItem.empty();
				}

				// Iterate over all items in the playlist...
				int size = activity.playlist.size();
				// The loop checks isCancelled, so a cancel from onStop ends it early.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String id = item.uri;
					boolean inServiceItem = item.isSameAs(serviceItem);

					if (activity.cacheService.isInCache(id)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(id);
						// A downloaded flag survives only while caching is enabled and the file
						// still exists.
						if (cacheItem.downloaded) {

							boolean isCached = (useCache && activity.isCachedLocally(cacheItem.fileName));
							if (!isCached) {
								activity.cacheService.markDownloaded(id, false);
								listChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

							// Downloaded item...
							boolean isCached = (useCache && activity.isCachedLocally(cacheItem.fileName));
							if (isCached) {
								activity.cacheService.markDownloaded(id, true);
							} else {
								// Reset the item if missing from the local cache
								activity.cacheService.setCacheStatus(id, CacheItem.CacheState.NONE);
							}
							listChanged = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items start downloading when auto-download is enabled.
						if (preloadStream && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!servicePlaylistActive || !inServiceItem) {
								activity.cacheService.setCacheStatus(id, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
					}

					// The service's current item is marked STREAMING, PLAYING or PAUSED to match
					// the service.
					if (servicePlaylistActive && inServiceItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setCacheStatus(id, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setCacheStatus(id, CacheItem.CacheState.PLAYING);
							}
							listChanged = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setCacheStatus(id, CacheItem.CacheState.PAUSED);
							listChanged = true;
						}
					}
				}
			} else {

				// Iterate over all items in the playlist...
				int size = activity.playlist.size();
				// With no service bound, only the file checks run.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String id = item.uri;

					if (activity.cacheService.isInCache(id)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(id);
						if (cacheItem.downloaded) {
							boolean isCached = (useCache && activity.isCachedLocally(cacheItem.fileName));
							if (!isCached) {
								activity.cacheService.markDownloaded(id, false);
								listChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Downloaded item...
							boolean isCached = (useCache && activity.isCachedLocally(cacheItem.fileName));
							if (isCached) {
								activity.cacheService.markDownloaded(id, true);
							} else {
								// Reset the item if missing from the local cache
								activity.cacheService.setCacheStatus(id, CacheItem.CacheState.NONE);
							}
							listChanged = true;
						}
					}
				}
			}

			return Boolean.valueOf(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean listChanged) {
			// A cancelled task leaves the list alone.
			boolean taskCancelled = isCancelled();

			// Refresh the list if something changed...
			if (!taskCancelled && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores broadcasts unless the service is playing this playlist. State changes redraw the
	 * rows, position updates move the seek bar and time label, and errors replace the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisList()) {
				return;
			}

			if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
				// The state has changed (pause, play, stop)
				String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
				int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// The playback position has changed
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum comes from the service's duration, so the progress is scaled
						// to this track.
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(currentPosition);

					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}

			} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The playing text has changed

			} else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
				// The current track has changed

			} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
				// An error has occurred - display the error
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone has been set
			} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
				// An error has occurred
			}
		}
	}

	/**
	 * Handles playlist manager replies. Loaded and expanded playlists replace the local one, keep
	 * the current repeat and shuffle modes, and are synced with the service and redrawn; a failed
	 * load starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist has been loaded
				boolean canReplacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

					// The loaded playlist is written back through the manager.
					savePlaylist();

					if (canReplacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not loaded
				expandPlaylist();

			} else if ("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist has been expanded
				boolean canReplacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

					if (canReplacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Reached whether or not a playlist arrived, so the spinner stops in both cases.
				stopRefreshAnimation();

			} else if ("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist has been saved

			} else if ("com.dranenix.voicesofmlbb.Audio269567.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error has occurred
				String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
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
}
