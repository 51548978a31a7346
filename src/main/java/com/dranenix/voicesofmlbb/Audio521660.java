/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService, sets a track as ringtone, notification or alarm sound, shares it, manages its
 * cached download and shows its track info. The playlist is built directly from resource arrays,
 * or it is loaded, expanded and saved by Audio521660_PlaylistManager through service intents whose
 * answers come back as local broadcasts. The player service is bound in onStart and released in
 * onStop, and the receivers are registered and unregistered in the same pair of methods. Fields
 * such as playlist, audioService and audioCacheService are shared by the lifecycle methods, the
 * receivers, the dialogs and the background tasks. Saving a sound runs in a fixed order: the
 * write-settings grant, then the storage permission, then SetRingtoneService. Track info uses
 * progress dialog 3 while a lookup runs and info dialog 2 to show the result.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter. refreshList passes this activity to the adapter three times, once for each
 * role.
 */
public class Audio521660
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set in onCreate. The receivers, CacheSyncTask and the menu handlers redraw the rows through
   * its adapter, which refreshList creates on first use.
   */
  protected RecyclerView recyclerView;

  /**
   * Set when cacheConnection connects. While it is null, the download and delete menu actions
   * start AudioCacheService with an explicit intent instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private PlaylistHolder cacheHolder;
  /**
   * The list shown on screen. When the service holds the same playlist, playerConnection replaces
   * this with the service's instance, so the screen and the player then share one object and one
   * current index.
   */
  private Playlist playlist;
  /**
   * A value of -1 means not read yet; onCreate fills it from ThemeHelper. Share texts use it to
   * name the theme when no track text is available.
   */
  int themeIndex = -1;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable passes it the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

  // Brings the cache states of the playlist items in line with the cached files and the player state
  final class CacheSyncTask extends AsyncTask {
    Audio521660 activity;

    /**
     * Compares each cached playlist entry with the files on disk and the player's state, fixes
     * stale states through the cache service, and returns a Boolean telling onPostExecute whether
     * the list needs a redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean keepCache;
      boolean downloadQueued;
      int count;
      int index;

      // Set to true by every state change below, so a run that changes nothing skips the adapter
      // refresh.
      boolean refresh = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Both preferences are read once per run, so a change made while the loop is running takes
        // effect on the next sync.
        keepCache = CachePreferences.isCacheEnabled();
        downloadQueued = CachePreferences.isAutoDownloadEnabled();
        // With a player bound, the loop also reconciles playing states. Without one, only the
        // downloaded flags are checked, in the else branch further down.
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (samePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            // AudioItem.empty() stands for "nothing current", so isSameAs below is false for every
            // item of a playlist the service is not playing.
            currentItem = AudioItem.empty();
          }
          count = activity.playlist.size();
          index = 0;
          // The isCancelled check lets the cancel(true) issued by onStop end a long loop between
          // two items.
          for (; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String url = audioItem.uri;
              // Always false when the service plays another list, because currentItem is then
              // AudioItem.empty().
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isInCache(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // First case: the entry says its download finished. If caching is off, the file
                // name is missing or empty, or the file is gone from disk, the flag is cleared so
                // the row stops showing the item as downloaded.
                if (cacheItem.downloaded) {
                  boolean filePresent;
                  // The file counts as present only while keepCache is true. With caching
                  // disabled, every downloaded entry is reset by this check.
                  if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
                      .length() > 0 && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)))
                      .exists()) {
                    filePresent = true;
                  }
                  else {
                    filePresent = false;
                  }
                  if (!filePresent) {
                    activity.audioCacheService.markDownloaded(url, false);
                    refresh = true;
                  }
                }
                else {
                  // Second case: the state is DOWNLOADED but the flag is not set. A file on disk
                  // sets the flag; otherwise the state falls back to NONE. Either way the row is
                  // redrawn.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean filePresent;
                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
                        .length() > 0 && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)))
                        .exists()) {
                      filePresent = true;
                    }
                    else {
                      filePresent = false;
                    }
                    if (filePresent) {
                      activity.audioCacheService.markDownloaded(url, true);
                    }
                    else {
                      CacheItem.CacheState noneState = CacheItem.CacheState.NONE;
                      activity.audioCacheService.setCacheStatus(url, noneState);
                    }
                    refresh = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED entry starts downloading only when auto-download is on and the item is
                // cacheable and not a live stream; otherwise it stays queued.
                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist || !isCurrent) {
                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              // Runs whether or not the item is in the cache. The current item takes STREAMING or
              // PLAYING while the player plays and PAUSED while it is paused. A stopped player
              // leaves the state set above.
              if (samePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  AudioCacheService playingCacheService = activity.audioCacheService;
                  CacheItem.CacheState playingState;
                  if (activity.audioService.isStreaming()) {
                    playingState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    playingState = CacheItem.CacheState.PLAYING;
                  }
                  playingCacheService.setCacheStatus(url, playingState);
                  refresh = true;
                }
                else if (activity.audioService.isPaused()) {
                  AudioCacheService pausedCacheService = activity.audioCacheService;
                  CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                  pausedCacheService.setCacheStatus(url, pausedState);
                  refresh = true;
                }
              }
            }
          }

        } else {
          // No player is bound, so only the downloaded flag and the DOWNLOADED state are
          // reconciled, using the same two cases as the branch above.
          int itemCount = activity.playlist.size();
          int itemIndex = 0;
          for (; itemIndex < itemCount && !isCancelled(); itemIndex++) {
            AudioItem audioItem = activity.playlist.getItem(itemIndex);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.isInCache(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  boolean filePresent;
                  if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
                      .length() > 0 && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)))
                      .exists()) {
                    filePresent = true;
                  }
                  else {
                    filePresent = false;
                  }
                  if (!filePresent) {
                    activity.audioCacheService.markDownloaded(url, false);
                    refresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean filePresent;
                  if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
                      .length() > 0 && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)))
                      .exists()) {
                    filePresent = true;
                  }
                  else {
                    filePresent = false;
                  }
                  if (filePresent) {
                    activity.audioCacheService.markDownloaded(url, true);
                  }
                  else {
                    CacheItem.CacheState noneState = CacheItem.CacheState.NONE;
                    activity.audioCacheService.setCacheStatus(url, noneState);
                  }
                  refresh = true;
                }
              }
            }
          }
        }
      } else
      if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // Boxed, because AsyncTask hands the result to onPostExecute on the UI thread as an Object.
      return new Boolean(refresh);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread. A cancelled task leaves the list alone; otherwise a run that changed
     * a state redraws every row through notifyDataSetChanged.
     */
    @Override
    protected final void onPostExecute(Object obj) {
      boolean refresh = ((Boolean)obj).booleanValue();
      if (isCancelled())
        return;
      if (refresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  private CacheSyncTask cacheTask = null;

  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads the scroll offset of its scroll view.
   */
  private View trackInfoView = null;
  /**
   * True while dialog 2 is open. Its OK and cancel handlers clear it, and it survives recreation
   * through the instance state.
   */
  boolean showingTrackInfo = false;
  /**
   * Vertical offset of the info dialog's scroll view. It is saved on recreation, reset to 0 for
   * each new item, and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY = 0;
  /**
   * The five trackInfo texts feed dialog 2. showTrackInfo fills them, and onPrepareDialog hides
   * each section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity knows a
   * lookup was under way and loads the playlist with a zero maximum age.
   */
  AudioItem trackInfoItem = null;

  /**
   * The running lookup. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
   * and cleared when a result is shown.
   */
  TrackInfoTask trackInfoTask = null;

  /**
   * Address of the last live stream whose info request failed with 404, 400 or 403. Marked
   * volatile so a write from any thread is seen by later reads on the UI thread.
   */
  volatile String lastBadHtml = null;

  /**
   * Created while the activity is built on the main thread, so every runnable posted to it runs on
   * the UI thread, where dialogs and toasts may be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Returns true only for a non-null address that differs from lastBadHtml. Example: with
   * lastBadHtml "x", the address "x" gives false, "y" gives true, and null gives false.
   * onPrepareDialog uses it to skip the network lookup for a stream already known to fail.
   */
  private boolean isUnseenHtml(String s) {
    boolean unseen = false;
    if (s != null) {
      boolean differs;
      if (!s.equals(lastBadHtml)) {
        differs = true;
      } else {
        differs = false;
      }
      unseen = differs;
    }
    return unseen;
  }

  /**
   * Receives a lookup result. It clears the task and the item at once, then posts all view work to
   * the UI thread, so a task callback can call it. The progress dialog 3 is removed before info
   * dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      Handler postHandler = handler;
      Runnable runnable = new Runnable() {
        @Override
        public final void run() {
          Audio521660.this.removeDialog(3);
          String shoutcastText;
          // empty() is compared by identity, so a null result and the shared empty result both show
          // the plain title with no server section.
          if (downloadResult == null || downloadResult == DownloadResult.empty()) {
            Audio521660.this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
          } else {
            // The sections are joined with the platform line separator.
            String lineSeparator = System.getProperty("line.separator");
            // A song title reported by the server goes under the item title after a blank line.
            // Example: item "Radio" and song "Track" give "Radio", an empty line, then "Track".
            if (downloadResult.getSongTitle().length() > 0) {
              String title = audioItem.title;
              Audio521660.this.trackInfoTitle = title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
            } else {
              Audio521660.this.trackInfoTitle = audioItem.title;
            }
            int statusResId;
            // Any non-zero status is shown as online; zero is shown as offline.
            if (downloadResult.status != 0) {
              statusResId = R.string.metadata_status_online;
            } else {
              statusResId = R.string.metadata_status_offline;
            }
            String statusText = Audio521660.this.getString(statusResId);
            int currentListeners = downloadResult.currentListeners;
            int uniqueListeners = downloadResult.uniqueListeners;
            // The current-listeners string takes two arguments: current listeners first, then
            // unique listeners.
            String currentListenersText = Audio521660.this.getString(R.string.metadata_current_listeners,
                Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners));
            int peakListeners = downloadResult.peakListeners;
            String peakListenersText = Audio521660.this.getString(R.string.metadata_peak_listeners,
                Integer.valueOf(peakListeners));
            int maxListeners = downloadResult.maxListeners;
            String maxListenersText = Audio521660.this.getString(R.string.metadata_max_listeners,
                Integer.valueOf(maxListeners));
            int bitrate = downloadResult.bitrate;
            String bitrateText = Audio521660.this.getString(R.string.metadata_bitrate, Integer.valueOf(bitrate));
            // Builds five lines: status, current and unique listeners, peak, maximum and bitrate.
            // Only the last line has no trailing separator.
            StringBuilder builder = new StringBuilder();
            builder.append(statusText).append(lineSeparator);
            builder.append(currentListenersText).append(lineSeparator);
            builder.append(peakListenersText).append(lineSeparator);
            builder.append(maxListenersText).append(lineSeparator);
            shoutcastText = builder.append(bitrateText).toString();
          }
          Audio521660.this.trackInfoShoutcast = shoutcastText;
          // Artist, album and year are emptied, so those three sections stay hidden in dialog 2
          // for every result shown this way.
          Audio521660.this.trackInfoArtist = "";
          Audio521660.this.trackInfoAlbum = "";
          Audio521660.this.trackInfoYear = "";
          Audio521660.this.trackInfoDescription = audioItem.description;
          // Each new result opens the dialog at its top rather than at the previous item's offset.
          Audio521660.this.trackInfoScrollY = 0;
          Audio521660.this.showingTrackInfo = true;
          Audio521660.this.showDialog(2);
          Audio521660.this.isUnseenHtml(audioItem.uri);
        }
      };
      postHandler.post(runnable);
    }
  }

  /**
   * The context-menu action (1 ringtone, 2 notification, 3 alarm) and the row position waiting for
   * a permission. A value of -1 in either means nothing is pending. The type also serves as the
   * permission request code.
   */
  private int pendingPermissionType = -1;
  private int pendingItemId = -1;

  /**
   * Handles the player's local broadcasts. Every action is ignored unless the service holds the
   * same playlist as this screen, so progress from another list does not move this seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      // A state change redraws every row, so each one shows its new state from the cache service.
      if("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
        intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The views are looked up lazily because onStop clears seekBar. The maximum is reset to the
      // current duration on each update, so the bar keeps the right scale after a track change.
      if("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
          int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
          if (audioService != null) {
              seekBar.setMax(audioService.getDuration());
          }
          seekBar.setProgress(seekPosition);
          if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if(currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
        }
        return;
      }
      if("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      // Of the remaining actions only ERROR reaches the body, and its message, when present,
      // becomes the status line.
      if(!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
          && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }


  private AudioServiceReceiver audioServiceReceiver = null;

  private AudioService audioService;
  /**
   * On connect, the service's playlist is adopted when it is the same list, which keeps its index
   * and state. A service with no playlist, or an empty one, receives this screen's list. A
   * different non-empty list in the service is left as it is.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      // The binder carries a reference read through get(), so audioService can be null; it is
      // checked further down.
      ServiceBinder servicebinder1 = (ServiceBinder) ibinder;
      audioService = (AudioService) servicebinder1.serviceReference.get();
      // Set before the null checks, so onStop unbinds even when the connection yields no usable
      // service.
      serviceBound = true;
      if(playlist == null) {
        return;
      }
      if(audioService == null) {
        return;
      }
      Playlist playlist1 = audioService.getPlaylist();
      if(playlist1 != null && playlist1.size() != 0) {
        if(playlist.isSamePlaylist(playlist1)) {
          playlist = playlist1;
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistadapter3 = (PlaylistAdapter)recyclerView.getAdapter();
          if(playlistadapter3 != null) {
            playlistadapter3.setPlaylist(playlist1);
          }
        }
      } else {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
      }

      // A track requested by the launching intent takes priority over a pending play of track 0.
      // Both requests are cleared once one has been played.
      if(autoPlayTrack >= 0) {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        playPending = false;
      }
      else if(playPending)
      {
        playTrack(0);
        playPending = false;
      }
    }

    // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
    // null.
    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
      serviceBound = false;
    }

  };

  /**
   * On connect, points the cache service at the shared audio_cache.dat and passes it the
   * Audio521660_cache.dat name through mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      ServiceBinder servicebinder = (ServiceBinder) ibinder;
      audioCacheService = (AudioCacheService) servicebinder.serviceReference.get();
      cacheConnected = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio521660_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
      cacheConnected = false;
      cacheHolder = null;
    }

  };
  /**
   * bindService may connect later. serviceBindRequested stops onStart from binding a second time
   * while a connection is pending, and onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * When set, refreshList or a service connection plays track 0 once; either one clears it
   * afterwards.
   */
  private boolean playPending;

  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them. Sharing starts off.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = false;

  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar.
   */
  private boolean showShareAction = false;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause. While it is true,
   * onDestroy and onUserLeaveHint leave playback running, so a configuration change does not stop
   * the sound.
   */
  private boolean retainingInstance;

  /**
   * True when the resource arrays need the playlist manager. The list is then loaded, expanded and
   * saved through it, and a refresh action appears in the menu.
   */
  private boolean playlistExpandable;

  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
   * once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh menu item; without it the item is removed. Saved across recreation.
   */
  private boolean needRefreshAction;

  private boolean blinkVisible = false;

  /**
   * Each run shows or hides the current-time view according to blinkVisible, then flips the flag
   * for the next run. Nothing happens while the view is not found.
   */
  private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if(currentTimeView != null) {
        if(blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Views are cached on first lookup. onStop and playTrack set some of them to null, so the next
   * use finds them again in the current layout.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * The last status line. It is saved in the instance state and shown again in onCreate.
   */
  private String statusText;

  /**
   * Stored from the swatch callback. A value of -1 is ignored, so the last real color stays.
   */
  private int toolbarColor;

  /**
   * Replaced in every onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * True when the bound service holds the same playlist as the screen. It does not check whether
   * playback is actually running.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playingCurrent = false;
    if(audioService!= null && playlist != null) {
      Playlist playlist1 = audioService.getPlaylist();
      if(playlist.isSamePlaylist(playlist1)) {
        playingCurrent = true;
      }
    }
    return playingCurrent;
  }

  /**
   * Below API 23, writing system settings needs no runtime grant, so the method returns true. From
   * API 23, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if(Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  final static int REQUEST_WRITE_SETTINGS = 50;

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * A single toast is reused by setRepeatMode, so quick repeated messages replace each other
   * instead of queueing.
   */
  private Toast toast = null;

  private PlaylistManagerReceiver playlistManagerReceiver = null;

  /**
   * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
   * playlist, keep the user's repeat and shuffle modes, and pass the list to the service when the
   * service has no list or the same one. NOT_LOADED falls back to expanding from the resource
   * arrays.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = false;
      String action = intent.getAction();
      if ("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if(audioService != null) {
          Playlist playlist1 = audioService.getPlaylist();
          // The comparison uses the old playlist, before it is replaced below.
          if(playlist1 == null || playlist1.isSamePlaylist(playlist)) {
            updateService = true;
          }
        }
        // The modes are read before the new list is installed, because getRepeatMode falls back to
        // the current playlist's mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio521660_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The list is synced first so it inherits the service's current track, then drawn, then
          // saved back through the manager.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        return;
      }
      // A failed load starts a fresh expansion from the resource arrays, which shows the refresh
      // spinner.
      if ("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(audioService != null) {
          Playlist playlist1 = audioService.getPlaylist();
          if(playlist1 == null || playlist1.isSamePlaylist(playlist)) {
            updateService = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio521660_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // No explicit save here: the EXPAND intent carries SAVE_AFTER_EXPANDING true. The
          // spinner started by expandPlaylist stops once the list has arrived.
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Of the remaining actions only ERROR is handled. Its STATUS extra names a PlaylistStatus,
      // and ERROR_EXPANDING stops the spinner. valueOf throws for a name that is not a constant.
      if (!"com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          switch (PlaylistStatus.valueOf(playlistStatus)) {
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

  private int cachedPosition = -536870913;
  private int cachedDuration = -536870913;
  /**
   * Moves the seek bar to the player's position and reposts itself every 1000 ms while the player
   * plays, so the updates stop by themselves after a pause or stop. A position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if(audioService == null) {
        return;
      }
      if(seekBar == null) {
        return;
      }
      int position = audioService.getCurrentPosition();

      if(position != -1) {
        seekBar.setProgress(position);
        if (currentTimeView == null) {
          currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText(TimeFormatter.format(position));
        }
      }
      else
      {
        seekBar.setProgress(position);
        if (currentTimeView == null) {
          currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText("0:00");
        }
      }

      if(audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * The checker looks up the parent with the "material" key; its result decides whether the parent
   * is reachable.
   */
  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio521660_activity_title);
  }

  /**
   * Builds the share sentence for an item. The title comes first, followed in brackets by the
   * non-empty fields among artist, album and year, joined by commas; a remote item then appends
   * its address. Example: title "Intro", artist "Band", album "Live", no year gives "Intro (Band,
   * Live)". Without a title the address alone is used, or an empty text when that is missing too.
   */
  private String buildNowPlayingText(AudioItem audioitem)
  {
    String nowPlaying = "";
    if(audioitem != null) {
      String s = audioitem.title;
      if(s != null && s.length() > 0) {
        String artist = audioitem.artist;
        String album = audioitem.album;
        String year = audioitem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          s = (new StringBuilder()).append(s).append(" (").toString();
          if(hasArtist) {
            s = (new StringBuilder()).append(s).append(artist).toString();
            if(hasAlbum) {
              s = (new StringBuilder()).append(s).append(", ").append(album).toString();
            }
            if(hasYear) {
              s = (new StringBuilder()).append(s).append(", ").append(year).toString();
            }
          } else if(hasAlbum) {
            s = (new StringBuilder()).append(s).append(album).toString();
            if(hasYear) {
              s = (new StringBuilder()).append(s).append(", ").append(year).toString();
            }
          } else if(hasYear) {
            s = (new StringBuilder()).append(s).append(year).toString();
          }
          s = (new StringBuilder()).append(s).append(")").toString();
        }
        // The address is separated from the title part by one space.
        if(audioitem.isRemote()) {
          if(s.length() > 0) {
            s = (new StringBuilder()).append(s).append(" ").toString();
          }
          s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
        }
      } else {
        s = audioitem.uri;
        if(s != null && s.length() > 0) {
          s = audioitem.uri;
        } else {
          s = "";
        }
      }
      nowPlaying = s;
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE or saves at once. When the
   * platform says a rationale is due, a confirm dialog comes first. With the permission held, the
   * save starts and the pending values are cleared. The request code passed to requestPermissions
   * is the ringtone type, which onRequestPermissionsResult compares with pendingPermissionType.
   */
  private void checkStoragePermissionAndSave(int ringtoneType, int itemId) {
    pendingPermissionType = ringtoneType;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio521660.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingItemId = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingItemId = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // Menu type 3 maps to ringtone type 4 (alarm); 1 and 2 keep their values. These are the
      // three values ringtoneTypeName accepts.
      switch (ringtoneType)
      {
        case 1:
          setRingtoneFromItem(itemId, 1);
          break;
        case 2:
          setRingtoneFromItem(itemId, 2);
          break;
        case 3:
          setRingtoneFromItem(itemId, 4);
          break;
        default:
          break;

      }
      pendingPermissionType = -1;
      pendingItemId = -1;
    }

  }

  /**
   * Used from API 23 when the app may not write settings. OK opens the system write-settings
   * screen for this package, and onActivityResult resumes with the stored type and position.
   * Cancel or back drops the request.
   */
  private void requestWriteSettingsAndSave(int ringtoneType, int itemId) {
    pendingPermissionType = ringtoneType;
    pendingItemId = itemId;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingItemId = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, onClickListener, onCancelListener);

  }

  /**
   * The settings screen returns no useful result code, so canWriteSettings is checked again. When
   * it is now granted, the pending save moves on to the storage check; otherwise the request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int result, Intent intent) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if(canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingItemId != -1) {
            checkStoragePermissionAndSave(pendingPermissionType, pendingItemId);
          }
        } else {
          pendingPermissionType = -1;
          pendingItemId = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, result, intent);
  }

  /**
   * Only a result whose code matches the pending type continues. On a grant it calls
   * checkStoragePermissionAndSave again, which now finds the permission and saves. The pending
   * values are cleared afterwards in every matching case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == pendingPermissionType && pendingItemId != -1) {
      // An empty result array, as for an interrupted request, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        checkStoragePermissionAndSave(requestCode, pendingItemId);
      }
      pendingPermissionType = -1;
      pendingItemId = -1;
    }
  }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  private static boolean initialized = true;

  /**
   * Sets up the list, restores the saved state, and gets a playlist through one of three paths:
   * waiting on a manager that is already busy, asking the manager to load, or building the list
   * directly. Ads and the initial display rotation are handled last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);

    // This screen's broadcasts are app-local, so the receivers in onStart register with this
    // manager rather than with the context.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio521660_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(themeIndex == -1) {
      themeIndex = ThemeHelper.getThemeColor(this);
    }

    boolean needTrackInfo = false;
    // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      needTrackInfo = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested. Any other value is played by refreshList or the service
      // connection once both the list and the service are ready.
      autoPlayTrack =  intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playPending = false;

    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the list. On a fresh start the screen still works out expandability, and the spinner
    // resumes only for an expansion.
    if(Audio521660_PlaylistManager.isLoadingOrExpanding(this)) {
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio521660_track_types, R.array.Audio521660_track_files);
        needRefreshAction = playlistExpandable;
      }
      if(Audio521660_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio521660_track_types, R.array.Audio521660_track_files);
      if(playlistExpandable) {
        needRefreshAction = true;
        // 0x5265c00 is 86,400,000 ms, 24 hours, the maximum age of a saved list. It drops to 0
        // when track info is showing or being fetched.
        long maxAgeMillis = 0x5265c00L;
        if(showingTrackInfo || needTrackInfo) {
          maxAgeMillis = 0L;
        }
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        // A list that needs no expansion is built at once from the four resource arrays, with the
        // same id that expandPlaylist uses, and shown immediately; the manager is not involved.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio521660/playlist_81";
        Playlist.PlaylistExpander playlistexpander1 = playlistexpander.addTracks(this,
                R.array.Audio521660_track_files,
                R.array.Audio521660_track_titles,
                R.array.Audio521660_track_descriptions,
                R.array.Audio521660_track_types);
        playlistexpander1.source = Playlist.PlaylistSource.MANUAL;
        playlistexpander1.shuffleMode = getShuffleMode();
        playlistexpander1.repeatMode = getRepeatMode();
        playlistexpander1.className = getClass().getName();
        playlist = playlistexpander1.build();
        refreshList();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ads (if any)
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // The rotation at creation is kept so onPause can tell a rotation from other reasons for
    // pausing.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if(display != null) {
      initialRotation = display.getRotation();
    }

  }

  @Override
  protected void onToolbarSwatchReady(int color, int colorPrimaryDark) {
    if(color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Add ads (if any)
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private int initialRotation = -1;
  /**
   * Stops playback when the screen pauses while playing, unless the display rotation differs from
   * the one recorded in onCreate, which lets a rotation keep the sound going. It also saves the
   * list position and resets retainingInstance.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    if(audioService != null && audioService.isPlaying()) {
      WindowManager wmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = wmanager.getDefaultDisplay();
      if(display != null) {
        int rotation = display.getRotation();
        if(initialRotation == rotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
    saveScroll();
    retainingInstance = false;
  }

  /**
   * Leaving by Home while playing stops the player, except while an instance is being retained
   * across a configuration change.
   */
  @Override
  protected void onUserLeaveHint()
  {
    if(audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * For an expandable list, refreshes the ad and reacts to the manager's stored status: EXPANDED
   * starts a new expansion, and SAVED reloads the file with the 24-hour age limit. Other statuses
   * do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio521660_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(0x5265c00L);
      }
    }
  }

  /**
   * Asks the manager service to load Audio521660_playlist.json within maxAgeMillis. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.LOAD", null,
        this, Audio521660_PlaylistManager.class);
    intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio521660_playlist.json");
    intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }


  /**
   * Called during a configuration change, before onDestroy, so onDestroy sees the flag set and
   * leaves the player running.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog view only while it is showing; otherwise the
   * TrackInfoScrollY key is not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if(trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if(showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if(scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);

  }

  /**
   * Binds the player service and registers three local receivers, each only when its field is
   * null, so a repeated start registers once. onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // Start binding the service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // PLAYER_TYPE 1 matches the playerType value of 1 that every other call here gives the
      // service.
      Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
          SoundboardService.class);
      intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    if(audioServiceReceiver == null) {
      IntentFilter actionfilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
      actionfilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
      actionfilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
      actionfilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
      actionfilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
      actionfilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, actionfilter);
      }
    }
    if(setRingtoneReceiver == null) {
      IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
      intentfilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
      intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
      }
    }
    if(playlistManagerReceiver == null) {
      IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentfilter.addAction("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentfilter.addAction("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentfilter.addAction("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentfilter.addAction("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.broadcast.ERROR");
      intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
      }
    }
  }


  /**
   * Saves an expandable list unless the manager is already saving or expanding. It then cancels
   * the cache sync, unbinds the player and unregisters every receiver, so no broadcast reaches a
   * stopped screen.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if(playlistExpandable) {
      if(!Audio521660_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if(serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so the next lookup finds the views of the current layout.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Stops playback unless an instance is retained, cancels any track-info lookup, and drops the
   * service reference before the superclass tears down.
   */
  @Override
  public void onDestroy()
  {
    if(audioService != null) {
      if(!retainingInstance && audioService.isPlaying()) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * With the menu item present, the spinner is shown at once. Otherwise startProgressWhenReady
   * stays set and onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    startProgressWhenReady = true;
    if(refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
  }

  /**
   * Also clears the deferred request, so a menu built later does not start a spinner for finished
   * work.
   */
  void stopRefreshAnimation() {
    if(refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The stored preference wins. loadRepeatMode returns null only when the preferences are missing;
   * then the playlist's mode, the service's mode or OFF is used, in that order.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatmode = loadRepeatMode();
    if (repeatmode == null) {
      if (playlist != null) {
        repeatmode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatmode = audioService.getRepeatMode();
      } else {
        repeatmode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatmode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shufflemode == null) {
      if (playlist != null) {
        shufflemode = playlist.shuffleMode;
      } else if (audioService != null) {
        shufflemode = audioService.getShuffleMode();
      } else {
        shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shufflemode;
  }

  /**
   * A missing key gives OFF. The stored text must name a RepeatMode constant, because valueOf
   * throws otherwise; setRepeatMode ensures this by writing name().
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      String repeat = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeat);
    }
    return repeatMode;
  }

  /**
   * Assumes a phone when no TelephonyManager exists. PHONE_TYPE_NONE gives false, and then the
   * ringtone entry is neither offered nor applied.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if(telephonyManager != null)
    {
      int phoneType = telephonyManager.getPhoneType();
      result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Maps 1, 2 and 4 to their resource names; any other value throws IllegalArgumentException, so
   * callers must pass the converted type, not menu group 3.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resourceStringId;
    switch(ringtoneType)
    {
      default:
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
      case 1:
        resourceStringId = R.string.ringtone;
        break;
      case 2:
        resourceStringId = R.string.notification_sound;
        break;
      case 4:
        resourceStringId = R.string.alarm_sound;
        break;
    }
    return getString(resourceStringId);
  }

  /**
   * The checks run in order: storage mounted, playlist present, valid row, not a live stream, and
   * a phone for ringtones. Each failure shows a toast and returns. The request then goes to
   * SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int itemId, int ringtoneType) {
    if(isExternalStorageMounted())
    {
      if(playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      AudioItem audioItem = null;
      if(playlist.isValidIndex(itemId)) {
        audioItem = playlist.getItem(itemId);
      }
      if(audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      if(audioItem.type.isLiveStream()) {
        String unableSetFmt = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
        Toast.makeText(this, unableSetFmt, Toast.LENGTH_LONG).show();
        return;
      }
      if(!hasTelephony() && ringtoneType == 1) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    } else {
      String unableSetFmt = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
      Toast.makeText(this, unableSetFmt, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Dispatches the transport and indicator buttons by view id. Play, pause and stop go to the
   * service as intents. Previous and next either go to the service or move the screen's own
   * cursor.
   */
  @Override
  public void onClick(View view)
  {
    if(view == null) {
      return;
    }
    int viewId = view.getId();
    // The whole playlist is pushed first, so the TRACK_INDEX extra refers to the screen's list;
    // without a playlist index 0 is sent.
    if(viewId == R.id.play) {
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio521660");
      }
    } else if(viewId == R.id.pause) {
      if(audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if(viewId == R.id.stop) {
      if(audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if(viewId == R.id.prev) {
      // While the service holds this list, the service moves; otherwise only the screen's current
      // index changes and the rows are redrawn.
      if(isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if(playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if(viewId == R.id.next) {
      if(isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if(playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if(viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist.ShuffleMode newShuffleMode;
      String newShuffleFmt;
      if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        newShuffleFmt = getString(R.string.audio_shuffle_is_on);
      }
      else {
        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        newShuffleFmt = getString(R.string.audio_shuffle_is_off);
      }
    }
    else if(viewId == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for each
      // new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch(repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  private int autoPlayTrack = -1;
  private MenuItem refreshMenuItem;

  private boolean cacheConnected;

  private PlaylistHolder unusedHolderPlaceholder() {
    return cacheHolder;
  }

  /**
   * Creates the adapter on first call and only swaps its playlist afterwards, then restores the
   * saved row. With a list and a service present, it handles a pending auto-play.
   */
  void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521660));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScroll();
    if(playlist == null) {
      return;
    }
    if(audioService == null) {
      return;
    }
    if(autoPlayTrack >= 0) {
      boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
      // && binds before ||, so a track plays when the player is stopped, or when it is paused on a
      // different list. A player paused on this list is left alone.
      if(audioService.isStopped() || audioService.isPaused() && !sameList) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if(playPending) {
      boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
      if(audioService.isStopped() || audioService.isPaused() && !sameList) {
        playTrack(0);
      }
    }
    playPending = false;
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds the same playlist with different contents, its current track is
    // looked up in the new list. The stored index is kept if it still names the playing item;
    // otherwise the item is matched by object, then by address. Example: the service plays "b" at
    // index 1 and the new list has "b" at 3, so the index becomes 3. A different playlist in the
    // service returns early, without setPlaylist.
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
        // The player's state is copied even when the lists match, so rows show playing or paused
        // correctly.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Sets the current index on the screen's list, then asks the adapter for that row; without an
   * adapter row, nothing plays. The list goes to the service and a play intent with the index is
   * started. If no connection exists, the same intent is also bound.
   */
  private void playTrack(int trackIndex)
  {
    if(playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if(adapter != null) {
      audioItem = (AudioItem)adapter.getItem(trackIndex);
    }
    if(audioItem != null) {
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Cleared so the next status update finds the title view again.
        titleView = null;
        if(!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
      }
    }
  }

  protected LinearLayoutManager layoutManager = null;

  /**
   * Reads the row saved by saveScroll from this activity's own preferences, with 0 by default.
   */
  private void restoreScroll()
  {
    SharedPreferences preferences = getPreferences(0);
    if(preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveScroll()
  {
    int firstPosition;
    if(layoutManager != null) {
      // Returns -1 when no row is fully visible, which is stored as 0. commit writes synchronously
      // before onPause returns.
      firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstPosition == -1) {
        firstPosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstPosition);
          editor.commit();
        }
      }
    }
  }

  /**
   * The text is kept in statusText, so it survives recreation even when the view is not found yet.
   */
  void setStatusText(String s)
  {
    statusText = s;
    if(titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if(titleView != null) {
      titleView.setText(s);
    }
  }

  /**
   * The group id picks the action and the item id is the row position, as set by
   * onCreateItemContextMenu. An item id of -1 and unknown groups go to super. A handled group
   * returns true even when a flag or check stops the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuitem)
  {
    int itemId = menuitem.getItemId();

    if(itemId != -1)  {
      switch(menuitem.getGroupId()) {
        case 1:
          // Saving a sound needs the write-settings grant first and the storage permission second;
          // each path ends in setRingtoneFromItem.
          if(showRingtoneMenu) {
            if(canWriteSettings()) {
              checkStoragePermissionAndSave(1, itemId);
            } else {
              requestWriteSettingsAndSave(1, itemId);
            }
          }
          break;

        case 2:
          if(showNotificationMenu) {
            if(canWriteSettings()) {
              checkStoragePermissionAndSave(2, itemId);
            } else {
              requestWriteSettingsAndSave(2, itemId);
            }
          }
          break;

        case 3:
          if(showAlarmMenu) {
            if(canWriteSettings()) {
              checkStoragePermissionAndSave(3, itemId);
            } else {
              requestWriteSettingsAndSave(3, itemId);
            }
          }
          break;

        case 4:
          if(showShareMenu) {
            Intent shareIntent = null;
            if(playlist != null) {
              AudioItem sharedItem = playlist.getItem(itemId);
              if(sharedItem != null) {
                String shareText = buildNowPlayingText(sharedItem);
                // An empty description falls back to naming the theme.
                if(shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Opens progress dialog 3; onPrepareDialog starts the lookup for trackInfoItem.
        case 6:
          if(playlist != null) {
            AudioItem infoItem = playlist.getItem(itemId);
            if(infoItem != null) {
              trackInfoItem = infoItem;
              showDialog(3);
            }
          }
          break;

        case 11:
          if(playlist != null) {
            AudioItem downloadItem = playlist.getItem(itemId);
            if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
              // Two PendingIntents are built with fresh request codes from IdGenerator, so the
              // system does not reuse an earlier one with equal intents. The play intent carries
              // the playlist id, the manager prefix and a pending intent for loading the saved
              // playlist. startDownload receives the play intent; without a bound cache service, a
              // DOWNLOAD intent with AUTOPLAY true carries it instead.
              int playRequestCode = IdGenerator.nextId();
              Playlist currentPlaylist = playlist;
              String title = downloadItem.title;
              Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
              if(currentPlaylist != null) {
                String id = currentPlaylist.id;
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", id);
              }
              String prefix = Audio521660_PlaylistManager.getPreferencePrefix();
              playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", prefix);
              if(title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
              }
              Intent loadIntent = Audio521660_PlaylistManager.createLoadIntent(this, "Audio521660_playlist.json");
              int loadRequestCode = IdGenerator.nextId();
              PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
              playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
              PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if(playPendingIntent != null) {
                if(audioCacheService != null) {
                  audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", downloadItem.uri);
                  downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio521660");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12:
          if(playlist != null) {
            AudioItem downloadItem = playlist.getItem(itemId);
            if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
              Intent downloadIntent;
              if(audioCacheService != null) {
                // Downloads without playing, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false.
                audioCacheService.download(downloadItem.uri);
              } else {
                downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case  13:
          // Cancelling needs the bound cache service; without it nothing happens.
          if(playlist != null && audioCacheService != null) {
            AudioItem cancelItem = playlist.getItem(itemId);
            if(cancelItem != null) {
              audioCacheService.cancelDownload(cancelItem.uri);
            }
          }
          break;

        // Both groups play the row, the same as a tap on it.
        case 14:
        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio521660");
          break;

        // Pause and stop act only when the service holds this list and the row is playable; the
        // intent addresses the player, not the row.
        case 16:
          boolean audioAvailable;
          if(audioService != null && playlist != null) {
            audioAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioAvailable && playlist.isPlayable(itemId)) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        case 17:
          boolean audioAvailable3;
          if(audioService != null && playlist != null) {
            audioAvailable3 = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioAvailable3 && playlist.isPlayable(itemId)) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        // Restarts from zero. When the service holds this list, the player seeks to 0 and the
        // cache progress is reset. Otherwise only the cache progress is reset, and only if the
        // cache service is bound. The list is redrawn whenever something changed.
        case 18:
          boolean refreshCache = false;
          boolean audioAvailable1;
          if(audioService != null && playlist != null) {
            audioAvailable1 = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioAvailable1 && playlist.isPlayable(itemId)) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if(audioCacheService != null) {
                String url3 = playlist.getUri(itemId);
                audioCacheService.setCacheProgress(url3, 0);
              }
              refreshCache = true;
            } else if(audioCacheService != null) {
              String url = playlist.getUri(itemId);
              audioCacheService.setCacheProgress(url, 0);
              refreshCache = true;
            }
            if(refreshCache) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached file, through the bound service or a DELETE intent.
        case 19:
          if(playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if(audioItem != null) {
              Intent deleteIntent;
              if(audioCacheService != null) {
                audioCacheService.deleteCache(audioItem.uri);
              } else {
                deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuitem);
      }
    } else {
      return super.onContextItemSelected(menuitem);
    }
    return true;
  }

  /**
   * Inflates the options menu, then keeps or removes the share and refresh items according to
   * showShareAction and needRefreshAction. A spinner requested earlier starts now that its item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

    if(showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Checks the repeat submenu entry that matches the current mode; any mode other than ONE_TRACK
   * and ALL_TRACKS checks the OFF entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatmenu = menu.findItem(R.id.repeat_mode);
    if (repeatmenu != null) {
      SubMenu repeatMenu = repeatmenu.getSubMenu();
      if (repeatMenu != null) {

        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatMenuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(repeatMenuId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);

  }

  /**
   * Handles the repeat, share, stop and refresh items. Repeat changes need a playlist. Unhandled
   * items, and repeat items chosen without a playlist, fall through to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean status = false;
    Playlist.RepeatMode repeatMode;
    switch(menuItem.getItemId())
    {
      case R.id.repeat_mode_off:
        if(playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          status = true;
        }
        break;

      case R.id.repeat_mode_single:
        if(playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          status = true;
        }
        break;

      case R.id.repeat_mode_all:
        if(playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          status = true;
        }
        break;

      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;

      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;

      case R.id.share:
        String nowPlaying = "";
        // With an active player, the service's now-playing text is used unless it equals the
        // no_track text, and a remote item adds its address. Otherwise the screen's current item
        // is described. An empty result falls back to the theme name.
        if(audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item = audioService.getCurrentItem();
          if(item != null && item.isRemote()) {
            if(nowPlaying.length() > 0) {
              nowPlaying = (new StringBuilder()).append(nowPlaying).append(" ").toString();
            }
            nowPlaying = (new StringBuilder()).append(nowPlaying).append(item.uri).toString();
          }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if(nowPlaying.length() == 0) {
          nowPlaying = ThemeHelper.getThemeName(this, themeIndex);
          nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(intent);

        status = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        status = true;
        break;

      case R.id.stop:
        if(audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        status = true;
        break;
      // Saves the position first, so refreshList can return to the same row when the expanded list
      // arrives.
      case R.id.refresh:
        saveScroll();
        expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio521660");
        status = true;
        break;
      default:
        status = false;
    }

    if (!status) {
      status = super.onOptionsItemSelected(menuItem);
    }
    return status;
  }

  /**
   * Lower-cases the category and appends "_event", giving "soundboard_event".
   */
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Applies the mode to the service, to the screen's list and to the stored preference, so
   * getRepeatMode and later loads agree. A non-empty message is shown in the one reused toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatmode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatmode;
    }
    SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatmode.name());
        editor.commit();
      }
    }
    if ((message != null && message.length() > 0)
        && (message != null && message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button argument. Back or
   * touching outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Negative positions, such as an adapter position that is no longer valid, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if(position >= 0) {
      playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio521660");
    }
  }

  /**
   * Each entry uses the action as group id and the row as item id, which onContextItemSelected
   * reads back. The ringtone entry also needs a phone; rows outside the playlist get no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneMenu && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Hands the manager an expander holding the id, modes and class name but no tracks, then sends
   * the four resource arrays and the file name. SAVE_AFTER_EXPANDING makes the manager save the
   * result, and PLAYLIST_EXPANDED delivers it.
   */
  void expandPlaylist() {
    Intent service = new Intent("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio521660_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio521660/playlist_81";
    expander.source = Playlist.PlaylistSource.MANUAL;
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    expander.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = getRepeatMode();
    expander.repeatMode = repeatMode;
    expander.className = this.getClass().getName();
    Audio521660_PlaylistManager.setCurrentPlaylist(expander.build());

    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521660_track_files);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521660_track_titles);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521660_track_descriptions);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521660_track_types);
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio521660_playlist.json");
    service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);
    startRefreshAnimation();
  }

  /**
   * The manager reads the list from its static current playlist, so that is set before the SAVE
   * service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio521660.PlaylistManager.action.SAVE", null, this,
        Audio521660_PlaylistManager.class);
    intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio521660_playlist.json");
    Audio521660_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Dialog 2 is the info dialog, whose view is kept in trackInfoView; dialog 3 is the
   * indeterminate progress dialog. Cancelling dialog 3 cancels a running lookup and removes the
   * dialog, so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int whichDialog)
  {
    Dialog dialog;
    switch(whichDialog)
    {
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        };
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onOkClicked)
            .setOnCancelListener(onCancel)
            .create();

        break;
      }

      case 3:
      {
        ProgressDialog dlg = new ProgressDialog(this);
        dialog = dlg;
        String s = getString(R.string.getting_track_info);
        dlg.setMessage(s);
        dlg.setIndeterminate(true);

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if(trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        };
        dlg.setOnCancelListener(onCancel);
        break;
      }

      default:
        dialog = super.onCreateDialog(whichDialog);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For dialog 2, it refreshes the texts from the fields. For dialog 3,
   * it starts the lookup that will later replace the dialog with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int whichDialog, Dialog dialog) {
    super.onPrepareDialog(whichDialog, dialog);
    if(whichDialog == 2) {
      if(showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Artist, album, year, server and description each follow the same rule: heading, line and
        // text are visible only for non-empty text, and gone otherwise.
        String text = trackInfoArtist;
        if(text != null && text.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        text = trackInfoAlbum;
        if(text != null && text.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        text = trackInfoYear;
        if(text != null && text.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        text = trackInfoShoutcast;
        if(text != null && text.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        text = trackInfoDescription;
        if(text != null && text.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // Restore the scroll position once the view has been laid out
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if(whichDialog == 3) {
      // Chooses the lookup. A live stream is queried over the network unless its address is
      // recorded as bad; a recorded bad address shows the title alone. A bundled asset is read
      // from a file descriptor, and any other item is read as a stream. No item posts an error
      // toast.
      AudioItem audioitem = trackInfoItem;
      if(audioitem != null) {
        if(audioitem.type.isLiveStream()) {
          if(isUnseenHtml(audioitem.uri)) {
            trackInfoItem = audioitem;
            StreamInfoCallback streamCallback = new StreamInfoCallback(this, audioitem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { audioitem.uri });
            return;
          }
          showTrackInfo(audioitem, DownloadResult.empty());
          return;
        }
        trackInfoItem = audioitem;
        TrackInfoCallback assetCallback = new Audio521660TrackInfoLoadedCallback(this, audioitem);
        if(audioitem.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetCallback);
          trackInfoTask = assetTask;

          try {
            String audioUrl = audioitem.uri;
            String audioFolder = playlist.folder;
            // The asset path joins the folder and the address. Example: folder "sounds" and
            // "a.mp3" give "sounds/a.mp3"; a null or empty folder gives "a.mp3".
            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioUrl : audioUrl;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch(IOException ioexception)
          {
            // A missing asset clears the lookup state and posts the failure toast, which also
            // removes the progress dialog.
            ioexception.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if(handler != null) {
              handler.post(new AssetFailureRunnable(this, audioitem));
            }
            return;
          }
        }
        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(assetCallback);
        trackInfoTask = streamTask;
        streamTask.execute(new String[] { audioitem.uri });
        return;
      }
      if(handler != null) {
        handler.post(new NoTrackInfoRunnable(this));
      }
    }
  }

  /**
   * Posted when dialog 3 opens without an item: clears the item, removes the progress dialog and
   * shows a toast.
   */
  class NoTrackInfoRunnable implements Runnable {
    private final Context context;
    NoTrackInfoRunnable(Context context) {
      super();
      this.context = context;
    }

    @Override
    public void run() {
      trackInfoItem = null;
      removeDialog(3);
      Toast.makeText(context, R.string.unable_to_get_info_for_track, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Removes the progress dialog and names the failed track in a toast. The caller has already
   * cleared trackInfoTask and trackInfoItem.
   */
  class AssetFailureRunnable implements Runnable {
    private final Context context;
    private final AudioItem audioItem;

    AssetFailureRunnable(Context context, AudioItem audioItem) {
      super();
      this.context = context;
      this.audioItem = audioItem;
    }


    @Override
    public void run() {

      String txt = getString(R.string.failed_to_get_track_info, audioItem.title);
      removeDialog(3);
      Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A null result becomes the empty result, so showTrackInfo shows the title without a server
   * section.
   */
  class AssetInfoCallback {
    private final Context context;
    private final AudioItem audioItem;

    AssetInfoCallback(Context context, AudioItem audioItem) {
      this.context = context;
      this.audioItem = audioItem;
    }

    public void onPostExecute(DownloadResult result) {
      if (result == null) {
        result = DownloadResult.empty();
      }
      showTrackInfo(audioItem, result);
    }
  }

  /**
   * Receives the live-stream lookup. Success and failure both end in showTrackInfo, so the
   * progress dialog is always replaced by the info dialog.
   */
  private class StreamInfoCallback implements Downloader.DownloadListener {

    final private Context context;

    private final AudioItem audioItem;

    StreamInfoCallback(Context context, AudioItem audioItem) {
      super();
      this.context = context;
      this.audioItem = audioItem;
    }

    /**
     * A null result is replaced by the empty one, giving the same plain-title display as a
     * failure.
     */
    @Override
    public void onResult(DownloadResult downloadresult) {
      if(downloadresult == null) {
        downloadresult = DownloadResult.empty();
      }
      showTrackInfo(audioItem, downloadresult);
    }

    @Override
    public void onError(String html, int code) {
      // Only the HTTP codes 404, 400 and 403 record the address, so that stream is not queried
      // again.
      if(code == 404 || code == 400 || code == 403) {
        lastBadHtml = html;
      }
      showTrackInfo(audioItem, DownloadResult.empty());
    }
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
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
