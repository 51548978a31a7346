/*
 * Shows a list of audio tracks as a soundboard and controls their playback through a bound player
 * service, a cache service and a playlist manager service. The track list comes from one of two
 * places. It is either built directly from resource arrays, or loaded and expanded by the playlist
 * manager, which answers with local broadcasts that PlaylistManagerReceiver installs. Playback is
 * driven by sending action intents to the player service, whose state and position broadcasts
 * refresh the rows and seek bar. The playlist field is shared by the activity, the list adapter
 * and the service, and each replacement is handed to both. pendingRequestCode and
 * pendingRingtoneType carry a "set as sound" request across the permission dialogs and the
 * write-settings screen. onStart binds the player and registers the receivers, and onStop unbinds
 * and unregisters them.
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
 * Serves as the click listener for the playback buttons, the adapter's row clicks and the
 * adapter's per-row context menu, so one instance reacts to all user input on the list screen.
 */
public class Audio269559 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Menu group IDs.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group ID and the track's playlist position
     * as its item ID; onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_WHEN_READY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    // Dialog IDs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed progress dialog whose onPrepareDialog starts the track-info lookup for
     * pendingTrackItem, so that field must be set before showDialog is called with this ID.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes for the permission request.
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * These codes go to requestPermissions and come back in onRequestPermissionsResult, and
     * requestSoundPermission maps each one to a RingtoneManager type: 1 ringtone, 2 notification,
     * 3 alarm.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can tell the write-settings screen's
     * return from any other result.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean playerTypeEnabled = true;
    /**
     * -1 means no sound request is waiting; pendingRingtoneType holds the playlist position of the
     * chosen track, and both fields are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType repeatMode = PlayerType.STREAM;

    /**
     * One static checker shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceStarted stops onStart and playTrack from binding again while a bind is
     * already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Repeat mode is stored in this named preferences file, while the list scroll index goes to
     * the activity's own getPreferences file under LIST_INDEX_KEY.
     */
    private static final String SOUNDBOARD_PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * These flags decide both whether onCreateItemContextMenu adds an entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Last text shown in the title view; it is saved in instance state and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * True when the track resources need the playlist manager; onStop then saves the list,
     * onRestart reloads it, and the refresh action becomes available.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both a playlist and the service exist; setupAdapter and
     * onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;

    private boolean shareOptionEnabled = false;

    /**
     * Holds the theme color from ThemeHelper.getThemeColor, which onCreate sets only while it is
     * still -1; it is later passed to ThemeHelper.getThemeName for the share fallback text.
     */
    int cacheRoundingMode = -1;
    /**
     * Flipped on each blinkRunnable run, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter; it is replaced when the manager loads or expands a list, and
     * the new one is passed to the service.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private int toolbarColor;

    /**
     * Both references come from the ServiceBinder in the matching connection and stay null until
     * the bind completes.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Listens for changes in the song being played back and tracks available to the Player Service
     * and updates UI.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop ends when the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once played.
     */
    private int autoPlayTrack = -1;

    private View trackInfoView;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees it
     * and shows the refresh progress then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is saved in instance state so a
     * recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    private PlaylistHolder playlistLoader;
    /**
     * Saved and restored with the dialog fields below, so a recreated activity can fill the
     * track-info dialog again at the same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Display strings for the track-info dialog; onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is wanted or running; it is saved as "GettingTrackInfo" so a
     * recreated progress dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI compared by hasNewHtml; a live stream whose URI equals it gets empty info
     * without a network request. It is volatile because lookup code on other threads may touch it.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it is tied to the main looper and posts from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Reconciles the local list with the service's: a matching service list replaces the local
        // one and is given to the adapter, and an empty service list receives the local one. Any
        // waiting auto-play then starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // If we have a playlist and a player service, update the service with the current playlist
            if (playlist != null && playerService != null) {
                // The service can outlive this activity, so it may already hold a list from an
                // earlier visit.
                Playlist servicePlaylist = playerService.getPlaylist();
                // A null or empty service list falls to the else branch, which gives the service
                // the local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We have a non-empty service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service playlist is same as local playlist
                        playlist = servicePlaylist;
                        playerService.playerType = 1;
                        playerService.setAutoPlay(false);

                        // Tell adapter about the service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Service playlist is empty; send our playlist to the service
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                }

                // If an auto-play track was pending, play it now
                if (autoPlayTrack >= 0) {
                    // Play the track
                    playTrack(autoPlayTrack);
                    // Cleared right after playing so a later reconnect does not start the same
                    // track again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // See if auto play should be started
                    playTrack(0);
                    // autoPlayTrack takes precedence; this branch runs only when no explicit track
                    // was requested.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // playerService is left as it is here; onDestroy is what nulls it.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service; on connect it calls setCurrentFile and then mergeAndDelete with a
     * name specific to this screen, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache reference is not nulled here, only the bound flag and playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private Toast toast = null;
    private int cacheSentinel = -536870913;
    private int cacheSentinelAlt = -536870913;
    /**
     * Each run flips the elapsed-time view between visible and invisible; the null check skips the
     * flip until that view has been found.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service's position to the seek bar and elapsed-time label, then reposts itself
     * every 1000 ms only while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int seekPosition = playerService.getCurrentPosition();
                    // A position of -1 shows "0:00"; setProgress receives -1, which ProgressBar
                    // clamps into its range.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String elapsedTime = TimeFormatter.format(seekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(elapsedTime);
                        }
                    } else {
                        // The time view is looked up lazily because onStop drops view references
                        // and the layout may not have been searched yet.
                        seekBar.setProgress(seekPosition);
                        String elapsedTime = "0:00";

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(elapsedTime);
                        }
                    }
                    // Once playback stops the chain ends, and something must post this runnable
                    // again to restart updates.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation at creation; onPause compares against it to tell a rotation from a real leave.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one track: the title, then any of album, artist and year in
     * parentheses, then the URI for remote items. For title "T", no album, artist "A" and year "Y"
     * the label is "T (A, Y)".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;
            // Without a title the label falls back to the URI, and to "" if that is empty too.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);
                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI follows after a space, e.g. "T (A, Y) " plus the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            } else {
                // No title: only the URI is used, without metadata or parentheses.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // The label, empty or not, is inserted as the argument of the listening_to format string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the request, then makes sure write-external-storage permission is granted before
     * setAsSound runs. If granted it acts now; otherwise it asks, first through a rationale dialog
     * if the system suggests one, and onRequestPermissionsResult finishes the work.
     */
    private void requestSoundPermission(int requestCode, int fileId) {
        // Stored before any dialog because the dialog callbacks and onRequestPermissionsResult
        // read these fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingRingtoneType = fileId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system reports that the user refused before, so an explanation dialog is shown
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from the field; it still matches requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio269559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the request, so a later
                                // permission result cannot act on a stale position.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already there: the sound is set immediately. An unknown code does
            // nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(fileId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(fileId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(fileId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list from Audio269559_playlist.json, passing the
     * age limit given by the caller. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.action.LOAD", null, this,
                Audio269559_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269559_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a lookup result. Artist, album and year are always set to "",
     * so onPrepareDialog hides those sections for results built here.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // DownloadResult.empty() is compared by reference and takes the same path as null: plain
        // title, no stream status.
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");

            // The stream's song title is placed under the track title after a blank line, e.g.
            // item title "Radio" and song "S" give "Radio", an empty line, then "S".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online text; each statistic that follows goes on its
            // own line.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastInfo = shoutcastInfo + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcastInfo = shoutcastInfo + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcastInfo = shoutcastInfo + newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcastInfo = shoutcastInfo + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clear track info request
        trackInfoTask = null;
        // Cleared before posting so a save that happens before the post runs no longer records a
        // lookup in progress.
        pendingTrackItem = null;
        if (handler != null) {
            // Results may come from a background task, so all dialog work is posted to the
            // main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Initialize track info
                    setTrackInfo(item, result);

                    // A new result always opens at the top, unlike a restored dialog, which keeps
                    // its saved offset.
                    trackInfoScrollY = 0;

                    // Display track info
                    showingTrackInfo = true;
                    // showDialog builds the dialog the first time and then calls onPrepareDialog,
                    // which copies the fields set just above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local list and the preferences
     * file read by getSavedRepeatMode. It then shows the message if one is given; the options menu
     * passes null, so no toast appears from there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Set repeat mode in service
        if (playerService != null) {
            playerService.setRepeatMode(repeat);
        }

        // Set repeat mode in playlist
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save repeat mode
        SharedPreferences settings = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
        // The null checks on settings and editor only guard; nothing is saved when either is
        // missing.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeat.name());

                // commit writes synchronously, so getRepeatMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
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
     * Asks the user to allow modifying system settings, needed to change sounds on newer systems.
     * OK opens the system screen for this app, and onActivityResult resumes with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int requestCode, int fileId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = fileId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this app's package so the system screen opens on its
                        // own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        // The result is checked in onActivityResult with canWriteSettings, not
                        // with the returned result code.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel drops the stored request, so onActivityResult has nothing to
                        // resume.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its current track. When
     * the service is on a different list, the new one is still given only if isSamePlaylist says
     * it is the same list.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            // With no service list the index work is skipped and the new list is simply handed
            // over.
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list already matches the local one, no index is carried over;
                // only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A list with another identity is not forced onto the service: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            // First by item equality, then by URI. For example, a current track at
                            // index 3 that moved to 5 in the new list gives index 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, is not applied, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the new
                // playlist knows whether the service is playing, paused or stopped.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // This also runs when the service had no list, so the service always ends up with
            // newPlaylist.
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }

    private void showStatusText(String text) {
        statusText = text;
        // titleView is reset in playTrack and onStop, so it is found again here on demand.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes a track current and starts it. The local index always moves, but the play intent is
     * sent only when the adapter has an item at that position and the service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set first so the list handed to the service already points at the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The position is checked through the adapter, so an out-of-range row does not reach the
        // service.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 1;
            playerService.setAutoPlay(false);
            // The action string and class come from the running service, so the intent targets
            // whatever service class is connected.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so showStatusText finds the title view again after playback changes.
            titleView = null;
            // Binds again when onStop has unbound while playerService is still set.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService for the track at a position after checks in this order: external
     * storage mounted, playlist present, valid item, not a live stream, and telephony present for
     * ringtones. Each failed check shows a long toast and stops; the service itself does the work.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An invalid position gives a null item and the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to use as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds are still
                    // allowed without one.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the RingtoneManager type travel as extras; the
                    // service's answer is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to a display name for the toasts; only the ringtone,
     * notification and alarm constants are accepted.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    // Any other type throws, e.g. 7 gives "Invalid type: 7", so callers must pass
                    // one of the three constants.
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns "soundboard_event", built from the lower-cased literal.
     */
    private static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Sends an EXPAND request that turns the track resource arrays into a full playlist, saved to
     * the JSON file afterwards. The reply arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269559_PlaylistManager.class);
        // The shell carries only the ID, modes and name; the tracks come from the resource arrays
        // named in the extras.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.id = "Audio269559/playlist_6";
        pb.source = Playlist.PlaylistSource.MANUAL;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.name = getClass().getName();
        // Stored on the manager before the intent is sent, and PlaylistManagerReceiver later reads
        // the result through getCurrentPlaylist.
        Audio269559_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269559_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269559_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269559_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269559_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269559_playlist.json");
        // Makes the manager write the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item shows progress until hideRefreshAction runs on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Gives the current playlist to the list, restores the saved scroll row and, once both
     * playlist and service exist, starts any waiting auto-play. Without both, the auto-play fields
     * stay set for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269559));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter exists so there are rows to scroll to.
        restoreScrollPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a playing service, or one
                // paused on this same list, is not interrupted.
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a waiting auto-play the method returns early, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared even when play was skipped because the service was busy, so the request is
            // not retried.
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the saved preference; the playlist, the service and OFF are tried only when
     * getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        // getSavedRepeatMode defaults to OFF, so null happens only when no preferences object is
        // returned.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (playerService != null) {
                repeat = playerService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle mode is fixed to sequential
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffle = playerService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The per-activity preferences hold the row last saved by saveScrollPosition; 0 when
            // none is stored.
            int index = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, e.g. an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    // commit writes synchronously so restoreScrollPosition in a new instance reads
                    // this value.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so writing is allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The storage state must be exactly MEDIA_MOUNTED; read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A row tap plays that track and logs a "Play" analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventKey = getEventKey();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269559");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                // The row position is stored as the item ID so onContextItemSelected knows which
                // track was chosen.
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269559_activity_title);
    }

    /**
     * Get name of current activity type for analytics
     *
     * @return Name of current activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static parentChecker decides reachability from this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a sound request after the write-settings screen. If writing is now allowed and a
     * request is still pending, it goes through the storage-permission step; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // The permission is checked directly; resultCode is not consulted.
            if (canWriteSettings()) {
                // Permission to write settings was granted; continue setting the sound
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // This may open the storage permission prompt before the sound is finally set.
                    requestSoundPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Permission to write settings was denied; clear pending type and ID values
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Called for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play, pause and stop need the
     * service reference. Previous and next go through the service only when it plays this list;
     * otherwise they move the local index and refresh the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // The current index of the local list is played, or 0 when there is no list.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    // Track event
                    String eventKey = getEventKey();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269559");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, the button moves only the local selection
                // and does not start playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String status = getString(R.string.audio_shuffle_is_on);

                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String status = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the new
                // mode and shows a toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        break;
                }
                String status = "";
                // Each case passes its own status text, so the toast names the mode just chosen.
                switch (repeat) {
                    case OFF:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, status);
                        break;
                    case ONE_TRACK:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group ID, with the item ID as the track position. Known
     * groups return true; other groups and ID -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int fileId = item.getItemId();
        // -1 is passed to the base class instead of being treated as a track position.
        if (fileId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Sounds need write-settings permission first; with it the storage step
                        // runs, and without it the user is sent to the settings screen.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_PERMISSION_RINGTONE, fileId);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_RINGTONE, fileId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_PERMISSION_NOTIFICATION, fileId);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, fileId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_PERMISSION_ALARM, fileId);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_ALARM, fileId);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE: {
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // getItem is called with the position as given; a null item shows a
                            // toast instead of sharing.
                            AudioItem audioItem = playlist.getItem(fileId);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                // For an empty label the share text falls back to the theme name
                                // inside the same listening_to text.
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getThemeName(this, cacheRoundingMode);

                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The chooser starts only when an item was found, so the failure toasts
                        // are not followed by an empty share.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        AudioItem item1 = playlist.getItem(fileId);
                        if (item1 != null) {
                            // Show progress dialog while getting track info
                            pendingTrackItem = item1;
                            // The progress dialog's cancel listener cancels the lookup and clears
                            // the item.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a track and plays it when the download ends. Only cacheable items that
                // are not live streams qualify. The play request is wrapped in a PendingIntent for
                // the cache service to send later, with a second PendingIntent that can reload the
                // saved playlist first.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(fileId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from others
                            // whose intents differ only in extras; with flags 0 an equal intent
                            // and code would return the existing one with its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                                    AudioService.class);
                            // The track is named by index plus playlist ID and manager prefix,
                            // because the PendingIntent can fire after this screen and its list
                            // are gone.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", fileId);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269559_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            // The reload intent gets its own fresh request code for the same
                            // reason as the play intent.
                            Intent loadIntent = Audio269559_PlaylistManager.createLoadIntent(this, "Audio269559_playlist.json");
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // With flags 0 this returns null only in unusual cases, and then the
                            // error toast below is shown.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent that starts AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                String eventKey = getEventKey();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269559");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(fileId);
                        // The same cacheable and non-live check as download-and-play, but without
                        // autoplay.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; unlike download and delete, there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(fileId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play groups behave the same: the track is played at once and a "Play" event
                // is logged.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_WHEN_READY: {
                    playTrack(fileId);
                    String eventKey = getEventKey();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269559");
                }
                break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track.
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(fileId)) {
                        playerService.playerType = 1;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(fileId)) {
                        playerService.playerType = 1;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_RESET:
                    // A reset needs the service and the local list even when only the cache
                    // progress changes.
                    if (playerService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing track the player seeks to 0 and, if the cache service is
                        // bound, its stored progress is reset too.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(fileId)) {
                            playerService.playerType = 1;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(fileId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(fileId), 0);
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

                // Deletes the cached copy through the bound service or, when unbound, through a
                // DELETE intent that starts the cache service.
                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(fileId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and menu state, reads the auto-play track, then picks the
     * playlist source. If the manager is idle, an expandable list is loaded from its JSON file and
     * a plain one is built from resources at once. If it is busy, the screen waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this manager, so only this
        // app's local broadcasts arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269559_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read only while the field still holds -1.
        if (cacheRoundingMode == -1) {
            cacheRoundingMode = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Restoring this keeps a repeat query for the same stream from going to the network.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a lookup was in progress, which counts as track info being
            // active for the load age below.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown again immediately, before the list loads.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; setupAdapter or onServiceConnected plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track from the intent auto-plays here; plain auto-play stays off.
        autoPlayPending = false;
        // A load or expansion still running from an earlier instance is left alone; its broadcast
        // will bring the list.
        if (!Audio269559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269559_track_types, R.array.Audio269559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; while track info is shown or pending the limit is 0
                // instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.id = "Audio269559/playlist_6";
                Playlist.PlaylistExpander loaded = pb.addTracks(this, R.array.Audio269559_track_files,
                        R.array.Audio269559_track_titles, R.array.Audio269559_track_descriptions,
                        R.array.Audio269559_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.name = getClass().getName();
                // The built list gets the saved repeat mode and the fixed shuffle mode before the
                // adapter sees it.
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269559_track_types, R.array.Audio269559_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh progress; a plain load in progress does not.
            if (Audio269559_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stored for onPause, which compares the rotation to tell a rotation from leaving the
        // screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs once per ID; onPrepareDialog fills them on each showing. The
     * track-info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // With a null root the layout's own root parameters are ignored; AlertDialog then
                // sizes the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup; removeDialog
                        // then makes the next showDialog build it fresh.
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the worker thread, and AsyncTask then
                            // skips onPostExecute.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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


    /**
     * Inflates the options menu. The share item is shown as an icon only when shareOptionEnabled
     * is set and is removed otherwise. The refresh item is kept only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // shareOptionEnabled starts false here, so by default the share item is removed.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No share
            menu.removeItem(R.id.share);
        }

        // A refresh started before the menu existed is replayed here through progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to the base activity, not to Activity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The banner is loaded again after the base class's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being destroyed for a configuration change, cancels
     * any running lookup, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (playerService != null) {
            // retainingInstance is true only between onRetainCustomNonConfigurationInstance and
            // the next onPause, which covers a rotation's destroy.
            if (!retainingInstance) {
                if (playerService.isPlaying()) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
        }

        // Cancelling here keeps a finished lookup from posting into a destroyed activity through
        // showTrackInfo.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Binding is handled in onStop; here only the reference is cleared.
        playerService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. result stays false for unhandled IDs and for repeat items chosen
     * without a playlist, so those reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            // The repeat options save the mode without a toast, since they pass a null message.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.share: {
                String text = "";
                String appName = "";
                // While the service is active, the text comes from its now-playing text unless
                // that equals the no_track string.
                if (playerService != null && playerService.isActive()) {
                    appName = playerService.getNowPlayingText();
                    // Empty text or the "no track" text leaves the share text empty at this point.
                    if (appName != null && appName.length() > 0 && !appName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, appName);
                    }

                    AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null) {
                        // For a remote current item the URI is appended after a space, as
                        // buildTrackLabel does.
                        if (item1.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service the local current track is used; a list with index
                    // -1 skips to the fallback.
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildTrackLabel(item1);
                }
                // The theme name is the last fallback, so a share always has some text.
                if (text.length() == 0) {
                    appName = ThemeHelper.getThemeName(this, cacheRoundingMode);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }
            break;

            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;

            // The scroll row is saved before expanding because the new list rebuilds the adapter,
            // which calls restoreScrollPosition.
            case R.id.refresh: {
                // Save list index
                saveScrollPosition();

                // Expand playlist
                expandPlaylist();

                String eventKey = getEventKey();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269559");
                result = true;
            }
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback on pause when the display rotation is unchanged; a different rotation counts
     * as a configuration change and playback continues. It then saves the scroll row and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The rotation is checked only while playing; a stopped or paused service is left alone.
        if (playerService != null && playerService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Example: created at ROTATION_0 and paused at ROTATION_0 stops playback; paused
                // at ROTATION_90 does not.
                if (displayRotation == rotation) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
        }

        // Saved on every pause so a recreated screen can scroll back to the same row.
        saveScrollPosition();

        // Cleared on pause; a configuration change sets it again in
        // onRetainCustomNonConfigurationInstance before onDestroy runs.
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before each showing. Track info shows each section, its heading,
     * divider and text, only when its string is non-empty. The progress dialog starts the right
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // If the flag is false or the view was never built, nothing is filled in.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year are always "" after setTrackInfo, so these sections
                    // show only with values restored from saved state.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored only when a description exists, since that is
                            // what can make the view scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling at once could be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup that fits the item: a stream query for live streams, and for other
            // tracks an asset read or a stream read, with a callback that shows the result.
            // Without an item, a failure runnable is posted instead.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream is queried only if hasNewHtml passes; otherwise empty info
                    // appears at once.
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its URI differs from lastBadHtml.
                        // For the same URI, empty info is shown at once without a network request.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackResultListener listener = new TrackResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Kept set while the task runs, so a save during the lookup records it.
                        pendingTrackItem = item;
                        TrackInfoCallback trackInfoCallback = new TrackInfoLoadedCallback(this, item);
                        // Assets are opened by file descriptor from the APK; other URIs go to
                        // StreamTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // With folder "sounds" and URI "a.mp3" the path is "sounds/a.mp3";
                                // a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // playlist is dereferenced here, so this path expects a loaded
                                // list.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // TrackPlayRunnable is posted for the item.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackPlayRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are read from their URI in the background.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(trackInfoCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // TrackInfoFailureRunnable is posted to the handler instead of opening a
                    // lookup with no item.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update repeat mode menu item
        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu repeatMenu = repeatGroupItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatValue = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // "off" entry.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatValue) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subMenuItem = repeatMenu.findItem(repeatId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request: on a grant, setAsSound runs with the stored position
     * and that code's sound type. The pending fields are cleared for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // An empty result array, which Android returns when the prompt is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the switch so a denied or interrupted request leaves nothing behind.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When coming back to the screen, refreshes the ad and, for expandable lists, re-reads the
     * list according to the manager's saved status. Statuses other than EXPANDED and SAVED do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Plain resource lists are built once in onCreate and are not reloaded here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269559_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again; a SAVED status loads the file with the 24-hour
            // limit, 86,400,000 ms.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Called during a configuration change before onDestroy, so the flag tells onDestroy to keep
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, lookup item, menu flags and status text under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

            // The item is saved only while a lookup is active; the recreated progress dialog then
            // starts it again through onPrepareDialog.
            if (pendingTrackItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingTrackItem);
            }
            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // The offset is read from the live view only while the dialog shows; otherwise the
            // last stored value is not written.
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Kept in the field too, so onPrepareDialog in the new instance scrolls back
                    // to it.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
    }


    /**
     * Binds the player service once and registers the three local receivers. Each registration is
     * skipped if its receiver already exists, and onStop nulls them so the next start registers
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        repeatMode = PodcastPreferences.getPlayerType(this);

        // The serviceStarted check keeps a second bind from starting while the first is still
        // connecting.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent startServiceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                        SoundboardService.class);
                startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                // Bound with BIND_AUTO_CREATE but not started, so the service runs while bound
                // unless a play intent started it.
                bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Playback state, text, position, track and error broadcasts all go to one receiver that
        // filters on isPlayingPlaylist.
        if (audioReceiver == null) {
            // Set up intent filter for audio service broadcasts
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register broadcast receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }

        // Registered so the ringtone service's "set" and "error" broadcasts arrive while the
        // screen is visible.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Carries the load, not-loaded, saved, expanded and error replies of this screen's
        // playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds the player, unregisters the
     * receivers, drops cached views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio269559_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding so its loop stops reading the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset too, so onStart binds again; playerService itself stays set.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregistering and nulling each receiver lets onStart register a fresh one.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after restart, since the references may be stale.
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears progressWhenReady, so a stopped screen does not
        // replay it.
        hideRefreshAction();

    }



    /**
     * Stores the first swatch value as the toolbar color unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i1) {
        if (i != -1) {
            toolbarColor = i;
        }
    }

    /**
     * Stops playback when the user leaves by choice, e.g. the Home key, unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (playerService != null) {
            if (!retainingInstance) {
                if (playerService.isPlaying()) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a yes/no dialog where both buttons share one listener that switches on which; back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Gives the current list to the manager and sends SAVE for Audio269559_playlist.json; its
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.action.SAVE", null, this,
                Audio269559_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269559_playlist.json");
        // Set before startService so the list is in place before the manager's SAVE runs.
        Audio269559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh action view if the menu item exists, and in every case clears any
     * delayed show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Reports whether the device has a phone radio, which decides whether ringtone entries are
     * offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action to show progress, or, before the menu exists, sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * True when the service reference and local list exist and isSamePlaylist says they are the
     * same list.
     */
    private boolean isPlayingPlaylist() {
        return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * BroadcastReceiver for any events broadcast by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only while the service plays this list: state changes refresh the rows, position
         * updates move the seek bar and elapsed time, and error messages go to the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's list are ignored, so its position does not show
            // here.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily because onStop drops the reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (playerService != null) {
                        // The maximum is reset from the service's duration on each update so it
                        // follows track changes.
                        seekBar.setMax(playerService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);

                    String elapsedTime = TimeFormatter.format(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(elapsedTime);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the status text.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    ;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs lists from the playlist manager. A loaded list is synchronized, shown, saved
         * and given to the service. A missing one triggers an expansion, and an expanded one is
         * installed like a loaded one but not saved here. An expansion error hides the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided before playlist is replaced,
                // since the test compares with the old list.
                boolean isPlayingPlaylist = false;

                if (playerService != null) {
                    // A service without a list counts as following this screen, so it receives the
                    // new list.
                    isPlayingPlaylist = (playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist);
                }

                // Modes are captured before the swap because getRepeatMode can fall back to the
                // playlist's own value.
                Playlist.RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = servicePlaylistRepeatMode;
                    playlist.shuffleMode = servicePlaylistShuffleMode;
                    synchronizePlaylist(playlist);

                    setupAdapter();

                    // A loaded list is written back at once, unlike an expanded one, which the
                    // manager saves itself.
                    savePlaylist();

                    // setPlaylist again after synchronizePlaylist, for the case where that method
                    // returned early without one.
                    if (isPlayingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded; expand it now
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as for a loaded list: check the service, capture modes, swap,
                // synchronize, rebuild the adapter.
                boolean isPlayingPlaylist = false;
                if (playerService != null) {
                    isPlayingPlaylist = (playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = servicePlaylistRepeatMode;
                    playlist.shuffleMode = servicePlaylistShuffleMode;
                    synchronizePlaylist(playlist);

                    setupAdapter();

                    if (isPlayingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }

                // Expansion is over, so the refresh progress is hidden whether or not a list came
                // back.
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.dranenix.voicesofmlbb.Audio269559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                String stage = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (stage != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(stage);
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

    /**
     * Reconciles the cache records of every track with the files on disk and with the player's
     * state, off the main thread. It returns whether any record changed, and onPostExecute
     * refreshes the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground dereferences host right away.
         */
        Audio269559 host;

        /**
         * Without a player service only the file checks run; with one, queued downloads are
         * resumed, stale PLAYING or STREAMING states become STOPPED, and the current track's state
         * is set.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            if (host.playlist != null) {
                if (host.cacheService != null) {
                    // When this is false, no file is checked and fileExists stays false, so every
                    // downloaded record is cleared.
                    boolean useExtStorage = CachePreferences.isCacheEnabled();
                    boolean continueDownload = CachePreferences.isAutoDownloadEnabled();
                    // The loop checks isCancelled on each track so onStop's cancel ends it early.
                    if (host.playerService == null) {
                        int trackCount = host.playlist.size();
                        for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                            AudioItem item = host.playlist.getItem(index);
                            if (item != null) {
                                String trackURL = item.uri;
                                boolean inCache = host.cacheService.isInCache(trackURL);
                                if (inCache) {
                                    CacheItem cacheItem = host.cacheService.getCacheItem(trackURL);
                                    // A record counts as downloaded by either its downloaded flag
                                    // or a DOWNLOADED state; the flag is cleared when its file is
                                    // gone.
                                    if (cacheItem.downloaded) {
                                        // Files on external storage; mark as not downloaded if the file has been deleted
                                        boolean fileExists = false;
                                        if (useExtStorage) {
                                            if (host.cacheService != null) {
                                                if (cacheItem != null) {
                                                    if (cacheItem.fileName != null) {
                                                        if (cacheItem.fileName.length() > 0) {
                                                            File localFile = new File(host.cacheService.getLocalPath(cacheItem.fileName));
                                                            fileExists = localFile.exists();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!fileExists) {
                                            host.cacheService.markDownloaded(trackURL, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (useExtStorage) {
                                            if (host.cacheService != null) {
                                                if (cacheItem != null) {
                                                    if (cacheItem.fileName != null) {
                                                        if (cacheItem.fileName.length() > 0) {
                                                            File localFile = new File(host.cacheService.getLocalPath(cacheItem.fileName));
                                                            fileExists = localFile.exists();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            host.cacheService.markDownloaded(trackURL, true);
                                        } else {
                                            host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Player states are applied only when the service plays this same list;
                        // otherwise the comparison is made against AudioItem.empty().
                        boolean startedPlaylist = host.playlist.isSamePlaylist(host.playerService.getPlaylist());
                        // With another list playing, AudioItem.empty() is compared against, so no
                        // row is treated as current here.
                        AudioItem currentItem = startedPlaylist ? host.playerService.getCurrentItem() : AudioItem.empty();
                        int trackCount = host.playlist.size();
                        for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                            AudioItem item = host.playlist.getItem(index);
                            if (item != null) {
                                String trackURL = item.uri;
                                boolean isCurrent = item.isSameAs(currentItem);
                                boolean inCache = host.cacheService.isInCache(trackURL);
                                if (inCache) {
                                    CacheItem cacheItem = host.cacheService.getCacheItem(trackURL);
                                    if (cacheItem.downloaded) {
                                        // Files on external storage; mark as not downloaded if the file has been deleted
                                        boolean fileExists = false;

                                        // Check if local file exists
                                        if (useExtStorage) {
                                            if (host.cacheService != null) {
                                                if (cacheItem != null) {
                                                    if (cacheItem.fileName != null) {
                                                        if (cacheItem.fileName.length() > 0) {
                                                            File localFile = new File(host.cacheService.getLocalPath(cacheItem.fileName));
                                                            fileExists = localFile.exists();
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (!fileExists) {
                                            // File has been deleted; update cache info
                                            host.cacheService.markDownloaded(trackURL, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        //  + If local file exists, mark as downloaded
                                        //  + If local file was deleted, mark as None
                                        boolean fileExists = false;
                                        if (useExtStorage) {
                                            if (host.cacheService != null) {
                                                if (cacheItem != null) {
                                                    if (cacheItem.fileName != null) {
                                                        if (cacheItem.fileName.length() > 0) {
                                                            File localFile = new File(host.cacheService.getLocalPath(cacheItem.fileName));
                                                            fileExists = localFile.exists();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            host.cacheService.markDownloaded(trackURL, true);
                                        } else {
                                            host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                    // The state is read from the record fetched before the updates
                                    // above, so it is the state this pass started with.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued tracks resume only with auto-download on and when
                                    // they are cacheable non-live items.
                                    if (continueDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLiveStream()) {
                                                host.cacheService.download(item.uri);
                                            }
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!startedPlaylist || !isCurrent) {
                                            host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                // Runs for the current track even if it is not in the cache,
                                // setting STREAMING, PLAYING or PAUSED to match the player.
                                if (startedPlaylist && isCurrent) {
                                    if (host.playerService.isPlaying()) {
                                        if (host.playerService.isStreaming()) {
                                            host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.STREAMING);
                                        } else {
                                            host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (host.playerService.isPaused()) {
                                        host.cacheService.setCacheStatus(trackURL, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and refreshes the rows only when not cancelled, something
         * changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
    void updateTrackInfoFields() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
