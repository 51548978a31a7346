/*
 * Shows a list of audio tracks as a soundboard screen and plays them through a bound audio
 * service. From a row the user can also set a track as ringtone, notification or alarm sound,
 * share it, cache it or view its track info. The playlist is either built in place from resource
 * arrays or, when expandable, requested from a playlist manager service that loads, expands and
 * saves a JSON file and answers with local broadcasts caught by PlaylistManagerReceiver. Playback
 * commands leave as service intents, while state, position and errors come back through
 * AudioServiceReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, and the track-info dialogs carry their state across re-creation through the saved
 * instance bundle.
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
 * The activity serves as the row-click, row-context-menu and view-click listener at once, which is
 * why setupAdapter passes this instance three times to the adapter it builds.
 */
public class Audio269591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Theme colour resolved once in onCreate, with -1 meaning not yet resolved; its theme name is
    * also the fallback share text when no track text can be built.
    */
   int themeId = -1;
   /**
    * True while the track-info result dialog is open. It is saved across re-creation, cleared by
    * that dialog's OK and cancel handlers, and gates the filling done in onPrepareDialog.
    */
   boolean showingTrackInfo;
   /**
    * These text fields hold what the track-info dialog shows; showTrackInfo writes them,
    * onPrepareDialog reads them, and onSaveInstanceState stores them so a re-created dialog shows
    * the same values.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Item whose info is being fetched, non-null while the progress dialog is up; it is saved under
    * "GettingTrackInfo" so a re-created activity restarts the lookup when the managed progress
    * dialog is prepared again.
    */
   AudioItem trackInfoItem;
   /**
    * Running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info text; it is read from the live view on save and
    * reapplied once the dialog is laid out.
    */
   int trackInfoScrollY;
   /**
    * Compared with a live stream's uri by isNewError; declared volatile so a write on one thread
    * is seen by reads on another.
    */
   volatile String lastBadHtml;
   private static boolean isEnabled = true;
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Preference key under which saveScrollPosition keeps the first fully visible row between
    * visits.
    */
   private static final String LIST_INDEX_KEY = "listIndex";
   /**
    * Managed-dialog ids: DIALOG_TRACK_INFO shows fetched info, DIALOG_GETTING_TRACK_INFO is the
    * spinner shown while it is fetched.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Set when the platform asks for a non-configuration instance, which happens during a
    * configuration change; onDestroy and onUserLeaveHint then leave playback running. onPause
    * clears it again.
    */
   private boolean retainingInstance;
   private MenuItem refreshMenuItem;
   /**
    * Whether the refresh menu item is kept; it is set only for expandable playlists, since only
    * those can be rebuilt by the manager.
    */
   private boolean needRefreshAction;
   /**
    * Set when refresh progress is requested before the menu exists, so onCreateOptionsMenu starts
    * the progress once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * True when the track resources can be expanded by the playlist manager; it decides between
    * loading through the manager and building the playlist in place, and controls saving in
    * onStop.
    */
   private boolean playlistExpandable;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheSyncTask cacheSyncTask;


   /**
    * Applies a repeat mode to the service and to the local playlist, then stores its name under
    * "REPEAT_MODE" so loadRepeatMode returns it on later visits. A null or empty message shows no
    * toast, which is how the options menu sets the mode silently.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so the stored mode is already in place when
            // getRepeatMode next reads it.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         if (message != null && message.length() > 0)
         {
            // One Toast is created lazily and reused, so quick taps on the repeat indicator
            // replace the shown text instead of queueing more toasts.
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Row tap handler: a negative position is ignored, any other plays that row and logs a play
    * event.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio269591");
   }

   /**
    * Starts playback of one row. The playlist cursor moves to the row, the row's item is read
    * through the adapter, and the service receives its play action with the row index. Nothing is
    * sent when the adapter has no item at that row or the service is not yet connected.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null;

      if (audioItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again on its next
            // call.
            trackTitleView = null;
            // Binding after startService lets the activity reach the service object directly;
            // serviceBinding marks a bind in flight so onStart does not start a second one.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * Switches for the context-menu entries; with shareEnabled false the share entry is neither
    * added nor acted on, and shareOptionShown decides whether the toolbar keeps its share item.
    */
   private boolean shareEnabled = false;
   private boolean shareOptionShown = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;

   /**
    * Builds the long-press menu for a row. Each entry's group id names the action and its item id
    * carries the row, so picking the notification entry on row 5 gives group 2 and item id 5,
    * which onContextItemSelected reads back. An invalid row gets no entries.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            contextMenu.setHeaderTitle(item.title);
         }
         else
         {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on devices that report a phone radio, matching the
         // refusal in setAsSound.
         if (ringtoneEnabled && isPhoneCapable())
            contextMenu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            contextMenu.add(NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            contextMenu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            contextMenu.add(ITEM_TYPE, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Group ids for the sound and share actions; the sound ids double as permission request codes
    * in requestSetAsSound and onRequestPermissionsResult.
    */
   private static final int RINGTONE_TYPE = 1;
   private static final int NOTIFICATION_TYPE = 2;
   private static final int ALARM_TYPE = 3;
   private static final int ITEM_TYPE = 4;

   /**
    * Acts on a context-menu choice: the group id picks the action and the item id is the row. An
    * item id of -1 and unknown groups go to the superclass; every handled group returns true even
    * when nothing could be done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int index = menuItem.getItemId();
      if (index != -1)
      {
         int type = menuItem.getGroupId();

         switch (type)
         {
            case ITEM_TYPE:
               if (shareEnabled)
               {
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        // An item that yields no text falls back to the theme name, so a share
                        // intent never carries an empty message.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                           text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                     startActivity(shareIntent);
               }
               break;
            case RINGTONE_TYPE:
               if (ringtoneEnabled)
               {
                  // Setting a system sound needs write-settings access first; without it the user
                  // is sent to the system screen, and the request resumes in onActivityResult
                  // after returning.
                  if (canWriteSettings())
                     requestSetAsSound(RINGTONE_TYPE, index);
                  else
                     requestWriteSettingsPermission(RINGTONE_TYPE, index);
               }
               break;
            case NOTIFICATION_TYPE:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     requestSetAsSound(NOTIFICATION_TYPE, index);
                  else
                     requestWriteSettingsPermission(NOTIFICATION_TYPE, index);
               }
               break;
            case ALARM_TYPE:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     requestSetAsSound(ALARM_TYPE, index);
                  else
                     requestWriteSettingsPermission(ALARM_TYPE, index);
               }
               break;
            // Groups 14 and 15 both play the chosen row and log it like a row tap.
            case 14:
            case 15:
               // play the selected track
               playTrack(index);

               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Soundboard", "Play", "Audio269591");

               break;
            case 16:
               // pause the selected track if it is the current one
               if (audioService != null && playlist != null)
               {
                  // Pause, and stop below, act only when the service is on this playlist and the
                  // chosen row is its current track; choosing any other row does nothing.
                  boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (isPlayingTrack)
                  {
                     audioService.playerType = 1;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case 17:
               // stop the selected track if it is the current one
               if (audioService != null && playlist != null)
               {
                  boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (isPlayingTrack)
                  {
                     audioService.playerType = 1;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case 18:
               // replay from the start
               if (audioService != null && playlist != null)
               {
                  // Replay rewinds the current track and resets its cached progress, or for
                  // another row only resets the cached progress; the list is redrawn only when one
                  // of these happened.
                  boolean requiresRefresh = false;

                  boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (isPlayingTrack)
                  {
                     audioService.playerType = 1;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                     requiresRefresh = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setCacheProgress(playlist.getUri(index), 0);
                     requiresRefresh = true;
                  }
                  if (requiresRefresh)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            case 6:
               // show track info
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // The item is stored before showing the progress dialog because
                     // onPrepareDialog reads trackInfoItem to start the lookup.
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case 12:
               // download to cache
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  // Only cacheable, non-live items are downloaded; a live stream has no fixed file
                  // to store.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     // Without a connected cache service the request is sent as an intent to
                     // AudioCacheService, otherwise the call is made directly; delete and
                     // download-then-play use the same split.
                     if (cacheService == null)
                     {
                        String fromUri = audioItem.uri;

                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                     else
                        cacheService.download(audioItem.uri);
                  }
               }
               break;
            case 13:
               // cancel download
               if (playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case 19:
               // delete from cache
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if (cacheService == null)
                     {
                        String fromUri = audioItem.uri;

                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
                        startService(cacheIntent);
                     }
                     else
                        cacheService.deleteCache(audioItem.uri);
                  }
               }
               break;
            case 11:
               // download to cache, then play
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     // Download-then-play builds a PendingIntent that plays this row once caching
                     // finishes. The play intent carries the row, playlist id, manager prefix,
                     // title and a second PendingIntent that reloads the playlist file, so the
                     // service has what it needs even after this screen is gone.
                     int requestCode = IdGenerator.nextId();
                     Playlist audioPlaylist = playlist;
                     String title = audioItem.title;

                     Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                     if (audioPlaylist != null)
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", audioPlaylist.id);
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269591_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                     Intent intent = Audio269591_PlaylistManager.createLoadIntent(this, "Audio269591_playlist.json");
                     // Each PendingIntent gets a fresh request code from IdGenerator, because
                     // asking again with the same code and an equal intent returns the existing
                     // PendingIntent with its old extras.
                     playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                     // A null PendingIntent means no download is started and a toast reports the
                     // failure.
                     if (autoplayIntent != null)
                     {
                        if (cacheService == null)
                        {
                           String fromUri = audioItem.uri;

                           Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", fromUri);
                           cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                           startService(cacheIntent);
                        }
                        else
                           cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269591");
                     }
                     else
                       Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            default:
               return super.onContextItemSelected(menuItem);
         }

         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * Builds share text for an item: title, then artist, album and year in brackets, then the uri
    * for remote items, all wrapped in the listening_to string. With title "T", artist "A", no
    * album and year "Y" the label is "T (A, Y)". An item without a title yields its uri, and a
    * null item an empty label.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      if (item != null && item.title != null && item.title.length() > 0)
      {
         String artistLabel;
         String artist = item.artist;
         String album = item.album;
         String year = item.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;

         String title = item.title;
         // Only present parts are joined with ", ", so a missing part leaves no empty brackets or
         // stray commas.
         if (hasArtist || hasAlbum || hasYear)
         {
            title += " (";
            if (hasArtist)
            {
               title += artist;
               if (hasAlbum)
               {
                  title += ", " + album;
               }
               if (hasYear)
                  title += ", " + year;
            }
            else if (hasAlbum)
            {
               title += album;
               if (hasYear)
                  title += ", " + year;
            }
            else if (hasYear)
               title += year;
            title += ")";
         }

         if (item.isRemote())
         {
            if (title.length() > 0)
               title += " ";
            title += item.uri;
         }

         artistLabel = title;
         return getString(R.string.listening_to, artistLabel);
      }
      else
      {
         String artistLabel = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
         return getString(R.string.listening_to, artistLabel);
      }
   }


   /**
    * Sets up the list, restores track-info and toolbar state, then either asks the playlist
    * manager for the playlist or builds it from resources. When the manager is already loading or
    * expanding, it is left to finish and report back through its broadcasts.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio269591_activity_title);
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1)
         themeId = ThemeHelper.getThemeColor(this);

      // set when track info was showing or being fetched before re-creation
      boolean trackInfoActive;
      // Saved fields are read back under the same keys onSaveInstanceState writes; a saved
      // trackInfoItem also counts as active track info.
      if (savedInstanceState != null)
      {
         trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoActive;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
            trackInfoActive = true;
         trackTitle =  savedInstanceState.getString("TrackInfoTitle");
         trackAlbum =  savedInstanceState.getString("TrackInfoAlbum");
         trackArtist =  savedInstanceState.getString("TrackInfoArtist");
         trackYear =  savedInstanceState.getString("TrackInfoYear");
         trackShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription =  savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // Restored status text is written straight back to the title view.
         if (statusText != null)
            setStatusText(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoActive = false;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // An "AutoPlayTrack" extra names a row to start once both playlist and service are ready;
         // -1 means none.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      playFirstOnConnect = false;

      boolean loading = Audio269591_PlaylistManager.isLoadingOrExpanding(this);
      if (!loading)
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio269591_track_types, R.array.Audio269591_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // A first load accepts a cached playlist up to one day old: 1000 × 60 × 60 × 24 =
            // 86,400,000 ms, which still fits in an int. When track info was showing before
            // re-creation, 0 is passed instead.
            boolean firstLoad = !showingTrackInfo && !trackInfoActive;
            long maxAgeMillis = 1000 * 60 * 60 * 24; // a cached playlist up to one day old is accepted
            loadPlaylist(firstLoad ? maxAgeMillis : 0);
         }
         else
         {
            // Non-expandable tracks are built in place from the four resource arrays, under the
            // same playlist id expandPlaylist uses, and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio269591/playlist_18";
            expander = expander.addTracks(this, R.array.Audio269591_track_files, R.array.Audio269591_track_titles, R.array.Audio269591_track_descriptions, R.array.Audio269591_track_types);
            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            setupAdapter();
         }
      }
      else // expanding or saving
      {
         // While the manager is busy only a fresh start recomputes whether refresh is offered; a
         // re-created activity keeps the flag it restored.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269591_track_types, R.array.Audio269591_track_files);
            needRefreshAction = playlistExpandable;
         }

         // During an expansion the refresh spinner is shown; if the menu is not built yet,
         // showRefreshProgress defers it.
         if (Audio269591_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      // Rotation at creation is kept for onPause, which compares the current rotation against it.
      if (display != null)
         initialRotation = display.getRotation();
   }

   /**
    * Display rotation when created, or -1 if no display was found.
    */
   private int initialRotation = -1;
   /**
    * Row to auto-play, consumed by setupAdapter or the service connection, whichever first has
    * both playlist and service.
    */
   private int autoPlayTrack = -1;
   private boolean playFirstOnConnect;

   /**
    * Asks the playlist manager to load the JSON playlist file, passing the largest acceptable age
    * in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.action.LOAD", null, this, Audio269591_PlaylistManager.class);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269591_playlist.json");
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Stores everything onCreate reads back: track-info state and texts, refresh flags and the
    * status line.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      if (trackInfoItem != null)
         bundle.putParcelable("GettingTrackInfo", trackInfoItem);
      bundle.putString("LastBad7Html", lastBadHtml);

      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live view only while the info dialog is open;
      // otherwise the last stored value is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackTitle);
      bundle.putString("TrackInfoAlbum", trackAlbum);
      bundle.putString("TrackInfoArtist", trackArtist);
      bundle.putString("TrackInfoYear", trackYear);
      bundle.putString("TrackInfoShoutcast", trackShoutcast);
      bundle.putString("TrackInfoDescription", trackDescription);
      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * When coming back from the background an expandable playlist follows the manager's stored
    * status: EXPANDED starts a new expansion, SAVED reloads while accepting data up to 86400000
    * ms, one day, old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio269591_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   /**
    * Creates the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo
    * so it is not reopened after re-creation.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      AlertDialog.Builder builder;

      switch(id)
      {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  ;
            dialog = builder.create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            // Cancelling the spinner cancels the task and clears the item so a later save does not
            // restart the lookup, and removeDialog discards it so the next show builds a fresh
            // one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    * Fills dialogs each time they are shown. For the info dialog, each of artist, album, year,
    * trackShoutcast and description shows its heading, line and text only when the field is
    * non-empty, and hides all three otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
               String trackTitle = this.trackTitle;
               if (title != null)
                  title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackArtist != null && trackArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (artistText != null)
                  {
                     artistText.setText(trackArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (artistText != null)
                     artistText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (albumText != null)
                  {
                     albumText.setText(trackAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (albumText != null)
                     albumText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (yearText != null)
                  {
                     yearText.setText(trackYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (yearText != null)
                     yearText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (shoutcastText != null)
                     shoutcastText.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (description != null)
                  {
                     description.setText(trackDescription);
                     description.setVisibility(View.VISIBLE);
                     // The scroll restore is posted so it runs after the text is laid out;
                     // scrolling earlier would find no content height to scroll within.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (description != null)
                     description.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            // For the spinner this starts the lookup that fits the item: stream metadata for live
            // streams, an asset descriptor for bundled files, a stream read otherwise. Results
            // come back to showTrackInfo through the callback classes.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
               // A live stream whose uri equals lastBadHtml is not fetched again; its dialog opens
               // at once with an empty result.
               if (audioItem.type.isLiveStream())
               {
                  // get track info for streams from SHOUTcast metadata
                  if (isNewError(audioItem.uri))
                  {
                     trackInfoItem = audioItem;
                     final Downloader.DownloadListener streamCallback = new Audio269591TrackDownloadListener(this, audioItem);
                     String streamUrl = audioItem.uri;
                     StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] { streamUrl });
                  }
                  else
                     showTrackInfo(audioItem, DownloadResult.empty());
               }
               else
               {
                  final TrackInfoCallback trackInfoCallback = new Audio269591TrackInfoLoadedCallback(this, audioItem);
                  trackInfoItem = audioItem;

                  if (audioItem.isAsset())
                  {
                     AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                     trackInfoTask = assetTrackInfoTask;
                     try
                     {
                        String url = audioItem.uri;
                        String folder = playlist.folder;
                        // The asset path joins playlist folder and uri: folder "sounds" with uri
                        // "a.mp3" opens "sounds/a.mp3", and an empty or null folder uses the uri
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]
                              {getAssets().openFd(assetPath)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Failing to open the asset still shows the info dialog with an empty
                        // result, posted to run after this prepare call returns.
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 DownloadResult result = DownloadResult.empty();
                                 showTrackInfo(audioItem, result);
                              }
                           });
                        }
                     }
                  } else
                  {
                     StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoCallback);
                     trackInfoTask = streamTrackInfoTask;
                     streamTrackInfoTask.execute(new String[] { audioItem.uri });
                  }
               }
            }
            else if (handler != null)
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // With no item there is nothing to fetch, so the spinner is removed once the
                     // prepare call has returned.
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            break;
         default:
            break;
      }
   }

   /**
    * True when the string is non-null and differs from lastBadHtml.
    */
   private boolean isNewError(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Receives a lookup result and may be called from task callbacks. The fields are cleared at
    * once, while all dialog work is posted to the main-thread handler.
    */
   void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String trackShoutcast = "";
               String trackTitle = audioItem.title;
               // Only a real result adds the song title and listener figures; with
               // DownloadResult.empty() the dialog shows just the item title and description.
               if (result != null && result != DownloadResult.empty())
               {
                  String newline = System.getProperty("line.separator");
                  String description = result.getSongTitle();
                  // A song title "S" turns title "T" into "T", two line breaks, then "S"; an empty
                  // song title keeps "T".
                  trackTitle = description.length() > 0 ? audioItem.title + newline + newline + description : audioItem.title;
                  // A non-zero result status reads as online, zero as offline, followed by
                  // listener counts, peak, maximum and bitrate on separate lines.
                  trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                           + newline
                           + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                           + newline
                           + getString(R.string.metadata_peak_listeners, result.peakListeners)
                           + newline
                           + getString(R.string.metadata_max_listeners, result.maxListeners)
                           + newline
                           + getString(R.string.metadata_bitrate, result.bitrate);
               }
               Audio269591.this.trackTitle = trackTitle;
               Audio269591.this.trackShoutcast = trackShoutcast;
               Audio269591.this.trackArtist = "";
               Audio269591.this.trackAlbum = "";
               Audio269591.this.trackYear = "";
               Audio269591.this.trackDescription = audioItem.description;
               // Fresh results always open at the top of the text.
               Audio269591.this.trackInfoScrollY = 0;
               Audio269591.this.showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);

               Audio269591.this.isNewError(audioItem.uri);
            }
         });
   }

   /**
    * Inflates the options menu. The share item is shown as an always-visible action with an icon,
    * or removed; refresh is kept only when needRefreshAction, and progress requested earlier
    * starts now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
      if (shareOptionShown)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Checks the repeat submenu entry matching the stored mode; any mode other than ONE_TRACK and
    * ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemID = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  itemID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemID = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = submenu.findItem(itemID);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles toolbar choices and reports unhandled ones to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         // Repeat choices take effect only once a playlist exists; before that they fall to the
         // superclass.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.share:
            // Share text prefers the service's now-playing text while it is active, adding the uri
            // for remote items; otherwise the playlist's current row, and last the theme name.
            // Service text equal to no_track counts as nothing playing.
            String nowPlaying = "";
            if (audioService != null && audioService.isActive())
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.isRemote())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += item1.uri;
               }
            }
            else if (playlist != null)
            {
               int currentTrackIndex = playlist.getCurrentIndex();
               if (currentTrackIndex != -1)
               {
                  AudioItem item2 = playlist.getCurrentItem();
                  nowPlaying = buildNowPlayingText(item2);
               }
            }
            if (nowPlaying.length() == 0)
               nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
         case R.id.refresh:
            // The scroll row is saved before expansion so the rebuilt list returns to it through
            // setupAdapter's restore.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269591");

            handled = true;
            break;
         default:
            break;
      }

      return handled ? true : super.onOptionsItemSelected(item);
   }

   /**
    * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE hides and refuses
    * ringtones.
    */
   private boolean isPhoneCapable()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Request code 50 matches the write-settings screen opened by requestWriteSettingsPermission.
    * If access is now granted the pending request resumes; otherwise it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               {
                  requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
               }
            }
            else
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Permission request codes are the menu group ids, so granting storage for request code 3 sets
    * the pending row as alarm sound. The pending values are cleared afterwards whatever the
    * outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_TYPE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case NOTIFICATION_TYPE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case ALARM_TYPE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Final step of setting a system sound: it checks external storage, playlist and row, refuses
    * live streams and refuses ringtones on devices without a phone, then hands item, folder and
    * type to SetRingtoneService. Here type is a RingtoneManager constant, not a menu group id.
    */
   private void setAsSound(int position, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem soundItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (soundItem != null)
            {
               if (soundItem.type.isLiveStream())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", soundItem);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int nameId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(nameId);
   }

   /**
    * Sound type and row waiting for a permission answer, -1 when none; both permission flows share
    * them.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Records the request, then ensures storage write permission. When a rationale is due a confirm
    * dialog asks first; otherwise the system prompt opens with type as request code. With
    * permission already held the sound is set at once.
    */
   private void requestSetAsSound(int type, int position)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = position;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio269591.this,
                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
            return;
         }
         else
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
      else
      {
         // Group ids are converted to RingtoneManager types; they differ for alarms, where
         // ALARM_TYPE is 3 but RingtoneManager.TYPE_ALARM is 4, so passing type straight through
         // would throw in getSoundTypeName.
         switch(type)
         {
            case RINGTONE_TYPE:
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case NOTIFICATION_TYPE:
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case ALARM_TYPE:
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;

         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; the cancel
    * listener covers dismissal by back press.
    */
   private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
      alertDialog.show();
   }

   /**
    * Records the request, then asks whether to open the system write-settings screen; declining or
    * cancelling clears the pending values.
    */
   private void requestWriteSettingsPermission(int type, int position)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = position;

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri makes the system screen open on this app's own entry.
                  intent.setData(Uri.parse("package:" + "com.dranenix.voicesofmlbb"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case Dialog.BUTTON_NEGATIVE:
               default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Rebuilds the playlist through the manager. A template playlist carrying id and modes is set
    * as the manager's current one, then the manager is told to expand the four resource arrays and
    * save the result. Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269591_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio269591/playlist_18";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio269591_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269591_track_files);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269591_track_titles);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269591_track_descriptions);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269591_track_types);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269591_playlist.json");
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Leaving the screen while playing stops the sound, except when the display rotation differs
    * from the one at creation, which is the rotation case where the activity is being rebuilt.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      if (audioService != null && audioService.isPlaying())
      {
         WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
         Display display = windowManager.getDefaultDisplay();
         if (display != null)
         {
            int rotation = display.getRotation();
            if (initialRotation == rotation)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }

      saveScrollPosition();

      // Cleared here; onRetainCustomNonConfigurationInstance sets it again after onStop when a
      // configuration change is under way.
      retainingInstance = false;
   }

   /**
    * Scrolls to the stored row, or to row 0 when none is stored.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         int position = preferences.getInt(LIST_INDEX_KEY, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }
   }

   private void saveScrollPosition()
   {
      if (layoutManager != null)
      {
         // With no fully visible row the method returns -1, which is stored as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
            position = 0;
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt(LIST_INDEX_KEY, position);
               editor.commit();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * True only when the service is connected and holds the same playlist as this list.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Applies service broadcasts to the screen; they are ignored while the service plays another
    * playlist, so another screen's playback does not move this seek bar.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingPlaylist())
            return;
         if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
            intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
            // Any state change redraws the rows so each shows its current play state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
         {
            // The seek bar is looked up on first use and dropped in onStop.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
               if (audioService != null) {
                   // The maximum is reset on every update so a changed track duration is
                   // reflected.
                   seekBar.setMax(audioService.getDuration());
               }
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {

         }
         else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
         {

         }
         else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
            if (message != null)
               setStatusText(message);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Handles the playlist manager's answers to load, expand and save requests.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Whether the service held this playlist, or none, is decided before replacing the
            // field so the service can be moved to the new instance.
            boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat and shuffle modes from this screen override whatever the loaded file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio269591_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(playlist);
               setupAdapter();
               savePlaylist();
               if (playlistWasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A missing or stale file leads to a full expansion from resources.
            expandPlaylist();
         }
         else if ("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio269591_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(playlist);
               setupAdapter();
               // Unlike the load branch, nothing is saved here; the expand intent already asked
               // the manager to save after expanding.
               if (playlistWasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
            hideRefreshProgress();
         }
         else if ("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws for a name not in PlaylistStatus; only ERROR_EXPANDING ends the
               // refresh progress.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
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

   // Hands the given playlist to the audio service, keeping the service's current track selected
   private void updateServicePlaylist(Playlist newPlaylist)
   {
      // When the service's playlist differs in content from the field and is also a different
      // playlist, the service is left untouched. Otherwise the service's current track is carried
      // into the new playlist before handing it over.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;
               // If the service's index is unset or no longer points at its playing item, that
               // item is looked up in the new playlist by identity and then by uri, and only a
               // valid index is applied.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // Playback state is copied whenever the service had a playlist, so the list shows play
            // and pause correctly.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 1;
      }
   }

   /**
    * Before API 23 write-settings access is granted at install, so the runtime check applies only
    * from M on.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   /**
    * Leaving through home or a task switch stops playback unless a configuration change is under
    * way.
    */
   @Override
   protected void onUserLeaveHint()
   {
      if (audioService != null && !retainingInstance && audioService.isPlaying())
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
   }

   /**
    * Marks a configuration change so onDestroy keeps playback running.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the soundboard service and registers three local receivers, each guarded so a repeated
    * onStart does not bind or register twice; onStop undoes all of it.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Player type comes from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
         intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
   }

   /**
    * The playlist is handed to the manager as its current one before the SAVE intent is sent.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269591.PlaylistManager.action.SAVE", null, this, Audio269591_PlaylistManager.class);
      intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269591_playlist.json");
      Audio269591_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Saves, cancels the sync task, unbinds, unregisters receivers, drops cached views and hides
    * progress. Saving is skipped while the manager is already saving or expanding.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio269591_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Both flags are reset so the next onStart binds anew.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so later lookups find views of the current layout.
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * Stops playback unless a configuration change is under way, cancels any lookup and drops the
    * service reference before the superclass tears down.
    */
   @Override
   public void onDestroy()
   {
      if (audioService != null && !retainingInstance && audioService.isPlaying())
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * If the refresh item exists it expands now; otherwise startProgressWhenReady defers the
    * spinner to onCreateOptionsMenu.
    */
   private void showRefreshProgress()
   {
      boolean needsAction;
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         needsAction = false;
      }
      else
      {
         needsAction = true;
      }
      startProgressWhenReady = needsAction;
   }

   /**
    * Collapses the spinner and cancels any deferred start.
    */
   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenReady = false;
   }

   /**
    * Keeps the text in statusText, which survives re-creation, and writes it to the title view,
    * looking the view up on first use.
    */
   private void setStatusText(String text)
   {
      statusText = text;

      TextView trackTitleView = this.trackTitleView;
      if (trackTitleView == null)
         this.trackTitleView = trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * True when the cache service is connected, the name is non-empty and the file exists at the
    * service's local path.
    */
   private boolean cachedFileExists(String filename)
   {
      return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getLocalPath(filename)).exists();
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio269591_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Soundboard";
   }

   /**
    * Lowercases "Soundboard" and appends "_event", giving "soundboard_event".
    */
   private static String getEventName()
   {
      String mainAppName = "Soundboard";
      mainAppName = mainAppName.toLowerCase();
      return mainAppName + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   private int toolbarSwatch;
   /**
    * A swatch of -1 is ignored and keeps the previous value.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int swatchType)
   {
      if (swatch != -1)
         toolbarSwatch = swatch;
   }

   /**
    * Connection to the audio service. On connect it hands over this playlist when the service has
    * none or an empty one, adopts the service's playlist when it is the same one so the list shows
    * its position and state, then runs any pending auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;

         if (playlist != null && audioService != null)
         {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(audioServicePlaylist))
            {
               playlist = audioServicePlaylist;
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(audioServicePlaylist);
            }

            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
               playTrack(0);
               playFirstOnConnect = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the bound flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private TextView currentTimeView;
   private TextView trackTitleView;
   private String statusText;

   private Playlist playlist;
   private PlaylistHolder playlistHolder;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioService audioService;
   private AudioCacheService cacheService;

   /**
    * On connect sets the cache service's current file and merges this screen's cache file into it;
    * on disconnect clears the bound flag and playlistHolder.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio269591_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         playlistHolder = null;
      }
   };

   /**
    * Background pass that reconciles cache records with files on disk and with playback state,
    * returning a Boolean that tells onPostExecute whether to redraw.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio269591 owner;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean updated = false;
         Playlist playlist = owner.playlist;
         if (playlist == null || owner.cacheService == null)
         {
            if (owner.playlist != null)
            {
               AudioCacheService cacheService = owner.cacheService;
            }
         }
         else
         {
            // With caching turned off, every downloaded mark is cleared below, since keepDownloads
            // gates each keep.
            boolean keepDownloads = CachePreferences.isCacheEnabled();
            boolean restartQueued = CachePreferences.isAutoDownloadEnabled();
            AudioService audioService = owner.audioService;
            if (audioService != null)
            {
               boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // AudioItem.empty() is used when the service plays another playlist, so no row
               // counts as current.
               AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean playingCurrentItem = item.isSameAs(currentItem);
                     if (owner.cacheService.isInCache(url))
                     {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                        // A downloaded flag survives only when caching is on and the file exists;
                        // a DOWNLOADED state without the flag is repaired to match the file.
                        if (cacheItem.downloaded)
                        {
                           if (!(keepDownloads && owner.cachedFileExists(cacheItem.fileName)))
                           {
                              owner.cacheService.markDownloaded(url, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (keepDownloads && owner.cachedFileExists(cacheItem.fileName))
                              owner.cacheService.markDownloaded(url, true);
                           else
                              owner.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                           updated = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are restarted when auto-download is enabled, provided they
                        // are cacheable and not live.
                        if (restartQueued && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                              owner.cacheService.download(item.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // Rows still marked playing or streaming but not the service's current
                           // track are set to STOPPED.
                           if (!playingPlaylist || !playingCurrentItem)
                           {
                              owner.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                              updated = true;
                           }
                        }
                     }

                     // The current row's cache state mirrors the service: streaming, playing or
                     // paused.
                     if (playingPlaylist && playingCurrentItem)
                     {
                        AudioCacheService cacheService;
                        CacheItem.CacheState newState;
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              cacheService = owner.cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              cacheService = owner.cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (audioService.isPaused())
                        {
                           cacheService = owner.cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           // Neither playing nor paused leaves the state as it is, and continue
                           // skips setting updated.
                           continue;
                        }
                        cacheService.setCacheStatus(url, newState);
                        updated = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only download marks are reconciled; rows already consistent are
               // skipped by continue, so updated is set only when a record changed.
               int count = playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (owner.cacheService.isInCache(url))
                     {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                        if (cacheItem.downloaded)
                        {
                           if (keepDownloads && owner.cachedFileExists(cacheItem.fileName))
                              continue;

                           owner.cacheService.markDownloaded(url, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (keepDownloads && owner.cachedFileExists(cacheItem.fileName))
                              owner.cacheService.markDownloaded(url, true);
                           else
                              owner.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                        }
                        else
                           continue;

                        updated = true;
                     }
                  }
               }
            }
         }

         return updated;
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // The result is unboxed, and rows are redrawn only when the task was not cancelled and
         // something changed.
         Boolean updated = (Boolean)result;
         if (!isCancelled())
         {
            if (updated && owner.recyclerView != null)
            {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Moves the seek bar and time text once per second while playing; rescheduling stops when
    * playback stops, so it must be posted again to resume.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            SeekBar seekBar = Audio269591.this.seekBar;
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // A position of -1 is passed to the seek bar unchanged while the time reads "0:00".
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Each run flips the current-time view between visible and invisible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         TextView currentTimeView = Audio269591.this.currentTimeView;
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created during field initialisation on the main thread, so runnables posted to it run there.
    */
   private final Handler handler = new Handler();

   private SeekBar seekBar;

   private int seekValueX = -536870913;
   private int seekValueY = -536870913;

   /**
    * serviceBound is true between connection and unbind; serviceBinding is true from bindService
    * until onStop.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private boolean blinkVisible = false;
   private Toast toast = null;
   private SetRingtoneReceiver ringtoneReceiver;

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Handles the player control buttons by view id; a null view is ignored.
    */
   @Override
   public void onClick(View v)
   {
      int id = v != null ? v.getId() : -1;

      if (v != null)
      {
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Play starts the playlist's current row, or row 0 when there is no playlist.
               intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Soundboard", "Play", "Audio269591");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local cursor and redraw, without sound.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;

               String message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

               String message = getString(R.string.audio_shuffle_is_off);
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
            // new mode each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

   /**
    * The stored preference wins; the playlist or service mode is used only when no preferences
    * object is returned. With nothing stored the result is OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null)
      {
         repeatMode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null)
      {
         shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Reads the name saved by setRepeatMode, defaulting to OFF; a stored name not in RepeatMode
    * makes valueOf throw.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
      return sharedPreferences != null
            ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
   }

   /**
    * Attaches the adapter or gives the existing one the new playlist, restores scroll, then
    * performs any pending auto-play if the service is connected.
    */
   private void setupAdapter()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269591));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreScrollPosition();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or paused
            // on another playlist; a service paused on this playlist is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            // With neither an auto-play row nor playFirstOnConnect set, the method returns early
            // and the flag stays as it is.
            if (!playFirstOnConnect)
               return;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
               playTrack(0);
         }
         playFirstOnConnect = false;
      }
   }

   /**
    * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
    */
   void releaseTrackInfoRequest()
   {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /**
    * Drops the built track-info dialog, so the next showDialog builds its views from the current
    * fields.
    */
   void refreshTrackInfo()
   {
      removeDialog(DIALOG_TRACK_INFO);
   }

   /**
    * Makes the track-info dialog open at its top.
    */
   void prepareTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

}
