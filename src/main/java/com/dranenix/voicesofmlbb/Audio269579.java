/*
 * Runs a soundboard screen that builds or loads a track list, shows it in a RecyclerView and
 * drives playback by binding to an audio service and sending it command intents. A fixed list is
 * built from resource arrays in onCreate. An expandable list goes through the playlist manager
 * service instead, and that service's broadcasts swap in the loaded or expanded list, hand it to
 * the audio service and trigger any pending auto-play. Row context-menu choices either set a
 * ringtone, notification or alarm sound, after a write-settings and a storage-permission round
 * trip, or drive the cache service. onStart binds and registers receivers and onStop undoes both,
 * while playback is stopped when the user leaves unless the activity is only being recreated for a
 * rotation.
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that also takes row taps and row context-menu callbacks from PlaylistAdapter.
 * refreshList passes this activity to the adapter as the context and as both listeners.
 */
public class Audio269579 extends AndromoActivity 
  implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // OUR MAIN RECYCLER
  protected RecyclerView trackList;
  /**
   * Vertical layout manager for trackList. saveScrollPosition reads the first fully visible row
   * through it and restoreScrollPosition scrolls back to that row, which is stored under the
   * "listIndex" preference.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Set only by cacheConnection. Each context-menu cache action checks it and, when it is null,
   * starts AudioCacheService with an explicit intent instead of calling it directly.
   */
  private AudioCacheService cacheService;
  /**
   * Cancelled and cleared in onStop, so a sync pass never outlives the visible screen.
   */
  private CacheSyncTask cacheTask;
  private boolean cacheBound;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause. onDestroy and
   * onUserLeaveHint skip the stop command while it is set, so a configuration change does not cut
   * the audio.
   */
  private boolean retainingInstance;

  /**
   * Looked up lazily on first use by setCurrentTimeText and by AudioServiceReceiver, because the
   * view may not be reachable when the field is first needed.
   */
  private TextView currentTimeView;

  /**
   * Reused by setRepeatMode, so a quick series of repeat changes updates one Toast object's text
   * instead of creating a new toast for each change.
   */
  private Toast toast = null;

  /**
   * Process-local broadcast bus obtained in onCreate. onStart registers the three receivers on it
   * and onStop unregisters them, so events reach this screen only while it is started.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on a chosen entry. The ringtone entry also requires a device that
   * reports telephony.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  /**
   * Sharing is off both as a row-menu entry and as a toolbar action, so onCreateOptionsMenu
   * removes the share item from the menu.
   */
  private boolean showShareMenu = false;
  private boolean showShareAction = false;

  /**
   * Set when playerConnection connects and cleared in onDestroy. Binding is asynchronous, so the
   * command paths check it for null before use; early lifecycle calls and button taps before the
   * bind completes simply do nothing.
   */
  private AudioService audioService;
  /**
   * One connection serves both the bind in onStart and the bind in playTrack. serviceBound and
   * serviceBindRequested together keep a second bind from being issued while one is live or
   * pending.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // ENSURE OUR AUDIO SERVICE IS BOUND SO WE CAN SEND COMMANDS FROM THE ACTIVITY
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      // ENSURE THE TRACK LIST AND AUDIO SERVICE STAY IN SYNC WHEN THE SERVICE RESTARTS
      if ((playlist != null) && (audioService != null)) {

        Playlist servicePlaylist = audioService.getPlaylist();
        // Only a null or empty service list receives the activity's list. A non-empty service list
        // for the same playlist replaces the activity's list, and a non-empty list for a different
        // playlist is left as it is, so another screen's playback is not disturbed.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {

          // WHAT PLAYLIST DOES THE AUDIO SERVICE HAVE?
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // The activity and its adapter switch to the list object returned by the service, so
            // the rows show the service's current index and playback state.
            playlist = servicePlaylist;

            // As at the other hand-offs in this class, playerType is set to 1 and auto-play is
            // turned off. The same value 1 is sent as the PLAYER_TYPE extra in onStart and
            // onClick.
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // LOAD THE TRACK LIST TO THE SERVICE
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }

        // Auto-play is handled here as well as in refreshList, because the list may be ready
        // before the bind completes or after it. Whichever runs with both the list and the service
        // present consumes the request. A track index from the launch intent takes priority over
        // the first-track default.
        if (autoPlayTrack >= 0) {
          // AUTO-PLAY THE TRACK SPECIFIED BY THE NOTIFICATION
          playTrack(autoPlayTrack);
          // Resetting both fields stops refreshList from starting a second play when a playlist
          // broadcast arrives later.
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          // OR AUTOPLAY THE FIRST TRACK
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // audioService keeps its old value here. Callers still null-check it, and only onDestroy
      // clears it.
      serviceBound = false;
    }
  };

  /**
   * On each run, shows or hides the current-time text according to blinkState and then flips
   * blinkState. Successive runs therefore alternate between visible and invisible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  // UPDATES THE SEEK BAR AND TIME TEXT ONCE A SECOND WHILE PLAYING
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      // A position of -1 from the service resets the time text to 0:00; any other value drives
      // both the bar and the formatted text. The runnable re-posts itself on the seek bar one
      // second later only while the service is playing, so the loop ends by itself once playback
      // stops.
      if (audioService != null) {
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
            seekBar.postDelayed(Audio269579.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Publishes the cache service instance to cacheService and sets cacheBound, then hands the
   * service the shared cache file name and this screen's own cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // SET UP THE CACHE FILES
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio269579_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      loadTask = null;
    }
  };

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so each is registered at most once per start.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;

  /** Posts work to the UI thread. */
  private final Handler handler = new Handler();

  /**
   * -1 means unset. onCreate fills it from the theme, and both share paths pass it to
   * ThemeHelper.getThemeName for the fallback message.
   */
  int accentColor;
  private int toolbarColor;
  /**
   * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only while it is
   * set, and the value is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays it
   * once the refresh item is found. The flag is saved across recreation so a rotation mid-load
   * keeps the animation.
   */
  private boolean progressPending;
  /**
   * Null until the options menu is built, and null again when the refresh item is removed for a
   * non-expandable list.
   */
  private MenuItem refreshMenuItem;

  /**
   * Auto-play request gathered in onCreate. autoPlayTrack holds an index from the launch intent or
   * -1, and autoPlayPending asks for track 0 on a fresh start. The service connection or
   * refreshList consumes both, whichever finds the list and the service first.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack;

  private Playlist playlist;

  /**
   * Decides whether the list goes through the playlist manager. It is saved across recreation and
   * drives saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Display rotation at creation, or -1 if the display was unavailable. onPause compares the
   * current rotation against it to tell a turn from leaving the screen.
   */
  private int initialRotation;

  /**
   * Track whose metadata is being fetched. onSaveInstanceState saves it, so a recreated activity
   * forces a fresh list load and the progress dialog can restart the lookup. It is cleared as soon
   * as a result or an error arrives.
   */
  AudioItem pendingTrackItem;
  /**
   * True while the track info dialog, id 2, should be visible. onPrepareDialog fills that dialog
   * only when it is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  // SHOUTCAST / TRACK INFO DIALOG
  volatile String lastHtml;
  /**
   * Last text put in the track title view. It is kept so that onCreate can restore it after
   * recreation.
   */
  private String statusText;
  /**
   * Fields shown by the track info dialog. showTrackInfo or the tag-reader callback fills them,
   * onSaveInstanceState saves them, and onPrepareDialog copies them into the views, hiding any row
   * whose field is empty.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Vertical scroll of the dialog's description area. It is reset to 0 for each newly shown track
   * and restored after rotation by a post in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look up child
   * views in it.
   */
  private View trackInfoView;
  /**
   * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when its callback reports a result.
   */
  TrackInfoTask trackInfoTask;

  /**
   * serviceBound is true while playerConnection is connected. serviceBindRequested is set when a
   * bind is issued, so onStart does not bind again; onStop clears both after unbinding.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;

  /**
   * Looked up lazily by setStatusText. playTrack and onStop drop it so that the next use looks the
   * view up again.
   */
  private TextView trackTitleView;
  /**
   * Found lazily on the first position broadcast and dropped in onStop.
   */
  private SeekBar seekBar;
  private boolean blinkState;

  /**
   * Defaults to STREAM; onStart replaces it with the value from PodcastPreferences.
   */
  private PlayerType playerType;
  private PlaylistHolder loadTask;

  /**
   * State of a sound-setting request that waits on a permission answer: the request code 1, 2 or 3
   * (ringtone, notification, alarm) and the row index. Both are -1 when nothing is waiting, and
   * every path that ends a request resets them.
   */
  private int pendingTrackIndex;
  private int permissionRequestCode;

  private int noValueA;
  private int noValueB;
  private static boolean initialized = true;
  /**
   * Shared by all instances; isParentReachable asks it about the "material" theme.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

  /**
   * Sets the -1 sentinels before onCreate runs. Without this, Java would start these fields at 0,
   * which is a valid track index and request code, and stray auto-play or permission replays could
   * fire.
   */
  public Audio269579() {

    accentColor = -1;
    autoPlayTrack = -1;
    initialRotation = -1;
    pendingTrackIndex = -1;
    permissionRequestCode = -1;
    playerType = PlayerType.STREAM;

    noValueA = -0x20000001;
    noValueB = -0x20000001;
    serviceBound = false;
    serviceBindRequested = false;
  }

  /**
   * Builds the share text for one item. It starts with the title, adds any artist, album and year
   * in parentheses joined by commas, and appends the URI for remote items; with no title it falls
   * back to the bare URI. Example: title "Intro", artist "X", no album and year "Y" gives "Intro
   * (X, Y)", which is then passed through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem currentItem) {

    String nowPlaying = "";

    if (currentItem != null) {

      String songTitle = currentItem.title;

      if ((songTitle != null) && (songTitle.length() > 0)) {

        // WE HAVE A TITLE -- WHAT ELSE?
        String author = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;

        boolean hasAuthor = ((author != null) && (author.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        // The parentheses are opened only when at least one extra field is present, so a title
        // with no artist, album or year stays bare.
        if (hasAuthor || hasAlbum || hasYear) {

          songTitle += " (";
          if (hasAuthor) {

            songTitle += author;
            if (hasAlbum) {

              songTitle += ", " + album;
            }
            if (hasYear) {

              songTitle += ", " + year;
            }
          } else if (hasAlbum) {

            songTitle += album;
            if (hasYear) {

              songTitle += ", " + year;
            }
          } else if (hasYear) {

            songTitle += year;
          }
          songTitle += ")";
        }

        // A remote item also gets its URI appended after a space, so the shared text names where
        // the track comes from.
        if (currentItem.isRemote()) {

          if (songTitle.length() > 0) {

            songTitle += " ";
          }
          songTitle += currentItem.uri;
        }

        nowPlaying = songTitle;
      }
      else {

        // THERE'S NO TITLE, BUT IS THERE AT LEAST A FILE NAME OR URI?
        String uri = currentItem.uri;
        if ((uri != null) && (uri.length() > 0)) {

          nowPlaying = currentItem.uri;
        }
      }
    }

    // An item with neither a title nor a URI passes an empty string into the listening_to format.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Second permission gate for setting a sound. With storage write permission it calls setSound at
   * once, mapping request codes 1, 2 and 3 to sound types 1, 2 and 4; without it, it asks, showing
   * a rationale dialog first when Android wants one. The request code doubles as the sound kind,
   * so onRequestPermissionsResult can finish the job from the code alone, and it must stay 1, 2 or
   * 3.
   */
  private void setSoundWithPermission(int soundType, int trackIndex) {

    // Stored before asking, so that the rationale dialog, onActivityResult and
    // onRequestPermissionsResult can replay the request or clear it.
    this.permissionRequestCode = soundType;
    this.pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface i, int buttonClicked) {

              switch(buttonClicked) {

                case DialogInterface.BUTTON_POSITIVE:

                  // FILE SAVE PERMISSION NOT FOUND -- ASK FOR PERMISSION
                  ActivityCompat.requestPermissions(Audio269579.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                default:

                  // Declining or dismissing clears the pending request, so a later permission
                  // answer finds nothing stale to act on.
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface i) {

              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        // WE NEED THE USER TO RESPOND BEFORE PROCEEDING, 
        // WE'LL GET AN onRequestPermissionsResult() CALL
        // WHEN THEY'RE DONE
      }
      else {

        // NO EXPLANATION NEEDED -- ASK FOR PERMISSION
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          soundType);
        // WE NEED THE USER TO RESPOND BEFORE PROCEEDING, 
        // WE'LL GET AN onRequestPermissionsResult() CALL
        // WHEN THEY'RE DONE
      }
    } else {

      // Ringtone is sound type 1, notification is 2 and alarm is 4. getSoundTypeName throws on any
      // other type, so code 3 has to become 4 here.
      switch (soundType) {

        case 1:

          // WE ALREADY HAVE THE PERMISSION -- PROCEED
          setSound(trackIndex, 1);
          break;

        case 2:

          // WE ALREADY HAVE THE PERMISSION -- PROCEED
          setSound(trackIndex, 2);
          break;

        case 3:

          // WE ALREADY HAVE THE PERMISSION -- PROCEED
          setSound(trackIndex, 4);
          break;

        default:

          // NOP
      }

      // Cleared after an immediate set, so a later onActivityResult has nothing left to replay.
      permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load this screen's saved list file, passing maxAge as the
   * max-age extra. onCreate passes 0 while track info is showing or pending and 86400000 (one day
   * in milliseconds) otherwise. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAge) {

    Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.action.LOAD", null, this, Audio269579_PlaylistManager.class);
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269579_playlist.json");
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Receives a stream's metadata result, or DownloadResult.empty() when the URI matches lastHtml.
   * It clears the task state at once and then, on the UI thread, discards the progress dialog,
   * fills the dialog fields and shows dialog 2. Example: a result with song title S makes the
   * dialog title the item title, two line separators and then S.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {

    // Clearing these before the posted work runs means a rotation in between does not restart the
    // lookup from the saved state.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;

    if (handler != null) {

      handler.post(new Runnable() {

        @Override
        public void run()  {

          // IF IT HASN'T BEEN DISMISSED YET, DISMISS THE DIALOG ASAP
          removeDialog(3);

          // GENERATE THE DIALOG TEXT
          String trackInfo = "";
          if ((result != null) && (result != DownloadResult.empty())) {

            String lf = System.getProperty("line.separator");
            trackTitle = item.title;
            if (result.getSongTitle().length() > 0) {

              trackTitle += lf + lf + result.getSongTitle();
            }
            // A status of 0 selects the offline text and any other value selects the online text.
            // The lines that follow give current and max listeners, peak listeners, max listeners
            // and bitrate, one per line.
            trackInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.maxListeners) + lf +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + lf +
              getString(R.string.metadata_max_listeners, result.maxListeners) + lf +
              getString(R.string.metadata_bitrate, result.bitrate);
          } else {

            trackTitle = item.title;
          }
          trackShoutcast = trackInfo;

          // A stream supplies no artist, album or year here, so those fields are blanked and
          // onPrepareDialog hides their rows.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          // SHOW THE NEW TRACK INFO DIALOG
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // With managed dialogs, showDialog(2) calls onCreateDialog once and onPrepareDialog on
          // every show, and onPrepareDialog is where these fields reach the views.
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a repeat mode in three places: the service, the activity's list and the preference
   * that getRepeatMode reads first, so the choice survives restarts and reaches lists built later.
   * A null or empty message skips the toast; the options menu relies on that to change the mode
   * silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {

      audioService.setRepeatMode(repeatMode);

    }
    if (playlist != null) {

      playlist.repeatMode = repeatMode;
    }

    // TAKE A CRACK AT SAVING THE REPEAT MODE TO THE PREFS
    SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
      MODE_PRIVATE);
    // loadSavedRepeatMode reads the same file and the same REPEAT_MODE key, and the stored value
    // is the enum constant's name.
    if (prefs != null) {

      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {

        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously before returning, so a getRepeatMode call right after this
        // already sees the new mode.
        editor.commit();
      }
    }

    // SHOW A MESSAGE CONFIRMING THE NEW STATE
    if ((message != null) && (message.length() > 0)) {
      if ((message != null) && (message.length() > 0)) {

        if ((this.toast == null)) {
          this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if ((this.toast != null)) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Shows an OK/Cancel alert. Both buttons go to the same listener, which tells them apart by the
   * button constant, and cancelling the dialog (for example with Back) goes to cancelListener, so
   * every way out of the dialog reaches one of the two.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * True only when the cache service is bound, the path is non-empty and the file at the service's
   * local path for it exists on disk.
   */
  private boolean isCachedFileOnDisk(String path) {

    return ((cacheService != null) && (path != null) && (path.length() > 0)
      && new File(cacheService.getLocalPath(path)).exists());
  }

  /**
   * True when the value differs from lastHtml; null counts as not new.
   */
  private boolean isNewHtml(String html) {

    return ((html != null) && (!html.equals(this.lastHtml)));
  }

  /**
   * First permission gate for setting a sound. It explains the need, then opens the system
   * write-settings screen for this package with request code 50. onActivityResult re-checks
   * canWriteSettings and, if access was granted, continues with setSoundWithPermission using the
   * saved code and index.
   */
  private void requestWriteSettingsPermission(int soundType, int trackIndex) {

    this.permissionRequestCode = soundType;
    this.pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface i, int button) {

          switch(button) {

            case DialogInterface.BUTTON_POSITIVE:

              Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the settings screen on this app's own toggle rather than on
              // the list of apps.
              permissionIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
              startActivityForResult(permissionIntent, 50);
              // onActivityResult() WILL BE CALLED WHEN USER RESPONDS
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
            default:

              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface i) {

          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
    // WE WAIT FOR THE USER TO RESPOND,
    // THEN WE'LL GET AN onActivityResult() CALL
  }

  /**
   * Hands a freshly loaded list to the service while keeping the playback position. If the
   * service's list no longer matches the activity's list but is the same playlist as the loaded
   * one, the loaded list's index is set to the service's current track. A service list for another
   * playlist makes it return with no hand-off. When the service has a list, the loaded list also
   * takes its playback state.
   */
  private void setPlaylistFromService(Playlist loaded) {
    if (audioService != null && loaded != null) {

      Playlist service = audioService.getPlaylist();
      if (service != null) {
        Playlist.prepare();
        if (!service.matches(playlist)) {
          if (!service.isSamePlaylist(loaded)) {
            return;
          }
          int index = service.getCurrentIndex();
          // The service's stored index is trusted only if it points at the item the service is
          // actually playing. Otherwise the current item is searched for in the loaded list, first
          // by item and then by URI, and -1 means it was not found.
          if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {

              index = loaded.indexOf(item);
              if (index == -1) {

                index = loaded.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one the loaded list rejects, leaves the loaded list's own current
          // index untouched.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // playbackState is taken from the service.
        loaded.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(loaded);
      audioService.playerType = 1;
    }
  }

  /**
   * Stores the text for state saving and shows it in the track title view, looking the view up on
   * first use. If the view is missing, only the display is skipped.
   */
  private void setStatusText(String status) {

    this.statusText = status;
    if (this.trackTitleView == null) {

      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {

      this.trackTitleView.setText(status);
    }
  }

  /**
   * Plays one row. It sets the list's current index and, if the adapter has an item there and the
   * service is bound, hands the whole list to the service and sends a play intent carrying the
   * index. If the binding was dropped, the same intent is used to bind again.
   */
  private void playTrack(int position) {

    if (playlist != null) {

      // The index is set even when nothing is sent, so a later press of the play button starts
      // from this row.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
      startService(intent);

      // Dropping the cached view makes the next setStatusText call look it up again.
      trackTitleView = null;

      if (!serviceBound) {

        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Final step of setting a ringtone, notification or alarm sound. It checks external storage, the
   * row index and the item kind, then passes the item, the list's folder and the type to
   * SetRingtoneService. Live streams are refused for every type, and a ringtone is refused on a
   * device without telephony; each refusal shows a long toast and sends nothing.
   */
  private void setSound(int trackIndex, int type) {

    if (isExternalStorageMounted()) {

      if (playlist != null) {

        AudioItem selectedItem = null;
        // An index that isValidIndex rejects leaves selectedItem null, which leads to the
        // could-not-get-item toast below.
        if (playlist.isValidIndex(trackIndex)) {

          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {

          // A SANITY CHECK
          if (selectedItem.type.isLiveStream()) {

            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG)
              .show();
            return;
          }
          else if ((!isPhone()) && (type == 1)) {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG)
              .show();
            return;
          }

          // PASS THE INFO INTO THE SERVICE TO DOWNLOAD, SAVE AND SET THE RINGTONE
          Intent intent = new Intent(this, com.dranenix.voicesofmlbb.SetRingtoneService.class);
          intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {

          // THIS SHOULD NEVER HAPPEN
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG)
            .show();
        }
      } else {

        // THIS SHOULD NEVER HAPPEN
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG)
          .show();
      }
    } else {

      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for any
   * other type, so callers must convert request code 3 to type 4 first.
   */
  private String getSoundTypeName(int type) {

    String typeText = "";
    switch (type) {

      case 1:
        typeText = getString(R.string.ringtone);
        break;

      case 2:
        typeText = getString(R.string.notification_sound);
        break;

      case 4:
        typeText = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeText;
  }

  /**
   * Yields "soundboard_event".
   */
  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Starts an expand pass in the playlist manager. A list built without tracks, carrying this
   * screen's id, MANUAL source, current modes and class name, is parked in the manager's static
   * slot, and the intent names the four track resource arrays and sets SAVE_AFTER_EXPANDING. The
   * refresh animation starts now and stops on a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {

    Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269579_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // The same id string as the simple list built in onCreate.
    builder.id = "Audio269579/playlist_12";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    // The list is parked in the static slot before startService, so it is already in place when
    // the service is started.
    Audio269579_PlaylistManager.setLoadedPlaylist(builder.build());

    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269579_track_files);
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269579_track_titles);
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269579_track_descriptions);
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269579_track_types);
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269579_playlist.json");
    loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);

    showRefreshAction();
  }

  /**
   * Attaches the adapter on the first call and hands it the current list on later calls, restores
   * the saved scroll row and then settles auto-play. Auto-play needs both the list and the bound
   * service; if either is missing, the request stays pending for the service connection or a later
   * refresh.
   */
  private void refreshList() {

    if (trackList == null) {

      return;
    }

    if (this.trackList.getAdapter() == null) {

      // The activity is passed as the context and as both the click listener and the context-menu
      // listener.
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269579));
    }
    else {

      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {

        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // IF AUTOPLAY IS PENDING, INITIATE IT NOW
    if ((playlist != null) && (audioService != null)) {

      // Auto-play starts only when the service is stopped, or paused on another playlist. It never
      // interrupts running playback. The requested track is consumed even when it is not played.
      if (autoPlayTrack >= 0) {

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused() && (!samePlaylist)))) {

          // START PLAYING THE TRACK SPECIFIED IN THE AUTO-PLAY INTENT
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else {

        // With no index and no pending request there is nothing to do, and the final reset is
        // skipped.
        if (!autoPlayPending) {

          return;
        }

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused() && (!samePlaylist)))) {

          // START PLAYING THE FIRST TRACK IN THE LIST
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Resolves the mode from the saved preference, which reads as OFF when nothing was stored. A
   * null result falls back to the list's mode, then the service's mode, then OFF.
   */
  private RepeatMode getRepeatMode() {

    RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {

      if (playlist != null) {

        mode = playlist.repeatMode;
      }
      else if (audioService != null) {

        mode = audioService.getRepeatMode();
      }
      else {

        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Supplies the shuffle mode stored on new and reloaded lists, which is SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {

    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    if (mode == null) {

      if (playlist != null) {

        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {

        mode = audioService.getShuffleMode();
      }
      else {

        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Reads REPEAT_MODE and defaults to the name of OFF. A stored name that no longer matches a
   * RepeatMode constant makes valueOf throw IllegalArgumentException, so renaming a constant
   * breaks existing saved values.
   */
  private RepeatMode loadSavedRepeatMode() {

    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {

      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    return mode;
  }

  /**
   * Uses the same lazy lookup as setStatusText, for the elapsed-time view.
   */
  private void setCurrentTimeText(String time) {

    if (this.currentTimeView == null) {

      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {

      this.currentTimeView.setText(time);
    }
  }

  /**
   * Scrolls to the row stored under "listIndex" in this activity's private preferences, or to row
   * 0 when none is stored. refreshList calls it after each adapter update.
   */
  private void restoreScrollPosition() {

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {

      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {

        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), so
   * restoreScrollPosition never receives -1. It is called from onPause and before a refresh.
   */
  private void saveScrollPosition() {

    if (layoutManager != null) {

      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {

        listIndex = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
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
   * True only when the service is bound and its list is the same playlist as this screen's. The
   * receiver uses it to filter events, and prev and next use it to choose between commanding the
   * service and moving the local index.
   */
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API level M, writing system settings needs no runtime grant, so the check reports true
   * there.
   */
  private boolean canWriteSettings() {

    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
  }

  /**
   * A missing telephony service counts as a phone, and only PHONE_TYPE_NONE counts as not a phone.
   * The ringtone entry is therefore hidden only on devices that report no telephony.
   */
  private boolean isPhone() {

    TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    boolean isPhone = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

    return isPhone;
  }

  /**
   * Only MEDIA_MOUNTED counts; read-only storage, reported as MEDIA_MOUNTED_RO, does not.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Starts the refresh animation by expanding the refresh item's action view. If the menu is not
   * built yet, it sets progressPending instead, and onCreateOptionsMenu calls back here once the
   * item exists.
   */
  private void showRefreshAction() {

    boolean enableProgress = true;
    if ((refreshMenuItem != null)) {

      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      enableProgress = false;
    }
    // IF WE ARE CALLED WHEN THE ACTION BAR ISN'T AVAILABLE, START THE REFRESH ANIMATION ONCE THE MENU KICKS IN
    progressPending = enableProgress;
  }

  /**
   * Collapses the action view if there is one and drops any pending start, so a menu built later
   * does not restart the animation.
   */
  private void hideRefreshAction() {

    if (this.refreshMenuItem != null) {

      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    this.progressPending = false;
  }

  private void savePlaylist() {
    // SAVE THE CURRENT PLAYLIST THROUGH THE PLAYLIST MANAGER
    final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.action.SAVE", null, this, Audio269579_PlaylistManager.class);
    intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269579_playlist.json");

    // The list reaches the manager through its static slot, set before startService.
    // PlaylistManagerReceiver reads loaded lists from the same slot through getLoadedPlaylist.
    Audio269579_PlaylistManager.setLoadedPlaylist(this.playlist);

    startService(intent);
  }

  /**
   * Row tap. Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
   * position is played and a Soundboard/Play event is logged.
   */
  @Override
  public void onItemClick(int position) {

    if (position < 0) {
      return;
    }

    playTrack(position);

    // PUSH TO ANALYTICS
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio269579");
  }

  /**
   * Builds the row menu. Each entry's item id is the row position and its group id is the action
   * (1 ringtone, 2 notification, 3 alarm, 4 share). This is how onContextItemSelected recovers
   * both from a single MenuItem.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((this.playlist != null) && this.playlist.isValidIndex(position)) {

      AudioItem item = this.playlist.getItem(position);
      if (item != null) {

        menu.setHeaderTitle(item.title);
      } else {

        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs a phone as well as the flag, the same check setSound applies
      // later.
      if (this.showRingtoneMenu && isPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationMenu) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmMenu) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareMenu) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio269579_activity_title);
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
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles only request 50, the return from the write-settings screen. The grant is read again
   * with canWriteSettings rather than from resultCode; a grant replays the saved request and a
   * refusal clears it.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch(requestCode) {

      case 50:

        // REQUESTING PERMISSION TO CHANGE OUR SYSTEM SETTINGS, HOW DID THE USER RESPOND?
        if (canWriteSettings()) {

          // WE GOT PERMISSION, REPLAY THE ACTION THAT GENERATED THE REQUEST
          if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {

            setSoundWithPermission(this.permissionRequestCode, pendingTrackIndex);

            // NOTE: setSoundWithPermission() RESETS pendingTrackIndex AND permissionRequestCode WHEN IT'S DONE
          }
        }
        else {

          // USER DECLINED TO GRANT PERMISSION
          this.permissionRequestCode = -1;
          this.pendingTrackIndex = -1;
        }
        break;
    }

    // Every request code, including 50, still goes on to the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
  }

  /**
   * Transport buttons. Play hands the list to the service and plays the list's current index, or 0
   * without a list. Pause and stop send intents. Prev and next command the service only when it
   * plays this list; otherwise they just move the local index and redraw the rows so the next play
   * starts there. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back.
   */
  @Override
  public void onClick(View v) {

    if (v != null) {

      int id = v.getId();
      if (id == R.id.play) {

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
          startService(intent);

          // PUSH TO ANALYTICS
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio269579");
        }

      } else if (id == R.id.pause) {

        if (audioService != null) {

          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

      } else if (id == R.id.stop) {

        if (audioService != null) {

          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

      } else if (id == R.id.prev) {
        // While another screen's list is playing, prev and next leave that playback alone and only
        // shift this list's index.
        if (isPlayingThisPlaylist()) {

          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter notifier = trackList.getAdapter();
            if (notifier != null) {
              notifier.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {

          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {

          if (playlist != null) {

            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter notifier = trackList.getAdapter();
            if (notifier != null) {

              notifier.notifyDataSetChanged();
            }
          } else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

        }

      } else if (id == R.id.indicator_shuffle) {

        // THE SHUFFLE MODE IS NOT CHANGED HERE
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

          ShuffleMode newMode = ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {

          ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }

      } else if (id == R.id.indicator_repeat) {

        switch(getRepeatMode()) {

          case OFF:

            // CHANGE FROM OFF TO REPEAT CURRENT
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:

            // CHANGE FROM REPEAT CURRENT TO REPEAT ALL
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:

            // CHANGE FROM REPEAT ALL TO OFF
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Decodes a row menu choice: the item id is the row position and the group id is the action.
   * Groups 1 to 3 pass the write-settings gate and then the storage gate, 4 shares, 6 fetches
   * track info, 11 to 13 and 19 work on the cache, 14 and 15 play, and 16 to 18 pause, stop or
   * rewind. A handled group returns true, and unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int position  = item.getItemId();
    // An item id of -1 means no row position and is passed to the base class.
    if (position != -1) {
      int group = item.getGroupId();
      Intent intent = null;
      switch (group) {

        case 6:

          if (this.playlist != null) {

            // SHOW THE TRACK INFO FOR THE SELECTED TRACK
            AudioItem item1 = this.playlist.getItem(position);
            if (item1 != null) {

              this.pendingTrackItem = item1;
              // showDialog(3) creates the progress dialog, and onPrepareDialog then starts the
              // lookup for pendingTrackItem.
              showDialog(3);
            }
          }
          break;

        case 14:
        case 15:

          playTrack(position);
          // PUSH TO ANALYTICS
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio269579");
          break;

        case 16:

          if ((this.audioService != null) && (playlist != null)) {

            // ONLY WHEN THE SERVICE IS PLAYING THIS PLAYLIST
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {

              audioService.playerType = 1;
              audioService.setAutoPlay(false);

              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17:

          if ((this.audioService != null) && (playlist != null)) {

            // ONLY WHEN THE SERVICE IS PLAYING THIS PLAYLIST
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {

              audioService.playerType = 1;
              audioService.setAutoPlay(false);

              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 18:

          if ((this.audioService != null) && (playlist != null)) {

            // isPlaying here means something was reset and the rows need a redraw, not that audio
            // is playing. Rewind seeks the service to 0 only when it plays this list; otherwise
            // only the cache progress is reset, and only while the cache service is bound.
            boolean isPlaying = false;

            // ONLY SEEK WHEN THE SERVICE IS PLAYING THIS PLAYLIST
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {

              audioService.playerType = 1;
              audioService.setAutoPlay(false);

              audioService.seekTo(0);

              if (this.cacheService != null) {

                this.cacheService.setCacheProgress(playlist.getUri(position), 0);
              }

              isPlaying = true;
            }
            else {

              if (this.cacheService != null) {

                this.cacheService.setCacheProgress(playlist.getUri(position), 0);
                isPlaying = true;
              }
            }
            if (isPlaying) {

              // NOTIFY THE LIST THAT THE TRACK HAS BEEN RESET
              RecyclerView.Adapter adapter = this.trackList.getAdapter();
              if (adapter != null) {

                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Download, then play. A play intent for this row and list is built, a reload intent is
        // attached as a PendingIntent, and the play intent itself is wrapped as a PendingIntent
        // handed to the cache service. The service is called directly when bound, or started with
        // a DOWNLOAD intent and AUTOPLAY true when not. Live streams and items that cannot be
        // cached are skipped silently.
        case 11:

          if (this.playlist != null) {

            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {

              if ((item1.isCacheable()) && (!item1.type.isLiveStream())) {

                // REQUEST DOWNLOAD
                int id = IdGenerator.nextId();

                Playlist playlist = this.playlist;
                String trackTitle = item1.title;

                Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                if (playlist != null) {

                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                }

                // WHEN THE DOWNLOAD IS COMPLETE, WE WANT THE AUDIO SERVICE TO KICK BACK IN
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269579_PlaylistManager.getActionPrefix());
                if ((trackTitle != null) && (!trackTitle.isEmpty())) {

                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                }
                // ASK THE PLAYLIST MANAGER TO RELOAD THE PLAYLIST FILE
                Intent loadIntent = Audio269579_PlaylistManager.createLoadIntent(this, "Audio269579_playlist.json");
                // Each PendingIntent gets its own request code from IdGenerator, so the system
                // does not match it to an earlier one. With flags 0 a matching PendingIntent would
                // be returned unchanged, keeping its old extras.
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                final PendingIntent service = PendingIntent.getService(this, id, playIntent, 0);
                if (service != null) {

                  if (this.cacheService != null) {

                    this.cacheService.startDownload(item1.uri, false, true, service);
                  } else {

                    Intent addIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    addIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                    addIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                    addIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", service);
                    startService(addIntent);
                  }

                  // PUSH TO ANALYTICS
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Soundboard", "Play", "Audio269579");
                }
                else {

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;

        case 12:

          // Download without playing. The bound cache service is called directly; otherwise a
          // DOWNLOAD intent with AUTOPLAY false starts the service. Live streams and items that
          // cannot be cached are skipped silently.
          if (this.playlist != null) {

            // ADD THE TRACK TO THE CACHE
            AudioItem item1 = this.playlist.getItem(position);
            if (item1 != null) {

              if ((item1.isCacheable()) && (!item1.type.isLiveStream())) {

                if (this.cacheService == null) {

                  Intent addIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  addIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                  addIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                  startService(addIntent);
                }
                else {

                  cacheService.download(item1.uri);
                }
              }
            }
          }
          break;

        case 13:

          // Cancelling requires the bound service; with none bound, this choice does nothing.
          if ((this.playlist != null) && (this.cacheService != null)) {

            AudioItem item1 = this.playlist.getItem(position);
            if (item1 != null) {

              this.cacheService.cancelDownload(item1.uri);
            }
          }
          break;

        case 19:

          if (this.playlist != null) {

            // REMOVE THE TRACK FROM THE CACHE
            AudioItem item1 = this.playlist.getItem(position);
            if (item1 != null) {

              // Uses the same split as the download case: a direct call when bound, otherwise a
              // DELETE intent that starts the service.
              if (this.cacheService == null) {

                Intent addIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                addIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                startService(addIntent);
              }
              else {

                cacheService.deleteCache(item1.uri);
              }
            }
          }
          break;

        case 1:

          // Both gates must pass: write-settings access is checked here, and storage permission
          // inside setSoundWithPermission. Each gate that has to ask the user parks the code and
          // row, and the matching result callback resumes the chain.
          if (this.showRingtoneMenu) {

            if (canWriteSettings()) {

              // WE ALREADY HAVE THE PERMISSION -- PROCEED
              setSoundWithPermission(1, position);
            }
            else {

              requestWriteSettingsPermission(1, position);
              // WE NEED THE USER TO RESPOND BEFORE PROCEEDING, 
              // WE'LL GET AN onActivityResult() CALL
              // WHEN THEY'RE DONE
            }
          }
          break;

        case 2:

          if (this.showNotificationMenu) {

            if (canWriteSettings()) {

              // WE ALREADY HAVE THE PERMISSION -- PROCEED
              setSoundWithPermission(2, position);
            }
            else {

              requestWriteSettingsPermission(2, position);
              // WE NEED THE USER TO RESPOND BEFORE PROCEEDING, 
              // WE'LL GET AN onActivityResult() CALL
              // WHEN THEY'RE DONE
            }
          }
          break;

        case 3:

          if (this.showAlarmMenu) {

            if (canWriteSettings()) {

              // WE ALREADY HAVE THE PERMISSION -- PROCEED
              setSoundWithPermission(3, position);
            }
            else {

              requestWriteSettingsPermission(3, position);
              // WE NEED THE USER TO RESPOND BEFORE PROCEEDING, 
              // WE'LL GET AN onActivityResult() CALL
              // WHEN THEY'RE DONE
            }
          }
          break;

        case 4:

          if (this.showShareMenu) {

            if (this.playlist != null) {

              AudioItem item1 = this.playlist.getItem(position);
              if (item1 != null) {

                String message = buildNowPlayingText(item1);
                // An empty track text is replaced by a message naming the theme.
                if (message.length() == 0) {

                  String theme = ThemeHelper.getThemeName(this, this.accentColor);
                  message = getString(R.string.listening_to, theme);
                }

                // SHARE THE TRACK TITLE AND FILE NAME/URI
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {

                // THIS SHOULD NEVER HAPPEN
                Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else {

              // THIS SHOULD NEVER HAPPEN
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            // intent stays null after an error toast, so nothing is started.
            if (intent != null) {

              startActivity(intent);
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
   * Sets up the list view and restores the dialog and refresh state from the bundle, then reads
   * the auto-play request from the launch intent and builds the list. An expandable list is loaded
   * through the playlist manager, unless a load or expand is already running, while a simple list
   * is built from resource arrays and shown at once. It also routes volume keys to music, loads
   * the banner and records the display rotation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // GET THE LOCAL BROADCAST MANAGER
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    // TELL THE BASE CLASS ABOUT THIS ACTIVITY
    setToolbarTitle(R.string.Audio269579_activity_title);

    // HOLD OUR ADAPTER
    this.trackList = (RecyclerView) findViewById(R.id.recycler);
    // Declares that adapter changes do not change the RecyclerView's own size, which lets it skip
    // a full layout pass on updates.
    this.trackList.setHasFixedSize(true);

    // ADD A STANDARD LAYOUT MANAGER TO POSITION THE VIEWS VERTICALLY
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);

    // IF THE ACCENT COLOR HASN'T BEEN SET YET, SET IT FROM THE APP'S THEME
    if (this.accentColor == -1) {
      this.accentColor = ThemeHelper.getThemeColor(this);
    }

    // WAS A SAVED INSTANCE STATE PROVIDED?
    boolean hasChecker = false;
    if (savedInstanceState != null) {

      // RESTORE THE TRACK INFO DIALOG STATE
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingTrackItem means a lookup was cut off by recreation. Below, it forces a
      // fresh playlist load with a max age of 0.
      hasChecker = (this.pendingTrackItem != null);

      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }

      // IF IT'S A PLAYLIST THAT SUPPORTS NESTED PLAYLISTS AND WE'RE PREPARING TO EXPAND IT, RESTORE THE PROGRESS BAR
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // THE PLAYLIST BECOMES EXPANDABLE ONLY ONCE, AND REMAINS SUCH THROUGHOUT THE ACTIVITY LIFE CYCLE
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // A notification launch carries the row in AutoPlayTrack and sets fromNotification, which
      // turns off the first-track default. A restored instance never auto-plays track 0, but an
      // AutoPlayTrack index still applies after recreation because getIntent returns the same
      // launch intent.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // AUTOPLAY ONLY ON A FRESH START THAT DIDN'T COME FROM THE NOTIFICATION
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

    // When the manager is already loading or expanding, this instance waits for that broadcast
    // instead of starting a second pass.
    if (!Audio269579_PlaylistManager.isLoadingOrExpanding(this)) {

      // IF THE PLAYLIST IS EXPANDABLE, LOAD IT THROUGH THE PLAYLIST MANAGER
      this.playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio269579_track_types,
        R.array.Audio269579_track_files);
      if (playlistExpandable) {

        this.needRefreshAction = true;
        //
        // THE MENU MAY NOT EXIST YET, SO ASSUME THE WORST
        // AND START THE PROGRESS ANIMATION.
        // IF THE METADATA ISN'T EXPIRED, IT'LL CUT OFF QUICKLY
        startPlaylistLoad(this.showingTrackInfo || hasChecker ? 0L : 86400000L);
      }
      else {

        // CREATE THE SIMPLE PLAYLIST
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.id = "Audio269579/playlist_12";
        builder = builder.addTracks(this,
          R.array.Audio269579_track_files,
          R.array.Audio269579_track_titles,
          R.array.Audio269579_track_descriptions,
          R.array.Audio269579_track_types);
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        // The simple list is built synchronously, so refreshList can attach the adapter at once;
        // auto-play still waits for the service connection.
        this.playlist = builder.build();

        refreshList();
      }
    }
    else {

      // A restored bundle already holds both flags, so they are recomputed only on a fresh start.
      if (savedInstanceState == null) {

        // THE PLAYLIST BECOMES EXPANDABLE ONLY ONCE, AND REMAINS SUCH THROUGHOUT THE ACTIVITY LIFE CYCLE
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio269579_track_types,
          R.array.Audio269579_track_files);
      }
      if (Audio269579_PlaylistManager.isExpanding(this)) {

        // THE MENU MAY NOT EXIST YET, SO ASSUME THE WORST
        // AND START THE PROGRESS ANIMATION.
        showRefreshAction();
      }
    }

    // MAKE SURE PRESSING THE VOLUME KEYS CHANGE THE APP'S VOLUME
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // LOAD THE BANNER AD
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // REMEMBER THE DISPLAY'S ROTATION SO onPause() CAN TELL A ROTATION FROM LEAVING
    Display displayInfo = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (displayInfo != null) {

      this.initialRotation = displayInfo.getRotation();
    }
  }

  /**
   * Builds dialog 2, the track info dialog, from a view kept in trackInfoView, and dialog 3, an
   * indeterminate progress dialog shown while metadata is fetched. OK and cancel on dialog 2 clear
   * showingTrackInfo, so the dialog is not shown again after a rotation. Cancelling dialog 3
   * cancels the running task and discards the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // BUILD THE TRACK INFO DIALOG
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface i, int id) {

              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface i) {

              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:

        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;       
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface i) {

            // Only a running task is cancelled and cleared. With no task, the cancel just
            // dismisses the dialog and keeps it for reuse.
            if (trackInfoTask != null) {

              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackItem = null;

              removeDialog(3);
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

  /**
   * Inflates the menu and then removes share unless showShareAction is set. It keeps the refresh
   * item only for expandable lists, and replays any refresh animation that was requested before
   * the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    if (this.showShareAction) {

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

    if (this.needRefreshAction) {

      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {

        showRefreshAction();
      }
    }
    else {

      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Reloads the banner into the same container once the base class signals a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops playback unless the activity is being recreated, cancels any metadata task and drops the
   * service reference. Unbinding is handled in onStop, which runs before this.
   */
  @Override
  public void onDestroy() {

    // STOP PLAYING WHEN WE LEAVE THIS PAGE,
    // IF WE'RE NOT RETAINING FOR A COMING DEVICE ROTATION
    if ((this.audioService != null) && (!retainingInstance) && this.audioService.isPlaying()) {
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
   * Share uses the service's now-playing text when the service is active, adding the URI of a
   * remote item; otherwise it uses the list's current item, and failing both, the theme name.
   * Refresh saves the scroll row and starts an expand pass. The repeat items apply the mode
   * without a toast and need a list; unhandled ids go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:

        String message = "";
        if ((audioService != null) && audioService.isActive()) {

          String title = audioService.getNowPlayingText();
          // The no_track text means nothing is playing, so it is not shared.
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {

            message = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if ((item1 != null) && item1.isRemote()) {

            if (message.length() > 0) {

              message += " ";
            }
            message += item1.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {

          message = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (message.length() == 0) {

          String theme = ThemeHelper.getThemeName(this, this.accentColor);
          message = getString(R.string.listening_to, theme);
        }

        // SHARE THE PLAYER'S CURRENT TRACK TITLE OR THEME NAME
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        // WE HANDLED THIS EVENT
        handled = true;
        break;

      case R.id.refresh:

        // SHOW THE REFRESH ANIMATION
        saveScrollPosition();
        expandPlaylist();

        // PUSH TO ANALYTICS
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio269579");
        handled = true;
        break;

      case R.id.shuffle_mode_off: {

        // THE SHUFFLE MODE IS NOT CHANGED HERE
        ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.shuffle_mode_on: {

        // THE SHUFFLE MODE IS NOT CHANGED HERE
        ShuffleMode newMode = ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.repeat_mode_off:

        if (this.playlist != null) {

          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:

        if (this.playlist != null) {

          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:

        if (this.playlist != null) {

          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:

        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        handled = true;
        break;

      // Answers with the no-current-track toast.
      case R.id.goto_current_track:

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stops playback when pausing with the rotation unchanged, which treats that pause as leaving
   * the screen, while a rotation keeps the audio going. It also saves the scroll row and clears
   * retainingInstance for the next cycle.
   */
  @Override
  public void onPause() {

    super.onPause();

    // STOP PLAYBACK UNLESS THE ACTIVITY IS PAUSING FOR A ROTATION
    if (this.audioService != null) {

      if (audioService.isPlaying()) {

        Display displayInfo = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (displayInfo != null) {

          int currentRotation = displayInfo.getRotation();
          // Example: created at ROTATION_0 and paused at ROTATION_0 sends stop; paused mid-turn at
          // ROTATION_90 leaves playback running.
          if (this.initialRotation == currentRotation) {

            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
        }
      }
    }

    saveScrollPosition();

    this.retainingInstance = false;
  }

  /**
   * Runs before each dialog show. For dialog 2 it copies the stored fields into the views and
   * restores the description scroll. For dialog 3 it starts the metadata lookup for
   * pendingTrackItem: a stream-info query for a live stream with a new URI, otherwise a tag read
   * from a packaged asset or a remote stream. Without an item it closes the progress dialog with a
   * toast.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    if (id == 2) {

      if (this.showingTrackInfo && (this.trackInfoView != null)) {

        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

        // TITLE
        if (textView != null) {
          // An empty title shows the track_has_no_title text instead of a blank line.
          textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
        }

        // ARTIST
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        // Every metadata row follows this pattern: the heading, line and text views are shown
        // together when the field is non-empty and set to GONE together otherwise, so an empty
        // field leaves no gap in the dialog.
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {

          if (heading != null) {

            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {

            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {

            textView.setText(this.trackArtist);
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

        // ALBUM
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {

          if (heading != null) {

            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {

            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {

            textView.setText(this.trackAlbum);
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

        // YEAR
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((this.trackYear != null) && (this.trackYear.length() > 0)) {

          if (heading != null) {

            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {

            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {

            textView.setText(this.trackYear);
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

        // SHOUTCAST DATA
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {

          if (heading != null) {

            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {

            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {

            textView.setText(this.trackShoutcast);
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

        // DESCRIPTION
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {

          if (heading != null) {

            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {

            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {

            textView.setText(this.trackDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

              // The scroll is posted because the ScrollView has no content height until layout,
              // and a scrollTo before then is clamped to 0.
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
    }
    else if (id == 3) {

      final AudioItem selectedItem = this.pendingTrackItem;
      if (selectedItem != null) {

        if (selectedItem.type.isLiveStream()) {

          // A URI equal to lastHtml skips the query and shows the dialog with
          // DownloadResult.empty().
          if (isNewHtml(selectedItem.uri)) {

            // REMEMBER WHAT WE'RE DOING WHEN THE SCREEN ROTATES
            this.pendingTrackItem = selectedItem;

            // Audio269579TrackDownloadListener receives the StreamInfoTask result for this item.
            Downloader.DownloadListener callbacks = new Audio269579TrackDownloadListener(this, selectedItem);

            // RUN THE TASK TO GET THE INTERNET RADIO INFO FOR THE CURRENT TRACK
            StreamInfoTask streamInfo = new StreamInfoTask(callbacks);
            this.trackInfoTask = streamInfo;
            streamInfo.execute(new String[]{selectedItem.uri});
          }
          else {

            // NO NEW DATA TO SHOW
            this.showTrackInfo(selectedItem, DownloadResult.empty());
          }
        }
        else {

          this.pendingTrackItem = selectedItem;

          // Both outcomes clear the task and the pending item before posting UI work, so a
          // rotation after the result does not restart the lookup.
          TrackInfoCallback trackCallbacks = new TrackInfoCallback() {

            @Override
            public void onTrackInfo(TrackInfo info) {

              // A null info means the tags could not be read.
              if (info == null) {
                onNoResult(selectedItem);
              } else {
                onResult(selectedItem, info.title, info.album, info.artist, info.year, info.comment);
              }
            }

            private void onNoResult(final AudioItem item) {

              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {

                // BECAUSE THIS CALLBACK RUNS ON A BACKGROUND THREAD, 
                // MAKE SURE OUR TOAST IS SERIALIZED ON THE UI THREAD
                handler.post(new Runnable() {

                  @Override
                  public void run()  {

                    Toast.makeText(getBaseContext(),
                      getString(R.string.unable_to_read_file_metadata, item.title),
                      Toast.LENGTH_LONG).show();
                    removeDialog(3);
                  }
                });
              }
            }

            private void onResult(final AudioItem item, final String title, final String album, final String artist,
                                 final String year, final String description) {

              // ON-DEMAND/LOCAL TRACK
              trackTitle = title;
              trackAlbum = album;
              trackArtist = artist;
              trackYear = year;
              trackDescription = description;

              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {

                // BECAUSE THIS CALLBACK RUNS ON A BACKGROUND THREAD, 
                // MAKE SURE OUR DIALOG IS SERIALIZED ON THE UI THREAD
                handler.post(new Runnable() {

                  @Override
                  public void run() {

                    showingTrackInfo = true;

                    trackShoutcast = "";
                    trackInfoScrollY = 0;

                    showDialog(2);
                    removeDialog(3);

                    setStatusText(item.uri);
                  }
                });
              }
            }
          };

          // FILE ASSET OR LOCAL TRACK
          if (selectedItem.isAsset()) {

            // Asset tracks are read through a file descriptor on the packaged asset, with the
            // list's folder prefixed when it has one. Example: folder "f" and URI "x.ogg" open
            // "f/x.ogg".
            AssetTrackInfoTask local = new AssetTrackInfoTask(trackCallbacks);
            this.trackInfoTask = local;
            try {

              String assetName = selectedItem.uri;
              String folderName = (this.playlist != null) ? this.playlist.folder : null;
              if ((folderName != null) && (!"".equals(folderName))) {
                assetName = folderName + "/" + assetName;
              }
              // openFd throws an IOException when the asset is missing or stored compressed in the
              // package; the catch below turns that into a toast and closes the progress dialog.
              local.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
            } catch (final IOException e) {

              e.printStackTrace();

              this.trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {

                // MAKE SURE OUR TOAST IS SERIALIZED ON THE UI THREAD
                handler.post(new Runnable() {

                  @Override
                  public void run()  {

                    String message = getString(R.string.unable_to_read_file_metadata, selectedItem.title);
                    // The cause's message is appended when there is one, and the exception's own
                    // message otherwise.
                    Throwable cause = e.getCause();
                    if (cause != null) {

                      message += " " + cause.getLocalizedMessage();
                    }
                    else {

                      message += " " + e.getLocalizedMessage();
                    }
                    Toast.makeText(getBaseContext(),
                      message,
                      Toast.LENGTH_LONG).show();
                    removeDialog(3);
                  }
                });
              }
            }
          }
          // REMOTE STREAM TRACK
          else {

            StreamTrackInfoTask stream = new StreamTrackInfoTask(trackCallbacks);
            trackInfoTask = stream;
            stream.execute(new String[]{selectedItem.uri});
          }
        }
      }
      else {

        // No item to look up: the toast explains this and the progress dialog is discarded.
        if (handler != null) {

          // NO TRACK TO GET INFO FOR
          handler.post(new Runnable() {

            @Override
            public void run()  {

              Toast.makeText(getBaseContext(),
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the repeat submenu entry that matches getRepeatMode before each menu display, so the
   * menu reflects a mode changed by the indicator button or loaded from preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // UPDATE THE REPEAT MENU TO SHOW THE CURRENT REPEAT MODE
    MenuItem mode = menu.findItem(R.id.repeat_mode);
    if (mode != null) {

      SubMenu subMenu = mode.getSubMenu();
      if (subMenu != null) {

        RepeatMode repeatMode = getRepeatMode();
        int selection = R.id.repeat_mode_off;
        switch(repeatMode) {

          case OFF:
            selection = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            selection = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            selection = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = subMenu.findItem(selection);
        if (repeatItem != null) {

          repeatItem.setChecked(true);
        }
      }
    }

    // MENU IS NOW READY
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Answer to the storage request from setSoundWithPermission. Request codes 1, 2 and 3 become
   * setSound types 1, 2 and 4 when granted, using the saved row index. The pending state is
   * cleared afterwards on every path, including denial and unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {

      case 1:

        // REQUESTING PERMISSION TO SAVE A FILE, DID THE USER AGREE?
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // WE GOT PERMISSION, SO DO WE STILL HAVE A VALID PENDING TASK?
          setSound(this.pendingTrackIndex, 1);
        }
        // ELSE, DO NOTHING.
        // IF WE HAD A PENDING TASK, IT'S BEEN CANCELLED
        break;

      case 2:

        // REQUESTING PERMISSION TO SAVE A FILE, DID THE USER AGREE?
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // WE GOT PERMISSION, SO DO WE STILL HAVE A VALID PENDING TASK?
          setSound(this.pendingTrackIndex, 2);
        }
        // ELSE, DO NOTHING.
        // IF WE HAD A PENDING TASK, IT'S BEEN CANCELLED
        break;

      case 3:

        // REQUESTING PERMISSION TO SAVE A FILE, DID THE USER AGREE?
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // WE GOT PERMISSION, SO DO WE STILL HAVE A VALID PENDING TASK?
          setSound(this.pendingTrackIndex, 4);
        }
        // ELSE, DO NOTHING.
        // IF WE HAD A PENDING TASK, IT'S BEEN CANCELLED
        break;

      default:

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return to a stopped activity with an expandable list, the manager's last status decides
   * what happens: EXPANDED starts a new expand pass and SAVED starts a load with a one-day max
   * age, while any other status does nothing. The ad is refreshed in the same case.
   */
  @Override
  protected void onRestart() {

    super.onRestart();

    // REFRESH OR RELOAD AN EXPANDABLE PLAYLIST DEPENDING ON ITS LAST STATUS
    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio269579_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {

        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {

        startPlaylistLoad(86400000L);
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

    // REMEMBER THAT WE'RE BEING RECREATED SO PLAYBACK ISN'T STOPPED
    this.retainingInstance = true;
    // On a configuration change this runs between onStop and onDestroy, so the flag is set by the
    // time onDestroy checks it.
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate reads back: the pending lookup item, the dialog fields and scroll, the
   * refresh-animation flags, expandability and the status text. The keys must match those read in
   * onCreate exactly.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    super.onSaveInstanceState(savedInstanceState);

    // SAVE THE CURRENT TRACK BEING TESTED FOR METADATA SO WE CAN RESTORE THE STATUS
    // WHEN THE SCREEN ROTATES
    if (this.pendingTrackItem != null) {

      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    // SAVE THE CURRENT HTML RESULT SO WE CAN RESTORE IT ON DEVICE ROTATION
    savedInstanceState.putString("LastBad7Html", this.lastHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // SAVE THE SCROLL POSITION IN CASE THE SCREEN GETS ROTATED
    if (this.showingTrackInfo && (this.trackInfoView != null)) {

      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {

        // The offset is read from the live view only while the dialog shows; otherwise nothing is
        // stored here and onCreate falls back to 0.
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

    // IF WE'RE IN THE PROCESS OF TRYING TO EXPAND THE PLAYLIST, SAVE THAT STATE TO RESTORE THE PROGRESSBAR
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    savedInstanceState.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds to SoundboardService unless a bind is already live or pending,
   * and registers the audio, ringtone and playlist receivers. onStop undoes each step, so these
   * run once per start.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // BIND TO THE SOUNDBOARD SERVICE
    if ((!serviceBound) && (!serviceBindRequested)) {

      serviceBindRequested = true;
      // playerConnection reads an AudioService out of the binder this bind returns.
      Intent audioService = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
      audioService.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
      bindService(audioService, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // SUBSCRIBE TO AUDIO SERVICE BROADCASTS
    if (this.audioServiceReceiver == null) {

      IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
      filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");

      // CATEGORY_DEFAULT IS REQUIRED WHEN USING IMPLICIT INTENTS!
      filter.addCategory(Intent.CATEGORY_DEFAULT);       

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {

        this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {

      IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");

      // CATEGORY_DEFAULT IS REQUIRED WHEN USING IMPLICIT INTENTS!
      filter.addCategory(Intent.CATEGORY_DEFAULT);       

      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {

        this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // SUBSCRIBE TO PLAYLIST MANAGER BROADCASTS
    if (this.playlistReceiver == null) {

      IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.ERROR");

      // CATEGORY_DEFAULT IS REQUIRED WHEN USING IMPLICIT INTENTS!
      filter.addCategory(Intent.CATEGORY_DEFAULT);       

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {

        this.broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync and unbinds the player, clearing both bind flags so onStart binds again. It also
   * unregisters the three receivers and drops cached views. Stopping playback is left to onPause,
   * onUserLeaveHint and onDestroy.
   */
  @Override
  public void onStop() {

    super.onStop();

    // COMMIT THE CURRENT PLAYLIST BACK TO DISK
    if (this.playlistExpandable && (!Audio269579_PlaylistManager.isSavingOrExpanding(this))) {

      savePlaylist();
    }

    if (this.cacheTask != null) {

      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // UNBIND FROM THE AUDIO SERVICE
    if (this.serviceBound) {

      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // UNSUBSCRIBE FROM AUDIO SERVICE BROADCASTS
    if (this.audioServiceReceiver != null) {

      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {

      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    // UNSUBSCRIBE FROM PLAYLIST MANAGER BROADCASTS
    if (this.playlistReceiver != null) {

      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;

    // SHUT OFF THE REFRESH ANIMATION
    hideRefreshAction();

  }

  /**
   * A colour of -1 keeps the previous value.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int mutedColor) {
    if (color != -1) {

      this.toolbarColor = color;
    }
  }

  /**
   * The system calls this when the user moves the task away, for example with Home, just before
   * onPause.
   */
  @Override
  protected void onUserLeaveHint() {
    // STOP PLAYING IF THE USER RETURNS TO THE HOME SCREEN OR OTHER APP
    if ((this.audioService != null) && (!retainingInstance) && this.audioService.isPlaying()) {
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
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
   * Reacts to the playlist manager. A loaded or expanded list replaces the screen's list, keeping
   * the user's repeat and shuffle modes; it is matched to the service's playback by
   * setPlaylistFromService and redrawn, and the redraw also runs any pending auto-play. A failed
   * load starts an expand pass, and an expand error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if ("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // HAND THE NEW LIST TO THE SERVICE IF IT HAS NO LIST OR THE SAME LIST
        boolean updateService = false;
        // updateService is decided against the old list, before playlist is replaced, so a service
        // that held this screen's old list moves on to the new one.
        if (audioService != null) {

          Playlist localPlaylist = audioService.getPlaylist();
          if ((localPlaylist == null) || localPlaylist.isSamePlaylist(playlist)) {

            updateService = true;
          }
        }
        // KEEP THE USER'S CURRENT REPEAT AND SHUFFLE MODE SETTINGS
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Audio269579_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {

          // THIS IS OUR NEW LIST
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromService(playlist);

          // NOTIFY THE LIST ADAPTER OF THE CHANGE -- THIS WILL KICK OFF ANY PENDING AUTO-PLAY!
          refreshList();

          // SAVE THE LIST BACK
          savePlaylist();

          // A loaded list is saved back just above; an expanded one is not, because expandPlaylist
          // already sets SAVE_AFTER_EXPANDING.
          if (updateService) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // EXPAND THE PLAYLIST IF NEEDED
        expandPlaylist();
      }
      else if ("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // HAND THE NEW LIST TO THE SERVICE IF IT HAS NO LIST OR THE SAME LIST
        boolean updateService = false;
        if (audioService != null) {

          Playlist localPlaylist = audioService.getPlaylist();
          if ((localPlaylist == null) || localPlaylist.isSamePlaylist(playlist)) {

            updateService = true;
          }
        }
        // KEEP THE USER'S CURRENT REPEAT AND SHUFFLE MODE SETTINGS
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Audio269579_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {

          // THIS IS OUR NEW LIST
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromService(playlist);

          // NOTIFY THE LIST ADAPTER OF THE CHANGE -- THIS WILL KICK OFF ANY PENDING AUTO-PLAY!
          refreshList();

          if (updateService) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshAction();
      }
      else if ("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // THE PLAYLIST HAS BEEN SAVED
      }
      else if ("com.dranenix.voicesofmlbb.Audio269579.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
        if (statusName != null) {

          // valueOf throws on a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status) {

            case ERROR_EXPANDING:
              // CAN'T EXPAND LIST - TURN OFF THE ANIMATION
              hideRefreshAction();
              break;

            default:

              // IGNORE THIS STATE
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
   * Applies audio service broadcasts only while the service plays this screen's list. State
   * changes redraw the rows. Position changes set the seek bar's maximum from the service's
   * duration, and set the progress and time text from the SEEK_POSITION extra. Errors go to the
   * status line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // IF THIS PLAYLIST IS DIFFERENT FROM THE ONE THE AUDIO SERVICE IS PLAYING,
      // IGNORE THIS EVENT
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {

        // UPDATE THE STATE
        intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
        intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

        // NOTIFY THE LIST THAT THE STATE HAS CHANGED
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

        // UPDATE THE PROGRESS POSITION
        if (seekBar != null) {

          int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

          if (audioService != null) {
          	// The maximum is refreshed on every position update, so a track change with a new
          	// duration is picked up without a separate event.
          	seekBar.setMax(audioService.getDuration());
          }
          seekBar.setProgress(position);

          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        // NOTHING TO UPDATE HERE
      } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {

        // NOTHING TO UPDATE HERE
      } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {

        String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
        if (error != null) {

          setStatusText(error);
        }
      }
    }
  }

  /**
   * Background pass that brings each row's cache entry in line with the disk and the player. A
   * downloaded entry whose file is gone is unmarked, and an entry in DOWNLOADED state is confirmed
   * or reset to NONE. With a bound player, stale PLAYING or STREAMING marks become STOPPED, the
   * current row gets PLAYING, STREAMING or PAUSED, and queued entries download when autodownload
   * is on. onPostExecute redraws the rows if anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] params) {
      // SYNCHRONIZE THE CACHE STATES WITH THE FILES ON DISK AND THE PLAYER STATE
      Playlist playlist = activity.playlist;
      if (playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        return false;
      }
      boolean refresh = false;
      // A file counts as present only when caching is enabled in preferences; with caching off,
      // this pass treats each downloaded entry as missing.
      boolean keepCacheOnExit = CachePreferences.isCacheEnabled();
      boolean autodownload = CachePreferences.isAutoDownloadEnabled();
      if (activity.audioService != null) {
        boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // current is the empty item when the service plays a different list.
        AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
        String uri;
        boolean samePosition;
        int count = activity.playlist.size();
        // The loop checks isCancelled on each row, so the cancel in onStop ends the pass between
        // rows.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem selected = activity.playlist.getItem(i);
          if (selected != null) {
            uri = selected.uri;
            samePosition = selected.isSameAs(current);
            if (activity.cacheService.isInCache(uri)) {
              CacheItem cached = activity.cacheService.getCacheItem(uri);
              CacheItem.CacheState state = cached.state;
              if (cached.downloaded) {
                boolean fileExists = false;
                if (keepCacheOnExit && activity.cacheService != null) {
                  if (cached.fileName != null && cached.fileName.length() > 0) {
                    if ((new File(activity.cacheService.getLocalPath(cached.fileName))).exists()) {
                      fileExists = true;
                    }
                  }
                }
                if (!fileExists) {
                  activity.cacheService.markDownloaded(uri, false);
                  refresh = true;
                }
              }
              else if (state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = false;
                if (keepCacheOnExit && activity.cacheService != null) {
                  if (cached.fileName != null && cached.fileName.length() > 0) {
                    if ((new File(activity.cacheService.getLocalPath(cached.fileName))).exists()) {
                      fileExists = true;
                    }
                  }
                }
                if (fileExists) {
                  activity.cacheService.markDownloaded(uri, true);
                }
                else {
                  activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                }
                refresh = true;
              }

              CacheItem.CacheState cacheState = cached.state;
              // Unless autodownload is on and the entry is QUEUED, a PLAYING or STREAMING mark on
              // any row other than the service's current one becomes STOPPED. A QUEUED entry with
              // autodownload on is downloaded instead, provided the item can be cached and is not
              // a live stream.
              if (!autodownload || cacheState != CacheItem.CacheState.QUEUED) {
                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!sameList || !samePosition) {
                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              else if (selected.isCacheable() && !selected.type.isLiveStream()) {
                activity.cacheService.download(selected.uri);
              }
            }
            // uri holds this row's URI whether or not the row is in the cache, so the current row
            // is marked even without an earlier cache entry.
            if (sameList && samePosition) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                }
                refresh = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                refresh = true;
              }
            }
          }
        }
      }
      else {
        int count = activity.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem selected = activity.playlist.getItem(i);
          if (selected != null) {
            String uri = selected.uri;
            if (activity.cacheService.isInCache(uri)) {
              CacheItem cached = activity.cacheService.getCacheItem(uri);
              if (cached.downloaded) {
                boolean fileExists = false;
                if (keepCacheOnExit && activity.cacheService != null) {
                  if (cached.fileName != null && cached.fileName.length() > 0) {
                    if ((new File(activity.cacheService.getLocalPath(cached.fileName))).exists()) {
                      fileExists = true;
                    }
                  }
                }
                if (!fileExists) {
                  activity.cacheService.markDownloaded(uri, false);
                  refresh = true;
                }
              }
              else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = false;
                if (keepCacheOnExit && activity.cacheService != null) {
                  if (cached.fileName != null && cached.fileName.length() > 0) {
                    if ((new File(activity.cacheService.getLocalPath(cached.fileName))).exists()) {
                      fileExists = true;
                    }
                  }
                }
                if (fileExists) {
                  activity.cacheService.markDownloaded(uri, true);
                }
                else {
                  activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                }
                refresh = true;
              }
            }
          }
        }
      }
      return refresh;
    }

    @Override
    protected final void onPostExecute(Object data) {
      Boolean refresh = (Boolean) data;
      // A cancelled task or a missing list view skips the redraw.
      if (!isCancelled() && refresh && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    Audio269579 activity;
  }

  /**
   * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
   */
  void removeVisibleDialogs() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * Drops the built track-info dialog, so the next showDialog builds its views from the current
   * fields.
   */
  void showTrackDetailsWhenPrepared() {
    removeDialog(2);
  }

  /**
   * Makes the track-info dialog open at its top.
   */
  void showArtInfo() {
    trackInfoScrollY = 0;
  }
}
