/*
 * Shows a soundboard list of tracks and turns taps, context-menu picks and toolbar buttons into
 * intents for a bound player service and a cache service. The playlist is either built at once
 * from resource arrays or handed to a playlist-manager service that loads, expands and saves it,
 * then reports back by local broadcast to PlaylistManagerReceiver, which swaps the new list into
 * the adapter and the service. Shared state includes the playlist field, the audioService
 * reference set on bind, the permissionRequestCode/pendingTrackPosition pair that carries a
 * ringtone request across permission screens, and the track-info fields that survive recreation
 * through the saved-instance bundle. onCreate builds or requests the list, onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters. Playback is stopped when the
 * user leaves, unless the activity is only being recreated.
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
 * The adapter is built in refreshList with this activity passed for its listeners, so row taps
 * arrive in onItemClick and row context menus in onCreateItemContextMenu; onClick serves the play,
 * pause, stop, previous, next, shuffle and repeat controls.
 */
public class Audio269618 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds them and onPrepareDialog
     * fills them before each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Matched only in onActivityResult, when the system write-settings screen returns; storage
     * permission results come back through onRequestPermissionsResult with codes 1 to 3 instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Playlist file name sent to the playlist manager with every load, save and expand request, so
     * all three act on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio269618_playlist.json";
    /**
     * Set as the cache service's current file as soon as that service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Merged into the current cache file and then deleted when the cache service connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio269618_cache.dat";

    // Parent navigation helper
    private static AndromoActivity.ParentChecker parentNavigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Last text put in the title view; saved under "StatusText" and put back into the view by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy; nearly every method
     * checks it for null first, because clicks can arrive before the bind has finished.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
     * prevents registering a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download, download-and-play and delete actions start the cache
     * service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // UI variables
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; read from the scroll view in onSaveInstanceState
     * and applied again after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog writes into the info dialog; a null or empty
     * value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value saved in the bundle makes onCreate treat
     * a lookup as pending, and onPrepareDialog starts the lookup from it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the bundle; a live-stream item whose uri equals this value skips the network
     * lookup and gets an empty result. Marked volatile so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastErrorPage;

    /**
     * True when the playlist goes through the playlist manager; it decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; the first track then
     * plays once the list and the service are both ready, and the flag is cleared afterwards.
     */
    private boolean startPlaybackOnConnect;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at
     * the end of onPause; while set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item; animation requests made before then
     * are recorded in progressPending.
     */
    private MenuItem refreshMenuItem;

    // This boolean is true when the refresh animation should start once the action is ready
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Audio variables
    private Playlist playlist;

    // Asynchronous task to start loading the playlist
    private PlaylistHolder playlistTask;

    /**
     * These three views are looked up lazily by findViewById and cleared in onStop, so each start
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Updated from onToolbarSwatchReady whenever a color other than -1 arrives.
     */
    protected int toolbarSwatch;

    /**
     * -1 means the theme color has not been read yet; onCreate fills it, and the share actions use
     * it for their fallback text.
     */
    int themeColor = -1;

    // Requested permission code for request callbacks.
    private int permissionRequestCode = -1;

    // Pending action for handling permission grants.
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Lazily-created shared toast used for sending status messages
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * serviceBound is true between connect and disconnect or unbind; serviceBindRequested keeps
     * onStart and playTrack from calling bindService a second time while a bind is pending. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Indicates whether we should show the context menu item for setting a track as the ringtone
     */
    private boolean showRingtoneMenu = true;

    /**
     * Indicates whether we should show the context menu item for setting a track as the
     * notification sound.
     */
    private boolean showNotificationMenu = true;

    /**
     * Indicates whether we should show the context menu item for setting a track as the
     * alarm sound.
     */
    private boolean showAlarmMenu = true;

    /**
     * Indicates whether we should show the context menu item for sharing a track.
     */
    private boolean showShareMenu = false;

    /**
     * Indicates whether we should show the toolbar Share menu item for sharing the currently-
     * playing track.
     */
    private boolean showShareAction = false;

    // Handles blinking the time indicator
    private boolean blinkVisible = false;

    // Thread management
    private final Handler handler = new Handler();

    // Display rotation handling
    private int displayRotation = -1;

    // Index of auto-play track waiting for service
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the player service; when it connects, it reconciles the local playlist with
     * whatever the service is already playing, then starts any playback the launch asked for.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService)((ServiceBinder)bind).serviceReference.get();
            // The later check for audioService != null covers the case where
            // serviceReference.get() yields null.
            serviceBound = true;

            // Re-attach the current playlist to this instance in case we are being re-instantiated.
            if(playlist != null && audioService != null)
            {
                // If something is already playing, extract the playlist from the service.
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service already holds a non-empty playlist, so something may be playing from
                // it.
                if(currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // If the current playlist is the same one that the service has, stop using
                    // the local playlist and start using the one from the service.
                    if(playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        // Every hand-off in this class sets player type 1 and turns auto-play off,
                        // the same value onClick and onStart send as the PLAYER_TYPE extra.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // Refresh the list UI to reflect the changes
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // Nothing is playing in the service so use the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over start-on-connect; both flags
                // are cleared so refreshList does not start playback a second time.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnConnect = false;
                    return;
                }
                if(startPlaybackOnConnect)
                {
                    playTrack(0);
                    startPlaybackOnConnect = false;
                }
            }
        }

        // Only the flag changes here; audioService keeps its value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the activity's cache file and folds
     * the playlist's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)bind).serviceReference.get();
            cacheBound = true;

            // setCurrentFile runs first, then the playlist cache file is merged and deleted.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the playlist holder together with the cache binding.
            playlistTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time view and then flips blinkVisible, so the view
     * alternates between visible and hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position, moves the seek bar and time text, and posts itself again one
     * second later while the service is playing; once playback stops the next run does not repost,
     * so the loop ends on its own.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" in the time text.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Repost every second to update the progress bar.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. For example,
        // title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; only an album
        // gives "Song (Album)"; none of the three leaves "Song". Remote items get their uri added
        // after a space. An empty title falls back to the uri alone, and with neither present the
        // resource is formatted with an empty string.
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a plain title gets
                // no empty "()".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    else if(hasAlbum == false)
                    {
                        if(hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri is appended, separated by one space only when the
                // title is non-empty.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // The text is wrapped in the listening_to resource in every case, including when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification and alarm, the same values used as
     * context-menu groups and as permission request codes. The pair is stored first so
     * onRequestPermissionsResult or onActivityResult can finish the request after the user
     * answers.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        // Save the position and request code in case the app must request permission.
        permissionRequestCode = requestCode;
        pendingTrackPosition = position;

        // Check whether we can write files
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user previously denied this permission, ask whether he wants to
            // enable it. Otherwise just request it.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the request info.
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and knows which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio269618.this, new String[]
                                {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, permissionRequestCode);
                                return;
                            default:
                                // Clear the request info.
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Clear the request info.
                            permissionRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
                return;
            }
            // First request: the system dialog's answer returns to onRequestPermissionsResult with
            // requestCode, and the stored position is read there.
            ActivityCompat.requestPermissions(this, new String[]
            {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }

        // Permission is already granted, so the sound is set at once; codes outside 1 to 3 do
        // nothing.
        switch(requestCode)
        {
        case 1:
            setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSystemSound(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Clear the request info.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist no older than maxAge milliseconds;
     * onCreate and onRestart pass 86400000, that is 24 × 60 × 60 × 1000, one day. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.action.LOAD", null, this, Audio269618_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the fields the info dialog shows. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections; the description is copied from the item.
     */
    private void setTrackInfo(AudioItem item, DownloadResult metadata)
    {
        String shoutcastInfo;
        // The empty result is compared by reference with DownloadResult.empty(), so only real
        // stream metadata builds the extra text.
        if(metadata != null && metadata != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line: item
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline (online when status is non-zero), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once and then posts the dialog work to the handler, which was
     * created with the activity, so the dialogs are touched from the main thread even if the
     * caller runs elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog opens;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE",
     * where getRepeatMode reads it first. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences s = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if(s != null)
        {
            SharedPreferences.Editor e = s.edit();
            if(e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        // If we were given statusText then use it to show a user-friendly toast message.
        if(statusText != null && statusText.length() > 0 && statusText != null && statusText.length() > 0)
        {
            // One toast is created and reused, so quick repeated taps replace its text instead of
            // stacking new toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty, and a file exists at
        // the local path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private boolean differsFromLastErrorPage(String uri)
    {
        // A null uri returns false.
        return uri != null && !uri.equals(lastErrorPage);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews()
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

    /**
     * Delegates to TimeFormatter; used for both the progress updater and position broadcasts.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when the app may not write system settings: the pair is stored, then a confirm dialog
     * offers the system write-settings screen for this package. Its result comes back to
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which resumes through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position)
    {
        // Save the position and request code in case the app must request permission.
        permissionRequestCode = requestCode;
        pendingTrackPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear the request info.
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package, so the user grants the
                        // permission there rather than in a runtime dialog.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    default:
                        // Clear the request info.
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Clear the request info.
                    permissionRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Hands a newly-loaded playlist to the service, keeping the currently-playing track selected.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist; if the service has no playlist,
        // the new one is handed over directly.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list does not match the current local one, the new list is
                // handed over only if it is the same playlist as the service's; otherwise the
                // method returns and the service keeps its own list.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's index when it still points at the item being played;
                    // otherwise searches the new list for that item, first by equality and then by
                    // uri. For example, if the service index is -1 and its current item sits at
                    // position 5 of the new list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so the new list shows the service's state to the
                // adapter.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then writes it to the title view, which
     * is looked up if not cached.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * The local index always moves; playback starts only when the adapter has an item at that
     * position and the service is bound. The play intent carries TRACK_INDEX, and a bind is
     * requested if none exists yet.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropped so the next setStatusText looks the view up again.
            titleView = null;

            // Not connected yet. Bind it now.
            if(serviceBound == false)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and, for ringtones, that the device has telephony; each
     * failure shows its own toast. SetRingtoneService then gets the item, the playlist folder and
     * the type, and reports through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setSystemSound(int position, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // The device cannot set the ringtone if it does not support telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the name of the sound type, given one of the
     * RingtoneManager sound type constants.
     */
    private String getSoundTypeName(int soundType)
    {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int resourceId;
        switch(soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private static String getAnalyticsEventName()
    {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the activity's resource arrays and
     * save it afterwards. A bare expander carrying the id, modes and class name is stored in the
     * manager's shared slot first, so the manager can find the playlist; the PLAYLIST_EXPANDED
     * broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269618_PlaylistManager.class);
        // Configure the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269618/playlist_47";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Register it so the playlist manager can find it
        Audio269618_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269618_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269618_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269618_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269618_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the animation in the action bar now
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new playlist. After the scroll position
     * is restored, any pending autoplay runs if the service is bound.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        // Setup the playlist, creating a new adapter if necessary.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269618));
        else
        {
            // Adapter already exists. Update it with the current playlist contents.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. For example, paused on this same playlist,
                // nothing restarts.
                if(audioService.isStopped() || audioService.isPaused() && samePlaylist == false)
                    playTrack(autoPlayTrackIndex);
                // The auto-play index is used at most once, whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Nothing was requested, so the method returns without changing the flags.
                if(startPlaybackOnConnect == false)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && samePlaylist == false)
                    playTrack(0);
            }
            startPlaybackOnConnect = false;
        }
    }

    /**
     * A stored mode wins, otherwise the playlist's, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // If there is a saved value then use it.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // If there was no saved value then use the value from the current playlist or,
        // if there is none, the value from the current audio service.
        if(mode == null)
        {
            // loadSavedRepeatMode already defaults to OFF when nothing is stored, so this chain
            // runs only when no preferences object is returned.
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // mode starts as SEQUENTIAL, so this method returns SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences s = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        // Reads the name written by setRepeatMode and converts it with valueOf; OFF is the default
        // when the key is missing.
        return s != null ? Playlist.RepeatMode.valueOf(s.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Looks the time view up on first use and reuses it after that.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void restoreScrollPosition()
    {
        // Uses the activity's own preferences file; with no saved "listIndex", the list scrolls to
        // row 0.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if(p != null)
        {
            int listIndex = p.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Save the scroll location to the shared preferences.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, returned for example when no row is fully visible, is stored as 0 so
            // restoreScrollPosition always gets a valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if(p != null)
            {
                SharedPreferences.Editor e = p.edit();
                if(e != null)
                {
                    e.putInt("listIndex", listIndex);
                    e.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a local playlist exists, and the service's playlist
        // is the same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the app can write system settings. Starting in Android M
     * the app needs the special WRITE_SETTINGS permission for this.
     */
    private boolean canWriteSettings()
    {
        // Below Android M no special permission is needed, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // A null manager counts as telephony, so the ringtone option still shows; only
        // PHONE_TYPE_NONE hides it.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Ringtone files need mounted external storage, so setSystemSound checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending so onCreateOptionsMenu starts the animation once the item is built.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        progressPending = pending;
    }

    private void stopRefreshAnimation()
    {
        // progressPending is cleared even without a menu item, so a later menu build does not
        // start the animation.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * The current playlist goes into the manager's shared slot before the save intent, so the
     * manager saves this instance under PLAYLIST_NAME.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.action.SAVE", null, this, Audio269618_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio269618_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if(position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269618");
    }

    /**
     * Fills the context menu of a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu item uses its group id as the action and its item id as the row position;
        // onContextItemSelected decodes both. Nothing is added for an invalid position.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add sound setting items if specified
            if(showRingtoneMenu && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Add share item if applicable
            if(showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Store the parent class names for this activity
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static helper whether a parent activity can be reached.
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs when the write-settings screen returns: if writing is now allowed and a request is
        // stored, it continues through setSoundWithPermission, which may still ask for storage
        // permission. If writing is still refused, the stored request is dropped.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && pendingTrackPosition != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackPosition);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // super is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int buttonId = v.getId();
            // Play hands the local playlist to the service and plays its current index, or 0 with
            // no playlist. Nothing happens before the service is bound.
            if(buttonId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269618");
                }
            }
            else if(buttonId == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(buttonId == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(buttonId == R.id.prev)
            {
                // When the service is playing this playlist it changes track itself; otherwise
                // only the local index moves and the list is redrawn without starting playback.
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(buttonId == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(buttonId == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
            else if(buttonId == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                switch(getRepeatMode())
                {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids hold row positions, so -1 means the item did not come from a track row and is
        // passed to super.
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        // Track info
        if(group == 6)
        {
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(position);
                if(selectedItem != null)
                {
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch(group)
        {
        // System sounds
        case 1:
            if(showRingtoneMenu)
            {
                // With permission to write settings, the storage check comes next; otherwise the
                // write-settings screen is requested first. Both paths carry code 1 and the
                // position.
                if(canWriteSettings())
                    setSoundWithPermission(1, position);
                else
                    requestWriteSettingsAndSet(1, position);
            }
            break;
        case 2:
            if(showNotificationMenu)
            {
                if(canWriteSettings())
                    setSoundWithPermission(2, position);
                else
                    requestWriteSettingsAndSet(2, position);
            }
            break;
        case 3:
            if(showAlarmMenu)
            {
                if(canWriteSettings())
                    setSoundWithPermission(3, position);
                else
                    requestWriteSettingsAndSet(3, position);
            }
            break;

        // Share
        case 4:
            // Shares the selected track's text as plain text; if the text is empty, it falls back
            // to the listening_to string with the theme name.
            if(showShareMenu)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        String text = buildNowPlayingText(selectedItem);
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        // Download and play
        case 11:
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(position);
                if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                {
                    // The play request gets a fresh id from IdGenerator, and so does the load
                    // PendingIntent; with distinct request codes, earlier pending play requests
                    // are not replaced by this one.
                    int playRequestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String nowPlayingName = selectedItem.title;
                    // The play intent carries the track, the player type, the playlist id, the
                    // manager prefix and the title, plus a PendingIntent that reloads the saved
                    // playlist, so the player can restore the list when it runs.
                    Intent autoplayIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                    autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    if(currentPlaylist != null)
                        autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                    autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269618_PlaylistManager.getActionPrefix());
                    if(nowPlayingName != null && !nowPlayingName.isEmpty())
                        autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", nowPlayingName);

                    // Add the playlist-load intent
                    Intent loadIntent = Audio269618_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                    autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, autoplayIntent, 0);
                    if(pendingPlay != null)
                    {
                        // A bound cache service gets the PendingIntent directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the uri,
                        // AUTOPLAY true and the same PendingIntent.
                        if(audioCacheService != null)
                            audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlay);
                        else
                        {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269618");
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Download
        case 12:
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(position);
                // Download only: applies to cacheable items that are not live streams, and goes
                // directly to the service or through a DOWNLOAD intent with AUTOPLAY false.
                if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                {
                    if(audioCacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    else
                        audioCacheService.download(selectedItem.uri);
                }
            }
            break;

        // Cancel download
        case 13:
            // Cancelling needs a bound cache service; with none, nothing happens.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem selectedItem = playlist.getItem(position);
                if(selectedItem != null)
                    audioCacheService.cancelDownload(selectedItem.uri);
            }
            break;

        // Play
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269618");
            break;

        // Pause
        case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        // Stop
        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Rewind to the start
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                // On the current track the player seeks to 0 and its cache progress is reset; on
                // any other track only the stored cache progress goes to 0. The list is redrawn
                // only if one of these ran.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                else if(audioCacheService != null)
                {
                    audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Delete from cache
        case 19:
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(position);
                if(selectedItem != null)
                {
                    // With no bound cache service, deletion is requested through a DELETE intent
                    // holding the uri.
                    if(audioCacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                    else
                        audioCacheService.deleteCache(selectedItem.uri);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every known group returns true, even when its checks skipped the action.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269618_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so the list is marked fixed-size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Use themed color when creating view items
        if(themeColor == -1)
            themeColor = ThemeHelper.getThemeColor(this);

        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup was running;
        // it later sets maxAge to 0 for the playlist load.
        if(savedInstanceState != null)
        {
            // Retrieve all saved values
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if(statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // An "AutoPlayTrack" extra selects a track to play once the service and list are
            // ready; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;

        // Only a fresh launch not opened from the notification starts the first track; recreation
        // and notification launches leave playback as it is.
        startPlaybackOnConnect = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, the resource arrays decide the path: an expandable
        // playlist is loaded through the manager (up to a day old, or 0 when track info is showing
        // or pending), and any other is built here and shown at once.
        if(Audio269618_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269618_track_types, R.array.Audio269618_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Create a simple named playlist with all of the tracks of this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269618/playlist_47";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio269618_track_files, R.array.Audio269618_track_titles, R.array.Audio269618_track_descriptions, R.array.Audio269618_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                // The list is built synchronously, so refreshList can fill the adapter straight
                // away.
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy: on a fresh launch the flags are computed here, while after
            // recreation they came from the bundle. An expansion in progress starts the refresh
            // animation.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269618_track_types, R.array.Audio269618_track_files);

            // If the playlist manager is busy, say so
            if(Audio269618_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set up support for orientation changes
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The starting rotation is kept; onPause compares against it to tell a rotation from
        // leaving.
        if(display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // OK and cancel both clear showingTrackInfo, so a saved state does not
                        // reopen the dialog.
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task, drops the item, and removes the
                // dialog so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the standard set
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Configure the share action
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists; a pending animation is started now
        // because the item exists at last.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is only being recreated, cancels any lookup, and drops
     * the service reference.
     */
    @Override
    public void onDestroy()
    {
        // Stop the player if audio is playing and we are not just being recreated.
        if(audioService != null && retainingInstance == false && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;

        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // Only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can return to it once
            // the expanded list arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269618");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat-mode items work only with a playlist; otherwise they fall through to super.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            {
                String text = "";
                // While the service is active, its now-playing text is shared unless it equals the
                // no_track string, and a remote item's uri is added after a space; otherwise the
                // local current item is described.
                if(audioService != null && audioService.isActive())
                {
                    String description = audioService.getNowPlayingText();
                    if(description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, description);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : text;

                // Share the post
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            {
                // Both shuffle items return false, so super handles them.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // While playing, an unchanged rotation means the user is leaving rather than rotating, so
        // playback stops. For example, a rotation of 0 recorded in onCreate and 90 now keeps
        // playback running.
        if(audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                // Stop the player unless the activity is only being rotated.
                int rotation = display.getRotation();
                if(displayRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        saveScrollPosition();

        // onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
        // so onDestroy still sees the flag it sets.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is true; each of the five sections is shown with
            // its text, or hidden with its heading and line when the field is empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // the saved offset is applied only when a description is present.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the lookup by item type: live streams query stream info unless the uri matches
            // lastErrorPage, assets are read from a file descriptor, and anything else from its
            // uri. pendingTrackItem is set again so a save during the lookup can restart it after
            // recreation.
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(differsFromLastErrorPage(item.uri))
                    {
                        pendingTrackItem = item;
                        Downloader.DownloadListener streamListener = new Audio269618TrackDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoCallback fileListener = new Audio269618TrackInfoLoadedCallback(this, item);
                if(item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset path: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // When the asset cannot be opened, the dialog shows the item's own info
                        // without metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(fileListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // through a posted task rather than inside onPrepareDialog.
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current selected repeat mode
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                // Checks the submenu item for the current repeat mode; OFF is the default for any
                // other value.
                Playlist.RepeatMode mode = getRepeatMode();
                int resid = R.id.repeat_mode_off;
                switch(mode)
                {
                case ONE_TRACK:
                    resid = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resid = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = submenu.findItem(resid);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            // Codes 1 to 3 come from setSoundWithPermission; the sound is set only when the first
            // result is granted, using the stored position.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the request info.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If we're using an expandable list then re-expand or reload the playlist.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio269618_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Tells the activity not to stop the player while it is being recreated.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back; the scroll offset is taken from
        // the view only while the info dialog is showing.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        podcastMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if(serviceBound == false && serviceBindRequested == false)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so each start registers exactly one of each.
        if(audioServiceReceiver == null)
        {
            // Listen for player state changes from the service
            IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the current playlist if it is expandable.
        if(playlistExpandable && Audio269618_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if bound and resets both bind flags, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up UI
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int requestId)
    {
        // -1 means no swatch color, which keeps the previous value.
        if(swatchColor != -1)
            toolbarSwatch = swatchColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Stop the player when the user leaves the activity.
        if(audioService != null && retainingInstance == false && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    protected void setContentView()
    {
        // The activity's layout, containing the recycler, transport controls and ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service registered in
     * onStart; both actions are recognised without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the local one, keeps
     * the current repeat and shuffle modes, and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the service is playing this playlist it has to be given the new one.
                boolean wasPlaying = false;
                // The service is given the new list again afterwards when it had no playlist or
                // was on this same playlist.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasPlaying = true;

                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Apply the newly-loaded playlist.
                Playlist newPlaylist = Audio269618_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null)
                {
                    // The modes are read before the swap, because getRepeatMode falls back to the
                    // playlist that is about to be replaced.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again; the expanded branch skips this because
                    // expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            if("com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the service is playing this playlist it has to be given the new one.
                boolean wasPlaying = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasPlaying = true;

                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Apply the newly-expanded playlist.
                Playlist newPlaylist = Audio269618_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion finished, so the refresh animation started by expandPlaylist stops.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no action.
            if(!"com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio269618.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // See what the status is
                String statusCode = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if(statusCode != null)
                {
                    // valueOf expects the exact name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to player broadcasts only while the service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if(isPlayingThisPlaylist() == false)
                return;

            // A state change redraws every row, so play and pause markers follow the service.
            if("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                // The service has changed state
                String newServiceState = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Notify the view adapter so that it can be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is looked up on first use; its maximum follows the current duration
                // before the position is set.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // The service has changed the player position
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                // A playback error occurred in the service. See if there is a message we should show.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // A playback error message replaces the title text and is kept for saving.
                if(message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks in line with the files on disk
     * and the state of the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist and services are read from the background thread.
         */
        Audio269618 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // Get the current cache settings
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean queuingEnabled = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // reconnect is true when the player is on this playlist; otherwise
                    // AudioItem.empty() stands in for the current item, so no row counts as
                    // current.
                    boolean reconnect = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = reconnect ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for(int i = 0; i < numItems && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag with caching disabled or the file missing is
                                // cleared; an entry not flagged downloaded but in DOWNLOADED state
                                // is either flagged (file present) or reset to NONE.
                                if(cacheItem.downloaded)
                                {
                                    if(!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is cacheable and not live; entries still marked PLAYING
                                // or STREAMING on a track that is not the player's current one
                                // become STOPPED.
                                if(queuingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && item.type.isLiveStream() == false)
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (reconnect == false || isCurrent == false))
                                {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mirror the player state on the current track.
                            if(reconnect && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if(activity.audioService.isPaused() == false)
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the download flags are reconciled, using the same
                    // rules as above; entries that already agree are skipped and do not count as a
                    // change.
                    int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.markDownloaded(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground; the list is redrawn only when
            // something changed, the task was not cancelled, and the list still exists.
            Boolean changed = (Boolean)result;
            if(isCancelled() == false && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
