/*
 * Drives a soundboard screen: a RecyclerView list of audio tracks that the user can play through a
 * bound audio service, set as ringtone, notification or alarm sound, share, download into a cache,
 * or inspect in a track-info dialog. The playlist is either built at once from resource arrays, or
 * loaded, expanded and saved by a playlist manager service that hands it back through a static
 * slot and reports by local broadcasts. onCreate builds or requests the playlist, onStart binds
 * the audio service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the shared fields playlist and audioService may each be null at any point
 * between those calls. Setting a sound is a chained flow: the system write-settings screen, then
 * the storage permission prompt, then a ringtone service, with the pending request kept in two
 * fields across every step.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the list's click and context-menu callbacks itself, so the adapter passes row indices
 * straight into playTrack and the context-menu handlers below; those indices are positions in the
 * playlist field.
 */
public class Audio461394 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // constants
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Category string for every Analytics.logEvent call in this activity; soundboardEventName
     * derives a lowercase event name from it.
     */
    private static final String SOUNDBOARD_ANALYTICS_TYPE = "Soundboard";
    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * request codes 1 to 3, so onActivityResult and onRequestPermissionsResult can tell which flow
     * returned.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog refills it
     * before every showDialog, and removeDialog throws the built instance away so the next
     * showDialog builds it again.
     */
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    // context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context-menu entries use these values as group ids and carry the row index as item id, so
     * onContextItemSelected switches on the group and reads the index from getItemId.
     * onCreateItemContextMenu adds the first four groups; the others are handled in
     * onContextItemSelected.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // saved state
    private String statusText;

    // static controls
    private View trackInfoView; // layout for the track info dialog

    // saved state for dialogs
    int trackInfoScrollY;
    /**
     * Track-info dialog contents: filled by showTrackInfo, written to the saved-state bundle and
     * read back in onCreate, and copied into the views by onPrepareDialog, where a null or empty
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // streamlist
    AudioItem pendingTrackItem; // track we're fetching metadata for
    /**
     * Metadata task currently running for pendingTrackItem; cancelled when the loading dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when the lookup ends.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml against a live stream's uri to decide whether a new stream-info
     * fetch starts. Declared volatile, so a write made on one thread is seen by reads on another;
     * it is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml = null;

    // menu items
    private MenuItem refreshMenuItem; // mutable from progress bar in action bar to refresh action

    // state
    int themeIndex = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission, or -1 for
     * none. Together with pendingItemIndex it carries the request across the confirm dialog, the
     * settings screen and the permission prompt; the handlers reset both to -1 once a request is
     * carried out or declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType repeatMode = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetSentinel = -536870913;
    private int unsetSentinelB = -536870913;
    /**
     * Rotation captured in onCreate; onPause compares it with the rotation at that moment to tell
     * a rotation change from the user leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Row to play at start, read from the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected or refreshList first finds both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whether the toolbar keeps the Refresh action; set for expandable playlists and carried
     * across recreation in the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * between loading in the background and building the playlist at once, and whether onStop
     * saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * Records a progress indicator requested before the Refresh menu item existed;
     * onCreateOptionsMenu replays it once it has found the item.
     */
    private boolean progressActive;
    /**
     * When set and no autoplay row is pending, track 0 is started once a playlist and the service
     * are both available, and the flag is then cleared.
     */
    private boolean refreshOnResume;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
     * onDestroy when the activity is recreated for a configuration change, and reset in onPause.
     * While true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configurationRetained;

    // service management
    private Playlist playlist;
    private AudioService audioService;
    /**
     * On connect, reconciles this activity's playlist with whatever the service already holds,
     * then runs a pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; from here on serviceBound
            // stops onStart and playTrack from binding a second time.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Hand this playlist to the service,
            // or adopt the service's playlist if it is the same one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this playlist. A service
                // already holding the same playlist keeps its own instance, which the activity
                // adopts so row states and the current index match what is playing. A service
                // holding some other playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value that the play intents put in their PLAYER_TYPE
                    // extra.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter  = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The launching intent's row takes priority over refreshOnResume, and both are
                // cleared so neither runs again on a later reconnect. Unlike refreshList, this
                // plays without checking whether the service is busy.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshOnResume = false;
                }
                else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // Audio Cache Service
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file first and then calls mergeAndDelete with this
            // activity's own cache file name, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio461394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The playlist callback is dropped together with the cache connection.
            playlistCallback = null;
        }
    };
    private boolean cacheBound;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    // local playlist
    private static boolean allowPlayback = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistHolder playlistCallback;
    /**
     * True while the track-info dialog should be on screen; saved in the bundle so onCreate can
     * restore it, and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true while connected; serviceBindRequested stays true from bindService until
     * onStop, so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Feature switches for the row context menu and the toolbar Share item; onContextItemSelected
     * checks them again before acting, so an entry cannot run while its switch is off.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = false;
    private boolean showShareMenu = false;
    private int toolbarColor;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so the runnables posted to it run there;
     * used to work on dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for a track: the title, with any of artist, album and year in
     * parentheses, then the uri for remote items; without a title, the uri alone. For title Song,
     * artist A and year 2001 the name is Song (A, 2001), and a remote item appends a space and its
     * uri. The name is then wrapped in the listening_to string, even when it is empty.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            // Build the name of the track,
            // starting with the track title.
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistGiven = artist != null && artist.length() > 0;
                boolean albumGiven = album != null && album.length() > 0;
                boolean yearGiven = year != null && year.length() > 0;

                name = title;
                // Separators depend on which parts exist: with no artist, album B gives Song (B),
                // and a year alone gives Song (2001).
                if (artistGiven || albumGiven || yearGiven) {
                    name += " (";

                    if (artistGiven) {
                        name += artist;
                        if (albumGiven) name += ", " + album;
                        if (yearGiven) name += ", " + year;
                    }
                    else if (albumGiven) {
                        name += album;
                        if (yearGiven) name += ", " + year;
                    }
                    else if (yearGiven) {
                        name += year;
                    }

                    name += ")";
                }

                // Add the URL.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
            else {
                // Without a title the uri is used whether the item is remote or not, and a null
                // item gives an empty name.
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE, which is requested with the
     * sound type (1 ringtone, 2 notification, 3 alarm) as the request code, so
     * onRequestPermissionsResult knows which sound to set for pendingItemIndex. With the
     * permission already granted it sets the sound at once and clears the pending request.
     */
    private void requestSetSound(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;

        // Check if we have the necessary permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            // See if we should show the dialog box.
            // (We don't want to show the permission request dialog
            // if we already have once and the user explicitly does not want to grant the permission.)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog box to get permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is read from the field, which still holds
                                    // type while the dialog is up.
                                    case DialogInterface.BUTTON_POSITIVE: // Yes
                                        ActivityCompat.requestPermissions(
                                                Audio461394.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, // Permissions
                                                pendingPermissionRequest); // Request number
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE: // No
                                    case DialogInterface.BUTTON_NEUTRAL: // Cancel
                                    default:
                                        // Declining ends the flow, so the pending request is
                                        // dropped and a later request starts fresh.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                );
            }
            // Else, just request permission.
            else {
                // (This shows a dialog box the first time the user is asked.)
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

            // Returns without setting anything; the outcome arrives in onRequestPermissionsResult,
            // which sets the sound and clears the pending fields.
            return;
        }

        // Permission has been granted.
        // Set the sound.
        switch (type) {
            // Types outside 1 to 3 set nothing and only clear the pending request.
            case 1:
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear the pending request.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds;
     * callers pass 0 or 86400000, which is 24 hours. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.action.LOAD", null, this, Audio461394_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461394_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a metadata lookup: the task and item are cleared at once, then the dialog work is
     * posted to the handler, which swaps the loading spinner for the track-info dialog. A null
     * result, or the shared empty result compared by reference, gives only the item title and no
     * stream section.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so a later lookup gets a newly built spinner.
                removeDialog(DIALOG_LOADING_TRACK_INFO);

                if (result != null && result != DownloadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    // With a song title the dialog title has three lines: the item title, a blank
                    // line and the song title.
                    trackInfoTitle = (result.getSongTitle().length() > 0)
                            ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                            : item.title;

                    // Builds the stream section as five lines: online or offline from status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    trackInfoShoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are emptied so onPrepareDialog hides those sections, and
                // the scroll offset is reset so the dialog opens at its top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog calls onPrepareDialog, which copies these fields into the inflated
                // views.
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it under REPEAT_MODE in the
     * preferences file that loadRepeatMode reads, and shows the message if one is given. The
     * toolbar menu handlers pass null, so their changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is on disk before the next
                // loadRepeatMode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message == null || message.length() <= 0) return;
            // One Toast is kept and its text replaced, so quick repeated taps update the visible
            // message instead of queueing new ones.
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
     * Both buttons get the same listener, which tells them apart by its which argument; back or a
     * tap outside the dialog goes to cancelListener.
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
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
    void finishTrackInfoLoad() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Makes the track-info dialog open at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * First step of setting a sound where the WRITE_SETTINGS grant is missing: after confirmation
     * it opens the system screen for this package, and onActivityResult picks the stored type and
     * index up again when the user comes back.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // Launch intent to show app in Settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                // The result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE: // No
                            case DialogInterface.BUTTON_NEUTRAL: // Cancel
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                }
        );
    }

    // Merges a newly loaded playlist with the one the audio service is using.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the activity's current one, the index step is
                // skipped and only the playback state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    // Leave the service alone if it is using an unrelated playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds an unrelated playlist, so it keeps it and nothing is
                        // handed over.
                        return;
                    }

                    // The user may have changed the track while the playlist was loading.
                    // So get the current track and see if needs to be updated.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the playing item is looked up in the new playlist, first as the
                    // same item and then by uri. For example, with the service's index at 3 but
                    // playback on a track whose uri sits at row 5 of the new playlist, row 5
                    // becomes current.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // Carry over the playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update the playlist in the audio service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text for the saved state and shows it in the track title view, looking the view up
     * again whenever the cached reference has been cleared.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the row current in the playlist, then, when the adapter has an item at that row and
     * the service is bound, hands the service this playlist and starts that index by intent.
     * Without a service or an adapter only the playlist's current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setStatusText to look the title view up again.
            titleView = null;

            // When not bound, binds with the same play intent; serviceBindRequested keeps onStart
            // from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set a ringtone of a sound item and shows a message on completion.
     * @param index the index of the item in the list adapter
     * @param type one of the following: <br>
     *             {@link android.media.RingtoneManager#TYPE_RINGTONE}, <br>
     *             {@link android.media.RingtoneManager#TYPE_NOTIFICATION}, <br>
     *             {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneFor(int index, final int type) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone for ringtones; each failure shows a toast and sets nothing.
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Return if playlist not found.
        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Out-of-range indices, -1 included, leave item null and end in the error toast.
        if (playlist.isValidIndex(index)) item = playlist.getItem(index);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Check if phone is supported.
        else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
            // Only ringtones need telephony; notification and alarm sounds still go ahead on
            // devices without a phone.
            int messageId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        // Set the ringtone.
        else {
            // Start the service.
            Intent intent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; it reports back with the broadcast actions that SetRingtoneReceiver listens
            // for.
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * Names the sound kind for error messages. Any value other than the three RingtoneManager
     * types throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String soundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns soundboard_event: the analytics category in lowercase plus a suffix.
     */
    private static String soundboardEventName() {
        return SOUNDBOARD_ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The expander carries only id, source, modes and class name, no tracks, and is
     * placed in the manager's static slot before startService so the service finds it. The
     * progress indicator runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461394_PlaylistManager.class);

        // Store the contents of the playlist in a static variable.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461394/playlist_30";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio461394_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461394_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461394_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461394_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461394_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461394_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgress();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only given the new
     * playlist, and the saved scroll position is restored. A pending autoplay row, or track 0 when
     * refreshOnResume is set, starts only if the service is stopped, or paused on a different
     * playlist, so a track playing from another source is not cut off; the flags are cleared
     * either way.
     */
    private void refreshList() {
        // Return if recycler view was not initialized.
        if (recyclerView == null) return;
        // Update the list view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461394));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // See if we need to change the playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                refreshOnResume = false;
            }
            else if (refreshOnResume) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then OFF.
     * loadRepeatMode returns null only when no preferences object is available, since a missing
     * key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get option.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL as written, so playlists built or reloaded here are given sequential
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get option.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes; the stored text
     * is an enum name, and valueOf throws IllegalArgumentException for a name that is not one.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Looks the time view up lazily and ignores the call while the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition in this activity's own preferences, which are
     * separate from the file holding REPEAT_MODE, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row under listIndex. findFirstCompletelyVisibleItemPosition
     * gives -1 when no row is wholly visible, and that is stored as 0. Called from onPause and
     * before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether or not it is playing. The prev and
     * next buttons then go to the service, and AudioServiceReceiver ignores broadcasts when it is
     * false.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that this returns true and the settings
     * screen is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY fails the
     * check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the Refresh item present the action view is expanded and nothing stays pending; before
     * the menu exists, progressActive records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
        progressActive = refreshMenuItem == null;
    }

    /**
     * Collapses the indicator if it is shown and drops any pending request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Places the playlist in the manager's static slot, then asks it to write
     * Audio461394_playlist.json; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.action.SAVE", null, this, Audio461394_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461394_playlist.json");
        Audio461394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row tap: negative indices are ignored, any other index starts playback and logs a Play
     * event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);

        soundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(SOUNDBOARD_ANALYTICS_TYPE, "Play", "Audio461394");
    }

    /**
     * Builds the row menu with the row index as each item id, adding set-sound and share entries
     * by the feature switches; the ringtone entry also needs a phone. An invalid index leaves the
     * menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && isPhoneSupported())
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareAction)
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461394_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return SOUNDBOARD_ANALYTICS_TYPE; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Get Resources object
        Resources res = getResources();

        // Get string array
        return res.getStringArray(R.array.activity_000_classes);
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
     * Back from the write-settings screen: if the grant now holds, the stored request resumes at
     * the storage-permission step; otherwise it is dropped. Other request codes only reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // WRITE_SETTINGS permission granted.
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestSetSound(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Call super method.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands the service this playlist and starts its current index, or index 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(i);

                soundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(SOUNDBOARD_ANALYTICS_TYPE, "Play", "Audio461394");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, prev and next go to the service; otherwise only
            // the playlist's cursor moves and the rows are redrawn; without a playlist an error
            // toast shows.
            if (isPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String str;

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                str = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                str = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each change with a
            // toast.
            switch (getRepeatMode()) {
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
     * Runs the chosen row action: the group id names the action and the item id holds the row
     * index, while an item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Set ringtone.
            case MENU_RINGTONE:
                if (!showRingtoneAction) break;

                // Sound actions take the write-settings step first when it is missing;
                // requestSetSound then handles the storage permission.
                if (canWriteSettings()) {
                    requestSetSound(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                break;

            // Set notification sound.
            case MENU_NOTIFICATION:
                if (!showNotificationAction) break;

                if (canWriteSettings()) {
                    requestSetSound(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                break;

            // Set alarm sound.
            case MENU_ALARM:
                if (!showAlarmAction) break;

                if (canWriteSettings()) {
                    requestSetSound(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
                break;

            // Shares the row's description as plain text, falling back to the theme name when the
            // description is empty.
            case MENU_SHARE:
                if (!showShareAction) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        String name = describeTrack(item1);
                        if (name.length() == 0) {
                            name = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, name);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            // Only remembers the item and opens the loading spinner; onPrepareDialog starts the
            // actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingTrackItem = item1;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            case MENU_PLAY_CACHED:
            case MENU_PLAY_TRACK:
                playTrack(index);
                soundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(SOUNDBOARD_ANALYTICS_TYPE, "Play", "Audio461394");
                break;

            case MENU_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; other rows are ignored.
                boolean sameTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (sameTrack) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
            }
            break;

            case MENU_STOP: {
                boolean sameTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (sameTrack) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
            }
            break;

            // Rewinding the playing row seeks to 0 and resets its cache progress; for another row
            // only the cache progress is reset, and only while the cache service is bound. The
            // list is redrawn when either happened.
            case MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // Calls the bound cache service directly, or sends a DELETE intent to
                        // start it when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(item1.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    // Live streams and items that cannot be cached are skipped without a message.
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        Intent intent1;
                        if (cacheService != null) {
                            cacheService.download(item1.uri);
                        }
                        else {
                            // The unbound path sends a DOWNLOAD intent with autoplay off.
                            intent1 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                break;

            // Downloads the row and plays it afterwards: a play intent for this index, carrying
            // the playlist id, the manager's action prefix, the title and a pending intent that
            // reloads the playlist file, is wrapped in a PendingIntent that the cache service
            // receives as its autoplay intent.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        Intent loadIntent = null;
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching and replacing earlier ones, since PendingIntent identity
                        // includes the request code.
                        final int RC_PLAY = IdGenerator.nextId();
                        Playlist playlistCopy = playlist;
                        String title = item1.title;

                        // Create play intent.
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio461394_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        // Create playlist load intent.
                        loadIntent = Audio461394_PlaylistManager.createLoadIntent(this, "Audio461394_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // Create "autoplay" intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, RC_PLAY, playIntent, 0);
                        // If no PendingIntent could be made, nothing is downloaded and an error
                        // toast shows.
                        if (autoplayIntent != null) {
                            Intent intent1;
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true, autoplayIntent);
                            }
                            else {
                                intent1 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent1);
                            }

                            soundboardEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(SOUNDBOARD_ANALYTICS_TYPE, "Play", "Audio461394");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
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
     * Sets up the list, restores dialog and toolbar state, reads the autoplay row from the
     * launching intent, then either starts a playlist load or builds the playlist at once, and
     * finally sets the volume stream, the banner and the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title in toolbar.
        setToolbarTitle(R.string.Audio461394_activity_title);

        // Show the user interface.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; -1 marks the theme color as not yet known.
        if (themeIndex == -1) themeIndex = ThemeHelper.getThemeColor(this);

        // Restore the saved state.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A track-info dialog that was open, or a lookup that was running, at save time makes
            // the playlist load below use a max age of 0.
            if (showingTrackInfo) wasShowingTrackInfo = true;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we were called from a notification.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and playlist are ready; -1 when
            // the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnResume = false;

        // Initialize the playlist.
        if (!Audio461394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461394_track_types,
                    R.array.Audio461394_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 after an open track-info dialog, otherwise 86400000 ms, which is 24
                // hours.
                loadPlaylist((wasShowingTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Non-expandable lists are built at once from the four track resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461394/playlist_30";
                expander = expander.addTracks(this,
                        R.array.Audio461394_track_files,
                        R.array.Audio461394_track_titles,
                        R.array.Audio461394_track_descriptions,
                        R.array.Audio461394_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461394_track_types,
                        R.array.Audio461394_track_files);
            }
            if (Audio461394_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each dialog once; its content comes from onPrepareDialog. The track-info view is
     * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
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

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task and throws the dialog away; with
                // no task running the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
     * Removes the Share item unless showShareMenu is set, and keeps the Refresh item only while
     * needRefresh is set; a progress request stored before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show / hide the Share menu option.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Update the Refresh action.
        if (needRefresh) {
            // Keeping the item lets startProgress and stopProgress expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) startProgress();
        }
        else {
            refreshMenuItem = null;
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
     * Stops playback if it is running, unless a configuration change retained the activity; then
     * cancels any metadata task and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configurationRetained && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Toolbar actions: Share builds text from the service's now-playing title and remote uri, or
     * from the playlist's current item, with the theme name as a last resort; Refresh saves the
     * scroll position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (id == R.id.share) {
            String name = "";
            if (audioService != null && audioService.isActive()) {
                // Use the title from the audio player.
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder title is not shared.
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    name = getString(R.string.listening_to, trackTitle);
                }

                // Append the url of the track if available.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (name.length() > 0) name += " ";
                    name += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                name = describeTrack(item1);
            }

            // Construct the message to be sent.
            if (name.length() == 0) {
                name = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }

            // Send the message.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, name);
            startActivity(i);
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle choices report not handled, so the superclass receives them.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            soundboardEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(SOUNDBOARD_ANALYTICS_TYPE, "Refresh", "Audio461394");

            handled = true;
        }

        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when leaving, unless the rotation differs from the one captured in onCreate,
     * as it does when the screen turns; then saves the list position and resets
     * configurationRetained.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the screen rotation changed.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();

        configurationRetained = false;
    }

    /**
     * Fills the track-info dialog from the saved fields, or starts the metadata lookup for the
     * loading spinner. Each section has a heading, a divider and a text view, all shown when the
     * field has text and all hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the title text.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Update the artist text.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the album text.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the year.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the Shoutcast text.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the description text.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to saved position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, once the text has its
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_LOADING_TRACK_INFO:
                // With no item to look up, the spinner is replaced by a toast; the removal is
                // posted so it runs after this prepare call has returned.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                                Toast.makeText(Audio461394.this, R.string.could_not_retrieve_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else {
                    final AudioItem item = pendingTrackItem;
                    // For live items, no new fetch starts when item.url equals lastBadHtml. The
                    // dialog is filled from DownloadResult.empty() instead.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Downloader.DownloadListener callback = new Audio461394TrackDownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        // Assets are opened as file descriptors under the playlist folder, so
                        // folder sounds and uri a.mp3 give sounds/a.mp3; other items are read as
                        // streams from their uri.
                        pendingTrackItem = item;
                        final TrackInfoCallback callback = new Audio461394TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) trackFile = folder + "/" + trackFile;
                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup with an error
                                // toast instead of leaving the spinner up.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler == null) return;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        Toast.makeText(Audio461394.this, R.string.error_could_not_retrieve_track_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                break;

        }
    }

    /**
     * Checks the submenu item that matches the current repeat mode; any mode other than ONE_TRACK
     * and ALL_TRACKS checks the Off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the Repeat Mode menu.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSetSound; a grant sets the stored row's
     * sound, a denial only clears the pending request, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Process the result of the permission request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning to a stopped activity with an expandable list: an EXPANDED status re-expands, a
     * SAVED one reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if a playlist needs to be refreshed.
        if (playlistExpandable) {
            AdManager.refresh();

            // Determine the action.
            PlaylistStatus status = Audio461394_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys that onCreate reads; the description scroll offset is taken live from the
     * dialog's ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the track being looked at.
        if (pendingTrackItem != null) {
            // Stored only while a lookup runs; onCreate treats its presence like an open
            // track-info dialog.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the html of the last bad-formed page.
        state.putString("LastBad7Html", lastBadHtml);

        // Save state of indicators and dialogs.
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the description text.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save metadata about the last track visited.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of action bar items.
        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", needRefresh);

        // Save playlist properties.
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is already requested, then registers
     * the three local receivers; each is created only when null, matching the nulling in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        repeatMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters the three receivers, and clears cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Store the current playlist if necessary.
        if (playlistExpandable && !Audio461394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int title) {
        // -1 means no swatch, so the previous color is kept.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * Home or a switch to another app stops playback, except during a retained configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop the playlist if the user presses Home.
        if (audioService != null && !configurationRetained && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handler for Playlist Manager Service events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if the service should be given the new playlist.
                boolean startPlaying = false;
                // Decided against the old playlist, before it is replaced below: the service takes
                // the new list if it has none or holds the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlaying = true;
                }

                // Get the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns playlists through its static slot rather than in the intent;
                // the saved repeat and shuffle modes are applied on top.
                Playlist savedPlaylist = Audio461394_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the new streamlist.
                    refreshList();
                    // The loaded list is saved again once it has been merged and shown.
                    savePlaylist();

                    // Hand the new playlist to the service if it was using this one.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Refresh the playlist.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if the service should be given the new playlist.
                boolean startPlaying = false;
                // Same handover as for a loaded list, without the save; the progress indicator
                // stops afterwards even when no playlist came back.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlaying = true;
                }

                // Get the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio461394_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the new streamlist.
                    refreshList();

                    // Hand the new playlist to the service if it was using this one.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop the progress bar.
                stopProgress();
            }
            else if ("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.Audio461394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop activity progress if a playlist error occurred.
                final PlaylistStatus status;
                // PlaylistStatus.valueOf throws on a status name it does not know; only
                // ERROR_EXPANDING stops the indicator.
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state and type.
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Update the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily; its maximum is reset from the service's
                // duration on each position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Update the progress indicators.
                    int pos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error message replaces the status line.
                String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (error != null) setStatusText(error);
            }
        }

    }

    /**
     * Runs on a background thread to bring each playlist item's cache record in line with the
     * files on disk and with what the service plays. It returns whether anything changed, and
     * onPostExecute then redraws the list; onStop cancels it, and both loops check isCancelled at
     * each row.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean needRefresh = false;

            // Get the current streamlist and track.
            if (playlist != null && cacheService != null) {
                // See if we need to delete any tracks:
                // 1) The user may have turned off cache saving.
                // 2) The cached file doesn't exist anymore - the user deleted it !
                final boolean saveCache = CachePreferences.isCacheEnabled();

                // See if we need to download any tracks.
                // This can occur if the user turned on automatic caching.
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With cache saving off every downloaded record fails the exists check and is
                // reset, since exists is false whenever saveCache is false.
                final boolean playingTrack;
                final AudioItem currentItem;
                if (audioService != null) {
                    // See if this is the active playlist.
                    // When it's not, we have to assume that none of the tracks are playing.
                    playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                    // If the track is playing, construct an item that can be used for comparison later.
                    // An None item will return false for all comparisons.
                    currentItem = (playingTrack)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Sync the cache state of each item in the streamlist.
                    int trackcount = playlist.size();
                    for (int i = 0; i < trackcount; ++i) {
                        // See if we're trying to cancel the thread.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;
                        // Against AudioItem.empty(), used when the service plays another playlist,
                        // this is false for every row.
                        boolean iscurrentTrack = item.isSameAs(currentItem);

                        // Sync the cache.
                        if (cacheService.isInCache(trackUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(trackUrl);

                            // See if the track has actually been downloaded.
                            if (cacheItem.downloaded) {
                                // See if the file still exists.
                                // The user may have deleted it.
                                boolean exists = (saveCache &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        ? new File(cacheService.getLocalPath(cacheItem.fileName)).exists()
                                        : false;

                                // If the file doesn't exist or cache saving is off,
                                // then reset the download state.
                                if (!exists) {
                                    cacheService.markDownloaded(trackUrl, false);
                                    needRefresh = true;
                                }
                            }

                            // Process the cache item.
                            else {
                                // The track finished downloading but was not marked as downloaded.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is confirmed
                                    // when the file exists, otherwise reset to NONE.
                                    boolean exists = (saveCache &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                            ? new File(cacheService.getLocalPath(cacheItem.fileName)).exists()
                                            : false;

                                    if (exists) {
                                        cacheService.markDownloaded(trackUrl, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }

                            // See if the track is playing, paused, or queued,
                            // but the track isn't actually playing.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded when auto download is on; a PLAYING or
                            // STREAMING state on any row that is not the one being played becomes
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download queued tracks if "Auto Download" is specified.
                                // Don't download live streams.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingTrack || !iscurrentTrack)) {
                                cacheService.setCacheStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // Update the playback state in the cache item for
                        // the currently playing track.
                        if (playingTrack && iscurrentTrack) {
                            // The row being played gets STREAMING or PLAYING, or PAUSED when
                            // paused; a stopped service leaves its state unchanged.
                            if (audioService.isPlaying()) {
                                cacheService.setCacheStatus(
                                        trackUrl,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                needRefresh = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setCacheStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }

                // Just update the list items.
                // We can't have any playing items if the audio service isn't running.
                else {
                    // Without a service only the file checks run, since no row can be playing.
                    int trackcount = playlist.size();
                    for (int i = 0; i < trackcount; ++i) {
                        // See if we're trying to cancel the thread.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;

                        // Sync the cache.
                        if (cacheService.isInCache(trackUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(trackUrl);

                            // Process the track if it has actually been downloaded.
                            // The user may have deleted it.
                            if (cacheItem.downloaded) {
                                boolean exists = (saveCache &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                        ? new File(cacheService.getLocalPath(cacheItem.fileName)).exists()
                                        : false;

                                // Don't do anything if the file exists.
                                if (exists) continue;

                                // Otherwise reset the download state.
                                cacheService.markDownloaded(trackUrl, false);
                                needRefresh = true;
                            }

                            // Process the cache item.
                            else {
                                // The track finished downloading but was not marked as downloaded.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (saveCache &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                            ? new File(cacheService.getLocalPath(cacheItem.fileName)).exists()
                                            : false;
                                    if (exists) {
                                        cacheService.markDownloaded(trackUrl, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled task leaves the list untouched.
            if (isCancelled()) return;
            if (needRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
