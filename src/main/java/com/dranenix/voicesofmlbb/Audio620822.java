/*
 * Shows a list of audio tracks, plays them through a bound player service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, cache it or view its details. The
 * playlist is built from resource arrays in place, or, when those arrays are expandable, comes
 * from a separate playlist manager service that loads, expands and saves it as a JSON file and
 * reports back by local broadcast to PlaylistManagerReceiver. onStart binds the player service and
 * registers three local receivers, and onStop saves an expandable list, unbinds and unregisters
 * them. When the service connects, the activity adopts the service's copy if it is the same list,
 * or else hands over its own, then starts any playback requested before the connection. Setting a
 * sound goes through write-settings access and then storage permission, with the request held in
 * pendingRequestCode and pendingRingtoneType across the system screens.
 */
package com.dranenix.voicesofmlbb;

import android.Manifest;
import android.app.Activity;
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

import com.dranenix.voicesofmlbb.CacheItem.CacheState;
import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons, and as item-click and context-menu
 * listener for the PlaylistAdapter it creates in bindPlaylistAdapter, where it passes itself for
 * all three roles.
 */
public class Audio620822 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the track position. CONTEXT_RINGTONE, CONTEXT_NOTIFICATION and CONTEXT_ALARM also serve
     * as permission request codes, so onRequestPermissionsResult can tell which sound type to set
     * when the grant arrives.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_GET_TRACK_INFO_MENU = 6;
    private static final int CONTEXT_ACTIVATE_CACHING = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_MANAGE_FILE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them once, and onPrepareDialog fills
     * them on each show. refreshTrackInfoViews passes the literal 2, which equals
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to resume
     * a sound request that was waiting on that access.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), passed as the max age of a playlist load.
     * onCreate passes 0 instead when a track-info dialog is showing or pending.
     */
    private static final long CACHE_DAY = 86400000L;

    /**
     * Preference file holding the repeat mode across launches. setRepeatMode writes it and
     * loadRepeatMode reads it, under the PREF_REPEAT_MODE key as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean isFirstLaunch = true;
    /**
     * Static, so shared by every instance. isParentReachable asks it with the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to showTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText", and shown again in onCreate after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every player call checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set in cacheConnection. While it is null, the download and delete actions are sent to the
     * cache service as intents instead of direct calls, and cancel-download and rewind cannot
     * touch the cache.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its onPostExecute redraws the list only when it was not
     * cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time onCreateDialog builds the track-info dialog. onPrepareDialog fills its
     * text views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied after the
     * description is set. 0 opens the dialog at the top, which showTrackInfo and
     * prepareTrackInfoDialog both set.
     */
    int trackInfoScrollY;
    /**
     * The six track* strings are the contents of the track-info dialog sections. setTrackInfo
     * fills them and onSaveInstanceState stores them. A null or empty value hides the matching
     * heading, divider and text in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being looked up. A non-null value is saved as "GettingTrackInfo", and
     * onCreate then treats track info as pending, which makes the playlist load use a max age of
     * 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, and so does onDestroy.
     * showTrackInfo and finishTrackInfoLoad clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile, so a write from any thread is seen by the next hasNewHtml check. Restored
     * from the "LastBad7Html" key of the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager service. The list then arrives by
     * broadcast, onStop saves it, and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist exist. onServiceConnected and
     * bindPlaylistAdapter each act on it and clear it, so whichever comes second starts playback.
     */
    private boolean pendingPlayback;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is set,
     * onDestroy and onUserLeaveHint leave playback running, because the activity is only being
     * recreated.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while the menu includes it. onCreateOptionsMenu sets it or
     * nulls it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refresh animation requested while no menu item existed to show it. onCreateOptionsMenu
     * starts it once the item is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable,
     * and without it the refresh item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it. It is
     * saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It may be replaced by the service's copy when the service
     * connects, or by the manager's copy on load or expand. Each swap goes through
     * bindPlaylistAdapter or adapter.setPlaylist.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    /**
     * seekBar and titleView are looked up by id on first use and nulled in onStop, so the next use
     * finds them again in the current layout. playTrack also nulls titleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * Starts at -1, and onCreate fills it from ThemeHelper.getThemeColor the first time. Share
     * text passes it to ThemeHelper.getThemeName when no track text is available.
     */
    int soundboardId = -1;
    /**
     * The pending sound request. pendingRequestCode holds the context group (CONTEXT_RINGTONE,
     * CONTEXT_NOTIFICATION or CONTEXT_ALARM) and pendingRingtoneType holds the track position
     * given to requestPermissionThenSet. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast, created on the first repeat-mode message and reused by setRepeatMode for each
     * later one, which changes only its text.
     */
    private Toast toast = null;
    private int previousPosition = -536870913;
    private int seekPosition = -536870913;
    /**
     * serviceBinding keeps onStart and playTrack from binding twice while a bind is in flight.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries appear and which selections act. With the
     * initial values here, the share entry and the toolbar share action are hidden.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Read and flipped by the blink runnable on each run.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * their dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once both
     * the service and the list exist, by onServiceConnected or bindPlaylistAdapter, whichever can
     * act first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the player service bound in onStart and playTrack. It syncs the playlist
     * between activity and service, then performs any playback that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Nothing can be synced until both the playlist and the service exist. When the
            // playlist arrives later, bindPlaylistAdapter performs the waiting playback instead.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // Playlist service is tracking an existing list
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        // Playlist service is tracking the same list
                        // Use the service's version of it, because that's what's playing.
                        playlist = servicePlaylist;
                        // Player type 1 and autoplay off are set on the service whenever this
                        // connection reuses or hands over a list.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no list, or an empty one, so it takes this activity's
                    // playlist. A non-empty service list with another identity is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A launch-time track request takes priority over pendingPlayback and clears both,
                // so a connection triggers at most one playTrack.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayback = false;
                    return;
                }
                // Plays from the first row when an earlier step requested playback before the
                // service was ready.
                if ( pendingPlayback )
                {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which
            // lets playTrack rebind.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it records the service, selects
     * "audio_cache.dat" as the current file and asks the service to merge and delete
     * "Audio620822_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From here on, the download, cancel, rewind and delete actions call the service
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio620822_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Blink action for the current-time label. The BlinkTimer decides when it runs.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null )
            {
                // The view's visibility is applied before the flag flips. textVisible starts
                // false, so the first run hides the label, the second shows it, and so on.
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms
     * while the service plays. After playback stops it runs once more and does not repost, which
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still gets -1, which
                    // ProgressBar clamps to its minimum, and the label shows "0:00" instead of a
                    // formatted negative time.
                    if ( currentTime != -1 )
                    {
                        seekBar.setProgress(currentTime);
                        showCurrentTime(formatTime(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        showCurrentTime("0:00");
                    }
                    // Posting on the seek bar keeps the next tick on the UI thread. The loop
                    // restarts only when something posts progressUpdater again.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then any album, artist and year in
     * parentheses, then the uri for remote items, all placed into the listening_to string. For
     * example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)". With no
     * title the uri alone is used. A null item, or one with neither title nor uri, passes an empty
     * string to the format.
     */
    private String buildListeningText(AudioItem item)
    {
        String s = "";
        if ( item != null )
        {
            String t = item.title;
            if ( t != null && t.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_set = album != null && album.length() > 0;
                boolean artist_set = artist != null && artist.length() > 0;
                boolean year_set = year != null && year.length() > 0;
                // Only non-null, non-empty fields count, and the parentheses appear only when at
                // least one is present. The order inside is always album, artist, year, separated
                // by ", ".
                if ( album_set || artist_set || year_set )
                {
                    t += " (";
                    if ( album_set )
                    {
                        t += album;
                        if ( artist_set )
                            t += ", " + artist;
                        if ( year_set )
                            t += ", " + year;
                    }
                    else if ( artist_set )
                    {
                        t += artist;
                        if ( year_set )
                            t += ", " + year;
                    }
                    else if ( year_set )
                    {
                        t += year;
                    }
                    t += ")";
                }
                // A remote item adds its uri after a space, so the shared text carries the stream
                // address. The title is non-empty here, so the space is always added.
                if ( item.isRemote() )
                    t = ( t.length() > 0 ? t + " " : t ) + item.uri;
                s = t;
            }
            else if ( item.uri != null && item.uri.length() > 0 )
                s = item.uri;
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets the track at position as the sound for the given context group once the storage write
     * permission is held. Without the permission, the request is stored in the pending fields and
     * a rationale dialog or the system prompt is shown. onRequestPermissionsResult then finishes
     * the job using the stored position.
     */
    private void requestPermissionThenSet(final int contextRingtoneType, final int position) {
        this.pendingRequestCode = contextRingtoneType;
        this.pendingRingtoneType = position;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            // The platform returns true here after an earlier denial where the user did not ask
            // never to be asked again. The confirm dialog explains the need before asking again.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode, which is the context group, is the
                                    // request code, just as in the direct branch below.
                                    // onRequestPermissionsResult switches on it.
                                    ActivityCompat.requestPermissions(Audio620822.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing clears the pending request, so a
                                    // later permission result or return from settings cannot act
                                    // on it.
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextRingtoneType);
            }
            // Returns with the pending fields still set. They must survive until
            // onRequestPermissionsResult reads the position.
            return;
        }
        // The permission is already held, so the sound is set now. The switch maps each context
        // group to its RingtoneManager type. Any other group does nothing, but still clears the
        // pending request below.
        switch ( contextRingtoneType )
        {
        case CONTEXT_RINGTONE:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case CONTEXT_NOTIFICATION:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CONTEXT_ALARM:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio620822_playlist.json" with maxAge in
     * milliseconds. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an
     * expand on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.LOAD", null,
                this, Audio620822_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio620822_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Info that is null, or that compares by reference with DownloadResult.empty(), leaves only the
     * item's title and no stream status. A stream title is appended after a blank line. For
     * example, "Radio" and "Song" become "Radio", a blank line, then "Song". Artist, album and
     * year are always emptied here, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem trackItem, DownloadResult info) {
        String shoutcast;
        if ( info != null && info != DownloadResult.empty() )
        {
            // The platform line separator joins the parts. Two of them put a blank line between
            // the item title and the song title.
            String eol = System.getProperty("line.separator");
            if ( info.getSongTitle().length() > 0 )
                trackTitle = trackItem.title + eol + eol + info.getSongTitle();
            else
                trackTitle = trackItem.title;
            // Status block, one value per line: online when status is non-zero and offline for 0,
            // then current and unique listeners, peak listeners, maximum listeners and bitrate,
            // each through its own string resource.
            shoutcast =
                    getString(
                            info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackTitle = trackItem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description always comes from the item itself, whatever info was given.
        trackDescription = trackItem.description;
    }

    /**
     * Called when a lookup ends. It clears the task and item at once, then on the main thread
     * replaces the progress dialog with the track-info dialog opened at the top.
     */
    void showTrackInfo(
            final AudioItem trackItem,
            final DownloadResult info) {
        // Cleared before the post, so the lookup already reads as finished while the runnable
        // waits.
        trackInfoTask = null;
        gettingTrackItem = null;
        if ( handler != null )
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, also takes the progress dialog out of the
                    // managed set, so it is not shown again when the activity is recreated.
                    removeDialog(DIALOG_PROGRESS);
                    // The fields must be set before showDialog, because onPrepareDialog copies
                    // them into the views during that call.
                    setTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local list, stores it under REPEAT_MODE so
     * resolveRepeatMode finds it next time, and shows message as a toast when it is non-empty. The
     * menu items pass null and get no toast, while the repeat indicator button passes a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // onPrepareOptionsMenu or the next click reads it back.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 &&
                message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissal by
     * back or an outside touch goes to cancelListener instead. Both callers use the cancel paths
     * to clear the pending request.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for the file at the service's local path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri counts as not new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * On API 23 and later, a sound can be set only with write-settings access. This stores the
     * request, asks for confirmation, and then opens the system screen for this package's access.
     * onActivityResult resumes through requestPermissionThenSet if the access was granted.
     */
    private void requestSettingsPermission(final int contextRingtoneType,
            final int ringtoneType) {
        this.pendingRequestCode = contextRingtoneType;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettings =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // entry rather than a list of apps.
                            writeSettings.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            // The result returns to onActivityResult under
                            // WRITE_SETTINGS_PERMISSION_REQUEST_CODE, with the pending fields
                            // still set.
                            startActivityForResult(writeSettings, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Gives the service newPlaylist. When the service holds a list that does not match playlist,
     * one with a different identity is left in place and the method returns, while one with the
     * same identity has its selected track carried over. In every other case the new list takes
     * the service's playback state and replaces the service list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                if ( !servicePlaylist.matches(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;
                    // Service is playing a previous version of this list:
                    // carry its current track over to the new list
                    int selectedPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, with service index -1
                    // and the playing item at row 5 of the new list, row 5 is selected.
                    if ( selectedPosition == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(selectedPosition),
                                    audioService.getCurrentItem()) )
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if ( selectedItem != null )
                        {
                            selectedPosition = newPlaylist.indexOf(selectedItem);
                            if ( selectedPosition == -1 )
                                selectedPosition = newPlaylist.indexOfUri(selectedItem.uri);
                        }
                        else
                            selectedPosition = -1;
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index unchanged.
                    if ( newPlaylist.isValidIndex(selectedPosition) )
                        newPlaylist.setCurrentIndex(selectedPosition);
                }
                // The playback state is copied whenever the service had a list, whether or not the
                // track was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for the saved state before looking for the view, so it is restored even when
     * the layout has no title view.
     */
    private void showTrackTitle(String text)
    {
        this.statusText = text;
        if ( this.titleView == null )
            this.titleView = (TextView) findViewById(R.id.track_title);
        if ( this.titleView != null )
            this.titleView.setText(text);
    }

    /**
     * Selects position in the local list. When the adapter yields an item and the service exists,
     * it also hands the list to the service and sends the play action with that index. When the
     * adapter yields no item or the service is not set, only the local selection changes.
     */
    private void playTrack(int position) {
        if ( playlist != null )
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ( selectedItem != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action goes through startService, so the service runs as a started service
            // beyond this binding, and the row index travels as the TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);
            // Drops the cached title view, so the next showTrackTitle looks it up again.
            titleView = null;
            // audioService can still be set after onStop or a disconnect, while serviceBound is
            // false. Rebinding with the play intent restores the connection.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, position is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony. Each failure
     * shows its own toast. On success, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type, and SetRingtoneReceiver gets its broadcasts.
     */
    private void setAsSound(int position, final int ringtoneType)
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem selectedItem = null;
                if ( playlist.isValidIndex(position) )
                    selectedItem = playlist.getItem(position);
                if ( selectedItem != null )
                {
                    if ( selectedItem.type.isLiveStream() )
                    {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type is refused on a device without telephony.
                        // Notification and alarm sounds still go ahead.
                        if ( !isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
        {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch ( ringtoneType )
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Returns "soundboard_event": "Soundboard" lowered, plus the suffix.
     */
    private static String getEventPrefix() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays. A playlist with this screen's
     * id, modes and class name but no tracks added is handed over through setCurrentPlaylist, the
     * four arrays go as resource ids, and SAVE_AFTER_EXPANDING asks the manager to write the JSON
     * file afterwards. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio620822_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio620822/playlist_94";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = this.getClass().getName();
        // Published before startService, so the list is already set when the manager handles the
        // EXPAND intent.
        Audio620822_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620822_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620822_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620822_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620822_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio620822_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * afterwards, then restores the saved scroll row. If the service is ready, it also carries out
     * a waiting play request, but only when the service is stopped, or paused on a different list.
     */
    private void bindPlaylistAdapter() {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio620822));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if ( playlist != null && audioService != null )
        {
            // Start playback only if the service is not already busy with this list
            if ( this.autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
                {
                    this.playTrack(this.autoPlayTrack);
                }
                // The launch request is used up even when the service was busy and nothing played,
                // so it cannot replay on a later bind.
                this.autoPlayTrack = -1;
            }
            else
            {
                // With no waiting request there is nothing more to do, and pendingPlayback is
                // already false.
                if ( !this.pendingPlayback )
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
                {
                    this.playTrack(0);
                }
            }
            this.pendingPlayback = false;
        }
    }

    /**
     * Takes the stored preference first. loadRepeatMode falls back to OFF when nothing is stored,
     * so the fallbacks below apply only when it returns null for want of a preferences object.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the mode saved by setRepeatMode and defaults to OFF. A stored name that matches no
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        return settings != null
                ? RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())) : null;
    }

    /**
     * Looks the time label up on first use and keeps it. A missing label just skips the update.
     */
    private void showCurrentTime(String text) {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = this.getPreferences(Activity.MODE_PRIVATE);
        if ( settings != null )
        {
            int selectedPosition = settings.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(selectedPosition);
        }
    }

    /**
     * Stores the first fully visible row under "listIndex". -1, which the layout manager returns
     * when no row is fully visible, for example with an empty list, is stored as 0.
     */
    private void saveScrollPosition() {
        if ( layoutManager != null )
        {
            int selectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( selectedPosition == -1 )
                selectedPosition = 0;
            SharedPreferences settings = this.getPreferences(Activity.MODE_PRIVATE);
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", selectedPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list with the same identity as the local one. The prev
     * and next buttons and AudioServiceReceiver use it to decide whether the service or only the
     * local list responds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the app gets write-settings access at install, so it counts as held there.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony service counts as a phone. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, its action view is expanded and no deferred request remains.
     * Otherwise refreshAnimating keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if ( this.refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else
            this.refreshAnimating = true;
    }

    /**
     * Collapses the action view if there is one, and always drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if ( this.refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Publishes the current list through setCurrentPlaylist and asks the manager to write it to
     * "Audio620822_playlist.json". Called from onStop for expandable lists and after each
     * PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.action.SAVE", null,
                this, Audio620822_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio620822_playlist.json");
        Audio620822_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row and logs a Play analytics event. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if ( position < 0 )
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio620822");
    }

    /**
     * Each entry uses its context constant as group and the row position as item id, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone device, the same
     * check setAsSound makes. Invalid positions get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ( this.playlist != null && this.playlist.isValidIndex(position) )
        {
            AudioItem selectedItem = playlist.getItem(position);
            if ( selectedItem != null )
                menu.setHeaderTitle(selectedItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ( this.ringtoneAllowed && isPhoneDevice() )
                menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if ( this.notificationAllowed )
                menu.add(CONTEXT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if ( this.alarmAllowed )
                menu.add(CONTEXT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if ( this.shareAllowed )
                menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620822_activity_title);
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

    /**
     * Return from the write-settings screen. With access now granted, a request that has both
     * pending fields continues through the storage-permission step. Without access, the request is
     * dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE )
        {
            if ( this.canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingRingtoneType != -1 )
                    requestPermissionThenSet(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and repeat buttons by view id. Play always goes through the service
     * with the local list's current index, or 0 when there is no list. Prev and next go to the
     * service only when it holds this list, and otherwise just move the local selection and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                // Without a service, the play, pause and stop buttons do nothing.
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio620822");
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isPlayingCurrentPlaylist() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // The service is absent or on another list, so only the highlighted row moves
                    // and nothing plays.
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingCurrentPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                ShuffleMode shuffleMode = resolveShuffleMode();
                ShuffleMode newMode = shuffleMode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                if ( newMode == ShuffleMode.SHUFFLE )
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Each press moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, saving it and announcing it with a toast.
                RepeatMode repeatMode = resolveRepeatMode();
                switch ( repeatMode )
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id selects the
     * action. An id of -1, or an unknown group, goes to the superclass. Every handled group
     * returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int num = item.getItemId();
        if ( num != -1 )
        {
            Intent intent = null;

            switch ( item.getGroupId() )
            {
            case CONTEXT_RINGTONE:
                // A sound type first needs write-settings access and then storage permission.
                // requestSettingsPermission sends the request through the settings screen before
                // requestPermissionThenSet.
                if ( ringtoneAllowed )
                {
                    if ( canWriteSettings() )
                        requestPermissionThenSet(CONTEXT_RINGTONE, num);
                    else
                        requestSettingsPermission(CONTEXT_RINGTONE, num);
                }
                break;
            case CONTEXT_NOTIFICATION:
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                        requestPermissionThenSet(CONTEXT_NOTIFICATION, num);
                    else
                        requestSettingsPermission(CONTEXT_NOTIFICATION, num);
                }
                break;
            case CONTEXT_ALARM:
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                        requestPermissionThenSet(CONTEXT_ALARM, num);
                    else
                        requestSettingsPermission(CONTEXT_ALARM, num);
                }
                break;
            case CONTEXT_SHARE:
                if ( shareAllowed )
                {
                    if ( this.playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(num);
                        if ( selectedItem != null )
                        {
                            // Share text for the selected row. The theme-name text is the fallback
                            // when the built text is empty.
                            String s = buildListeningText(selectedItem);
                            if ( s.length() == 0 )
                                s = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, this.soundboardId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if ( intent != null )
                        startActivity(intent);
                }
                break;
            // Only the item is recorded here. Showing DIALOG_PROGRESS runs onPrepareDialog, which
            // starts the lookup for gettingTrackItem.
            case CONTEXT_GET_TRACK_INFO_MENU:
                if ( this.playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem(num);
                    if ( selectedItem != null )
                    {
                        gettingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Downloads a cacheable, non-stream track with autoplay. The cache request carries a
            // PendingIntent for the player's PLAY action on this row and list, with a second
            // PendingIntent inside that loads the saved playlist file.
            case CONTEXT_ACTIVATE_CACHING:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem(num);
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                    {
                        // Fresh request codes keep these PendingIntents apart. With flag 0, a
                        // repeated code and an equal intent would return the existing
                        // PendingIntent with its old extras.
                        final int requestCode = IdGenerator.nextId();
                        Playlist theList = playlist;
                        String title = selectedItem.title;
                        Intent intent1 = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent1.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", num);
                        intent1.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if ( theList != null )
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", theList.id);
                        intent1.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620822_PlaylistManager.getPrefix());
                        if ( title != null && !title.isEmpty() )
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        Intent loadIntent = Audio620822_PlaylistManager.createLoadIntent(this, "Audio620822_playlist.json");
                        intent1.putExtra(
                                "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pIntent = PendingIntent.getService(
                                this, requestCode, intent1, 0);
                        if ( pIntent != null )
                        {
                            // When the cache service is bound it is called directly. When it is
                            // not, the same request goes out as a DOWNLOAD intent with AUTOPLAY
                            // true and the play PendingIntent attached.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pIntent);
                                this.startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio620822");
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download without autoplay, for cacheable non-stream tracks only, through the
            // bound service or a DOWNLOAD intent.
            case CONTEXT_DOWNLOAD:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem(num);
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent intent1 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            this.startService(intent1);
                        }
                        else
                            audioCacheService.download(selectedItem.uri);
                    }
                }
                break;
            // Needs the bound cache service. While it is unbound, this selection does nothing.
            case CONTEXT_CANCEL_DOWNLOAD:
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem selectedItem = playlist.getItem(num);
                    if ( selectedItem != null )
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            // Play and manage-file both play the row and log a Play analytics event.
            case CONTEXT_PLAY:
            case CONTEXT_MANAGE_FILE:
                playTrack(num);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio620822");
                break;
            // Pause acts only on the row the service is currently on, in this same list. Any other
            // row is ignored.
            case CONTEXT_PAUSE:
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(num) )
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stop has the same guard as pause: same list and the current row only.
            case CONTEXT_STOP:
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(num) )
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored cache progress of the row to 0. When the row is the one loaded in
            // this list, it also seeks the player to the start. The rows are redrawn only if one
            // of those happened.
            case CONTEXT_REWIND:
                if ( audioService != null && playlist != null )
                {
                    boolean changed = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(num) )
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                            audioCacheService.setCacheProgress(playlist.getUri(num), 0);
                        changed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setCacheProgress(playlist.getUri(num), 0);
                        changed = true;
                    }
                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, directly through the bound service or by a DELETE
            // intent.
            case CONTEXT_DELETE:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem(num);
                    if ( selectedItem != null )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent intent1 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent1);
                        }
                        else
                            audioCacheService.deleteCache(selectedItem.uri);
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
     * Sets up the list view, restores dialog and refresh state from the saved bundle, reads the
     * launch row, and then gets the playlist in one of three ways: wait for a manager that is
     * already busy, start a load for an expandable list, or build the list from the resource
     * arrays and bind it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620822_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only when still -1.
        if ( this.soundboardId == -1 )
        {
            this.soundboardId = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;
        if ( savedInstanceState != null )
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved counts as pending track info,
            // even if the dialog was not yet showing.
            if ( gettingTrackItem != null )
                trackInfoPending = true;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if ( this.statusText != null )
                this.showTrackTitle(this.statusText);

            // Refresh state restored from the bundle, so onCreateOptionsMenu can decide on the
            // refresh item before any broadcast arrives.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if ( intent != null )
        {
            // Row to play once the service and the list are ready, or -1 without the extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlayback = false;
        // If the manager is already loading or expanding, its result broadcast delivers the list,
        // so nothing new is started here.
        if ( !Audio620822_PlaylistManager.isLoadingOrExpanding(this) )
        {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio620822_track_types, R.array.Audio620822_track_files);
            if ( this.playlistExpandable )
            {
                this.needRefreshAction = true;
                // A track-info dialog showing or pending forces a max age of 0. Otherwise
                // CACHE_DAY is passed.
                startPlaylistLoad(
                        ( !this.showingTrackInfo && !trackInfoPending ) ?
                                CACHE_DAY : 0L);
            }
            else
            {
                // build hard-coded playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio620822/playlist_94";
                // addTracks returns the expander to use, so it is reassigned before the source,
                // modes and class name are set.
                expander = expander.addTracks(
                        this,
                        R.array.Audio620822_track_files,
                        R.array.Audio620822_track_titles,
                        R.array.Audio620822_track_descriptions,
                        R.array.Audio620822_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = this.resolveRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                // The list exists now, so the adapter is bound at once. autoPlayTrack is played
                // there if the service has already connected, and otherwise in onServiceConnected.
                this.bindPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability and the refresh item are
            // recomputed. After recreation, both come from the saved state instead.
            if ( savedInstanceState == null )
            {
                this.playlistExpandable = this.needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio620822_track_types, R.array.Audio620822_track_files);
            }
            // Resumes the spinner for an expand that started before this instance existed.
            if ( Audio620822_PlaylistManager.isExpanding(this) )
                startRefreshAnimation();
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation recorded for the check in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog once per instance. Their contents are set in onPrepareDialog on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch ( id ) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach its
            // text views and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_PROGRESS:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup, clears its state and
            // removes the dialog. When no task exists, the dialog just closes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Removes the share item unless showShareAction is set, and the refresh item unless
     * needRefreshAction is set. A kept refresh item is stored and receives any animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if ( this.showShareAction )
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if ( this.needRefreshAction )
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if ( this.refreshAnimating )
                startRefreshAnimation();
        }
        else
        {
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

    /**
     * Stops playback when the activity is really finishing rather than being recreated with
     * isRetaining set, then cancels any lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if ( audioService != null && !isRetaining && audioService.isPlaying() )
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a list and pass no toast message, refresh
     * saves the scroll row before expanding, and share sends the built text to a chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch ( item.getItemId() ) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh:
            // Saved first, so restoreScrollPosition in bindPlaylistAdapter returns to the same row
            // after the expand.
            saveScrollPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio620822");
            processed = true;
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        // Uses the service's now-playing text when the service is active, skipping the no_track
        // placeholder, and appends the uri of a remote current item. Otherwise it uses the local
        // list's current item. When nothing yields text, it falls back to the theme name.
        case R.id.share: {
            String s = "";
            if ( audioService != null && audioService.isActive() )
            {
                String t = audioService.getNowPlayingText();
                if ( t != null && t.length() > 0 &&
                        !t.equals(getString(R.string.no_track)) )
                    s = getString(R.string.listening_to, t);

                AudioItem item1 = audioService.getCurrentItem();
                if ( item1 != null && item1.isRemote() )
                {
                    if ( s.length() > 0 )
                        s += " ";
                    s += item1.uri;
                }
            }
            else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
            {
                s = buildListeningText(this.playlist.getCurrentItem());
            }
            if ( s.length() == 0 )
                s = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.soundboardId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
            processed = true;
            break; }
        case R.id.shuffle_mode_off: {
            ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
            break; }
        case R.id.shuffle_mode_on: {
            ShuffleMode newMode = ShuffleMode.SHUFFLE;
            break; }
        case R.id.stop:
            if ( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        default:
            break;
        }

        // Unhandled items go to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( audioService != null && audioService.isPlaying() )
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if ( display != null )
            {
                int rotation = display.getRotation();
                // Stop playback unless the pause comes from a rotation
                if ( lastRotation == rotation )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // Saved on every pause, so a recreated or returning screen scrolls back to the same row.
        saveScrollPosition();
        // Cleared here. For a configuration change, onRetainCustomNonConfigurationInstance sets it
        // again after this pause and before onDestroy.
        isRetaining = false;
    }

    /**
     * Runs on every showDialog. For track info, it copies the fields into the views and hides each
     * section whose value is empty. For progress, it starts the lookup suited to the item: stream
     * info, an asset file, or a streamed track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch ( id )
        {
        case DIALOG_TRACK_INFO:
            if ( this.showingTrackInfo && trackInfoView != null )
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleView != null )
                {
                    if ( trackTitle == null || trackTitle.length() <= 0 )
                        titleView.setText(getString(R.string.track_has_no_title));
                    else
                        titleView.setText(trackTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same three-part pattern (heading, divider line, text) follows for artist,
                // album, year, stream status and description. setTrackInfo always empties artist,
                // album and year, so those sections stay hidden.
                if ( trackArtist == null || trackArtist.length() <= 0 )
                {
                    if ( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.GONE);
                    if ( artistLineView != null )
                        artistLineView.setVisibility(View.GONE);
                    if ( artistView != null )
                        artistView.setVisibility(View.GONE);
                }
                else
                {
                    if ( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if ( artistLineView != null )
                        artistLineView.setVisibility(View.VISIBLE);
                    if ( artistView != null )
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackAlbum == null || trackAlbum.length() <= 0 )
                {
                    if ( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.GONE);
                    if ( albumLineView != null )
                        albumLineView.setVisibility(View.GONE);
                    if ( albumView != null )
                        albumView.setVisibility(View.GONE);
                }
                else
                {
                    if ( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if ( albumLineView != null )
                        albumLineView.setVisibility(View.VISIBLE);
                    if ( albumView != null )
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackYear == null || trackYear.length() <= 0 )
                {
                    if ( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.GONE);
                    if ( yearLineView != null )
                        yearLineView.setVisibility(View.GONE);
                    if ( yearView != null )
                        yearView.setVisibility(View.GONE);
                }
                else
                {
                    if ( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if ( yearLineView != null )
                        yearLineView.setVisibility(View.VISIBLE);
                    if ( yearView != null )
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackShoutcast == null || trackShoutcast.length() <= 0 )
                {
                    if ( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if ( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.GONE);
                    if ( shoutcastView != null )
                        shoutcastView.setVisibility(View.GONE);
                }
                else
                {
                    if ( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if ( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if ( shoutcastView != null )
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackDescription == null || trackDescription.length() <= 0 )
                {
                    if ( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.GONE);
                    if ( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.GONE);
                    if ( descriptionView != null )
                        descriptionView.setVisibility(View.GONE);
                }
                else
                {
                    if ( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if ( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if ( descriptionView != null )
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        // ScrollView clamps scrollTo to the current content height, so an earlier
                        // call could land short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null )
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            final AudioItem trackItem = this.gettingTrackItem;
            // No item means the lookup was cancelled or lost. The dialog is removed in a post,
            // after showDialog returns, and a cancelled toast is shown.
            if ( trackItem == null )
            {
                if ( handler != null )
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio620822.this, R.string.status_cancelled, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else if ( trackItem.type.isLiveStream() )
            {
                // A live stream's info is fetched only when its uri differs from lastBadHtml.
                // Otherwise the dialog opens with DownloadResult.empty(), which gives the title
                // only.
                if ( hasNewHtml(trackItem.uri) )
                {
                    // The task is kept in trackInfoTask so that cancelling the progress dialog can
                    // stop it.
                    gettingTrackItem = trackItem;
                    Downloader.DownloadListener streamInfoListener = new Audio620822TrackDownloadListener(this, trackItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(trackItem.uri);
                }
                else
                    showTrackInfo(trackItem, DownloadResult.empty());
            }
            else
            {
                this.gettingTrackItem = trackItem;
                TrackInfoCallback trackListener = new Audio620822TrackInfoLoadedCallback(this, trackItem);
                // Asset tracks are opened relative to the playlist folder when one is set. For
                // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                if ( trackItem.isAsset() )
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String trackFile = trackItem.uri;
                        String folder = playlist.folder;
                        if ( folder != null && !"".equals(folder) )
                            trackFile = folder + "/" + trackFile;
                        AssetFileDescriptor fd = getAssets().openFd(trackFile);
                        assetTask.execute(fd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if ( handler != null )
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String message =
                                            getString(R.string.error_track_info, trackItem.title);
                                    Toast.makeText(Audio620822.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    // break leaves the switch, so the streamed-track lookup below runs only for
                    // items that are not assets.
                    break;
                }
                StreamTrackInfoTask streamTrackTask = new StreamTrackInfoTask(trackListener);
                trackInfoTask = streamTrackTask;
                streamTrackTask.execute(trackItem.uri);
            }
            break;
        }
    }

    /**
     * Checks the submenu entry of the resolved repeat mode. OFF and any other value map to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if ( checkedItem != null )
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context groups. On a grant, the stored position is set as the matching
     * sound type. Every outcome, including denial and codes handed to the superclass, clears the
     * pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case CONTEXT_RINGTONE: {
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM: {
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable list, the manager status decides what happens on return to the screen:
     * EXPANDED starts another expand, SAVED reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( this.playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio620822_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                startPlaylistLoad(CACHE_DAY);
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
     * The platform calls this only when the activity is destroyed for a configuration change. The
     * flag keeps onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the keys onCreate reads back. The dialog scroll is read live from the view only
     * while the dialog shows, and otherwise the last trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if ( gettingTrackItem != null )
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless it is bound or a bind is in flight, then registers the three
     * local receivers if they are absent. onStop undoes each step. The bind intent names
     * SoundboardService, and onServiceConnected casts the binder's service to AudioService.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( !this.serviceBound && !this.serviceBinding )
        {
            this.serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.dranenix.voicesofmlbb.soundboard.action.START",
                            null,
                            this,
                            SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(
                    intent,
                    this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so a start without a matching stop does not
        // register it twice.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if ( this.setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( this.setRingtoneReceiver != null )
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if ( this.playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( this.playlistManagerReceiver != null )
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expand started by expandPlaylist already asks the manager to save afterwards, so no
        // save is sent while the manager is saving or expanding.
        if ( playlistExpandable &&
                !Audio620822_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }
        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves audioService set, and playTrack rebinds when it finds serviceBound
        // false.
        if ( serviceBound )
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( this.audioServiceReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if ( this.setRingtoneReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if ( this.playlistManagerReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textTint1) {
        // -1 means no swatch is available, so the last valid one is kept.
        if ( toolbarSwatch != -1 )
            this.toolbarSwatch = toolbarSwatch;
    }

    /**
     * Called when the user leaves by choice, such as pressing Home. Playback stops then unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if ( audioService != null && !isRetaining && audioService.isPlaying() )
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Supplies audio_main, which must contain the recycler, seekbar, time_current, track_title and
     * contentAdLayout ids this class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /**
     * Takes in playlists the manager delivers. LOADED and EXPANDED replace the local list with the
     * manager's current one, reapply the resolved repeat and shuffle modes, pass it to the service
     * and rebind the adapter. NOT_LOADED starts an expand. An ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Decided before playlist is replaced. The service takes the new list afterwards
                // only if it had none, or held the list that was showing until now.
                boolean autoPlay = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                // get the repeat and shuffle modes
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio620822_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    // A loaded list is saved again here. An expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if ( autoPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ( "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                expandPlaylist();
            }
            else if ( "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean autoPlay = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                // get the repeat and shuffle modes
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio620822_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    if ( autoPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if ( "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.dranenix.voicesofmlbb.Audio620822.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String stringStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if ( stringStatus != null )
                {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    if ( status == PlaylistStatus.ERROR_EXPANDING )
                        stopRefreshAnimation();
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
     * Reacts to player broadcasts only while the service holds this screen's list. State changes
     * redraw the rows, position changes move the seek bar and time label, and errors show their
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list are dropped before the action is read, so they never
            // touch this screen's views.
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action) )
            {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Looked up on demand, because onStop nulls it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if ( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The max is reset from the service duration on every update, so a track
                        // change rescales the bar before the new position is set.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(formatTime(seekPosition));
                }
            }
            else if ( "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
            }
            else if ( "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action) )
            {
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if ( message != null )
                    showTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute. doInBackground and onPostExecute read the playlist, both
         * services and the list view through it.
         */
        Audio620822 owner;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean uiChanged = false;
            if ( owner.playlist != null && owner.audioCacheService != null )
            {
                // With caching off, skipDownloaded is false, and every downloaded mark below is
                // cleared even when the file exists.
                boolean skipDownloaded = CachePreferences.isCacheEnabled();
                boolean restartQueued = CachePreferences.isAutoDownloadEnabled();
                if ( owner.audioService != null )
                {
                    // True when the service holds this list. Only then is the service's current
                    // item compared against each row; otherwise currentTrack is AudioItem.empty().
                    boolean innerPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = innerPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for ( int i = 0; i < trackCount && !isCancelled(); ++i )
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if ( track != null )
                        {
                            String fileName = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if ( owner.audioCacheService.isInCache(fileName) )
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                // The downloaded flag is set but the file is gone, or caching is
                                // off, so the flag is cleared.
                                if ( cacheItem.downloaded )
                                {
                                    if ( !( skipDownloaded && owner.cacheFileExists(cacheItem.fileName) ) )
                                    {
                                        owner.audioCacheService.markDownloaded(fileName, false);
                                        uiChanged = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED )
                                {
                                    if ( skipDownloaded && owner.cacheFileExists(cacheItem.fileName) )
                                        owner.audioCacheService.markDownloaded(fileName, true);
                                    else
                                        owner.audioCacheService.setCacheStatus(fileName, CacheState.NONE);
                                    uiChanged = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloads restart, but only for
                                // cacheable tracks that are not live streams.
                                if ( restartQueued && cacheState == CacheState.QUEUED )
                                {
                                    if ( track.isCacheable() && !track.type.isLiveStream() )
                                        owner.audioCacheService.download(track.uri);
                                }
                                else if ( ( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING )
                                        && ( !innerPlaying || !isCurrentTrack ) )
                                {
                                    owner.audioCacheService.setCacheStatus(fileName, CacheState.STOPPED);
                                    uiChanged = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the row
                            // unchanged and the loop moves on.
                            if ( innerPlaying && isCurrentTrack )
                            {
                                CacheState cacheState;
                                if ( owner.audioService.isPlaying() )
                                {
                                    cacheState = owner.audioService.isStreaming()
                                            ? CacheState.STREAMING : CacheState.PLAYING;
                                }
                                else
                                {
                                    if ( !owner.audioService.isPaused() )
                                        continue;
                                    cacheState = CacheState.PAUSED;
                                }
                                owner.audioCacheService.setCacheStatus(fileName, cacheState);
                                uiChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the downloaded marks are reconciled, by the same
                    // rules as above.
                    int trackCount = owner.playlist.size();
                    for ( int i = 0; i < trackCount && !isCancelled(); ++i )
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if ( track != null )
                        {
                            String fileName = track.uri;
                            if ( owner.audioCacheService.isInCache(fileName) )
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                if ( cacheItem.downloaded )
                                {
                                    if ( skipDownloaded && owner.cacheFileExists(cacheItem.fileName) )
                                        continue;
                                    owner.audioCacheService.markDownloaded(fileName, false);
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheState.DOWNLOADED )
                                        continue;
                                    if ( skipDownloaded && owner.cacheFileExists(cacheItem.fileName) )
                                        owner.audioCacheService.markDownloaded(fileName, true);
                                    else
                                        owner.audioCacheService.setCacheStatus(fileName, CacheState.NONE);
                                }
                                // Reached only after one of the two writes above, so uiChanged
                                // reflects a real change.
                                uiChanged = true;
                            }
                        }
                    }
                }
            }
            return uiChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Redraws the rows only when something changed and the task was not cancelled, for
            // example by onStop.
            if ( !isCancelled() && result && owner.recyclerView != null )
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews()
    {
        // 2 is DIALOG_TRACK_INFO.
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }
}
