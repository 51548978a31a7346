/*
 * Shows one playlist of sound tracks as a list and drives playback through a bound audio service,
 * with long-press actions to set a track as ringtone, notification or alarm sound, share it, cache
 * it or view its info. The list comes from one of two places. Resource arrays are either built
 * directly in onCreate, or handed to a playlist manager service that loads, expands and saves a
 * file and answers with local broadcasts. Those broadcasts, and the audio service's state and
 * position broadcasts, reach inner receivers that are registered in onStart and removed in onStop,
 * and they update the shared playlist, audioService and recycler fields. Setting a sound is a
 * chain of steps: write-settings permission, then storage permission, then setAsSound. The pending
 * request is kept in two fields between the steps.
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
 * The activity itself is the adapter's click and context-menu listener, so row taps and long-press
 * menus both come back to onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio521662 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// ------------------------------------------------------------------------------------------------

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
    * Receives the playlist manager's broadcasts and swaps the activity's playlist in place. It
    * reads and writes the outer activity's fields, so it is only registered between onStart and
    * onStop.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

// ------------------------------------------------------------------------------------------------

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if ("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, because matches must compare the
            // service's list with the old one. It is true when the service has no list yet or
            // holds one matching this screen's, and false when no service is bound.
            boolean playingThisPlaylist = (audioService != null)? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
            // Repeat and shuffle modes are read before the swap and copied onto the loaded list,
            // so whatever modes the file carried are overridden by the current ones.
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            // The manager hands the list back through a static holder, not through the intent. A
            // null result leaves the current playlist and recycler unchanged.
            Playlist newPlaylist = Audio521662_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;
               // update current item in audio service
               updateServicePlaylist(playlist);
               // show the new playlist
               setupRecycler();
               // Saves the adopted list back through the manager, now carrying the reapplied
               // repeat and shuffle modes.
               savePlaylist();
               // Repeats the hand-over when the flag computed before the swap says this screen's
               // list was the one in the service. This covers the path where updateServicePlaylist
               // returned early because the lists differed.
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  // Every place in this class that gives the service this list also sets
                  // playerType to 1, matching the PLAYER_TYPE extra of 1 used in the play intents.
                  audioService.playerType = 1;
               }
            }
         } else if ("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // build the playlist from the resources
            expandPlaylist();
         } else if ("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as for PLAYLIST_LOADED, but with no save here: expandPlaylist already
            // asks the manager to save after expanding.
            boolean playingThisPlaylist = (audioService != null)? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio521662_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;
               // update current item in audio service
               updateServicePlaylist(playlist);
               // show the new playlist
               setupRecycler();
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
            // Runs whether or not a list arrived, so the refresh spinner started by expandPlaylist
            // always ends once expansion reports back.
            stopRefreshAnimation();
         } else if ("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status travels as an enum constant name. PlaylistStatus.valueOf throws if the
            // string names no constant, so the manager must send one of its names.
            String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
               // Of the error statuses, only a failed expansion needs a reaction here, because
               // only expansion starts the refresh animation.
               case ERROR_EXPANDING: // failed to get playlist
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
    * Mirrors the audio service's broadcasts onto the list rows, the seek bar, the elapsed-time
    * text and the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

// ------------------------------------------------------------------------------------------------

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         // The service is shared, so a broadcast may concern another screen's list. It is ignored
         // unless the bound service holds a list matching this one, which also guarantees that
         // audioService is non-null in the branches below.
         if(!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {

            intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
            intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

            // A state change can alter the play or pause look of any row, so the whole adapter is
            // rebound rather than a single item.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
			// seekBar is cleared in onStop, so after a restart it is looked up again the first
			// time a position arrives.
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

            if (seekBar != null) {
               int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
               if (audioService != null) {
               	// The maximum is refreshed with every position update, so a track change picks up
               	// the new duration without needing a separate event.
               	seekBar.setMax(audioService.getDuration());
               }
               seekBar.setProgress(position);
               String timeText = TimeFormatter.format(position);
               if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               }
               if (currentTimeView != null) {
                  currentTimeView.setText(timeText);
               }
            }
         } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {

            // An error message replaces the title text and is also stored in statusText by
            // setTrackTitle, so it survives recreation through onSaveInstanceState.
            String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

// ------------------------------------------------------------------------------------------------

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Walks the playlist on a background thread and reconciles each item's cache record with the
    * files on disk and with the service's playback state. It returns whether any record changed,
    * so that onPostExecute can rebind the list.
    */
   final class CacheSyncTask extends AsyncTask {

// ------------------------------------------------------------------------------------------------

      Audio521662 activity;

      @Override
      protected final void onCancelled() {

      }

      @Override
      protected final Object doInBackground(Object[] args) {

         // Returned boxed as a Boolean; onPostExecute casts the Object back and tests it.
         boolean itemsChanged = false;
         Playlist playlist = activity.playlist;
         // Without a playlist or a bound cache service there is nothing to reconcile, and false is
         // returned.
         if (playlist == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {

               AudioCacheService acs = activity.audioCacheService;

            }
            return itemsChanged;
         }

         // Both preferences are read once per run, so a change made during the walk only takes
         // effect on the next run.
         boolean useCacheOnExternal = CachePreferences.isCacheEnabled();
         boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
         // With no audio service bound, nothing can be the current item, so this branch only
         // reconciles downloaded flags and files and sets no play states.
         if (activity.audioService == null) {

            int size = activity.playlist.size();
            for (int position = 0; position < size; ++position) {
               // Checked before each item so that cancel(true) from onStop ends the walk early;
               // changes already written to the cache service remain.
               if (isCancelled()) {
                  break;
               }
               AudioItem item = activity.playlist.getItem(position);
               if (item == null) {
                  continue;
               }

               String uriString = item.uri;
               if (activity.audioCacheService.isInCache(uriString)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                  // A record flagged as downloaded is kept only while the external cache is
                  // enabled and its named file exists. For example, a record whose fileName is
                  // empty, or whose file is gone, gets markDownloaded(uri, false), and the row no
                  // longer shows it as cached.
                  if (cacheItem.downloaded) {
                     boolean useCacheFile = false;
                     File cacheFile = null;
                     if (useCacheOnExternal && activity.audioCacheService != null) {
                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                           cacheFile = null;
                        } else {
                           cacheFile = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                        }
                        useCacheFile = (cacheFile != null && cacheFile.exists());
                     }
                     if (!useCacheFile) {
                        // "forget" previously cached item
                        activity.audioCacheService.markDownloaded(uriString, false);
                        itemsChanged = true;
                     }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     boolean useCacheFile = false;
                     File cacheFile = null;
                     if (useCacheOnExternal && activity.audioCacheService != null) {
                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                           cacheFile = null;
                        } else {
                           cacheFile = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                        }
                        useCacheFile = (cacheFile != null && cacheFile.exists());
                     }
                     if (useCacheFile) {
                        activity.audioCacheService.markDownloaded(uriString, true);
                     } else {
                        activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.NONE);
                     }
                     itemsChanged = true;
                  }
               }
            }
         } else {
            // isPlaying here means the service holds this list, not that audio is sounding. When
            // it is false, rows are compared against AudioItem.empty(), so isCurrentItem below can
            // only hold for the service's real current track.
            boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem currentItem = isPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
            int size = activity.playlist.size();
            for (int position = 0; position < size; ++position) {
               if (isCancelled()) {
                  break;
               }
               AudioItem item = activity.playlist.getItem(position);
               if (item != null) {
                  String uriString = item.uri;
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if (activity.audioCacheService.isInCache(uriString)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                     if (cacheItem.downloaded) {
                        boolean useCacheFile = false;
                        File cacheFile = null;
                        if (useCacheOnExternal && activity.audioCacheService != null) {
                           if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                              cacheFile = null;
                           } else {
                              cacheFile = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                           }
                           useCacheFile = (cacheFile != null && cacheFile.exists());
                        }
                        if (!useCacheFile) {
                           // "forget" previously cached item
                           activity.audioCacheService.markDownloaded(uriString, false);
                           itemsChanged = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean useCacheFile = false;
                        File cacheFile = null;
                        if (useCacheOnExternal && activity.audioCacheService != null) {
                           if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                              cacheFile = null;
                           } else {
                              cacheFile = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                           }
                           useCacheFile = (cacheFile != null && cacheFile.exists());
                        }
                        if (useCacheFile) {
                           activity.audioCacheService.markDownloaded(uriString, true);
                        } else {
                           activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.NONE);
                        }
                        itemsChanged = true;
                     }

                     // The state comes from the record fetched before the corrections above, so a
                     // queued item is judged by the state it had when the walk reached it.
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued items start downloading only when auto-download is on and the item
                     // is cacheable and not a live stream. This is the same test that the download
                     // menu action applies.
                     if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.download(item.uri);
                        }
                     } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                             cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                        // A record left PLAYING or STREAMING that is not the service's current
                        // item of this list no longer describes playback, so it becomes STOPPED.
                        activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.STOPPED);
                        itemsChanged = true;
                     }
                  }
                  // The current item's record follows the service: STREAMING or PLAYING while
                  // sounding, PAUSED while paused. In any other service state, continue skips the
                  // changed flag for this item.
                  if (isPlaying && isCurrentItem) {
                     // special handling for current item
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.PLAYING);
                        }
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setCacheStatus(uriString, CacheItem.CacheState.PAUSED);
                     } else {
                        continue;
                     }
                     itemsChanged = true;
                  }
               }
            }
         }

         return itemsChanged;
      }


      @Override
      protected final void onPostExecute(Object object) {

         // Matches the boxed boolean from doInBackground. A cancelled task leaves the list as it
         // is even if records changed.
         Boolean received = (Boolean) object;
         if (!isCancelled()) {
            if (received && activity.recyclerView != null) {
               RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

// ------------------------------------------------------------------------------------------------

   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

   private static boolean sFirstRun = true;

   /**
    * Content of the track-info dialog. It is filled by the info callbacks and showTrackInfo,
    * written in onSaveInstanceState and read back in onCreate, so the dialog reopens with the same
    * text after recreation.
    */
   String			trackInfoTitle;
   String			trackInfoAlbum;
   String			trackInfoArtist;
   String			trackInfoYear;
   String			trackInfoShoutcast;
   String			trackInfoDescription;
   /**
    * Scroll offset of the info dialog's description. It is captured when saving state and
    * reapplied by a posted scroll in onPrepareDialog.
    */
   int				trackInfoScrollY;

   /**
    * Item whose info is being fetched. It is non-null while progress dialog 3 is pending, and it
    * is saved so that after recreation onCreate treats the dialog as showing.
    */
   AudioItem		trackInfoItem;
   TrackInfoTask	trackInfoTask;
   /**
    * A live stream whose uri equals this string skips the metadata download in onPrepareDialog and
    * shows the info dialog with an empty result. It is saved and restored with the instance state.
    */
   volatile String	lastErrorHtml;

   /**
    * True while info dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear
    * it, and onPrepareDialog fills nothing when it is false.
    */
   boolean			showingTrackInfo;

   /**
    * The list the recycler shows. It is replaced whole by playlist-manager broadcasts, or by the
    * service's own object when that one matches, so other code must not keep an old reference.
    */
   private Playlist							playlist;
   private String statusText;
   /**
    * Set from the binder in playerConnection and cleared in onDestroy. Binding completes
    * asynchronously, so each action checks it for null first.
    */
   private AudioService					audioService;
   /**
    * serviceBindRequested stops onStart from binding a second time while a bind is still pending.
    * onStop clears both flags after unbinding.
    */
   private boolean							serviceConnected;
   private boolean							serviceBindRequested;
   private AudioServiceReceiver	audioServiceReceiver;
   private PlaylistManagerReceiver	   playlistManagerReceiver;
   private SetRingtoneReceiver         setRingtoneReceiver;
   /**
    * Set through cacheConnection. While it is null, the cache actions fall back to starting
    * AudioCacheService with an intent that carries the item's uri.
    */
   private AudioCacheService				audioCacheService;
   private boolean							cacheBound;
   /**
    * Background reconcile task; onStop cancels it and drops the reference.
    */
   private CacheSyncTask				cacheSyncTask;
   private LocalBroadcastManager		localBroadcastManager;
   private PlaylistHolder              playlistLoader;

   /**
    * Views found lazily with findViewById. seekBar and titleView are cleared in onStop or
    * playTrackAt and found again on next use.
    */
   private SeekBar						seekBar;
   private TextView					   currentTimeView;
   private TextView					   titleView;
   /**
    * Refresh item kept only when the menu shows it. While it is null, startRefreshAnimation
    * records the request in startProgressWhenReady instead of animating.
    */
   private MenuItem 						refreshMenuItem;

   /**
    * Set in onRetainCustomNonConfigurationInstance during a configuration change, so that
    * onDestroy and onUserLeaveHint do not stop playback while the activity is recreated. onPause
    * clears it.
    */
   private boolean                     configChanging;
   private int								toolbarColor;

   protected LinearLayoutManager	layoutManager;
   protected RecyclerView			recyclerView;
   
   /**
    * True when the resource arrays can be expanded by the manager. Such lists are loaded from the
    * saved file, refreshed from the menu, and saved again in onStop.
    */
   private boolean                     playlistExpandable;
   private boolean                     autoPlayFirst;

   /**
    * -1 means the colour has not been read yet; onCreate then takes it from the theme. It is also
    * used in the fallback share text.
    */
   int accentColor = -1;
   /**
    * A set-sound request waiting on permission answers: the menu group (1 ringtone, 2
    * notification, 3 alarm) and the row. Both are set back to -1 once the request completes or is
    * refused.
    */
   private int pendingSoundType = -1;
   private int pendingTrackPosition = -1;
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   private int customTextColor = -536870913;
   private int customBackgroundColor = -536870913;

   /**
    * Gates for the context-menu actions. Each one both decides whether onCreateItemContextMenu
    * adds the entry and is checked again in onContextItemSelected when the entry is chosen.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = false;
   private boolean showShareAction = false;
   private boolean timeVisible = false;

   /**
    * Created with the activity on the main thread, so runnables posted to it may touch dialogs and
    * views.
    */
   private final Handler	handler		=	new Handler();

   /**
    * needRefresh keeps the refresh item in the options menu. startProgressWhenReady remembers a
    * refresh animation requested before the menu existed. Both are saved across recreation.
    */
   private boolean						needRefresh;
   private boolean						startProgressWhenReady;
   /**
    * Rotation seen in onCreate. onPause compares against it so that a pause caused by rotating the
    * screen does not stop playback.
    */
   private int                  displayRotation = -1;

   View    trackInfoView;
   /**
    * Row to play once the service connects, taken from the AutoPlayTrack intent extra. -1 means
    * none, and it is reset to -1 after use.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         // The cast assumes the service behind this binder is an AudioService; the null check
         // below covers a reference that yields null.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceConnected = true;

         // If the service already holds a non-empty list matching this one, the service's object
         // is adopted, so screen and service share one instance and its current index. If the
         // service list is absent or empty, this list is given to it. A non-matching, non-empty
         // list belongs to other playback and is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
            }

            // Pending auto-play waits for the connection because playTrackAt needs the service. A
            // chosen row takes precedence over playing the first item.
            if (autoPlayTrack >= 0) {
               // play chosen item
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if  (autoPlayFirst) {
               // play first item
               playTrackAt(0);
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {

         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceConnected  = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio521662_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {

         cacheBound   = false;
         playlistLoader	=	null;
      }
   };

   // blinks the current time view
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      // Each run flips the time view's visibility, so repeated runs make it blink. Nothing happens
      // until the view has been looked up.
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   // updates the seek bar and the current time once a second while playing
   private Runnable updateProgressRunnable = new Runnable() {
      @Override
      public void run() {
         // Shows the position and reschedules itself every 1000 ms only while the service reports
         // playing, so the loop ends by itself on pause or stop. A position of -1 shows as 0:00.
         if (audioService != null && seekBar != null) {
            int position = audioService.getCurrentPosition();
            seekBar.setProgress(position);
            String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
            if (currentTimeView == null) {
               currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
               currentTimeView.setText(timeText);
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(updateProgressRunnable, 1000L);
            }
         }
      }
   };

// ------------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // 50 is the request code that requestWriteSettingsAndSetSound uses for the system
      // write-settings screen. If the permission is now granted, the pending request moves on to
      // the storage-permission step; otherwise it is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingSoundType != -1 && pendingTrackPosition != -1) {
               requestStorageAndSetSound(pendingSoundType, pendingTrackPosition);
            }
         } else {
            pendingSoundType = -1;
            pendingTrackPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {

      super.onBackPressed();
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {

      if (view == null) {
         return;
      }

      int viewId = view.getId();
      // The list is handed to the service before the play intent, so the TRACK_INDEX extra refers
      // to this list's current index. It is 0 when there is no list.
      if(viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio521662");
         }
         return;
      } else if(viewId == R.id.pause) {
         if (audioService != null) {
            // send pause intent
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
         }
         return;
      } else if(viewId == R.id.stop) {
         if (audioService != null) {
            // send stop intent
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
         return;
      } else if(viewId == R.id.prev) {
         // When the service is playing this list, it moves the track. Otherwise only the list's
         // own cursor moves and the rows are rebound, with no audio.
         if (isPlayingThisPlaylist()) {
            // send previous intent
            Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(previousIntent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         return;
      } else if(viewId == R.id.next) {
         // Same split as previous: it sends the service's next action when this list is playing;
         // otherwise it advances the local cursor with reason MANUAL.
         if (isPlayingThisPlaylist()) {
            // send next intent
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         return;
      } else if (viewId == R.id.indicator_shuffle) {
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         String message;
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
         }
      } else if (viewId == R.id.indicator_repeat) {
         // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying and
         // saving the new mode and showing a toast that names it.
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
         return;
      }
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem contextMenuItem) {

      // Each context menu item stores the list position as its item id and the action as its group
      // id. Ids 1 to 4 are added in onCreateItemContextMenu. An id of -1 is not a row, so it goes to
      // the superclass.
      int position = contextMenuItem.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(contextMenuItem);
      }

      Intent intent;
      // The group id selects the action. Each case checks its own gate or preconditions again,
      // because list or service state may have changed after the menu was built.
      switch (contextMenuItem.getGroupId()) {
      case 1: { // set as ringtone
         // Each set-sound action first checks the write-settings permission. If it is granted, the
         // request goes straight to the storage-permission step. Otherwise the user is asked to
         // open the settings screen, and onActivityResult carries the request on.
         if (ringtoneAllowed) {
            if (canWriteSettings()) {
               requestStorageAndSetSound(1, position);
            } else {
               requestWriteSettingsAndSetSound(1, position);
            }
         }
         break;
      }
      case 2: { // set as notification sound
         if (notificationAllowed) {
            if (canWriteSettings()) {
               requestStorageAndSetSound(2, position);
            } else {
               requestWriteSettingsAndSetSound(2, position);
            }
         }
         break;
      }
      case 3: { // set as alarm sound
         if (alarmAllowed) {
            if (canWriteSettings()) {
               requestStorageAndSetSound(3, position);
            } else {
               requestWriteSettingsAndSetSound(3, position);
            }
         }
         break;
      }
      case 4: { // share item
         if (shareAllowed) {
            Intent shareIntent = null;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  String itemInfo = buildNowPlayingText(item);
                  // Share text comes from buildNowPlayingText for the chosen row. If that text is
                  // empty, a listening-to line with the theme name is used instead.
                  String shareText = itemInfo.length() == 0
                          ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor)) : itemInfo;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
      case 12: { // download item
         // 1. Get current playlist.
         // 2. Get current uri for item.
         // 3. Get audioCacheService or create "start service" intent.
         // 4. Pass the audioCacheService appropriate parameters.
         if (this.playlist == null) {
            break;
         }
         AudioItem item = this.playlist.getItem(position);
         if (item == null) {
            break;
         }
         // Live streams and items not marked cacheable cannot be downloaded, so the action quietly
         // does nothing for them.
         if (!item.isCacheable() || item.type.isLiveStream()) {
            break;
         }

         // call into cache in background
         if (audioCacheService == null) {
            // Without a bound cache service, the download is requested by starting
            // AudioCacheService with the uri and autoplay off.
            Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
            startService(downloadIntent);
         } else {
            String uriString = item.uri;
            audioCacheService.download(uriString);
         }
         break;
      }
      // Download-then-play builds a play intent for this row and passes it, wrapped as a
      // PendingIntent, to the cache service, to be used once the download finishes.
      case 11: { // download and play item
         // 1. Get current playlist.
         // 2. Get AudioCacheService and invoke it with the item's uri string,
         //    using auto-play mode and a pending intent to auto-play
         //    the appropriate item in the playlist.
         if (this.playlist == null) {
            break;
         }
         AudioItem item = this.playlist.getItem(position);
         if (item == null) {
            break;
         }
         if (!item.isCacheable() || item.type.isLiveStream()) {
            break;
         }

         // Extras do not make two PendingIntents differ, and the flags here are 0. A fresh request
         // code keeps each play intent separate from earlier ones with the same action and class.
         int requestCode = IdGenerator.nextId();

         Playlist autoplayPlaylist = this.playlist;

         String uriString = item.uri;
         String itemTitleString = item.title;

         Intent cacheIntent;

         String playlistFilename = "Audio521662_playlist.json";

         // The play intent targets AudioService directly and carries the row index, player type,
         // playlist id, manager prefix and title when present, so it holds what it needs without
         // this activity.
         cacheIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                 AudioService.class);
         cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
         cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
         if (autoplayPlaylist != null) {
            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", autoplayPlaylist.id);
         }
         cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio521662_PlaylistManager.getPrefix());

         if (itemTitleString != null && !itemTitleString.isEmpty()) {
            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitleString);
         }

         // create playlist load intent
         Intent cacheLoadIntent = Audio521662_PlaylistManager.createLoadIntent(this, playlistFilename);
         // The manager's load intent for the saved list file is wrapped as its own PendingIntent,
         // with its own request code, and attached to the play intent under PLAYLIST_LOAD_INTENT.
         int cacheLoadRequestCode = IdGenerator.nextId();
         int cacheLoadFlags = 0;
         PendingIntent cacheLoadIntentPI = PendingIntent.getService(this,
                 cacheLoadRequestCode, cacheLoadIntent, cacheLoadFlags);
         cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", cacheLoadIntentPI);

         int autoplayFlags = 0;
         PendingIntent playIntent = PendingIntent.getService(this,
                 requestCode, cacheIntent, autoplayFlags);
         // The null branch tells the user the audio service cannot be started, and no download is
         // requested.
         if (playIntent != null) {

            if (audioCacheService != null) {
               // Both paths ask for a download with autoplay on and the same play intent: directly
               // when the cache service is bound, or through the DOWNLOAD intent extras when it is
               // not.
               audioCacheService.startDownload(uriString, false, true, playIntent);
            } else {
               Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                       null,
                       getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", uriString);
               downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
               downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playIntent);
               startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio521662");
         } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
         }
         break;
      }
      case 13: {
         // Cancelling a download needs the bound cache service; with none, the choice does
         // nothing.
         if (this.playlist != null && audioCacheService != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
               audioCacheService.cancelDownload(item.uri);
            }
         }
         break;
      }

      // Groups 14 and 15 both simply play the chosen row.
      case 14:
      case 15: { // play item
         playTrackAt(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Soundboard", "Play", "Audio521662");
         break;
      }
      // Pause acts only on the row that is the service's current track of this list; for other
      // rows it does nothing.
      case 16: {
         if (audioService != null) {
            if (playlist != null && playlist.matches(audioService.getPlaylist())) {
               if (playlist.isCurrentIndex(position)) {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  // send pause intent
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;
      }
      // Stop follows the same rule as pause: only the service's current row of this list is
      // affected.
      case 17: {
         if (audioService != null) {
            if (playlist != null && playlist.matches(audioService.getPlaylist())) {
               if (playlist.isCurrentIndex(position)) {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  // send stop intent
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;
      }
      // Restart: for the service's current row, playback seeks to 0 and cache progress is reset.
      // For any other row only the cache progress is reset, which needs the cache service. The
      // list is rebound whenever either happened.
      case 18: {
         if (audioService != null && playlist != null) {
            boolean refreshNeeded = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);

               // restart playback from beginning
               audioService.seekTo(0);

               if (audioCacheService != null)
                  audioCacheService.setCacheProgress(playlist.getUri(position), 0);

               refreshNeeded = true;
            } else if (audioCacheService != null) {
               audioCacheService.setCacheProgress(playlist.getUri(position), 0);
               refreshNeeded = true;
            }

            if (refreshNeeded) {
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      }
      case 19: { // clear item from cache
         if (this.playlist == null) {
            break;
         }
         AudioItem item = this.playlist.getItem(position);
         if (item == null) {
            break;
         }
         // Clearing the cache for an item goes through a DELETE intent when the cache service is
         // not bound, or a direct deleteCache call when it is.
         if (audioCacheService == null) {
            intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
            startService(intent);
         } else {
            audioCacheService.deleteCache(item.uri);
         }
         break;
      }
      // Shows item info by storing the item and opening progress dialog 3. That dialog's
      // onPrepareDialog starts the actual lookup.
      case 6: { // show item info
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
               trackInfoItem = item;
               showDialog(3);
            }
         }
         break;
      }
      default:
         return super.onContextItemSelected(contextMenuItem);
      }
      // Returns true for every handled group; unknown groups already returned the superclass
      // result in the default branch.
      return true;
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // Needed before onStart, which registers the three receivers with this manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio521662_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Only read from the theme when still at its initial -1.
      if (accentColor == -1) {
         accentColor = ThemeHelper.getThemeColor(this);
      }
		
      // get state
      boolean showingTrackInfo = false;
      // The local flag also turns true when an info lookup was in progress. It later forces a
      // playlist load that accepts a file of age 0.
      if (savedInstanceState != null) {
         // get restart parameters
         showingTrackInfo 		= savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo 	= showingTrackInfo;
         // Keys are the same strings onSaveInstanceState writes.
         this.lastErrorHtml		= savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.trackInfoItem != null) {
            showingTrackInfo = true;
         }

         this.trackInfoTitle			    = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum			    = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist			    = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear			    = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast		    = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription		= savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY			= savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText=savedInstanceState.getString("StatusText");
         // A restored status or error text is put back on the title view right away.
         if(statusText!=null){
            setTrackTitle(statusText);
         }

         startProgressWhenReady          = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh                     = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable			= savedInstanceState.getBoolean("PlaylistIsExpandable");

      }

      Intent startIntent = getIntent();
      if (startIntent != null) {
         // -1 when the extra is absent, meaning no row is waiting to auto-play.
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // determine which list we need
      if (!Audio521662_PlaylistManager.isLoadingOrExpanding(this)) {
         // When the manager is idle, an expandable list is requested from the saved file, and any
         // other list is built straight from the resource arrays. When the manager is busy, its
         // broadcast delivers the list later.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio521662_track_types, R.array.Audio521662_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // Maximum file age sent with the load request: 86400000 ms = 24 × 60 × 60 × 1000, one
            // day. It is 0 instead when an info dialog was showing.
            long testTime = 86400000L;
            if (this.showingTrackInfo || showingTrackInfo) {
               testTime = 0L;
            }
            loadPlaylist(testTime);
         } else {
            // Lists that are not expandable are built synchronously from the four resource arrays,
            // so the recycler can be set up before onCreate returns.
            Playlist.PlaylistExpander expander 	= new Playlist.PlaylistExpander(this);
            expander.id = "Audio521662/playlist_85";
            expander = expander.addTracks(this, R.array.Audio521662_track_files,
                 	R.array.Audio521662_track_titles,
                 	R.array.Audio521662_track_descriptions,
                 	R.array.Audio521662_track_types);

            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();

            playlist = expander.build();

            setupRecycler();
         }
      } else {
         // After recreation the saved flags are kept. On a fresh start they are recomputed, and
         // the refresh item is shown only for expandable lists.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521662_track_types, R.array.Audio521662_track_files);
            needRefresh = playlistExpandable;
         }
         // An expansion still running gets its spinner back; if the menu does not exist yet, the
         // start is deferred through startProgressWhenReady.
         if (Audio521662_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // set volume button to affect the media audio stream instead of ringer audio stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Records the starting rotation for the rotation check in onPause.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
	}

// ------------------------------------------------------------------------------------------------

   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dialog;
      // Dialog 2 is the info sheet, inflated once and filled each time it is shown by
      // onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
      // lookup task.
      switch (id) {
      case 2: { // track info
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
                 	.setTitle(R.string.track_info_dialog_title)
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
      }
      case 3: { // getting track info
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling drops the task and item and removes dialog 3, so the next request
					// builds a fresh dialog instead of reusing this one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
         break;
      }
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

// ------------------------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
      // The share action is pinned to the toolbar with an icon when showShareAction is set, and
      // removed from the menu otherwise.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // Refresh stays only for expandable lists. Keeping the item lets a refresh animation that
      // was requested earlier start now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

// ------------------------------------------------------------------------------------------------

   @Override
   public void onDelayedAdLoad() {

      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

// ------------------------------------------------------------------------------------------------

   @Override
   public void onDestroy() {

      // Outside a configuration change, destroying the screen ends playback: a stop intent is sent
      // if audio is playing.
      if (audioService != null && !configChanging) {
         if (audioService.isPlaying()) {
            // send stop intent
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }

      // stop the task
      if (trackInfoTask != null) {
         // The pending lookup is cancelled and its item cleared along with the service reference.
         trackInfoTask.cancel(true);
         trackInfoTask	=	null;
      }
      trackInfoItem	=	null;

      audioService	=	null;

      super.onDestroy();
   }

// ------------------------------------------------------------------------------------------------


   @Override
	public boolean onOptionsItemSelected(MenuItem item) {

      boolean result = false;
      switch (item.getItemId()) {
      case R.id.refresh: {
         // The list position is saved first because the expanded list reaches setupRecycler, which
         // restores the saved position.
         saveListPosition();
         expandPlaylist();
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Soundboard", "Refresh", "Audio521662");
         result = true;
         break;
      }
      // Repeat choices from the menu apply the mode without a toast; the text argument is null.
      case R.id.repeat_mode_off: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         }
         break;
      }
      case R.id.repeat_mode_all: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         }
         break;
      }
      case R.id.repeat_mode_single: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         }
         break;
      }
      case R.id.shuffle_mode_off: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         break;
      }
      case R.id.shuffle_mode_on: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         break;
      }
      case R.id.goto_current_track: {
         Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
         toast.show();
         result = true;
         break;
      }
      case R.id.share: {
         AudioItem currentItem;
         Intent sendIntent = null;
         String itemInfo = "";
         // Share text comes from the first source available. With an active service, it is the
         // now-playing text (unless it is the no-track string) plus the uri of a remote item.
         // Otherwise it is the list's current item. Failing both, it is a generic line with the
         // theme name.
         if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
               itemInfo = getString(R.string.listening_to, trackTitle);
            }
            currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
               if (itemInfo.length() > 0)
                  itemInfo = itemInfo + " ";
               itemInfo  =  itemInfo + currentItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            itemInfo = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }
         if (itemInfo.length() == 0) {
            itemInfo = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
         }
         sendIntent = new Intent();
         sendIntent.setAction(Intent.ACTION_SEND);
         sendIntent.putExtra(Intent.EXTRA_TEXT, itemInfo);
         sendIntent.setType("text/plain");
         startActivity(sendIntent);
         result = true;
         break;
      }
      case R.id.stop: {
         if (audioService != null) {
            // send stop intent
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         result = true;
         break;
      }
      default:
         result = false;
      }
      // Ids not handled here, or handled without a result, go to the superclass.
      return result || super.onOptionsItemSelected(item);
	}

// ------------------------------------------------------------------------------------------------

   @Override
 	public void onPause() {

      super.onPause();

      // While playing, a pause at the same rotation as onCreate sends the service's stop action. A
      // changed rotation means the pause comes from rotating, and playback continues. Example:
      // onCreate saw rotation 0, and onPause sees 0, so playback stops; if it sees 1, playback
      // keeps going.
      if (audioService != null) {
         if (audioService.isPlaying()) {
            boolean shouldPause = false;
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
               int rotation = display.getRotation();
               if (Audio521662.this.displayRotation == rotation) {
                  shouldPause = true;
               }
            }
            if (shouldPause) {
               Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
      }

      // Saved on every pause so that the next setupRecycler call reopens the list near the same
      // row.
      saveListPosition();

      // Reset on each pause. During a configuration change, onRetainCustomNonConfigurationInstance
      // runs after onPause and sets it again before onDestroy reads it.
      configChanging	=	false;
	}

// ------------------------------------------------------------------------------------------------

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {

      super.onPrepareDialog(id, dialog);
      switch (id) {
      case 2: { // track info

         // Fills nothing when the dialog is not meant to show or its view was never inflated.
         if (!showingTrackInfo || trackInfoView == null) {
            break;
         }

         // fill in the dialog content before it is displayed
         TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
               titleTextView.setText(trackInfoTitle);
            } else {
               titleTextView.setText(getString(R.string.track_has_no_title));
            }
         }

         View artistHeading = 	trackInfoView.findViewById(R.id.artist_heading);
         View artistLine    =		trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = 	(TextView) trackInfoView.findViewById(R.id.artist_text);
         // Each metadata section shows its heading, divider and text together when its field is
         // non-empty, and hides all three otherwise, so empty fields leave no gaps. The same
         // pattern repeats for album, year, stream data and description.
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

         View albumHeading = 	trackInfoView.findViewById(R.id.album_heading);
         View albumLine    =		trackInfoView.findViewById(R.id.album_line);
         TextView albumText = 	(TextView) trackInfoView.findViewById(R.id.album_text);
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

         View yearHeading = 	trackInfoView.findViewById(R.id.year_heading);
         View yearLine    =		trackInfoView.findViewById(R.id.year_line);
         TextView yearText = 	(TextView) trackInfoView.findViewById(R.id.year_text);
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

         View shoutcastHeading = 	trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine    =		trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = 	(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

         View descriptionHeading = 	trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine    =	trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);

               // make content visible before attempting scroll-to
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The scroll is posted so it runs after the newly visible description has been
                  // laid out, when the restored offset fits the content height.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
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
            if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }

         break;
      }
      case 3: { // getting track info

         // Dialog 3 starts a lookup each time it is prepared. With no item it removes itself,
         // posted so the removal happens after this prepare call returns.
         AudioItem item = trackInfoItem;
         if (item == null) {
            // no item to get info for
            if (handler != null) {
               handler.post(new Runnable() { public void run() {
                  removeDialog(3);
               }});
            }
            break;
         }

         // Live streams get their data from a download of the stream uri, but only when the uri
         // differs from lastErrorHtml. Otherwise the info dialog is shown with an empty result.
         if (item.type.isLiveStream()) {
            String streamUrl = item.uri;

            if (isNewErrorHtml(streamUrl)) {
               trackInfoItem = item;

               Downloader.DownloadListener callback = new AudioItemDownloadListener(this, item);
               StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
               trackInfoTask = streamInfoTask;
               streamInfoTask.execute(new String[] {streamUrl});

            } else {

               showTrackInfo(item, DownloadResult.empty());
            }
         } else { // traditional track info
            // For other items, the callback closes dialog 3 and copies title, artist, album and
            // year into the info fields. The title falls back to the item's own. Stream data and
            // description are cleared, and dialog 2 opens.
            trackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo trackInfo) {

                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
                  String title = (trackInfo != null && trackInfo.title != null) ? trackInfo.title : item.title;
                  String artist = "";
                  String album = "";
                  String year = "";
                  if (trackInfo != null) {
                     album = trackInfo.album;
                     artist = trackInfo.artist;
                     // A missing year is left blank, and the year section is then hidden.
                     if (trackInfo.year != null) {
                        year = trackInfo.year;
                     }
                  }
                  trackInfoTitle 		= title;
                  trackInfoArtist 	= artist;
                  trackInfoAlbum 		= album;
                  trackInfoYear 		= year;
                  trackInfoShoutcast = "";
                  trackInfoDescription	=	null;
                  trackInfoScrollY		= 	0;
                  showingTrackInfo	=	true;
                  showDialog(2);
               }
            };
            // Assets are opened by a path inside the list's folder when it has one. For example,
            // folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
            if (item.isAsset()) {
               AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
               trackInfoTask = assetTrackInfoTask;

               // get path
               AssetFileDescriptor descriptor;
               try {
                  String assetBase = item.uri;
                  String folder = playlist.folder;
                  if (folder != null && !"".equals(folder)) {
                     assetBase = folder + "/" + assetBase;
                  }
                  descriptor = getAssets().openFd(assetBase);
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() { public void run() {
                        removeDialog(3);
                     }});
                  }
                  break;
               }
               assetTrackInfoTask.execute(new AssetFileDescriptor[] {descriptor});
            } else {
               StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
               trackInfoTask = streamTrackInfoTask;
               streamTrackInfoTask.execute(new String[] {item.uri});
            }
         }
      }
      }
   }

// ------------------------------------------------------------------------------------------------

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            // The submenu entry for the current repeat mode is checked. OFF is the default and
            // also covers any unlisted mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int modeResourceId = R.id.repeat_mode_off;
            switch (repeatMode) {
            case ONE_TRACK:
               modeResourceId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               modeResourceId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            MenuItem checkableItem = subMenu.findItem(modeResourceId);
            if (checkableItem != null) {
               checkableItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

      // Request codes are the menu groups 1–3 that requestStorageAndSetSound passes. Group 3 maps
      // to sound type 4 for alarms. Whatever the answer, the pending request is cleared
      // afterwards.
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackPosition, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackPosition, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackPosition, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingSoundType = -1;
      pendingTrackPosition = -1;

   }

// ------------------------------------------------------------------------------------------------

   @Override
   protected void onRestart() {
		
      super.onRestart();

      // On return to a stopped screen, an expandable list is synced with the manager's recorded
      // status. EXPANDED triggers a new expansion, and SAVED triggers a load that accepts a file
      // up to one day old.
      if (this.playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio521662_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L); // one day
         }
      }
   }

// ------------------------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onResume() {

      super.onResume();

	}

// ------------------------------------------------------------------------------------------------

	@Override
	public Object	onRetainCustomNonConfigurationInstance() {
		
		// Runs only for a configuration change, so the flag lets onDestroy tell rotation from real
		// exit.
		configChanging	=	true;
		return super.onRetainCustomNonConfigurationInstance();
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
      // An item still being looked up is saved, so onCreate knows an info lookup was pending.
      if (trackInfoItem != null) {
         outState.putParcelable	("GettingTrackInfo", trackInfoItem);
      }
      // save model
      outState.putString	("LastBad7Html", 					this.lastErrorHtml);
      outState.putBoolean	("ShowingTrackInfo", 				this.showingTrackInfo);
      // The info dialog's scroll is captured only while it is showing; otherwise the key is absent
      // and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt	("TrackInfoScrollY", 				trackInfoScrollY);
         }
      }

      outState.putString	("TrackInfoTitle", 					this.trackInfoTitle);
      outState.putString	("TrackInfoAlbum",					this.trackInfoAlbum);
      outState.putString	("TrackInfoArtist", 				this.trackInfoArtist);
      outState.putString	("TrackInfoYear", 					this.trackInfoYear);
      outState.putString	("TrackInfoShoutcast", 				this.trackInfoShoutcast);
      outState.putString	("TrackInfoDescription", 			this.trackInfoDescription);

      outState.putBoolean	("StartProgressWhenActionReady",    this.startProgressWhenReady);
      outState.putBoolean	("NeedRefreshAction",    			this.needRefresh);
      outState.putBoolean	("PlaylistIsExpandable",    		this.playlistExpandable);

      outState.putString("StatusText",statusText);
	}

// ------------------------------------------------------------------------------------------------

	@Override
	public void onStart() {

      super.onStart();

      // Re-read on each start from the podcast preferences.
      streamType = PodcastPreferences.getPlayerType(this);
		
      // Binds once per start. The bind intent targets SoundboardService with the START action and
      // player type 1.
      if (!serviceConnected && !serviceBindRequested) {

         serviceBindRequested = true;
         Intent playIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
         playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

         bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when absent, and onStop unregisters and
      // clears it, so registrations stay paired with the started state.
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
         IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
	}

// ------------------------------------------------------------------------------------------------

	@Override
    public void onStop() {

      super.onStop();

      // An expandable list is saved on stop unless the manager reports it is already saving or
      // expanding.
      if (playlistExpandable && !Audio521662_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask	= null;
      }

      // Unbinding is paired with the bind in onStart, so both flags are reset and the next onStart
      // binds again.
      if (serviceConnected) {
         unbindService(playerConnection);
         serviceConnected = false;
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

      // Cached views are dropped so they are looked up again after a restart.
      titleView	=	null;
      seekBar		=	null;

      stopRefreshAnimation();
	}

// ------------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

      // -1 means no colour was found, and the previous toolbar colour is kept.
      if (color != -1) {
         toolbarColor = color;
      }
	}

// ------------------------------------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint() {

      // Leaving through the Home button stops playback, except during a configuration change.
      if (audioService != null && !configChanging) {
         if (audioService.isPlaying()) {
            // send stop intent
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
      }
	}

// ------------------------------------------------------------------------------------------------

	@Override
	protected void setContentView() {

      setContentView(R.layout.audio_main);
	}

// ------------------------------------------------------------------------------------------------

   private String buildNowPlayingText(AudioItem item) {

      // Example: title "Hi", album "A", no artist, year "Y" on a local item gives "Hi (A, Y)". A
      // remote item adds a space and its uri. Without a title, the uri alone is used. Every result
      // is wrapped in the listening_to string.
      String itemInfo = "";
      if (item != null && item.title != null && item.title.length() > 0) {
         itemInfo = item.title;
         String[] metadata = new String[3];
         // album
         metadata[0] = item.album;
         // artist
         metadata[1] = item.artist;
         // year
         metadata[2] = item.year;
         boolean hasMetaData = true;
         boolean 		hasAlbum 	= metadata[0] != null && metadata[0].length() > 0;
         boolean 		hasArtist 	= metadata[1] != null && metadata[1].length() > 0;
         boolean 		hasYear 	= metadata[2] != null && metadata[2].length() > 0;
         if (!hasAlbum && !hasArtist && !hasYear) {
            hasMetaData = false;
         }
         if (hasMetaData) {
            itemInfo = itemInfo  + " (";
            if (hasAlbum) {
               itemInfo = itemInfo + metadata[0];
               if (hasArtist) {
                  itemInfo = itemInfo + ", " + metadata[1];
                  if (hasYear)
                     itemInfo = itemInfo + ", " + metadata[2];
               } else if (hasYear) {
                  itemInfo = itemInfo + ", " + metadata[2];
               }
            } else if (hasArtist) {
               itemInfo = itemInfo + metadata[1];
               if (hasYear)
                  itemInfo = itemInfo + ", " + metadata[2];
            } else if (hasYear) {
               itemInfo = itemInfo + metadata[2];
            }
            itemInfo = itemInfo	+ ")";
         }
         if (item.isRemote()) {
            if (itemInfo.length() > 0)
               itemInfo = itemInfo + " ";
            itemInfo  =  itemInfo + item.uri;
         }
      } else if (item != null && item.uri != null && item.uri.length() > 0) {
         // no title: use the item's uri
         itemInfo = item.uri;
      }
      return getString(R.string.listening_to, itemInfo);
   }

// --------------------------------------------------------------------------------------------------------------------

   private void savePlaylist() {

      Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.action.SAVE", null,
              Audio521662.this, Audio521662_PlaylistManager.class);
      String playlistFilename = "Audio521662_playlist.json";
      saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
      // The list travels through the manager's static holder while only the file name goes in the
      // intent, so setLoadedPlaylist must run before startService.
      Audio521662_PlaylistManager.setLoadedPlaylist(this.playlist);
      startService(saveIntent);
   }

   private void playTrackAt(int position) {

      // The list's cursor moves even when nothing can play, so the rows show the selection. A
      // missing adapter row or an unbound service stops here, before any play intent.
      Playlist currentPlaylist = this.playlist;
      if (currentPlaylist != null) {
         currentPlaylist.setCurrentIndex(position);
      }
      RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      AudioItem item = (adapter != null)? (AudioItem) ((PlaylistAdapter)adapter).getItem(position) : null;
      if (item == null || audioService == null) {
         return;
      }

      // send play intent
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, Audio521662.this, audioService.getClass());
      intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
      startService(intent);

      // The title view is looked up afresh on next use.
      titleView = null;
      // If not yet bound, the play intent is also used to bind, so onServiceConnected later adopts
      // the list.
      if (!serviceConnected) {
         serviceBindRequested = true;
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

      // The mode is applied to service and list, then stored under REPEAT_MODE in the shared
      // preference file that readSavedRepeatMode reads, so it outlives this screen.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      // save repeat mode with preferences
      SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
            preferencesEditor.putString("REPEAT_MODE", mode.name());
            preferencesEditor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         if (toastText != null && toastText.length() > 0) {
            // One Toast is created and reused, so repeated taps replace its text rather than queue
            // new toasts.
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

   private Playlist.RepeatMode getRepeatMode()
   {
      // The saved preference is read first; it yields OFF when nothing has been saved yet.
      Playlist.RepeatMode 	repeatMode = readSavedRepeatMode();
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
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
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode readSavedRepeatMode() {

      SharedPreferences	preferences    = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
      // valueOf throws if the stored name is not a RepeatMode constant.
      return (preferences != null)?
              Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",	Playlist.RepeatMode.OFF.name())) : null;
   }

   private void saveListPosition() {
		
      if (layoutManager != null) {
         // Stores the first fully visible row in this activity's private preferences. NO_POSITION,
         // meaning no row is fully visible, is saved as 0.
         int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (itemIndex == RecyclerView.NO_POSITION) {
            itemIndex = 0;
         }
			
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", itemIndex);
               editor.commit();
            }
         }
      }
	}

// ------------------------------------------------------------------------------------------------

	private void restoreListPosition() {

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // A missing entry scrolls to row 0.
         int itemIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(itemIndex);
         }
      }
	}
	
// ------------------------------------------------------------------------------------------------

   private void loadPlaylist(long maxAgeMillisecs) {

      // Replies arrive as broadcasts in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls
      // back to expandPlaylist. The max age is passed through unchanged.
      Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.action.LOAD", null,
              Audio521662.this, Audio521662_PlaylistManager.class);
      String filename = "Audio521662_playlist.json";
      loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(loadIntent);
   }

   private void expandPlaylist() {

      Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio521662.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Audio521662_PlaylistManager.class);
      // A list built from the expander with id, source, modes and class name, but no tracks added,
      // is placed in the static holder before the service starts. The manager receives the
      // resource array ids and file name in extras, and is asked to save after expanding.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio521662/playlist_85";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio521662_PlaylistManager.setLoadedPlaylist(expander.build());
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio521662_track_files);
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio521662_track_titles);
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio521662_track_descriptions);
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio521662_track_types);
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",              "Audio521662_playlist.json");
      expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
      startService(expandIntent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      startRefreshAnimation();
   }

   private void setupRecycler() {

      if (recyclerView == null) {
         return;
      }

      // create adapter and set it on recycler view
      RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      // The adapter is created once and afterwards only given the new list, so the view keeps its
      // adapter and listeners.
      if (adapter == null) {
         adapter = new PlaylistAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_audio521662);
         recyclerView.setAdapter(adapter);
      } else {
         if (adapter != null) {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Auto-play needs both a list and a bound service. Otherwise onServiceConnected handles it
      // once binding completes.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            // play chosen item
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so a stopped service always qualifies, and a paused one
            // only when it holds a different list.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if  (autoPlayFirst) {
            // play first item in playlist if this was requested
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
               playTrackAt(0);
            }
         } else {
            // Without a pending auto-play request nothing more is done.
            return;
         }
         autoPlayFirst = false;
      }
   }

   private boolean isPlayingThisPlaylist() {

      // False when no service is bound or no list exists; otherwise true when the service's list
      // matches this one.
      return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
   }

   // hands the new playlist to the audio service, keeping its current track where possible
   private void updateServicePlaylist(Playlist newPlaylist) {

      // When the service's list is the same playlist as the new one but not a match, the current
      // track is located in the new list so the position carries over. A service list that is
      // neither a match nor the same playlist is left untouched.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // find the current track
               int currentTrackIndex = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if it points at the item the service says
               // is current. Otherwise the item is searched for in the new list. Example: service
               // index 3, but the current item X sits at 5 in the new list, so the index becomes
               // 5.
               if (currentTrackIndex == -1
                       || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     // The search is first by item, then by uri. -1 from both leaves the new
                     // list's index unchanged because the validity check fails.
                     currentTrackIndex = newPlaylist.indexOf(currentTrack);
                     // fall back to the first item with the same uri
                     if (currentTrackIndex == -1) {
                        currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     currentTrackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentTrackIndex)) {
                  newPlaylist.setCurrentIndex(currentTrackIndex);
               }
            }
            // The service's playback state is copied whenever the service had a list, including
            // the matching case.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 1;
      }
   }

   void showTrackInfo(final AudioItem item, final DownloadResult result) {

      // The lookup is finished, so task and item are cleared before the dialog work is posted to
      // the main-thread handler.
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() { public void run() {

            removeDialog(3);
            String title = "";
            String shoutcast = "";
            // DownloadResult.empty() is compared by identity and means there is no stream data;
            // then only the item title is shown.
            if (result != null && result != DownloadResult.empty()) {
               String lineSeparator = System.getProperty("line.separator");
               // A song title, when present, goes under the item title after a blank line.
               if (result.getSongTitle().length() > 0) {
                  title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
               } else {
                  title = item.title;
               }
               // A status of 0 reads as offline; any other value reads as online.
               String status = getString(result.status == 0 ? R.string.metadata_status_offline
                                     : R.string.metadata_status_online);
               String listeners = getString(R.string.metadata_current_listeners,
                       result.currentListeners, result.uniqueListeners);
               String peak = getString(R.string.metadata_peak_listeners,
                       result.peakListeners);
               String max = getString(R.string.metadata_max_listeners,
                       result.maxListeners);
               String bitrate = getString(R.string.metadata_bitrate,
                       result.bitrate);
               shoutcast = status + lineSeparator + listeners
                       + lineSeparator + peak + lineSeparator
                       + max + lineSeparator + bitrate;
            } else {
               title = item.title;
               shoutcast = "";
            }

            trackInfoTitle 			= title;
            trackInfoShoutcast 		= shoutcast;
            trackInfoArtist 		= "";
            trackInfoAlbum 			= "";
            trackInfoYear 			= "";
            trackInfoDescription	= item.description;
            trackInfoScrollY		= 0;
            showingTrackInfo		= true;
            showDialog(2);
            isNewErrorHtml(item.uri);
         }});
      }
   }

   private boolean isNewErrorHtml(String html) {

      // null never counts as new; any other string counts as new unless it equals lastErrorHtml.
      return html != null && !html.equals(lastErrorHtml);
   }

   private void setTrackTitle(String name) {

      // Stored even if the view cannot be found, so onSaveInstanceState still keeps the text.
      statusText=name;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(name);
      }
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio521662");
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {

      // Each entry uses the action as group id and the row as item id, the layout
      // onContextItemSelected reads. The ringtone entry is offered only on devices with a phone
      // radio.
      if (this.playlist == null || !this.playlist.isValidIndex(position)) {
         return;
      }

      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()){
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {

      return getString(R.string.Audio521662_activity_title);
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

      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {

      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
      // none.
      return tel == null ||  tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static String getAnalyticsEventName() {
      // "Soundboard" lowercased plus "_event" gives "soundboard_event".
      return "Soundboard".toLowerCase() + "_event";
   }

   private static boolean isExternalStorageMounted() {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   private void startRefreshAnimation() {
      // With the menu item present, the action view expands at once. Otherwise the request is
      // remembered, and onCreateOptionsMenu starts it when the menu is built.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Also clears any deferred start, so a later menu build will not restart the spinner.
      startProgressWhenReady = false;
   }

   private boolean canWriteSettings() {
      boolean canWrite;
      // Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so no runtime
      // check is needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }
      return canWrite;
   }


   private void requestStorageAndSetSound(int type, int trackPosition) {
      // The request is recorded first so that the permission result, or the rationale dialog, can
      // finish or clear it later.
      pendingSoundType = type;
      pendingTrackPosition = trackPosition;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the user confirms before the system prompt. The request code
         // is the menu group, which onRequestPermissionsResult maps to a sound type.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE: {
                             // request the permission
                             ActivityCompat.requestPermissions(Audio521662.this,
                                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                     pendingSoundType);
                             break;
                          }
                          case DialogInterface.BUTTON_NEGATIVE:
                          default: {
                             pendingSoundType = -1;
                             pendingTrackPosition = -1;
                             break;
                          }
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingSoundType = -1;
                          pendingTrackPosition = -1;
                       }
                    });
         } else {
            // just request the permission
            ActivityCompat.requestPermissions(Audio521662.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
         }
      } else {
         // Permission is already granted: group 3 becomes sound type 4, groups 1 and 2 keep their
         // numbers, and any other group does nothing.
         switch (type) {
         case 1: {
            setAsSound(trackPosition, 1);
            break;
         }
         case 2: {
            setAsSound(trackPosition, 2);
            break;
         }
         case 3: {
            setAsSound(trackPosition, 4);
            break;
         }
         default: {
            break;
         }
         }
         pendingSoundType = -1;
         pendingTrackPosition = -1;
      }
   }

   private void requestWriteSettingsAndSetSound(int type, int trackPosition) {
      pendingSoundType = type;
      pendingTrackPosition = trackPosition;
      // On OK, the system write-settings screen for this package opens with request code 50,
      // answered in onActivityResult. Cancel, back or the negative button clear the pending
      // request.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {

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
              default: {
                 pendingSoundType = -1;
                 pendingTrackPosition = -1;
                 break;
              }
              }
           }
        },
        new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
              pendingSoundType = -1;
              pendingTrackPosition = -1;
           }
        });
   }

   // soundType: 1 ringtone, 2 notification sound, 4 alarm sound
   private void setAsSound(int position, int soundType) {

      // This needs mounted external storage, a list, a valid row and a non-live item, and ringtone
      // (type 1) also needs telephony. Each missing condition shows its own toast. If all hold,
      // SetRingtoneService receives the item, folder and type.
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(position)? this.playlist.getItem(position) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String typeString = getSoundTypeName(soundType);
                  Toast toast = Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream, typeString),
                          Toast.LENGTH_LONG);
                  toast.show();
                  return;
               }
               if (!hasTelephony() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeString = getSoundTypeName(soundType);
         Toast toast = Toast.makeText(this,
                 getString(R.string.unable_to_set_no_external_storage, typeString),
                 Toast.LENGTH_LONG);
         toast.show();
      }
   }

   private String getSoundTypeName(int type) {
      int stringId = R.string.ringtone;
      // Only the sound types 1, 2 and 4 are valid; anything else throws. Callers must convert menu
      // group 3 to type 4 first, or the call throws.
      switch (type) {
      case 1:
         stringId = R.string.ringtone;
         break;
      case 2:
         stringId = R.string.notification_sound;
         break;
      case 4:
         stringId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringId);
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // The same listener handles both buttons and tells them apart by the which argument;
      // dismissing the dialog goes to cancelListener.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener);
      AlertDialog dialog = builder.create();
      dialog.show();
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
