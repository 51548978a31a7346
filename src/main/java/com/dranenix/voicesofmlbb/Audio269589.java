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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with list positions.
 */
public class Audio269589 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Static, so every instance shares it; isParentReachable asks it whether the parent screen is
    * reachable under the material theme.
    */
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
   /**
    * -1 means not resolved yet; onCreate fills it from ThemeHelper once, and both share paths pass
    * it to ThemeHelper.getThemeName for their fallback text.
    */
   int themeColor = -1;
   /**
    * Local broadcast manager from onCreate; onStart registers the three receivers with it and
    * onStop unregisters them again.
    */
   private LocalBroadcastManager broadcastManager;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Screen's playlist; set by onCreate for a non-expandable list or by PlaylistManagerReceiver
    * after a load or expansion, and swapped for the player's own instance in onServiceConnected
    * when both are the same playlist.
    */
   private Playlist playlist;
   private PlaylistHolder playlistSync;
   /**
    * Last text passed to setTrackTitle, saved as StatusText so onCreate can show it again after
    * recreation.
    */
   private String statusText;
   /**
    * Found lazily by AudioServiceReceiver on the first position broadcast and cleared in onStop,
    * so it is looked up again after the screen returns.
    */
   private SeekBar seekBar;
   /**
    * Taken from the binder in playerConnection and nulled in onDestroy; binding is asynchronous,
    * so most callers test it for null first.
    */
   private AudioService player;
   /**
    * Set by cacheConnection; when it is null, the download, delete and download-then-play actions
    * send Intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService cacheService;
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Cancelled and cleared in onStop; its loop checks isCancelled on each item so the cancel ends
    * the work early.
    */
   private CacheSyncTask cacheSyncTask;
   private boolean cacheBound;
   private int toolbarColor;
   /**
    * Sound request waiting on the settings screen or the permission dialog: pendingPermissionType
    * holds 1 to 3 and pendingPosition the list row, each -1 when nothing waits; every deny, cancel
    * and completion path resets both.
    */
   private int pendingPermissionType = -1;
   private int pendingPosition = -1;
   /**
    * Refreshed from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * Created once by setRepeatMode and re-texted after that, so quick repeated taps reuse one
    * toast instead of stacking new ones.
    */
   private Toast toast = null;
   private int defaultFlagsA = -536870913;
   private int defaultFlagsB = -536870913;
   private boolean playerBound = false;
   private boolean playlistExpandable;
   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
    * and onUserLeaveHint leave playback running while it is true.
    */
   private boolean configChanging;
   /**
    * Keeps onStart and playTrack from issuing a second bindService while one is outstanding;
    * onStop resets it after unbinding.
    */
   private boolean bindRequested = false;
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress made before the options menu existed, so
    * onCreateOptionsMenu can apply it; saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item; it is set only when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = false;
   private boolean shareVisible = false;
   /**
    * Both views are found by id on first use and cached; playTrack and onStop clear trackTitleView
    * so it is looked up again.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   /**
    * Flipped by the blinker on every tick, so the time view alternates between shown and hidden.
    */
   private boolean timeVisible = false;
   /**
    * Created with the activity, so it posts onto the thread that built the activity; task
    * callbacks use it to change dialogs on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; onPause stops playback only when the current rotation
    * still equals it.
    */
   private int lastRotation = -1;
   private boolean pendingAutoPlay;
   /**
    * Track index from the AutoPlayTrack extra, -1 for none; onServiceConnected or refreshList
    * consumes it once, whichever runs with both the player and the playlist present.
    */
   private int autoPlayTrack = -1;
   private static boolean enabledFlag = true;
   /**
    * Connection to the player service; besides storing the reference, it reconciles the player's
    * playlist with the screen's and starts any pending auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         ServiceBinder serviceBinder = (ServiceBinder)iBinder;
         Audio269589.this.player = (AudioService)serviceBinder.serviceReference.get();
         Audio269589.this.playerBound = true;
         // The reconcile step needs both sides; without a playlist yet, refreshList does the
         // auto-play later once the playlist arrives.
         if (Audio269589.this.playlist != null && Audio269589.this.player != null) {
            Playlist playlist = Audio269589.this.player.getPlaylist();
            // A player that already holds a non-empty playlist keeps it, and when it is the same
            // playlist the screen adopts the player's instance so both share one object and one
            // current index; a different non-empty playlist in the player is left alone. An empty
            // or null player playlist receives the screen's playlist instead.
            if (playlist != null && playlist.size() != 0) {
               if (Audio269589.this.playlist.isSamePlaylist(playlist)) {
                  Audio269589.this.playlist = playlist;
                  // Player type 1 is the same value this class sends as the PLAYER_TYPE extra
                  // elsewhere.
                  Audio269589.this.player.playerType = 1;
                  Audio269589.this.player.setAutoPlay(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio269589.this.recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(playlist);
                  }
               }
            } else {
               Audio269589.this.player.setPlaylist(Audio269589.this.playlist);
               Audio269589.this.player.playerType = 1;
               Audio269589.this.player.setAutoPlay(false);
            }

            // An explicit launch track takes priority over pendingAutoPlay, and both are cleared
            // so refreshList does not start playback a second time.
            if (Audio269589.this.autoPlayTrack >= 0) {
               Audio269589.this.playTrack(Audio269589.this.autoPlayTrack);
               Audio269589.this.autoPlayTrack = -1;
               Audio269589.this.pendingAutoPlay = false;
               return;
            }

            // Without an explicit track, a pending auto-play starts the first row, index 0.
            if (Audio269589.this.pendingAutoPlay) {
               Audio269589.this.playTrack(0);
               Audio269589.this.pendingAutoPlay = false;
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Audio269589.this.playerBound = false;
      }
   };
   /**
    * Connection to the cache service; the bound reference lets the context-menu actions and
    * CacheSyncTask call it directly.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         ServiceBinder serviceBinder = (ServiceBinder)iBinder;
         Audio269589.this.cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
         Audio269589.this.cacheBound = true;
         // mergeAndDelete is called only after setCurrentFile, so the current file is already
         // chosen when the per-screen file Audio269589_cache.dat is merged.
         Audio269589.this.cacheService.setCurrentFile("audio_cache.dat");
         Audio269589.this.cacheService.mergeAndDelete("Audio269589_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Audio269589.this.cacheBound = false;
         // playlistSync is cleared together with the bound flag whenever the cache service goes
         // away.
         Audio269589.this.playlistSync = null;
      }
   };
   /**
    * Each tick toggles currentTimeView between VISIBLE (0) and INVISIBLE (4); nothing happens
    * until that view has been found.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Audio269589.this.currentTimeView != null) {
            if (Audio269589.this.timeVisible) {
               Audio269589.this.currentTimeView.setVisibility(0);
            } else {
               Audio269589.this.currentTimeView.setVisibility(4);
            }

            Audio269589.this.timeVisible = !Audio269589.this.timeVisible;
         }

      }
   });
   private Runnable progressUpdater;
   private View trackInfoView;
   /**
    * True while the info dialog is meant to be up; saved across recreation and set false by the
    * dialog's OK and cancel handlers.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the info dialog's ScrollView, read from the view in onSaveInstanceState
    * and reapplied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null means a lookup is running, and onSaveInstanceState
    * stores it so onCreate can tell that a restore is mid-lookup.
    */
   AudioItem pendingItem;
   /**
    * Task doing the current lookup; the progress dialog's cancel and onDestroy call cancel(true)
    * on it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a stream URI by isNewFailure and saved under LastBad7Html; volatile makes a
    * write from one thread visible to reads on another.
    */
   volatile String lastFailedUrl;

   public Audio269589() {
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Does nothing until a player is bound and the seek bar has been found.
            if (Audio269589.this.player != null) {
               if (Audio269589.this.seekBar == null) {
                  return;
               }

               int position = Audio269589.this.player.getCurrentPosition();
               // A position of -1 is shown as 0:00 instead of being formatted, though the bar
               // itself still receives -1.
               if (position == -1) {
                  Audio269589.this.seekBar.setProgress(position);
                  if (Audio269589.this.currentTimeView == null) {
                     Audio269589.this.currentTimeView = (TextView)Audio269589.this.findViewById(R.id.time_current);
                  }

                  if (Audio269589.this.currentTimeView != null) {
                     Audio269589.this.currentTimeView.setText("0:00");
                  }
               } else {
                  Audio269589.this.seekBar.setProgress(position);
                  if (Audio269589.this.currentTimeView == null) {
                     Audio269589.this.currentTimeView = (TextView)Audio269589.this.findViewById(R.id.time_current);
                  }

                  if (Audio269589.this.currentTimeView != null) {
                     Audio269589.this.currentTimeView.setText(TimeFormatter.format(position));
                  }
               }

               // Reschedules itself one second later on the seek bar's queue only while the player
               // is playing, so a pause or stop ends the loop after one last update.
               if (Audio269589.this.player.isPlaying()) {
                  Audio269589.this.seekBar.postDelayed(this, 1000L);
                  return;
               }
            }

         }
      };
   }

   /**
    * Builds share text from an item: the title followed by a parenthesised list of whichever of
    * artist, album and year are non-empty, with the URI appended for remote items, all wrapped in
    * the listening_to string. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
    * A null item passes an empty argument to listening_to.
    */
   private String describeItem(AudioItem item) {
      String s = "";
      if (item != null) {
         String title = item.title;
         String s2;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean b;
            if (artist != null && artist.length() > 0) {
               b = true;
            } else {
               b = false;
            }

            boolean b2;
            if (album != null && album.length() > 0) {
               b2 = true;
            } else {
               b2 = false;
            }

            boolean b3;
            if (year != null && year.length() > 0) {
               b3 = true;
            } else {
               b3 = false;
            }

            // Separators depend on what comes first: with no artist, the album opens the list and
            // the year follows after ", ". Example: album "B" and year "Y" give "T (B, Y)", and a
            // year alone gives "T (Y)".
            if (b || b2 || b3) {
               title += " (";
               if (b) {
                  title += artist;
                  if (b2) {
                     title = title + ", " + album;
                  }

                  if (b3) {
                     title = title + ", " + year;
                  }
               } else {
                  if (b2) {
                     title += album;
                     if (b3) {
                        title = title + ", " + year;
                     }
                  } else if (b3) {
                     title += year;
                  }
               }

               title += ")";
            }

            s2 = title;
            // For remote items the item's URI follows the built title after one space.
            if (item.isRemote()) {
               String s3 = s;
               if (title.length() > 0) {
                  s3 = title + " ";
               }

               s2 = s3 + item.uri;
            }
         } else {
            // Without a title the URI alone is used, or an empty string when it is null or empty;
            // artist, album and year are ignored in that case.
            String url = item.uri;
            s2 = s;
            if (url != null) {
               s2 = s;
               if (url.length() > 0) {
                  s2 = item.uri;
               }
            }
         }

         s = s2;
      }

      // Every result goes through listening_to, including an empty description.
      return this.getString(R.string.listening_to, new Object[]{s});
   }

   /**
    * Second stage of setting a sound. With storage write permission it calls setAsRingtone at
    * once; otherwise it asks for the permission, first showing a rationale dialog when the
    * platform says one is due. The permission type doubles as the request code, so
    * onRequestPermissionsResult can map it back to a sound type.
    */
   private void requestSetSound(final int permissionType, final int position) {
      this.pendingPermissionType = permissionType;
      this.pendingPosition = position;
      // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is still
      // missing.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -2 is the negative button and -1 the positive; only the positive button goes
                  // on to the system request, passing the stored type as the request code.
                  switch (which) {
                     case -2:
                        Audio269589.this.pendingPermissionType = -1;
                        Audio269589.this.pendingPosition = -1;
                        return;
                     case -1:
                        ActivityCompat.requestPermissions(Audio269589.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269589.this.pendingPermissionType);
                        return;
                     default:
                        Audio269589.this.pendingPermissionType = -1;
                        Audio269589.this.pendingPosition = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               // Dismissing by back or by a tap outside clears the pending request the same way
               // Cancel does.
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio269589.this.pendingPermissionType = -1;
                  Audio269589.this.pendingPosition = -1;
               }
            });
         } else {
            // No rationale due, so the system dialog is shown directly and its answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
         }
      } else {
         // permission types 1..3 map to ringtone, notification and alarm sound types 1, 2 and 4
         switch (permissionType) {
            case 1:
               this.setAsRingtone(position, 1);
               break;
            case 2:
               this.setAsRingtone(position, 2);
               break;
            case 3:
               this.setAsRingtone(position, 4);
               break;
            default:
               break;
         }

         // Cleared here because the sound was handled synchronously and no later callback will
         // reset the pending fields.
         this.pendingPermissionType = -1;
         this.pendingPosition = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, passing maxageMillis through as
    * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast that follows.
    */
   private void loadPlaylist(long maxageMillis) {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.action.LOAD", null, this, Audio269589_PlaylistManager.class);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269589_playlist.json");
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxageMillis);
      this.startService(intent);
   }

   /**
    * Finishes a lookup: clears the task and item at once, then on the handler's thread removes
    * progress dialog 3, fills the info fields from the item and the result, and shows dialog 2.
    * Artist, album and year are cleared, and the description comes from the item.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog(3) runs before showDialog(2), so the progress dialog is gone before
               // the info dialog appears.
               Audio269589.this.removeDialog(3);
               String s = "";
               // The result is compared by reference with what DownloadResult.empty() returns;
               // only a different, non-null result adds the song title and the status lines.
               if (result != null && result != DownloadResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (result.getSongTitle().length() > 0) {
                     Audio269589.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                  } else {
                     Audio269589.this.trackInfoTitle = item.title;
                  }

                  // status 0 selects the offline text and any other value the online text; the
                  // remaining lines fill the listener counts, peak, maximum and bitrate
                  // placeholders from the result, joined by the platform line separator.
                  s = Audio269589.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio269589.this.getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + lineSeparator + Audio269589.this.getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + lineSeparator + Audio269589.this.getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + lineSeparator + Audio269589.this.getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
               } else {
                  Audio269589.this.trackInfoTitle = item.title;
               }

               // trackInfoShoutcast stays empty for an empty result, so onPrepareDialog hides that
               // section.
               Audio269589.this.trackInfoShoutcast = s;
               Audio269589.this.trackInfoArtist = "";
               Audio269589.this.trackInfoAlbum = "";
               Audio269589.this.trackInfoYear = "";
               Audio269589.this.trackInfoDescription = item.description;
               // A new result always opens the dialog scrolled to the top.
               Audio269589.this.trackInfoScrollY = 0;
               Audio269589.this.showingTrackInfo = true;
               Audio269589.this.showDialog(2);
               Audio269589.this.isNewFailure(item.uri);
            }
         });
      }

   }

   /**
    * Applies the mode to the player and the playlist, stores its name as REPEAT_MODE in the
    * preferences file that loadRepeatMode reads, and shows the message in the reused toast. A null
    * or empty message, as from the options menu, shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (this.player != null) {
         this.player.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      // 0 is MODE_PRIVATE; the file name here must match the one in loadRepeatMode, or the chosen
      // mode would not be read back.
      SharedPreferences settings = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
    * One listener serves both buttons, so callers tell them apart by the which argument;
    * cancelListener covers a dismissal without any button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * True for a non-null value that differs from lastFailedUrl; null never counts as new.
    * onPrepareDialog uses it to decide whether a live stream is queried at all.
    */
   private boolean isNewFailure(String lastHtml) {
      return lastHtml != null && !lastHtml.equals(this.lastFailedUrl);
   }

   /**
    * Checks the disk at the cache service's local path for the name; without a bound cache
    * service, or with a null or empty name, the answer is false, and CacheSyncTask treats that as
    * a missing file.
    */
   private boolean cachedFileExists(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
   }

   /**
    * First stage of setting a sound: stores the type and position, explains the need, and on OK
    * opens the system screen for modifying settings for this package with request code 50;
    * onActivityResult continues from there.
    */
   private void requestWriteSettings(final int permissionType, final int position) {
      this.pendingPermissionType = permissionType;
      this.pendingPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case -2:
                  Audio269589.this.pendingPermissionType = -1;
                  Audio269589.this.pendingPosition = -1;
                  return;
               // Positive button: the pending fields are kept, since onActivityResult needs them
               // once the settings screen returns.
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                  Audio269589.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio269589.this.pendingPermissionType = -1;
                  Audio269589.this.pendingPosition = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio269589.this.pendingPermissionType = -1;
            Audio269589.this.pendingPosition = -1;
         }
      });
   }

   // Hands the given playlist to the player service, keeping the current track where possible.
   private void syncPlayerPlaylist(Playlist newPlaylist) {
      // Nothing happens without a player or a new playlist; a player that holds no playlist simply
      // receives the new one.
      if (this.player != null && newPlaylist != null) {
         Playlist current = this.player.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            // When the player's playlist does not match the screen's current one, the player's
            // position is carried over only if it is the same playlist as the new one; a player on
            // an unrelated playlist is left alone and the method returns early.
            if (!current.matches(this.playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The player's index is trusted only if the item there is the item the player
               // reports as current; otherwise that item is searched in the new playlist, first as
               // an item and then by URI. Example: the player reports an item that sits at row 3
               // of the new list, so the index becomes 3.
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), this.player.getCurrentItem())) {
                  AudioItem item = this.player.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1, or one outside the new playlist, leaves the new playlist's own
               // current index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The player's playback state is copied onto the new playlist before the handover.
            newPlaylist.playbackState = this.player.getPlaybackState();
         }

         this.player.setPlaylist(newPlaylist);
         this.player.playerType = 1;
      }
   }

   /**
    * Stores the text so onSaveInstanceState can save it, then shows it in the title view, found
    * again whenever playTrack or onStop has dropped the cached reference.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Moves the playlist's current index, then, if the adapter has an item at that row and a player
    * is bound, hands the playlist to the player and sends the service's play action with the
    * index. The service is started before binding, and bindService is called only when not already
    * bound.
    */
   private void playTrack(int which) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(which);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      AudioItem item;
      if (playlistAdapter != null) {
         // The item comes from the adapter, so a row it does not hold leads to no playback, even
         // though the playlist index has already moved.
         item = (AudioItem)playlistAdapter.getItem(which);
      } else {
         item = null;
      }

      if (item != null) {
         if (this.player != null) {
            this.player.setPlaylist(this.playlist);
            this.player.playerType = 1;
            this.player.setAutoPlay(false);
            Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", which);
            this.startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            this.trackTitleView = null;
            if (!this.playerBound) {
               this.bindRequested = true;
               // Flag 1 is Context.BIND_AUTO_CREATE; the result arrives in playerConnection.
               this.bindService(intent, this.playerConnection, 1);
            }
         }
      }

   }

   /**
    * Checks storage, playlist, row and track type, then hands the actual work to
    * SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
    * shows a toast instead: no mounted external storage, no playlist, an invalid row, a live
    * stream, or a ringtone on a device without telephony.
    */
   private void setAsRingtone(int which, int type) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(which)) {
               item = this.playlist.getItem(which);
            } else {
               item = null;
            }

            if (item != null) {
               // Live streams cannot become a sound; the toast names the requested kind through
               // ringtoneTypeName.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
               } else if (this.isPhoneAvailable() || type != 1) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps sound types 1, 2 and 4 to display names; 3 and any other value throw
    * IllegalArgumentException, so callers must pass a converted sound type, never a raw permission
    * type.
    */
   private String ringtoneTypeName(int type) {
      int stringId;
      switch (type) {
         case 1:
            stringId = R.string.ringtone;
            break;
         case 2:
            stringId = R.string.notification_sound;
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
         case 4:
            stringId = R.string.alarm_sound;
      }

      return this.getString(stringId);
   }

   /**
    * Lowercases the prefix and appends _event, giving soundboard_event.
    */
   private static String soundboardEvent() {
      return "Soundboard".toLowerCase() + "_event";
   }

   /**
    * Builds a playlist with this screen's id, source, modes and class name but no tracks added,
    * unlike the non-expandable path in onCreate, then asks the manager to fill it from the four
    * track resource arrays and save it to the JSON file. Refresh progress stays up until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269589_PlaylistManager.class);
      Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
      playlistBuilder.id = "Audio269589/playlist_14";
      playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
      playlistBuilder.shuffleMode = this.getShuffleMode();
      playlistBuilder.repeatMode = this.getRepeatMode();
      playlistBuilder.className = this.getClass().getName();
      Playlist builtPlaylist = playlistBuilder.build();
      // The playlist goes to the manager through its static setter, not through the intent, which
      // carries only resource ids, the file name and the save flag.
      Audio269589_PlaylistManager.setCurrentPlaylist(builtPlaylist);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269589_track_files);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269589_track_titles);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269589_track_descriptions);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269589_track_types);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269589_playlist.json");
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter on first use or gives the existing one the current playlist, restores the
    * saved scroll position, then consumes any pending auto-play.
    */
   private void refreshList() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269589));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(this.playlist);
            }
         }

         this.restoreScrollPosition();
         if (this.playlist != null && this.player != null) {
            boolean b;
            if (this.autoPlayTrack >= 0) {
               b = this.playlist.isSamePlaylist(this.player.getPlaylist());
               // Reads as isStopped() || (isPaused() && !b): playback starts when the player is
               // stopped, or paused on a different playlist, so a paused track of this same
               // playlist is not restarted.
               if (this.player.isStopped() || this.player.isPaused() && !b) {
                  this.playTrack(this.autoPlayTrack);
               }

               // The explicit track is cleared even when no playback started, so it is used at
               // most once.
               this.autoPlayTrack = -1;
            } else {
               // With nothing pending the method ends here and pendingAutoPlay stays false.
               if (!this.pendingAutoPlay) {
                  return;
               }

               b = this.playlist.isSamePlaylist(this.player.getPlaylist());
               if (this.player.isStopped() || this.player.isPaused() && !b) {
                  this.playTrack(0);
               }
            }

            this.pendingAutoPlay = false;
         }
      }

   }

   /**
    * The saved preference comes first; the playlist's mode, then the player's, then OFF are used
    * only when loadRepeatMode returns null, which happens when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = this.loadRepeatMode();
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.repeatMode;
         } else if (this.player != null) {
            result = this.player.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   /**
    * The starting value is SEQUENTIAL and that is what the method returns; expandPlaylist,
    * onCreate and the playlist receiver stamp it onto the playlists they build or receive.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.shuffleMode;
         } else if (this.player != null) {
            result = this.player.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * Reads REPEAT_MODE from the file setRepeatMode writes, defaulting to OFF's name; valueOf
    * throws IllegalArgumentException if the stored string names no RepeatMode constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences settings = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
      if (settings != null) {
         result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return result;
   }

   /**
    * Reads the listIndex written by saveScrollPosition from this activity's private preferences
    * and scrolls there, or to row 0 when nothing was saved.
    */
   private void restoreScrollPosition() {
      int index = 0;
      SharedPreferences settings = this.getPreferences(0);
      if (settings != null) {
         index = settings.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

   }

   /**
    * Saves the first fully visible row; onPause and the refresh action call it, and refreshList
    * restores it.
    */
   private void saveScrollPosition() {
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, which is stored as row 0.
         if (index == -1) {
            index = 0;
         }

         SharedPreferences settings = this.getPreferences(0);
         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               editor.commit();
            }
         }
      }

   }

   /**
    * Compares playlists only: it is true when a player is bound and holds the same playlist as the
    * screen, whether that player is playing, paused or stopped.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.player != null && this.playlist != null && this.playlist.isSamePlaylist(this.player.getPlaylist());
   }

   /**
    * Below API 23 there is no runtime write-settings permission, so the answer is true; from 23
    * on, Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone radio reports false; when
    * no TelephonyManager is returned the device is taken to have a phone.
    */
   private boolean isPhoneAvailable() {
      boolean isAvailable = true;
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      if (telephonyManager != null) {
         isAvailable = telephonyManager.getPhoneType() != 0;
      }

      return isAvailable;
   }

   /**
    * Compares with the value of Environment.MEDIA_MOUNTED, so a read-only mount counts as
    * unavailable.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With the menu item present its action view is expanded now; before the menu exists the wish
    * is stored in startProgressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * The stored wish is cleared too, so a menu created later does not expand the action view
    * again.
    */
   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Same static handoff as expandPlaylist: the playlist goes to the manager's setter and the
    * intent names only the file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
    * broadcast.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.action.SAVE", null, this, Audio269589_PlaylistManager.class);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269589_playlist.json");
      Audio269589_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Negative positions are ignored; a valid tap plays the row and logs a Play event.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         this.playTrack(position);
         soundboardEvent();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Soundboard", "Play", "Audio269589");
      }

   }

   /**
    * The item id carries the list row and the group id the action: 1 ringtone, 2 notification, 3
    * alarm, 4 share, which onContextItemSelected decodes. Each entry appears only when its flag is
    * set and the row is valid.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
         if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio269589_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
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

   /**
    * Request code 50 is the settings screen opened by requestWriteSettings; resultCode is not
    * consulted, and canWriteSettings is checked again instead.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50:
            if (this.canWriteSettings()) {
               // Both pending values must still be set; a request cleared meanwhile is dropped.
               if (this.pendingPermissionType != -1 && this.pendingPosition != -1) {
                  this.requestSetSound(this.pendingPermissionType, this.pendingPosition);
               }
            } else {
               this.pendingPermissionType = -1;
               this.pendingPosition = -1;
            }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the transport controls by view id. Play hands the screen's playlist to the player
    * and starts at its current index; prev and next use the service when it holds this playlist,
    * and otherwise only move the local index and redraw; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
    * and back with a toast; pause and stop send the matching service action.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();
         Intent intent;
         if (viewId == R.id.play) {
            if (this.player != null) {
               this.player.setPlaylist(this.playlist);
               this.player.playerType = 1;
               intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
               int trackIndex;
               if (this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  // With no playlist the service is asked for index 0.
                  trackIndex = 0;
               }

               intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
               this.startService(intent);
               soundboardEvent();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Soundboard", "Play", "Audio269589");
            }

            return;
         }

         // A stop tap skips both inner branches and reaches the shared stop block below; a pause
         // tap without a player also falls through to that block, where its null check stops it.
         if (viewId != R.id.pause) {
            if (viewId != R.id.stop) {
               RecyclerView.Adapter adapter;
               if (viewId == R.id.prev) {
                  // When the player runs a different playlist, prev and next move only this list's
                  // selection and leave playback untouched.
                  if (this.isCurrentPlaylistPlaying()) {
                     startService(new Intent(this.player.getPreviousAction(), null, this, this.player.getClass()));
                  } else if (this.playlist != null) {
                     this.playlist.previous();
                     adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  return;
               }

               if (viewId == R.id.next) {
                  if (this.isCurrentPlaylistPlaying()) {
                     startService(new Intent(this.player.getNextAction(), null, this, this.player.getClass()));
                  } else if (this.playlist != null) {
                     this.playlist.next(Playlist.AdvanceReason.MANUAL);
                     adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  return;
               }

               if (viewId == R.id.indicator_shuffle) {
                  if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                     Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                     this.getString(R.string.audio_shuffle_is_on);
                  } else {
                     Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                     this.getString(R.string.audio_shuffle_is_off);
                  }
               } else if (viewId == R.id.indicator_repeat) {
                  // Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                  // ALL_TRACKS to OFF, each with its own toast text.
                  Playlist.RepeatMode repeatMode = this.getRepeatMode();
                  switch (repeatMode) {
                     case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                     case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                     case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  }
               }
               return;
            }
         }
         else if (this.player != null) {
            intent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
            this.startService(intent);
            return;
         }

         if (this.player != null) {
            intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
            this.startService(intent);
            return;
         }
      }

   }

   /**
    * The item id is the list row and the group id the action. Groups 1 to 3 start the two-stage
    * sound flow, either the settings screen first or straight to requestSetSound. Every recognised
    * group returns true even when a guard skipped the action; unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // An id of -1 carries no row, so the superclass handles it.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId) {
         case 1:
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSetSound(1, itemId);
               } else {
                  this.requestWriteSettings(1, itemId);
               }
            }
            break;
         case 2:
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSetSound(2, itemId);
               } else {
                  this.requestWriteSettings(2, itemId);
               }
            }
            break;
         case 3:
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSetSound(3, itemId);
               } else {
                  this.requestWriteSettings(3, itemId);
               }
            }
            break;
         case 4:
            if (this.shareEnabled) {
               Intent intent = null;
               if (this.playlist != null) {
                  // Share builds its text with describeItem and sends it as a plain-text SEND
                  // intent.
                  AudioItem sharedItem = this.playlist.getItem(itemId);
                  if (sharedItem != null) {
                     String text = this.describeItem(sharedItem);
                     String chooserTitle = text;
                     // Empty text falls back to listening_to with the theme name.
                     if (text.length() == 0) {
                        chooserTitle = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.themeColor)});
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", chooserTitle);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         // Stores the item and opens progress dialog 3; onPrepareDialog reads pendingItem to start
         // the lookup.
         case 6:
            if (this.playlist != null) {
               AudioItem itemWithId = this.playlist.getItem(itemId);
               if (itemWithId != null) {
                  this.pendingItem = itemWithId;
                  this.showDialog(3);
               }
            }
            break;
         // Download then play: builds a play intent for this row and playlist, wrapped in a
         // PendingIntent, and hands it to the cache service as the autoplay intent; a nested
         // PendingIntent for reloading this screen's playlist file travels inside it. Live streams
         // and non-cacheable items are skipped.
         case 11:
            AudioItem selectedItem;
            if (this.playlist != null) {
               selectedItem = this.playlist.getItem(itemId);
               if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                  // Fresh request codes from IdGenerator keep getService from returning an earlier
                  // PendingIntent for an equal intent, which would keep that earlier one's extras.
                  int requestId = IdGenerator.nextId();
                  Playlist playlist = this.playlist;
                  String title = selectedItem.title;
                  Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                  if (playlist != null) {
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                  }

                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269589_PlaylistManager.getPackagePrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio269589_PlaylistManager.createLoadIntent(this, "Audio269589_playlist.json");
                  playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  // A null PendingIntent shows the service error toast and nothing is downloaded.
                  PendingIntent start = PendingIntent.getService(this, requestId, playIntent, 0);
                  if (start != null) {
                     // With a bound cache service the call is direct; otherwise the same request
                     // goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                     // attached.
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(selectedItem.uri, false, true, start);
                     } else {
                        Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", start);
                        this.startService(intent);
                     }

                     soundboardEvent();
                     this.getActivityTitleForAnalytics();
                     Analytics.logEvent("Soundboard", "Play", "Audio269589");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only: same eligibility rules as the case above, with AUTOPLAY false in the
         // intent form.
         case 12:
            if (this.playlist != null) {
               selectedItem = this.playlist.getItem(itemId);
               if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.download(selectedItem.uri);
                  } else {
                     Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         // Cancelling needs a bound cache service; there is no intent form here.
         case 13:
            if (this.playlist != null && this.cacheService != null) {
               selectedItem = this.playlist.getItem(itemId);
               if (selectedItem != null) {
                  this.cacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the row and log a Play event.
         case 14:
         case 15:
            this.playTrack(itemId);
            soundboardEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269589");
            break;
         // Pause and stop act only when the row is the player's current track in this same
         // playlist.
         case 16:
            if (this.player != null) {
               if (this.playlist != null) {
                  boolean isCurrent;
                  if (this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     isCurrent = true;
                  } else {
                     isCurrent = false;
                  }

                  if (isCurrent) {
                     this.player.playerType = 1;
                     this.player.setAutoPlay(false);
                     Intent intent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
                     this.startService(intent);
                  }
               }
            }
            break;
         case 17:
            if (this.player != null) {
               if (this.playlist != null) {
                  boolean isCurrent;
                  if (this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     isCurrent = true;
                  } else {
                     isCurrent = false;
                  }

                  if (isCurrent) {
                     this.player.playerType = 1;
                     this.player.setAutoPlay(false);
                     Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                     this.startService(intent);
                  }
               }
            }
            break;
         // Rewind: the playing row is sought to 0 and its cache progress reset; for any other row
         // only the cache progress is reset, which needs a bound cache service. The list is
         // redrawn only when something changed.
         case 18:
            if (this.player != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.player.playerType = 1;
                  this.player.setAutoPlay(false);
                  this.player.seekTo(0);
                  if (this.cacheService != null) {
                     String name = this.playlist.getUri(itemId);
                     this.cacheService.setCacheProgress(name, 0);
                  }

                  changed = true;
               } else if (this.cacheService != null) {
                  String name = this.playlist.getUri(itemId);
                  this.cacheService.setCacheProgress(name, 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the row's cached file, directly when the cache service is bound and through a
         // DELETE intent otherwise.
         case 19:
            if (this.playlist != null) {
               selectedItem = this.playlist.getItem(itemId);
               if (selectedItem != null) {
                  if (this.cacheService != null) {
                     this.cacheService.deleteCache(selectedItem.uri);
                  } else {
                     Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Sets up the list, restores dialog and refresh state from the Bundle, reads the AutoPlayTrack
    * extra, then gets the playlist in one of three ways: load through the manager when expandable,
    * build from resource arrays when not, or, when the manager is already loading, wait for its
    * broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      boolean restoringTrackInfo = false;
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio269589_activity_title);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The theme colour is resolved only while it is still the -1 marker.
      if (this.themeColor == -1) {
         this.themeColor = ThemeHelper.getThemeColor(this);
      }

      // A Bundle means recreation: the info-dialog fields, status text and refresh flags come back
      // from the keys onSaveInstanceState wrote.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key LastBad7Html must match the one used in onSaveInstanceState.
         this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         boolean gettingTrackInfo;
         if (this.pendingItem != null) {
            gettingTrackInfo = true;
         } else {
            gettingTrackInfo = false;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A restored status text is shown again at once.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         restoringTrackInfo = gettingTrackInfo;
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 means no auto-play track was requested.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Only an explicit AutoPlayTrack plays on its own; the generic pending auto-play starts off.
      this.pendingAutoPlay = false;
      // While the manager is already loading, no second load is started; its result arrives by
      // broadcast once onStart registers the receiver.
      if (!Audio269589_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269589_track_types, R.array.Audio269589_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxageMillis;
            // The maximum age is 86,400,000 ms, 24 hours, normally, and 0 when the info dialog is
            // shown or being fetched.
            if (!this.showingTrackInfo && !restoringTrackInfo) {
               maxageMillis = 86400000L;
            } else {
               maxageMillis = 0L;
            }

            this.loadPlaylist(maxageMillis);
         } else {
            // The non-expandable playlist is built from the four resource arrays and shown at
            // once.
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.id = "Audio269589/playlist_14";
            playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio269589_track_files, R.array.Audio269589_track_titles, R.array.Audio269589_track_descriptions, R.array.Audio269589_track_types);
            playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
            playlistBuilder.shuffleMode = this.getShuffleMode();
            playlistBuilder.repeatMode = this.getRepeatMode();
            playlistBuilder.className = this.getClass().getName();
            this.playlist = playlistBuilder.build();
            this.refreshList();
         }
      } else {
         // Only a fresh start recomputes expandability; after recreation the saved flags stand.
         if (savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio269589_track_types, R.array.Audio269589_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }

         // An expansion already under way gets its refresh progress shown again.
         if (Audio269589_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
      // screen.
      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The starting rotation is kept for the comparison in onPause.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

   }

   /**
    * Dialog 2 inflates a new info view each time it is created, so trackInfoView belongs to the
    * live dialog; dialog 3 is an indeterminate progress dialog whose cancel stops the running
    * lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // onPrepareDialog fills this view, so it must be inflated before the dialog is
            // prepared.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  // OK and cancel both mark the info as closed, so a recreation does not reopen
                  // it.
                  Audio269589.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio269589.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Acts only while a task runs; cancel(true) may interrupt its worker, and
                  // removing the dialog makes the next showDialog(3) build a new one.
                  if (Audio269589.this.trackInfoTask != null) {
                     Audio269589.this.trackInfoTask.cancel(true);
                     Audio269589.this.trackInfoTask = null;
                     Audio269589.this.pendingItem = null;
                     Audio269589.this.removeDialog(3);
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
    * The share item stays only when shareVisible; the refresh item stays and is remembered only
    * when needRefreshAction, and a progress request made before the menu existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
      if (this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar.
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Keeping the item is what lets showRefreshAction expand it later.
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   /**
    * Checks the repeat submenu entry matching getRepeatMode each time the menu is about to open.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatModeMenu = repeatItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // OFF and any mode not listed below keep the repeat_mode_off entry.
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

            MenuItem repeatModeItem = repeatModeMenu.findItem(id);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The banner is loaded again into the same container once the delayed ad load fires.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops playback unless configChanging is set, cancels any running lookup and drops the player
    * reference.
    */
   @Override
   public void onDestroy() {
      if (this.player != null && !this.configChanging && this.player.isPlaying()) {
         Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
         this.startService(intent);
      }

      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.player = null;
      super.onDestroy();
   }

   /**
    * Handles the toolbar menu; items not handled here, including repeat choices made without a
    * playlist, fall to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean isHandled = false;
      Playlist.RepeatMode repeatMode;
      switch (item.getItemId()) {
         // Only a no-current-track toast is shown for this item.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            this.saveScrollPosition();
            this.expandPlaylist();
            soundboardEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269589");
            isHandled = true;
            break;
         case R.id.stop:
            if (this.player != null) {
               Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
               this.startService(intent);
            }
            isHandled = true;
            break;
         case R.id.share:
            String text = "";
            // While the player is active, its now-playing text, unless it equals no_track, and the
            // URI of a remote current item form the message.
            if (this.player != null && this.player.isActive()) {
               String title = this.player.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, new Object[]{title});
               }

               AudioItem currentItem = this.player.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  String prefix = text;
                  if (text.length() > 0) {
                     prefix = text + " ";
                  }

                  text = prefix + currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.describeItem(this.playlist.getCurrentItem());
            }

            // An empty message falls back to listening_to with the theme name.
            if (text.length() == 0) {
               text = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.themeColor)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            isHandled = true;
            break;
         case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         // Menu repeat choices pass a null message, so no toast appears, and they need a playlist
         // to count as handled.
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, null);
               isHandled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, null);
               isHandled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, null);
               isHandled = true;
            }
      }

      return isHandled || super.onOptionsItemSelected(item);
   }

   /**
    * Stops playback when the screen pauses while playing, saves the scroll position and clears
    * configChanging.
    */
   @Override
   public void onPause() {
      super.onPause();
      if (this.player != null && this.player.isPlaying()) {
         Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
         if (display != null) {
            int rotation = display.getRotation();
            // Playback is stopped only when the rotation still equals the one from onCreate; a
            // different rotation lets it continue.
            if (this.lastRotation == rotation) {
               Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
               this.startService(intent);
            }
         }
      }

      this.saveScrollPosition();
      // Cleared here because onRetainCustomNonConfigurationInstance, which sets it, runs later
      // during a configuration change.
      this.configChanging = false;
   }

   /**
    * Runs before each showDialog: for 2 it pushes the info fields into the views, for 3 it starts
    * the lookup for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // The views are filled only while showingTrackInfo is true and the view has been inflated.
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section, artist, album, year, stream status and description, shows its heading,
            // divider and text only when its field is non-empty, and sets all three to GONE
            // otherwise so an empty section takes no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artist != null) {
                  artist.setText(this.trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artist != null) {
                  artist.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (album != null) {
                  album.setText(this.trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (album != null) {
                  album.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (year != null) {
                  year.setText(this.trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (year != null) {
                  year.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcast != null) {
                  shoutcast.setText(this.trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcast != null) {
                  shoutcast.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (description != null) {
                  description.setText(this.trackInfoDescription);
                  description.setVisibility(View.VISIBLE);
                  // The saved scroll is applied through post so it runs after the new text has
                  // been laid out.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio269589.this.trackInfoScrollY);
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

               if (description != null) {
                  description.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // A live stream is queried only when its URI differs from lastFailedUrl; otherwise the
         // dialog opens at once with an empty result.
         final AudioItem infoItem = this.pendingItem;
         if (infoItem != null) {
            if (infoItem.type.isLiveStream()) {
               // The listener built here receives the stream query's outcome for this item.
               if (this.isNewFailure(infoItem.uri)) {
                  this.pendingItem = infoItem;
                  Downloader.DownloadListener stream = new Audio269589TrackDownloadListener(this, infoItem);
                  StreamInfoTask streamInfoTask = new StreamInfoTask(stream);
                  this.trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{infoItem.uri});
               } else {
                  this.showTrackInfo(infoItem, DownloadResult.empty());
               }
            } else {
               this.pendingItem = infoItem;
               TrackInfoCallback download = new Audio269589TrackInfoLoadedCallback(this, infoItem);
               // Asset items read their info from an opened asset descriptor, other items from
               // their URI.
               if (infoItem.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(download);
                  this.trackInfoTask = assetTask;

                  try {
                     String uri = infoItem.uri;
                     String folder = this.playlist.folder;
                     // The playlist folder is prefixed unless it is null or empty; for example,
                     // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio269589.this.removeDialog(3);
                              Toast.makeText(Audio269589.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               } else {
                  StreamTrackInfoTask streamTask = new StreamTrackInfoTask(download);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[]{infoItem.uri});
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio269589.this.removeDialog(3);
                  Toast.makeText(Audio269589.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }

   }

   /**
    * Request codes 1 to 3 are the permission types requestSetSound used; a grant, 0, maps them to
    * sound types 1, 2 and 4. Other codes go to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsRingtone(this.pendingPosition, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsRingtone(this.pendingPosition, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsRingtone(this.pendingPosition, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // Cleared for every request code, granted or not.
      this.pendingPermissionType = -1;
      this.pendingPosition = -1;
   }

   /**
    * For an expandable screen, after the ads refresh, an EXPANDED status expands again and a SAVED
    * status reloads the file with the 24-hour maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio269589_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

   /**
    * Marks that a configuration change is under way, which onDestroy and onUserLeaveHint check
    * before stopping playback.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // pendingItem is saved only while a lookup runs, so a restored null means none was running.
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll is read from the live view only while the info dialog is up; otherwise the
      // earlier trackInfoScrollY is not written.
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
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds to SoundboardService with PLAYER_TYPE 1 unless already bound or requested, then creates
    * and registers each receiver only if it is missing, which pairs with the unregister and null
    * in onStop.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      // playerConnection stores the service once the bind completes.
      if (!this.playerBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
         intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
         this.bindService(intent, this.playerConnection, 1);
      }

      IntentFilter filter;
      // Listens for the player's state, now-playing text, position, track and error broadcasts.
      if (this.audioReceiver == null) {
         filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
         filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
         filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
         filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

   }

   /**
    * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the three
    * receivers, drops cached views and hides refresh progress.
    */
   @Override
   public void onStop() {
      super.onStop();
      // No save is started while the manager is already saving or expanding.
      if (this.playlistExpandable && !Audio269589_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Clearing bindRequested along with the bound flag lets the next onStart bind again.
      if (this.playerBound) {
         this.unbindService(this.playerConnection);
         this.playerBound = false;
         this.bindRequested = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Dropped so they are looked up again by id after the screen returns.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A swatch of -1 means none and leaves toolbarColor unchanged.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int color) {
      if (swatch != -1) {
         this.toolbarColor = swatch;
      }

   }

   /**
    * The framework calls this when the user leaves by choice, such as pressing Home; playback
    * stops unless a configuration change is under way.
    */
   @Override
   protected void onUserLeaveHint() {
      if (this.player != null && !this.configChanging && this.player.isPlaying()) {
         Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
         this.startService(intent);
      }

   }

   /**
    * Uses audio_main, whose recycler, track_title, time_current and seekbar views this class looks
    * up by id.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; both
    * branches take no action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the manager's broadcasts: a loaded or expanded playlist replaces the screen's
    * playlist with the screen's repeat and shuffle modes, is synced to the player and redrawn;
    * PLAYLIST_NOT_LOADED starts an expansion; an ERROR_EXPANDING status hides the refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean playerUsesPlaylist;
         if ("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the field is replaced: the player follows the new playlist afterwards
            // if it had none or held the same playlist as the old one.
            if (Audio269589.this.player != null && (Audio269589.this.player.getPlaylist() == null || Audio269589.this.player.getPlaylist().isSamePlaylist(Audio269589.this.playlist))) {
               playerUsesPlaylist = true;
            } else {
               playerUsesPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio269589.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio269589.this.getShuffleMode();
            Playlist playlist = Audio269589_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio269589.this.playlist = playlist;
               Audio269589.this.playlist.repeatMode = repeatMode;
               Audio269589.this.playlist.shuffleMode = shuffleMode;
               Audio269589.this.syncPlayerPlaylist(Audio269589.this.playlist);
               Audio269589.this.refreshList();
               // Only the loaded branch saves the playlist back at once.
               Audio269589.this.savePlaylist();
               if (playerUsesPlaylist) {
                  Audio269589.this.player.setPlaylist(Audio269589.this.playlist);
                  Audio269589.this.player.playerType = 1;
               }
            }
         } else if ("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is built by expanding from the resource arrays.
            Audio269589.this.expandPlaylist();
         } else if ("com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio269589.this.player != null && (Audio269589.this.player.getPlaylist() == null || Audio269589.this.player.getPlaylist().isSamePlaylist(Audio269589.this.playlist))) {
               playerUsesPlaylist = true;
            } else {
               playerUsesPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio269589.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio269589.this.getShuffleMode();
            Playlist playlist = Audio269589_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio269589.this.playlist = playlist;
               Audio269589.this.playlist.repeatMode = repeatMode;
               Audio269589.this.playlist.shuffleMode = shuffleMode;
               Audio269589.this.syncPlayerPlaylist(Audio269589.this.playlist);
               Audio269589.this.refreshList();
               if (playerUsesPlaylist) {
                  Audio269589.this.player.setPlaylist(Audio269589.this.playlist);
                  Audio269589.this.player.playerType = 1;
               }
            }

            // Expansion has finished, so the refresh progress is hidden whether or not a playlist
            // arrived.
            Audio269589.this.hideRefreshAction();
         } else if (!"com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dranenix.voicesofmlbb.Audio269589.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
               switch (status) {
                  case ERROR_EXPANDING:
                     Audio269589.this.hideRefreshAction();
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
    * Updates the list, seek bar and title from the player's broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the player holds this screen's playlist, so playback from
         // another playlist does not move this seek bar.
         if (!Audio269589.this.isCurrentPlaylistPlaying()) {
            return;
         }

         // A state change redraws the list.
         if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
            intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = Audio269589.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar is found lazily the first time a position arrives after onStart.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (Audio269589.this.seekBar != null) {
               int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
               // The maximum is reset from the player's duration on every update, so a new track
               // rescales the bar.
               if (player != null) {
                   Audio269589.this.seekBar.setMax(player.getDuration());
               }
               Audio269589.this.seekBar.setProgress(position);
               if (Audio269589.this.currentTimeView == null) {
                  Audio269589.this.currentTimeView = (TextView)Audio269589.this.findViewById(R.id.time_current);
               }

               if (Audio269589.this.currentTimeView != null) {
                  Audio269589.this.currentTimeView.setText(TimeFormatter.format(position));
               }
            }
         } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title and is saved with it.
            String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio269589.this.setTrackTitle(message);
            }
         }

      }
   }

   /**
    * Reconciles each playlist item's cache record with the disk and the player off the main
    * thread, and reports whether anything changed so onPostExecute redraws the list once.
    * doInBackground uses activity straight away, so it has to be assigned before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio269589 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean dirty = false;
         // Needs both a playlist and a bound cache service; otherwise it returns false and nothing
         // is redrawn.
         if (playlist != null && this.activity.cacheService != null) {
            boolean streamingEnabled = CachePreferences.isCacheEnabled();
            boolean truncateEnabled = CachePreferences.isAutoDownloadEnabled();
            boolean isCurrentPlaylist;
            AudioItem currentItem;
            int count;
            boolean isCurrentItem;
            if (this.activity.player != null) {
               isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.player.getPlaylist());
               if (isCurrentPlaylist) {
                  currentItem = this.activity.player.getCurrentItem();
               } else {
                  // With another playlist playing, the current item is AudioItem.empty() and
                  // isCurrentPlaylist is false, so the checks below that need both flags do not
                  // fire.
                  currentItem = AudioItem.empty();
               }

               count = this.activity.playlist.size();

               // isCancelled is checked before each item so a cancel from onStop ends the loop
               // early.
               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem itemWithId = this.activity.playlist.getItem(i);
                  if (itemWithId != null) {
                     String uri = itemWithId.uri;
                     isCurrentItem = itemWithId.isSameAs(currentItem);
                     if (this.activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        // A record marked downloaded is unmarked when its file is gone or the
                        // cache preference is off; a DOWNLOADED state without the flag is
                        // confirmed, or reset to NONE. Either correction marks the run dirty.
                        if (cacheItem.downloaded) {
                           if (!(streamingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.cacheService.markDownloaded(uri, false);
                              dirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (streamingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.markDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                           }

                           dirty = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are downloaded when the auto-download preference is on; a
                        // PLAYING or STREAMING record that is not the player's current item is set
                        // to STOPPED.
                        if (truncateEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (itemWithId.isCacheable() && !itemWithId.type.isLiveStream()) {
                              this.activity.cacheService.download(itemWithId.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                           dirty = true;
                        }
                     }

                     // The player's current row gets STREAMING, PLAYING or PAUSED from the live
                     // player, whether or not it had a cache record.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (this.activity.player.isPlaying()) {
                           if (this.activity.player.isStreaming()) {
                              this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           dirty = true;
                        } else if (this.activity.player.isPaused()) {
                           this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                           dirty = true;
                        }
                     }
                  }
               }
            } else {
               // Without a player only the disk checks run; no playing states change.
               count = this.activity.playlist.size();

               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem itemWithId = this.activity.playlist.getItem(i);
                  if (itemWithId != null) {
                     String uri = itemWithId.uri;
                     if (this.activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                           if (!(streamingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.cacheService.markDownloaded(uri, false);
                              dirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (streamingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.markDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                           }

                           dirty = true;
                        }
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return dirty;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws only when the run changed something and was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object value) {
         Boolean result = (Boolean)value;
         if (!this.isCancelled() && result && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
    */
   void resetTrackInfo() {
      trackInfoTask = null;
      pendingItem = null;
   }

   /**
    * Drops the built track-info dialog, so the next showDialog builds its views from the current
    * fields.
    */
   void refreshTrackInfoView() {
      // removeDialog also dismisses the dialog if it is showing.
      removeDialog(2);
   }

   /**
    * Makes the track-info dialog open at its top.
    */
   void prepareTrackInfoDialog() {
      // onPrepareDialog posts a scrollTo with this value, so the reset takes effect on the next
      // showDialog(2).
      trackInfoScrollY = 0;
   }
}
