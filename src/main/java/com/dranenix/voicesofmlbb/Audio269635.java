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

public class Audio269635 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean playlistAutoLoad = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Obtained in onCreate; all three receivers are registered in onStart and unregistered in onStop
   * through this one manager, so those calls depend on onCreate having run first.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Non-null only between onStart and onStop; onStart checks for null so a receiver is never
   * registered twice.
   */
  private AudioServiceReceiver audioReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
   * or expanded playlist, and by the service's own instance when onServiceConnected finds the
   * service already holding the same playlist.
   */
  private Playlist playlist;

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
   * after onStop unbinds; most controls do nothing while it is null.
   */
  private AudioService audioService;

  /**
   * Set when cacheConnection connects; while it is null, the download and delete actions fall back
   * to starting AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;

  /**
   * Inflated each time onCreateDialog builds the track-info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
   * removed; showRefreshProgress uses startProgressWhenReady to defer its work while this is null.
   */
  private MenuItem refreshMenuItem;

  /**
   * Last text passed to setTrackTitle, kept even if the view is missing, and saved under
   * "StatusText" so onCreate can show it again.
   */
  private String statusText;

  /**
   * -1 means no colour chosen yet; onCreate replaces it with the theme colour, and the share
   * actions use it to name the theme when there is nothing else to share.
   */
  int swatchColor = -1;

  private int toolbarSwatch;

  /**
   * Ringtone type (REQUEST_SET_*) waiting on a permission step, or -1 when none; it and
   * pendingTrackIndex are set together and reset together once the request completes or is
   * cancelled.
   */
  private int pendingRequestCode = -1;

  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * Created once and reused by setRepeatMode, so a quick series of repeat-mode taps updates one
   * toast instead of queueing several.
   */
  private Toast toast = null;

  private int lastPositionMs = -536870913;

  private int lastDurationMs = -536870913;

  /**
   * True when the playlist comes from the playlist manager rather than straight from resources;
   * decides saving in onStop and reloading in onRestart, and is kept across re-creation under
   * "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;

  /**
   * When true, track 0 is played once both the playlist and the service are ready; whichever of
   * onServiceConnected or refreshPlaylistView sees both first clears it.
   */
  private boolean pendingInitialPlay;

  /**
   * True from onServiceConnected until the service disconnects or onStop unbinds.
   */
  private boolean serviceBound = false;

  /**
   * Set when a bindService call is issued and cleared in onStop, so onStart and playTrack do not
   * issue a second bind while the first is still pending.
   */
  private boolean serviceStartRequested = false;

  /**
   * These four flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on a chosen entry.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = false;

  /**
   * When true, onCreateOptionsMenu keeps the share item as an always-visible action; otherwise the
   * item is removed from the menu.
   */
  private boolean shareMenuShown = false;

  /**
   * Remembers a refresh-progress request made before the refresh menu item existed, so
   * onCreateOptionsMenu can replay it; saved across re-creation.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether the refresh item stays in the options menu; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is open; its OK button and cancel clear it, and
   * onSaveInstanceState stores it so the dialog's state and scroll position come back after
   * re-creation.
   */
  boolean showingTrackInfo;

  /**
   * Text shown in the track-info dialog's sections; showTrackInfo fills them, onCreate restores
   * them from the bundle and onPrepareDialog hides any section whose field is null or empty.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Vertical scroll offset of the track-info text; onPrepareDialog scrolls to it after layout, and
   * onSaveInstanceState refreshes it from the live view.
   */
  int trackInfoScrollY;

  /**
   * The running track-info lookup, if any; cancelled in onDestroy and when the progress dialog is
   * cancelled.
   */
  TrackInfoTask infoTask;

  /**
   * Item whose info is being fetched; onPrepareDialog reads it to start the lookup, and it is
   * saved under "GettingTrackInfo" so onCreate knows a lookup was cut off.
   */
  AudioItem pendingItem;

  /**
   * Compared with a live stream's uri by hasNewHtml; stream info is fetched only when the uri
   * differs from this value. Volatile because it is read and written from different threads.
   */
  volatile String lastBadHtml;

  /**
   * Set by onRetainCustomNonConfigurationInstance when the activity is being re-created and
   * cleared at the end of onPause; onDestroy and onUserLeaveHint skip stopping playback while it
   * is true.
   */
  private boolean configChanging;

  /**
   * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
   * activity.
   */
  private PlaylistCacheSyncTask cacheSyncTask;

  private PlaylistHolder cacheConnectionTask;

  /**
   * These views are looked up lazily by id and cached; onStop clears trackTitleView and seekBar so
   * they are looked up again after a restart.
   */
  private TextView trackTitleView;

  private SeekBar seekBar;

  private TextView timeCurrentView;

  private boolean timeVisibleToggle = false;

  /**
   * Key under which setRepeatMode stores the repeat mode's name in the shared preferences file
   * that loadRepeatMode reads.
   */
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Key in this activity's own preferences holding the first fully visible row, written by
   * saveScrollPosition and read by restoreScrollPosition.
   */
  private static final String KEY_LIST_INDEX = "listIndex";

  /**
   * Playlist file name passed to the playlist manager for every load, save, expand and reload
   * intent.
   */
  private static final String PLAYLIST_FILE = "Audio269635_playlist.json";

  /**
   * Handed to setCurrentFile when the cache service connects, followed by CACHE_FILE to
   * mergeAndDelete.
   */
  private static final String CACHE_FOLDER = "audio_cache.dat";

  private static final String CACHE_FILE = "Audio269635_cache.dat";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
   * long. Sent as the maximum playlist age on a normal load.
   */
  private static final long DEFAULT_PLAYLIST_MAXAGE = 24 * 60 * 60 * 1000;

  /**
   * Context-menu group ids: onContextItemSelected switches on the group to pick the action, while
   * the item id carries the track index.
   */
  private static final int CONTEXT_GRP_RINGTONE = 1;

  private static final int CONTEXT_GRP_NOTIFICATION = 2;

  private static final int CONTEXT_GRP_ALARM = 3;

  private static final int CONTEXT_GRP_SHARE = 4;

  private static final int CONTEXT_GRP_INFO = 6;

  private static final int CONTEXT_GRP_DOWNLOAD_AND_PLAY = 11;

  private static final int CONTEXT_GRP_DOWNLOAD = 12;

  private static final int CONTEXT_GRP_CANCEL_DOWNLOAD = 13;

  private static final int CONTEXT_GRP_PLAY = 14;

  private static final int CONTEXT_GRP_RESUME = 15;

  private static final int CONTEXT_GRP_PAUSE = 16;

  private static final int CONTEXT_GRP_STOP = 17;

  private static final int CONTEXT_GRP_RESET_POSITION = 18;

  private static final int CONTEXT_GRP_DELETE_CACHE = 19;

  /**
   * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Each REQUEST_SET_* value is both the type switched on in setAsTypeWithPermission and the
   * request code given to ActivityCompat.requestPermissions, so onRequestPermissionsResult can map
   * the code straight back to a ringtone type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;

  private static final int REQUEST_SET_NOTIFICATION = 2;

  private static final int REQUEST_SET_ALARM = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to continue a
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted here run on
   * the UI thread even when a lookup callback arrives from elsewhere.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell a
   * rotation apart from leaving.
   */
  private int lastRotation = -1;

  /**
   * Track index from the "AutoPlayTrack" launch extra, or -1; played once by whichever of
   * onServiceConnected or refreshPlaylistView first sees the service and playlist ready, then
   * reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the audio service binding made in onStart or playTrack and reconciles this activity's
   * playlist with the one the service already holds.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          // The service is reached through a reference held by the binder; it can come back null,
          // which is why the next check guards on audioService as well as playlist.
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;
          if (playlist != null && audioService != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // If the service has no playlist or an empty one, this playlist is handed over. If it
            // holds the same playlist, the service's instance is adopted so the list shows its
            // current index and state. A different playlist is left alone, so switching screens
            // does not interrupt other audio.
            if (oldPlaylist == null || oldPlaylist.size() == 0) {
              // There is no current playlist, so set this one
              audioService.setPlaylist(playlist);
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(oldPlaylist)) {
              // There is a current playlist, and it's the same one.
              playlist = oldPlaylist;
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(oldPlaylist);
              }
            }
            // A launch-requested track wins over the initial-play flag; both are cleared so
            // refreshPlaylistView does not play again.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              pendingInitialPlay = false;
            } else if (pendingInitialPlay) {
              playTrack(0);
              pendingInitialPlay = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          serviceBound = false;
        }
      };

  /**
   * Receives the cache service binding; on connect it points the service at this screen's cache
   * folder and merges in the old cache file.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
          cacheBound = true;
          audioCacheService.setCurrentFile(CACHE_FOLDER);
          audioCacheService.mergeAndDelete(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheConnectionTask = null;
        }
      };

  /**
   * True between the cache service connecting and disconnecting.
   */
  private boolean cacheBound;

  // Toggles the visibility of the current time text.
  private BlinkTimer blinkTask =
      new BlinkTimer(
          new Runnable() {
            @Override
            public final void run() {
              if (timeCurrentView != null) {
                if (timeVisibleToggle) {
                  timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisibleToggle = !timeVisibleToggle;
              }
            }
          });

  // Updates the seek bar and time text once a second while playing.
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int position = audioService.getCurrentPosition();
              // getCurrentPosition returns -1 when there is no position, in which case the text
              // shows "0:00".
              if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
              } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio269635.this.progressUpdater, 1000L);
              }
            }
          }
        }
      };

  @Override
  public void onDestroy() {
    if (audioService != null) {
      // Stop the audio service if it is playing, unless the activity is
      // only being re-created for a configuration change.
      if (!configChanging && audioService.isPlaying()) {
        Intent serviceIntent =
            new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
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
  public void onPause() {
    super.onPause();
    if (audioService != null) {
      if (audioService.isPlaying()) {
        // Compare the display rotation with the one seen in onCreate
        // to tell a rotation apart from leaving the activity.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
          int newRotation = display.getRotation();
          if (lastRotation == newRotation) {
            // The rotation hasn't changed, so stop the audio service.
            Intent serviceIntent =
                new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
      }
    }
    // The scroll position is saved on every pause so restoreScrollPosition can return to the same
    // row.
    saveScrollPosition();
    // Cleared after the check so a later real exit is not mistaken for a re-creation.
    configChanging = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Save an expandable playlist unless the playlist manager is
    // already saving or expanding one.
    if (playlistExpandable) {
      if (!Audio269635_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both flags are reset so the next onStart binds again; audioService itself is kept until
    // onDestroy.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh indicator and drops any deferred request to show it.
    hideRefreshProgress();
  }

  /**
   * Builds "title (album, artist, year)" leaving out empty parts, appends the uri for remote items
   * and wraps the result in the listening_to string; for example title "T", album empty, artist
   * "A", year empty gives "T (A)", and with all three set it gives "T (B, A, Y)" with album first.
   */
  private String describeTrack(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean validAlbum = album != null && album.length() > 0;
        boolean validArtist = artist != null && artist.length() > 0;
        boolean validYear = year != null && year.length() > 0;
        if (validAlbum || validArtist || validYear) {
          String titleAlbumArtistYear = title + " (";
          if (validAlbum) {
            titleAlbumArtistYear += album;
            if (validArtist) {
              titleAlbumArtistYear += ", " + artist;
            }
            if (validYear) {
              titleAlbumArtistYear += ", " + year;
            }
          } else if (validArtist) {
            titleAlbumArtistYear += artist;
            if (validYear) {
              titleAlbumArtistYear += ", " + year;
            }
          } else if (validYear) {
            titleAlbumArtistYear += year;
          }
          titleAlbumArtistYear += ")";
          title = titleAlbumArtistYear;
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        // Without a title the uri is used as is, or an empty string when the uri is null or empty.
        title = item.uri;
        if (title != null && title.length() > 0) {
          title = item.uri;
        } else {
          title = "";
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Second step of setting a sound: records the pending type and track, then checks
   * WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog or a direct request follows and
   * onRequestPermissionsResult finishes the job; if it is granted, setAsRingtone runs at once and
   * the pending values are cleared.
   */
  private void setAsTypeWithPermission(int type, final int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Request the permission, if needed
    if (ContextCompat.checkSelfPermission(this, permission)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Show a rationale. This should only happen if the user
        // explicitly denied this permission before.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission.
                    // Result handled in onRequestPermissionsResult
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // pendingRequestCode is used as the request code so onRequestPermissionsResult
                    // receives the same REQUEST_SET_* value and can pick the ringtone type from
                    // it.
                    ActivityCompat.requestPermissions(
                        Audio269635.this, new String[] {permission}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Cancel whatever we were doing
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancel whatever we were doing
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No rationale needed, so request the permission directly.
        ActivityCompat.requestPermissions(this, new String[] {permission}, type);
      }
    } else {
      // We have permission, so we can go ahead.
      switch (type) {
        case REQUEST_SET_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Reset now that the request is done.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the maximum age it may
   * have; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * triggers expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent service =
        new Intent(
            "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.action.LOAD",
            null,
            this,
            Audio269635_PlaylistManager.class);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(service);
  }

  /**
   * Called back by the lookup listeners when a track-info lookup finishes; clears the lookup state
   * at once, then does the UI work through the handler so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String metaData = "";
              // No stream data (null or the empty result) means the dialog shows only the item's
              // title and no metadata section.
              if (result == null || result == DownloadResult.empty()) {
                trackInfoTitle = item.title;
              } else {
                final String newline = System.getProperty("line.separator");
                trackInfoTitle = result.getSongTitle();
                // With a song title from the stream, the dialog title becomes the item title, a
                // blank line and the song title; an empty song title leaves the item title alone.
                if (trackInfoTitle.length() > 0) {
                  trackInfoTitle = item.title
                      + newline + newline + result.getSongTitle();
                } else {
                  trackInfoTitle = item.title;
                }
                // Metadata lines joined by the platform line separator: online or offline status
                // (offline when status is 0), current and unique listeners, peak listeners,
                // maximum listeners and bitrate.
                metaData = getString(
                        result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online
                    )
                    + newline
                    + getString(
                        R.string.metadata_current_listeners,
                        result.currentListeners,
                        result.uniqueListeners
                    )
                    + newline
                    + getString(
                        R.string.metadata_peak_listeners,
                        result.peakListeners
                    )
                    + newline
                    + getString(
                        R.string.metadata_max_listeners,
                        result.maxListeners
                    )
                    + newline
                    + getString(
                        R.string.metadata_bitrate,
                        result.bitrate
                    );
              }
              trackInfoShoutcast = metaData;
              // Artist, album and year are set empty so onPrepareDialog hides those sections for
              // this lookup.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              // onPrepareDialog fills the dialog from the fields set just above.
              showDialog(DIALOG_TRACK_INFO);
              hasNewHtml(item.uri);
            }
          }
      );
    }
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null every
   * non-null uri counts as new.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
   */
  void finishTrackInfoLoad() {
    infoTask = null;
    pendingItem = null;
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

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise checks whether
   * the file at the service's local path exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getLocalPath(fileName)).exists();
  }

  /**
   * First step of setting a sound on devices that need it: records the pending request, asks the
   * user, and on OK opens the system write-settings screen; onActivityResult continues with
   * setAsTypeWithPermission once the setting is allowed.
   */
  private void requestWriteSettingsThenSet(int type, final int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Result handled in onActivityResult
                Intent permissionIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" uri makes the settings screen open on this app's own entry.
                permissionIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Reset the pending stuff. The user cancelled.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Reset the pending stuff. The user cancelled.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands newPlaylist to the service while keeping its current track. If the service's playlist
   * neither matches the shown playlist nor is the same playlist as newPlaylist, the method returns
   * without touching the service. When no playlist is loaded yet, the new one is set directly.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        if (!oldPlaylist.matches(playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the current track over to the new playlist.
          int currentIndex = oldPlaylist.getCurrentIndex();
          if (currentIndex == -1
              || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              currentIndex = newPlaylist.indexOf(nowPlaying);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index that is invalid for the new playlist, such as -1, leaves the new playlist's
          // own index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state so the new playlist reflects whether its track is
        // playing or paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * statusText is set before the view lookup so the text survives in the saved state even if the
   * view cannot be found.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument, while back
   * or touching outside goes to cancelListener.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Selects the track, hands the playlist to the service and sends a play intent carrying the
   * index. It does nothing while the service reference is null or the adapter has no item at the
   * index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem =
        adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent serviceIntent =
            new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Clears the cached title view so the next setTrackTitle looks it up again.
        trackTitleView = null;
        // After onStop the service reference remains but is unbound, so this rebinds with the same
        // intent and marks the bind as pending.
        if (!serviceBound) {
          serviceStartRequested = true;
          bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Final step of setting a sound: requires mounted external storage, a playlist, a valid index
   * and a non-live item, and refuses the ringtone type on a device without telephony. Only then is
   * SetRingtoneService started with the item, folder and type; its result arrives as a
   * RINGTONE_SET or ERROR broadcast.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // Make sure we have external storage
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // The device doesn't have telephony, and the user is
            // requesting a ringtone. Let them know that it can't be done.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
            intent.putExtra(
                "com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      CharSequence ringtoneTypeName = ringtoneTypeName(ringtoneType);
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage,
                  ringtoneTypeName),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers pass only the three supported types.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeName);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (shareMenuShown) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The playlist is published through setCurrentPlaylist before the SAVE intent is started because
   * the intent carries only the file name, not the playlist itself.
   */
  private void savePlaylist() {
    Intent service =
        new Intent(
            "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.action.SAVE",
            null,
            this,
            Audio269635_PlaylistManager.class);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio269635_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    if (pendingItem != null) {
      outstate.putParcelable("GettingTrackInfo", pendingItem);
    }
    outstate.putString("LastBad7Html", lastBadHtml);

    outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // If we're showing the dialog, remember the scroll position of the
    // track info text.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outstate.putString("TrackInfoTitle", trackInfoTitle);
    outstate.putString("TrackInfoAlbum", trackInfoAlbum);
    outstate.putString("TrackInfoArtist", trackInfoArtist);
    outstate.putString("TrackInfoYear", trackInfoYear);
    outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outstate.putString("TrackInfoDescription", trackInfoDescription);
    outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outstate.putBoolean("NeedRefreshAction", needRefreshAction);
    outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outstate.putString("StatusText", statusText);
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
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent =
          new Intent(
              "com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
              SoundboardService.class);
      // The player type extra tells the service which player this binding is for.
      intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // State, text, position, track and error broadcasts from the audio service all go to one
      // receiver that dispatches on the action.
      IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      startService(
          new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }

  /**
   * Updates the screen from audio service broadcasts, but only while the service's playlist is
   * this screen's playlist.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        // Ignore messages about other playlists.
        return;
      }
      // A playback state change redraws every row so each row's play state is current.
      if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
        intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
          if (audioService != null) {
              seekBar.setMax(audioService.getDuration());
          }
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title text and is kept in statusText.
        String message =
            intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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
      } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's answers: a loaded or expanded playlist replaces the shown one,
   * a missing saved playlist triggers an expansion, and an expansion error hides the refresh
   * indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Hand the new playlist to the audio service if it has none
        // or is already using this one.
        boolean giveToService =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        // The repeat and shuffle modes are read before the replacement so any fallback uses the
        // old playlist's settings, and are then copied onto the new one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The playlist has been loaded
        Playlist loadedPlaylist =
            Audio269635_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current track and state over, then shows the new playlist and
          // writes it back through the manager.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (giveToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // The playlist has been expanded
        boolean giveToService =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist =
            Audio269635_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (giveToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        // Hides the indicator that expandPlaylist showed, even when no playlist was delivered.
        hideRefreshProgress();
      } else if ("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The status name is parsed with valueOf, so a name that is not a PlaylistStatus constant
        // throws; only ERROR_EXPANDING changes the screen.
        String statusString =
            intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status =
              PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * True when the service's playlist is the same playlist as the shown one, whatever the service's
   * playing state.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist
            .isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below Android M (API 23) writing system settings needs no grant, so this returns true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A device without a TelephonyManager is treated as having telephony; PHONE_TYPE_NONE gives
   * false, which hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        ? true
        : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    String state =
        Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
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
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio269635_activity_title);
  }

  /**
   * Lower-cases the activity type and appends "_event", giving "soundboard_event".
   */
  private static String getAnalyticsEventName() {
      return "Soundboard".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsTypeWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio269635_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager to position the views -- this is
    // a vertical straight list
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Make sure we have a default swatch color.
    if (swatchColor == -1) {
        swatchColor = ThemeHelper.getThemeColor(this);
    }

    // Set when the track info dialog is being shown or fetched again.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable(
          "GettingTrackInfo");
      // A saved pendingItem means a lookup was still running when the activity went away.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean(
          "NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is missing, meaning no track is auto-played.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingInitialPlay = false;

    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no new request is sent; only the expandable flag is worked out, and only when there is no
    // saved state to restore it from.
    if (!Audio269635_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio269635_track_types, R.array.Audio269635_track_files
      );
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload immediately when the track info is being restored.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? DEFAULT_PLAYLIST_MAXAGE : 0;
        loadPlaylistWithMaxAge(maxAge);
      } else {
        // Create the playlist from XML.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        // Same id that expandPlaylist gives its shell playlist.
        expander.id = "Audio269635/playlist_66";
        // Reads the file, title, description and type arrays as parallel lists, one entry per
        // track.
        expander = expander.addTracks(
            this,
            R.array.Audio269635_track_files,
            R.array.Audio269635_track_titles,
            R.array.Audio269635_track_descriptions,
            R.array.Audio269635_track_types);
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        // A playlist built directly is shown at once, with no manager round trip.
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio269635_track_types, R.array.Audio269635_track_files
        );
        needRefreshAction = playlistExpandable;
      }
      // Re-shows the refresh indicator for an expansion still running from before re-creation.
      if (Audio269635_PlaylistManager.isExpanding(this)) {
        // Show the progress indicator during expansion
        showRefreshProgress();
      }
    }

    // Hardware volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads a banner into the content ad layout; onDelayedAdLoad repeats this.
    AdManager
        .loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the rotation
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager
        .loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
   * saved scroll row, and then runs a pending auto-play or initial play if the service is ready.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio269635
      ));
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // Auto-play a requested track once the service and playlist are ready
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on another playlist, so a paused track
        // of this playlist is not restarted; the request is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingInitialPlay = false;
      } else if (pendingInitialPlay) {
        boolean isPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrack(0);
        }
        pendingInitialPlay = false;
      }
    }
  }

  /**
   * Because loadRepeatMode falls back to OFF whenever its preferences exist, the playlist and
   * service fallbacks here apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Use the saved repeat mode; otherwise fall back to the playlist,
    // then to the audio service, then to OFF.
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
   * Reads the name saved by setRepeatMode, defaulting to OFF; a stored name that is not a
   * RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs =
        getSharedPreferences(
            "com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
    return prefs == null
        ? null
        : Playlist.RepeatMode.valueOf(
            prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Uses this activity's own private preferences; with nothing saved the list scrolls to row 0.
   */
  private void restoreScrollPosition() {
    // Restore the scroll position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int offset = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(offset);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example on
   * an empty list, and that is stored as 0; commit writes synchronously before returning.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Remember the first completely visible item.
      int firstVisibleItem =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, firstVisibleItem);
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status =
          Audio269635_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        long maxAge = 24 * 60 * 60 * 1000; // 1 day
        loadPlaylistWithMaxAge(maxAge);
      }
    }
  }

  /**
   * Publishes an empty shell playlist carrying this screen's id, modes and class before starting
   * the EXPAND action, because the intent carries only resource ids. The manager fills it from the
   * four arrays, saves it to PLAYLIST_FILE and answers with PLAYLIST_EXPANDED or ERROR; the
   * refresh indicator shows until then.
   */
  private void expandPlaylist() {
    Intent service = new Intent(
        "com.dranenix.voicesofmlbb.Audio269635.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio269635_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
    expander.id = "Audio269635/playlist_66";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio269635_PlaylistManager.setCurrentPlaylist(expander.build());
    service.putExtra(
        "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio269635_track_files
    );
    service.putExtra(
        "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio269635_track_titles
    );
    service.putExtra(
        "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio269635_track_descriptions
    );
    service.putExtra(
        "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio269635_track_types
    );
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);
    showRefreshProgress();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    CharSequence toastMessage = null;
    boolean handled = false;
    switch (item.getItemId()) {
        case R.id.share: {
        String shareMessage = "";
        // While the service is active, shares its now-playing text, unless that is the no-track
        // placeholder, plus the current item's uri when remote; otherwise describes the playlist's
        // current item, and with nothing at all falls back to naming the theme.
        if (audioService != null && audioService.isActive()) {
          String streamInfo =
              audioService.getNowPlayingText();
          if (streamInfo != null && streamInfo.length() > 0
              && !streamInfo.equals(getString(R.string.no_track))) {
            shareMessage = getString(R.string.listening_to, streamInfo);
          }
          // Append the track URI when it can be shared.
          AudioItem shareItem = audioService.getCurrentItem();
          if (shareItem != null && shareItem.isRemote()) {
            if (shareMessage.length() > 0) {
              shareMessage = shareMessage + " ";
            }
            shareMessage = shareMessage + shareItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            shareMessage = describeTrack(item1);
          }
        }
        if (shareMessage.length() == 0) {
          shareMessage = getString(
              R.string.listening_to,
              ThemeHelper.getThemeName(this, swatchColor)
          );
        }

        // Create an intent to allow the user to share
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        startActivity(sendIntent);

        handled = true;
        break;
        }
        // Stop is sent to the service as an intent.
        case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
        case R.id.goto_current_track:
        boolean playlistHasTrack = false;
        if (!playlistHasTrack) {
          toastMessage = getString(R.string.no_current_track);
        }
        if (toastMessage != null) {
          Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
        case R.id.shuffle_mode_on: {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
        }
        case R.id.shuffle_mode_off: {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
        }
        // Repeat choices apply only with a playlist loaded; otherwise handled stays false and
        // super gets the item.
        case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
        case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
        case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      // Saves the scroll row before expanding so restoreScrollPosition can return to it when the
      // new playlist arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio269635");
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Applies the mode to the service and the playlist, persists its name where loadRepeatMode reads
   * it, and shows the message, if any, in the reused toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs =
        getSharedPreferences(
            "com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(KEY_REPEAT_MODE, mode.name());
        edit.commit();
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

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Show the current mode
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int trackInfoSwatch) {
    if (toolbarSwatch != -1)
      this.toolbarSwatch = toolbarSwatch;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling without a running task leaves the dialog for the framework to
                // dismiss.
                if (infoTask != null) {
                  infoTask.cancel(true);

                  infoTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;
        case DIALOG_TRACK_INFO:
        trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        // For each field, show the heading, line and text only when
        // there is a value.
        View artistHeading =
            trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText =
            (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

        View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

        View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
            trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
            && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the scroll position once layout has been done.
            final ScrollView scrollView = (ScrollView)
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  }
              );
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // pendingItem drives the fetch. Live streams fetch stream info only when the uri is new.
      // Other tracks read asset or file metadata. Each callback ends in the info dialog.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream with a new uri fetches stream info in a StreamInfoTask; otherwise the
          // info dialog opens at once with an empty result.
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            Downloader.DownloadListener callback = new Audio269635TrackDownloadListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            infoTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, DownloadResult.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback callback = new Audio269635TrackInfoLoadedCallback(this, item);
          // Asset tracks open the asset at the playlist folder joined with the uri, for example
          // folder "sounds" and uri "a.mp3" give "sounds/a.mp3", or the bare uri when the folder
          // is empty.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            infoTask = assetTask;
            try {
              String file = item.uri;
              String folder = playlist.folder;
              boolean emptyPath = folder == null || "".equals(folder);
              String filePath = emptyPath ? file : folder + "/" + file;
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              assetTask.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        showTrackInfo(item, DownloadResult.empty());
                      }
                    });
              }
            }
          } else {
            // Tracks that are neither live nor assets are read from their uri by a
            // StreamTrackInfoTask.
            StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
            infoTask = fileTask;
            fileTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // Nothing to fetch, so just dismiss the progress dialog.
        if (handler != null) {
          handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int inViewId = v.getId();
      if (inViewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);

          audioService.playerType = 1;
          Intent playIntent =
              new Intent(
                  audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the playlist's current index, or 0 when there is no playlist.
          int nowPlaying = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", nowPlaying);
          playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio269635");
        }
      } else if (inViewId == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent =
              new Intent(
                  audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (inViewId == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (inViewId == R.id.prev) {
        // When the service holds this playlist, it moves to the previous track itself; otherwise
        // only the shown selection moves and the rows redraw.
        if (isCurrentPlaylistPlaying()) {
          Intent serviceIntent =
              new Intent(
                  audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView
              .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (inViewId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent serviceIntent =
              new Intent(
                  audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView
              .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (inViewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        CharSequence message = shuffleMode == Playlist.ShuffleMode.SHUFFLE
            ? getString(R.string.audio_shuffle_is_on)
            : getString(R.string.audio_shuffle_is_off);
      } else if (inViewId == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, announcing each new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        String message = null;
        switch (repeatMode) {
            case OFF:
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            setRepeatMode(repeatMode, message);
            break;
            case ONE_TRACK:
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(repeatMode, message);
            break;
            case ALL_TRACKS:
              repeatMode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(repeatMode, message);
            break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio269635");
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        if (hasTelephony()) {
          menu.add(CONTEXT_GRP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_GRP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_GRP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_GRP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int selectedTrack = item.getItemId();
    if (selectedTrack != -1) {
      switch (item.getGroupId()) {
        case CONTEXT_GRP_RINGTONE:
          if (ringtoneEnabled) {
            // Without the write-settings grant, the user is sent to that screen first; with it,
            // the storage-permission step comes next.
            boolean hasPermission = canWriteSettings();
            if (!hasPermission) {
              requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, selectedTrack);
            } else {
              // The user already has permission
              setAsTypeWithPermission(REQUEST_SET_RINGTONE, selectedTrack);
            }
          }
          break;
        case CONTEXT_GRP_NOTIFICATION:
          if (notificationEnabled) {
            boolean hasPermission = canWriteSettings();
            if (!hasPermission) {
              requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, selectedTrack);
            } else {
              // The user already has permission
              setAsTypeWithPermission(REQUEST_SET_NOTIFICATION, selectedTrack);
            }
          }
          break;
        case CONTEXT_GRP_ALARM:
          if (alarmEnabled) {
            boolean hasPermission = canWriteSettings();
            if (!hasPermission) {
              requestWriteSettingsThenSet(REQUEST_SET_ALARM, selectedTrack);
            } else {
              // The user already has permission
              setAsTypeWithPermission(REQUEST_SET_ALARM, selectedTrack);
            }
          }
          break;
        case CONTEXT_GRP_SHARE:
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(selectedTrack);
              if (selectedItem != null) {
                String shareMessage =
                    describeTrack(selectedItem);
                if (shareMessage.length() == 0) {
                  shareMessage = getString(
                      R.string.listening_to,
                      ThemeHelper.getThemeName(this, swatchColor)
                  );
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
              } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
              }
            } else {
              Toast.makeText(
                  this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG
              ).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        case CONTEXT_GRP_INFO:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedTrack);
            if (selectedItem != null) {
              // Asynchronously retrieve the track info
              pendingItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Builds a play intent for AudioService with the track index, player type, playlist id,
        // manager prefix, title and a pending load intent, wraps it in a PendingIntent, and has
        // the cache service download the track and fire it when done; live and non-cacheable items
        // are skipped.
        case CONTEXT_GRP_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedTrack);
            if (selectedItem != null && selectedItem.isCacheable()
                && !selectedItem.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from IdGenerator. Intents
              // that differ only in extras count as equal, and with flags 0 an existing match
              // would be reused with its old extras. A later download would then play the track
              // index of an earlier one.
              int pendingIntentRequestCode =
                  IdGenerator.nextId();
              Playlist playlist = this.playlist;
              String title = selectedItem.title;

              // Intent that plays the track once the download completes.
              Intent audioServicePlayIntent = new Intent(
                  "com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                  AudioService.class);
              audioServicePlayIntent.putExtra(
                  "com.dranenix.voicesofmlbb.extra.TRACK_INDEX", selectedTrack);
              audioServicePlayIntent.putExtra(
                  "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
              if (playlist != null) {
                audioServicePlayIntent.putExtra(
                    "com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
              }
              audioServicePlayIntent.putExtra(
                  "com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio269635_PlaylistManager.getActionPrefix()
              );
              if (title != null && !title.isEmpty()) {
                audioServicePlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
              }
              // Lets the audio service reload the playlist if needed.
              Intent loadIntent =
                  Audio269635_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
              PendingIntent loadIntentPending =
                  PendingIntent.getService(
                      this,
                      IdGenerator.nextId(),
                      loadIntent,
                      0
                  );

              audioServicePlayIntent.putExtra(
                  "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
              PendingIntent playIntent =
                  PendingIntent.getService(
                      this,
                      pendingIntentRequestCode,
                      audioServicePlayIntent,
                      0
                  );
              if (playIntent != null) {
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // with autoplay and the pending play intent starts it.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(
                      selectedItem.uri,
                      false,
                      true,
                      playIntent);
                } else {
                  Intent serviceIntent = new Intent(
                      "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  serviceIntent.putExtra(
                      "com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                  serviceIntent.putExtra(
                      "com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                  serviceIntent.putExtra(
                      "com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playIntent);
                  startService(serviceIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269635");
              } else {
                Toast.makeText(
                    this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG
                ).show();
              }
            }
          }
          break;
        case CONTEXT_GRP_DOWNLOAD:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedTrack);
            if (selectedItem != null && selectedItem.isCacheable()
                && !selectedItem.type.isLiveStream()) {
              // A plain download with autoplay off, sent through an intent when the cache service
              // is not bound.
              if (audioCacheService == null) {
                Intent serviceIntent = new Intent(
                    "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                    "com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                serviceIntent.putExtra(
                    "com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                startService(serviceIntent);
              } else {
                audioCacheService.download(selectedItem.uri);
              }
            }
          }
          break;
        case CONTEXT_GRP_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedItem = playlist.getItem(selectedTrack);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        case CONTEXT_GRP_PLAY:
        case CONTEXT_GRP_RESUME:
          playTrack(selectedTrack);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio269635");
          break;
        case CONTEXT_GRP_PAUSE:
          // Pause acts only when the row is the current track of the playlist the service holds.
          if (audioService != null && playlist != null) {
            boolean isCurrent =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(selectedTrack);
            if (isCurrent) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent serviceIntent =
                  new Intent(
                      audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        case CONTEXT_GRP_STOP:
          if (audioService != null && playlist != null) {
            boolean isCurrent =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(selectedTrack);
            if (isCurrent) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent serviceIntent =
                  new Intent(
                      audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        case CONTEXT_GRP_RESET_POSITION:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            boolean isCurrent =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(selectedTrack);
            // The current track seeks to 0 and has its cache progress reset; any other track only
            // has its cache progress reset, and only when the cache service is bound. Rows redraw
            // only if something changed.
            if (isCurrent) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setCacheProgress(playlist.getUri(selectedTrack), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setCacheProgress(playlist.getUri(selectedTrack), 0);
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
        case CONTEXT_GRP_DELETE_CACHE:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedTrack);
            if (selectedItem != null) {
              // Deletes through the bound service, or through a DELETE intent when it is not
              // bound.
              if (audioCacheService == null) {
                Intent serviceIntent = new Intent(
                    "com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                    "com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                startService(serviceIntent);
              } else {
                audioCacheService.deleteCache(selectedItem.uri);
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

  /**
   * Background pass that reconciles each playlist item's cache record with the files on disk and
   * with the service's playback state, returning whether anything changed; onPostExecute redraws
   * the rows only if so and the task was not cancelled.
   */
  final class PlaylistCacheSyncTask
      extends AsyncTask<Object, Object, Object> {

    Audio269635 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... args) {
      // Bring the cache state of every item in the playlist up to date
      Playlist playlist = activity.playlist;
      boolean updated = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean keepCacheFiles =
            CachePreferences.isCacheEnabled();
        boolean downloadQueue =
            CachePreferences.isAutoDownloadEnabled();
        // With the service reference present, the pass also reflects playback state; without it,
        // only downloaded-file records are checked.
        if (activity.audioService != null) {
          boolean isCurrentPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // An empty item stands in for the now-playing track when the service holds another
          // playlist, so no track here matches it.
          AudioItem nowPlaying = isCurrentPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each step so onStop's cancel ends the scan early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String file = track.uri;
              boolean currentTrackInCache = track.isSameAs(nowPlaying);
              if (activity.audioCacheService.isInCache(file)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                // A record marked downloaded whose file is missing, or kept while caching is
                // disabled, is unmarked.
                if (cacheItem.downloaded) {
                  if (!(keepCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    // The downloaded file is gone. Update the list.
                    activity.audioCacheService
                        .markDownloaded(file, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService
                        .markDownloaded(file, true);
                  } else {
                    // The local cache file is not usable; allow a new download.
                    activity.audioCacheService
                        .setCacheStatus(file, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState status = cacheItem.state;

                // Queued tracks start downloading when auto-download is enabled, skipping live and
                // non-cacheable tracks.
                if (downloadQueue && status == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.download(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING
                    || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !currentTrackInCache)) {
                  activity.audioCacheService.setCacheStatus(file,
                      CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }

              // Reflect the audio service's state on the current track.
              if (isCurrentPlaylist && currentTrackInCache) {
                // The current track's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused, and unchanged otherwise.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setCacheStatus(
                        file,
                        CacheItem.CacheState.STREAMING
                    );
                  } else {
                    activity.audioCacheService.setCacheStatus(
                        file,
                        CacheItem.CacheState.PLAYING
                    );
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setCacheStatus(
                      file,
                      CacheItem.CacheState.PAUSED
                  );
                  updated = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String file = track.uri;
              if (activity.audioCacheService.isInCache(file)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                if (cacheItem.downloaded) {
                  if (keepCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    // A downloaded record with a usable file needs no change, so the item is
                    // skipped before updated is set.
                    continue;
                  }
                  activity.audioCacheService.markDownloaded(file, false);
                } else {
                  // Only records in the DOWNLOADED state need reconciling in this pass.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.markDownloaded(file, true);
                  } else {
                    activity.audioCacheService.setCacheStatus(file, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast holds.
      boolean updated = (Boolean) result;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
