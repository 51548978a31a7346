/*
 * Shows a list of audio tracks taken from resource arrays and drives an audio playback service and
 * an audio cache service from it. The playlist is either built at once from the resource arrays or
 * loaded and expanded by Audio461400_PlaylistManager. That service sends its results back as local
 * broadcasts, which PlaylistManagerReceiver applies to the list. Play, pause, stop and seek
 * requests go out as intents to the playback service, and AudioServiceReceiver uses its broadcasts
 * to redraw rows, the seek bar and the status line. Setting a ringtone, notification or alarm
 * sound first passes the write-settings check and then the storage permission check, with the
 * request kept in pendingType and pendingTrack until it can run. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them.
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
import android.media.MediaMetadataRetriever;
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
 * Row taps and long presses arrive from PlaylistAdapter with the row index.
 * onCreateItemContextMenu puts that index into each menu item's id and the action into its group
 * id, so onContextItemSelected reads the track from getItemId and the action from getGroupId.
 */
public class Audio461400 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                  PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the playback service's state, position, now-playing, track and
     * error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every screen that plays audio receives these broadcasts. Returning early keeps
            // another screen's playback from redrawing this list or moving this seek bar.
            if (!isPlayingThisPlaylist()) {
                //not our concern
                return;
            }

            // Any state change redraws every row through notifyDataSetChanged, so the adapter can
            // rebuild each row's indicators from the playlist.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int type = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, so after a restart the view is found again on the
                // first position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on each update because only the service knows the
                        // track length. If the service reference is null, the previous maximum
                        // stays.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    // The same position value goes to the bar and, formatted by TimeFormatter, to
                    // the current-time label, so the two always agree.
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlaying();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the message in statusText, which onSaveInstanceState
                // writes out, so the error survives a rotation.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
     * expandPlaylist and savePlaylistToFile. The playlist itself is not in the intent: it is read
     * from the static slot Audio461400_PlaylistManager.getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because isSamePlaylist compares
                // against the old playlist. It is true when the service holds no playlist or holds
                // this one, and it can only be true when audioService is non-null.
                boolean playThis = false;
                if (audioService != null) {
                    playThis = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Read before the swap, then copied onto the loaded playlist, so the modes stored
                // in the file never override the current settings. The repeat mode comes from
                // preferences, which default to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio461400_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // attachPlaylist runs after the field is set, so the field and newPlaylist are
                    // the same object inside it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    // Writes the freshly loaded playlist back with ACTION_SAVE. savePlaylistToFile
                    // also puts it into the manager's static slot.
                    savePlaylistToFile();

                    // The service is handed the new instance only when it was idle or already on
                    // this playlist, so another screen's playback is not replaced.
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, for example a missing file or one
                // older than the requested max age, so the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED but does not save here, because
                // expandPlaylist already asked the manager to save with SAVE_AFTER_EXPANDING set
                // to true.
                boolean playThis = false;
                if (audioService != null) {
                    playThis = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio461400_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();

                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Ends the refresh spinner that expandPlaylist started, whether or not a playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.Audio461400.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only a failed expansion stops the spinner. Other error statuses leave the
                    // refresh state as it is.
                    switch (playlistStatus) {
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

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it to null.
     * This keeps a second registration from happening.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Decides, once bound, whether the service takes this screen's playlist, then runs any play
     * request that was waiting for the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is read. The result is
            // still checked for null below before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // The service has no playlist or an empty one, so it gets this one with autoplay
                // off and does not start on its own.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    //no playlist loaded yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    //the loaded playlist is the same as this one
                    playlist = loadedPlaylist;
                    audioService.playerType = 1;

                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }
                // autoPlayTrack comes from the launching intent; -1 means no request. It is played
                // once and reset so that refreshList does not play it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When bound, points the cache service at the shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete(AUDIO_PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // playlistHolder is dropped along with the cache binding.
            playlistHolder = null;
        }
    };

    /**
     * Shared by every instance. isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private Toast toast = null;
    /**
     * Set by refreshList and onServiceConnected callers to play track 0 once both the service and
     * the playlist exist. onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 means no track was requested. Any value of 0 or more is played and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set as soon as bindService is called, so no second bind is issued before onServiceConnected
     * sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Stays set after onStop unbinds; only onDestroy sets it back to null. Code that runs while
     * stopped can still see the old service object.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    PlaylistHolder playlistHolder;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate looks up the theme color. The share actions use it to name the theme when
     * they have no track text.
     */
    int themeId = -1;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int sentinelA = -536870913, sentinelB = -536870913;
    /**
     * Built while the activity is created, so posted runnables run on that thread. The track-info
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the last stream uri whose info was looked up. It is saved and restored under the key
     * "LastBad7Html". isNewRequest compares against it so a repeat request for the same stream
     * skips the network lookup.
     */
    volatile String lastRequestedUrl;
    /**
     * AUDIO_CACHE_FILENAME is the cache service's main file; AUDIO_PLAYLIST_CACHE_FILENAME is this
     * screen's own file, which is merged into the main one on bind. PLAYLIST_FILENAME is where the
     * manager saves and loads this playlist.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_PLAYLIST_CACHE_FILENAME = "Audio461400_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio461400_playlist.json";

    private static final String PLAYLIST_MANAGER_PREFIX =
        "com.dranenix.voicesofmlbb.Audio461400.PlaylistManager";

    /**
     * The action strings are built from PLAYLIST_MANAGER_PREFIX. onStart builds the receiver's
     * filter from the same prefix plus ".broadcast.*", so the requests and their replies stay
     * paired.
     */
    private static final String ACTION_LOAD =
        PLAYLIST_MANAGER_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND =
        PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE =
        PLAYLIST_MANAGER_PREFIX + ".action.SAVE";

    /**
     * The list position is kept in this activity's own getPreferences file. The repeat mode is
     * kept in the named PREFS_NAME file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";

    /**
     * needRefreshAction decides whether the menu keeps its refresh item. startProgressWhenReady
     * remembers that a spinner was asked for before the menu existed. Both are saved across
     * restarts.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True when the track types say the list must be expanded by the manager. Only then do onStop
     * save the list and onRestart reload or expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change, and read by
     * onDestroy and onUserLeaveHint so playback continues. onPause sets it back to false.
     */
    private boolean retainingInstance;

    private boolean blinkVisible = false;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the current-time label. Starting from blinkVisible false, the first run hides
     * it and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label. It posts itself again after 1000
     * ms only while the service is playing, so the loop ends by itself once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar gets -1, which ProgressBar
                    // clamps to 0, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, this screen has a playlist, and the service is playing
     * that same playlist. Prev/next and every broadcast handler depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }

        return result;
    }

    boolean showingTrackInfo;
    private View dialogView;

    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    private int toolbarColor;

    /**
     * Builds the share text "title (album, artist, year)" and leaves out any missing part. For
     * example, a title T with artist A and year Y gives "T (A, Y)"; with none of the three the
     * brackets are left out. For a remote item the uri is added after a space. Without a title the
     * uri alone is used, and a null item gives "". The result is always wrapped in the
     * listening_to string.
     */
    private String listeningText(AudioItem item) {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                description += " (";

                if (hasAlbum) {
                    description += album;

                    if (hasArtist) {
                        description += ", ";
                        description += artist;
                    }

                    if (hasYear) {
                        description += ", ";
                        description += year;
                    }
                }
                else if (hasArtist) {
                    description += artist;

                    if (hasYear) {
                        description += ", ";
                        description += year;
                    }
                }
                else {
                    if (hasYear) {
                        description += year;
                    }
                }

                description += ")";
            }

            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }

                description += item.uri;
            }
        }
        else {
            if (item != null &&
                item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        String result =
            getString(R.string.listening_to, description);

        return result;
    }

    /**
     * pendingTrack and pendingType keep a ringtone request alive across the permission dialogs and
     * the settings screen; -1 means none. Type codes 1, 2 and 3 mean ringtone, notification and
     * alarm. They match the context-menu groups and are reused as permission request codes.
     */
    int pendingTrack = -1;
    private int pendingType = -1;

    /**
     * Sets the sound at once when storage permission is held. Otherwise it asks for permission,
     * showing the rationale dialog first if Android says one is due, and
     * onRequestPermissionsResult finishes the request.
     */
    private void ensureStoragePermission(
            int type, int track) {
        pendingType = type;
        pendingTrack = track;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // The request code is pendingType, read when the button is
                                    // pressed, so onRequestPermissionsResult can map codes 1 to 3
                                    // back to the sound type.
                                    ActivityCompat.requestPermissions(Audio461400.this,
                                        permissions, pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling drops the request, so a later
                                    // permission result has no stale track to act on.
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The type is passed as the request code, just as in the rationale path.
                ActivityCompat.requestPermissions(this,
                    permissions, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path so a later permission callback cannot repeat the
            // request.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Saves the track-info lookup and dialog state. Managed dialogs are restored with
     * onPrepareDialog, so a saved pendingTrackItem makes the progress dialog start its lookup
     * again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastRequestedUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (dialogView != null) {
                View view = dialogView.findViewById(R.id.scrollview);
                if (view != null) {
                    // The live scroll offset is saved so onPrepareDialog can scroll the reopened
                    // dialog back to the same place.
                    trackInfoScrollY = view.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Soundboard";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Audio461400_activity_title);
        return result;
    }

    /**
     * Gives "soundboard_event".
     */
    private static String logEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        // -1 means no swatch color, so the last known toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Leaving the app, for example with Home, sends the service its stop action while it is
     * playing. A configuration change sets retainingInstance and so skips this.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance &&
            audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    /**
     * False for a null url or one equal to lastRequestedUrl. Only a different stream counts as a
     * new lookup.
     */
    private boolean isNewRequest(String url) {
        return (url != null && !url.equals(lastRequestedUrl));
    }

    /**
     * Recorded at the end of onCreate. onPause compares the current rotation with it to tell a
     * rotation from a real pause.
     */
    private int initialRotation = -1;

    /**
     * Both buttons share one listener, which tells them apart by the which value. The cancel
     * listener covers Back or a tap outside, which press neither button.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok,
                listener)
            .setNegativeButton(android.R.string.cancel,
                listener)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Clears the task fields at once, then posts the dialog work to handler. It closes the
     * progress dialog, stores the title and stream statistics in the trackInfo fields, and opens
     * the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);

                    String info = "";

                    // DownloadResult.empty() is compared by reference. Either that value or null
                    // gives a dialog with the item title only.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        if (result.getSongTitle().length() > 0) {
                            // A song title from the stream goes under the item title after a blank
                            // line. For example, station S playing song G gives "S", an empty
                            // line, then "G".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }

                        // status 0 is shown as offline and any other value as online. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        String onlineStatus = getString(
                            result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        info = onlineStatus +
                            newline +
                            getString(
                                R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) +
                            newline +
                            getString(
                                R.string.metadata_peak_listeners, result.peakListeners) +
                            newline +
                            getString(
                                R.string.metadata_max_listeners, result.maxListeners) +
                            newline +
                            getString(
                                R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);

                    isNewRequest(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then saves it under REPEAT_MODE. commit
     * writes synchronously, so getRepeatMode reads the new value straight away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor =
                prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so quick taps on the repeat indicator replace the text
                // instead of queueing several toasts.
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

    private void updateNowPlaying() {
    }

    /**
     * The value is stored before the view lookup so it is kept even when the title view is not yet
     * in the layout. onStop and playTrack drop the cached view so it is looked up again.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise it checks
     * that the service's local file for that path exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track and
     * playback state. When the service holds some other playlist, it returns without changing
     * anything.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.prepare();
                // A loaded playlist that matches the field needs no index fix-up. At both call
                // sites the field is already newPlaylist.
                if (!loadedPlaylist.matches(playlist)) {
                    //this is not the same playlist as loaded
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    //same playlist with a different set of tracks, keep the current track
                    int trackIndex = loadedPlaylist.getCurrentIndex();
                    // The current index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is searched for in the new list, first by item
                    // and then by uri. For example, an item that moved from index 4 to index 6
                    // gives setCurrentIndex(6).
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(
                            loadedPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // When the item is not found or isValidIndex rejects the index, the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the playing or paused state onto the new instance so its rows show the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the current index, then sends the play action with TRACK_INDEX. The item is taken from
     * the adapter, so refreshList must have created it; without an adapter only the index moves
     * and nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropped so setStatusText looks the title view up again.
            titleView = null;

            // When not bound yet, binds using the same play intent and sets serviceBindRequested
            // so onStart does not bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn: external storage, playlist, a valid item, not a live stream, and for a
     * ringtone a phone radio. Each failure ends with its own toast. Only when every check passes
     * is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, errorMessage,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String errorMessage = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this,
                errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value. setRingtone receives only these three from its
     * callers.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String result =  getString(resourceId);

        return result;
    }

    /**
     * These flags decide which context-menu entries and actions appear: ringtone, notification and
     * alarm are shown, and both share entries are hidden. Nothing in this class assigns them after
     * their declaration.
     */
    private boolean showRingtoneItem = true;

    private boolean showNotificationItem = true;

    private boolean showAlarmItem = true;

    private boolean showShareItem = false;

    private boolean showShareAction = false;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Sets up the list, restores the saved dialog and refresh state, then either asks the manager
     * to load the playlist or builds it at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461400_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true if the track-info dialog was open or a lookup was
            // still pending. It only affects the max age chosen below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastRequestedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when absent. The value is played by onServiceConnected or refreshList, whichever
            // first has both the service and a playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its coming
        // broadcast delivers the playlist.
        if (!Audio461400_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                Audio461400.this, R.array.Audio461400_track_types,
                R.array.Audio461400_track_files);
            boolean expand = playlistIsExpandable;
            if (expand) {
                //expand the playlist once every 24 hours
                needRefreshAction = true;

                // 1000*60*60*24 is 86,400,000 ms, one day. When the activity comes back with
                // track-info dialog state, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ?
                    1000*60*60*24 :
                        0;

                startPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable lists are built here from the four resource arrays, using the
                // same id and modes as expandPlaylist, and shown at once without the manager.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(Audio461400.this);

                builder.id = "Audio461400/playlist_72";
                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this,
                    R.array.Audio461400_track_files,
                    R.array.Audio461400_track_titles,
                    R.array.Audio461400_track_descriptions,
                    R.array.Audio461400_track_types);
                filledBuilder.source = Playlist.PlaylistSource.MANUAL;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();

                playlist = filledBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the refresh flags are computed here; after recreation they came
            // from the saved state above.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                    Audio461400.this,
                    R.array.Audio461400_track_types,
                    R.array.Audio461400_track_files);
                playlistIsExpandable = needRefreshAction;
            }

            // Brings back the spinner for an expansion that is still running, for example after a
            // rotation.
            if (Audio461400_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Baseline for onPause's rotation check.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs once per id. The track-info view is kept in dialogView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch(id) {
            case ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                dialogView = inflater.inflate(
                    R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
                result = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling the dialog
                                // and stops the scroll offset from being saved after the dialog is
                                // closed.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;

            case ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(
                    R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next showDialog starts from a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on each showDialog, including the restore after recreation. The track-info dialog is
     * filled from the trackInfo fields, and the progress dialog starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO:
                if (showingTrackInfo) {
                    if (dialogView != null) {
                        int visibility;

                        TextView textView = (TextView)dialogView.findViewById(
                            R.id.title_text);
                        if (textView != null) {
                            // A missing or empty title shows the track_has_no_title string.
                            String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        View artistHeading = dialogView.findViewById(R.id.artist_heading);
                        View artistLine = dialogView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
                        // Each of the five sections (artist, album, year, stream info,
                        // description) is shown with its heading and divider only when its text is
                        // non-empty. Otherwise all three views are set to GONE, so no empty
                        // heading is left.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            visibility = View.VISIBLE;

                            if (artistHeading != null) {
                                artistHeading.setVisibility(visibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(visibility);
                            }
                        }
                        else {
                            visibility = View.GONE;

                            if (artistHeading != null) {
                                artistHeading.setVisibility(visibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(visibility);
                            }
                        }

                        View albumHeading = dialogView.findViewById(R.id.album_heading);
                        View albumLine = dialogView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            visibility = View.VISIBLE;

                            if (albumHeading != null) {
                                albumHeading.setVisibility(visibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(visibility);
                            }
                        }
                        else {
                            visibility = View.GONE;

                            if (albumHeading != null) {
                                albumHeading.setVisibility(visibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(visibility);
                            }
                        }

                        View yearHeading = dialogView.findViewById(R.id.year_heading);
                        View yearLine = dialogView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            visibility = View.VISIBLE;

                            if (yearHeading != null) {
                                yearHeading.setVisibility(visibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(visibility);
                            }
                        }
                        else {
                            visibility = View.GONE;

                            if (yearHeading != null) {
                                yearHeading.setVisibility(visibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(visibility);
                            }
                        }

                        View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            visibility = View.VISIBLE;

                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(visibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(visibility);
                            }
                        }
                        else {
                            visibility = View.GONE;

                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(visibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(visibility);
                            }
                        }

                        View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                        View descriptionLine = dialogView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)dialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            visibility = View.VISIBLE;

                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(visibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(visibility);

                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog is laid out. It is set only when a
                                // description is present.
                                final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            visibility = View.GONE;

                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(visibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(visibility);
                            }
                        }
                    }
                }
                break;

            // Chooses the lookup by item kind: a live stream gets StreamInfoTask, an asset gets
            // AssetTrackInfoTask, and anything else gets StreamTrackInfoTask. The running task
            // goes into trackInfoTask so the spinner's cancel and onDestroy can stop it.
            case ID_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isLiveStream()) {
                        // A stream equal to lastRequestedUrl skips the network and goes straight
                        // to showTrackInfo with an empty result, which shows the title only.
                        if (isNewRequest(item.uri)) {
                            pendingTrackItem = item;
                            Downloader.DownloadListener listener =
                                new Audio461400DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        // Shared by the asset and stream tasks. Missing tags become empty strings
                        // so those sections are hidden. The dialog swap is posted to handler, with
                        // the stream-info section cleared.
                        TrackInfoCallback assetListener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";

                                    if (trackInfo != null) {
                                        String artist = trackInfo.artist;
                                        if (artist != null && artist.length() > 0) {
                                            trackInfoArtist = artist;
                                        }

                                        String album = trackInfo.album;
                                        if (album != null && album.length() > 0) {
                                            trackInfoAlbum = album;
                                        }

                                        String year = trackInfo.year;
                                        if (year != null && year.length() > 0) {
                                            trackInfoYear = year;
                                        }
                                    }

                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(ID_GETTING_TRACK_INFO);

                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(ID_TRACK_INFO);

                                                isNewRequest(item.uri);
                                            }
                                        });
                                    }
                                }
                            };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetListener);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path is the playlist folder plus "/" plus the uri. For
                                // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
                                // null or empty folder uses the uri as it is.
                                String fullPath = item.uri;
                                String basePath = playlist.folder;
                                if (basePath != null && !"".equals(basePath)) {
                                    fullPath = basePath + "/" + item.uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                            }
                            catch (IOException exc) {
                                exc.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(ID_TRACK_INFO);

                                            isNewRequest(item.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(assetListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Nothing is pending, for example after a restore of a finished lookup, so the
                    // spinner is removed in a posted runnable after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Kept apart from the permission request codes 1 to 3 that onRequestPermissionsResult uses.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Remembers the request, then on OK opens the system write-settings screen for this package.
     * onActivityResult resumes the request once the user returns.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // The result code is ignored and the permission is checked again. If it was
                // granted, the remembered request moves on to the storage permission step;
                // otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        ensureStoragePermission(pendingType, pendingTrack);
                    }
                }
                else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound type from ensureStoragePermission. An empty grantResults, as
     * when the prompt is interrupted, counts as denied. The pending fields are cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists. If it does not,
     * startProgressWhenReady stays true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startProgressNow = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = startProgressNow;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeInMillis. The
     * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent(ACTION_LOAD,
            null, this, Audio461400_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(ACTION_SAVE,
            null, this, Audio461400_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        // The intent carries only the file name, so the playlist is put into the manager's static
        // slot before the service starts.
        Audio461400_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Places an empty playlist, holding only the id, modes and class name, in the manager's static
     * slot. It then passes the resource array ids so the manager can fill in the tracks, save them
     * and broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND,
            null, getApplicationContext(), Audio461400_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);

        builder.id = "Audio461400/playlist_72";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio461400_PlaylistManager.setLoadedPlaylist(builder.build());

        //expand the playlist
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio461400_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio461400_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio461400_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio461400_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Uses the saved preference first. readSavedRepeatMode defaults to OFF, so the playlist,
     * service and OFF fallbacks are only reached when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gives SEQUENTIAL; every playlist built or loaded here gets that shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName = prefs.getString(
                PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and swaps the playlist in afterwards. It then restores the scroll position and runs any
     * pending autoplay.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio461400));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    //if we're already playing the playlist and
                    //we only have to fill in the rest of the files,
                    //don't interrupt
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    boolean lazyLoading = playlist.isSamePlaylist(loadedPlaylist);
                    // Plays only if the service is stopped, or paused on some other playlist.
                    // Example: the service is paused on this same playlist while the manager fills
                    // in the rest of the files, so lazyLoading is true and playback is not
                    // restarted. The request is still cleared.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !lazyLoading)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    boolean lazyLoading = playlist.isSamePlaylist(loadedPlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !lazyLoading)) {
                        playTrack(0);
                    }
                }
                // Cleared whether or not a track was started, so the request runs at most once.
                pendingAutoPlay = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top, when no position was saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which happens with an empty list or no fully visible row, is stored as
            // 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * For an expandable list, the manager's saved status decides what happens on return: EXPANDED
     * expands from resources again, and SAVED reloads a file up to one day old (86,400,000 ms).
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461400_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long mostRecentTime = 1000*60*60*24;
                startPlaylistLoad(mostRecentTime);
            }
        }
    }

    /**
     * Reads the player type preference, binds the soundboard service unless a bind is already done
     * or requested, and registers the three receivers that onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                null, this, SoundboardService.class);
            // Player type 1 is the same value this screen sets on the service everywhere.
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels cache sync, unbinds, unregisters every receiver and drops the cached views, which
     * are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable &&
            !Audio461400_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops playback when the activity really ends. During a configuration change
     * retainingInstance is true and the sound keeps playing. Any track-info lookup is cancelled
     * before the references are dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null &&
            !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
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
     * Called during a configuration change after onPause, so the flag is still true when onDestroy
     * runs.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback on a pause only when the display rotation is unchanged. For example, a start
     * in ROTATION_0 and a pause in ROTATION_90 keeps playing, since the screen is rotating.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                //only stop when the pause is not caused by a rotation
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
        }

        saveListPosition();

        // Reset here so that a later, real teardown stops playback again.
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With showShareAction false the share item is always removed from the menu.
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A spinner asked for before the menu
        // was created is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);

        return result;
    }

    /**
     * Ticks the repeat submenu entry for the current mode. OFF and any unexpected value tick the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu modes = repeatModeItem.getSubMenu();
            if (modes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = modes.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The list position is saved before expanding, so refreshList scrolls back to the same
            // row when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                logEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio461400");

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Leaves result false, so the base class gets these items.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                //shuffle is not supported on this screen
                break;

            case R.id.repeat_mode_off:
                // Each repeat item changes the mode only when a playlist exists; otherwise result
                // stays false and the base class handles it.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                String text = "";
                // While the service is active, the text comes from its now-playing title, unless
                // that title is the no_track string, plus the uri for a remote item. Otherwise it
                // uses this playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2play = (AudioItem)playlist.getCurrentItem();
                    text = listeningText(item2play);
                }

                if (text.length() == 0) {
                    // With no text, the theme name from themeId is shared instead.
                    text = ThemeHelper.getThemeName(this, themeId);
                    text = getString(R.string.listening_to, text);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        logEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio461400");
    }

    /**
     * Group ids 1 to 4 pick the action and each item id carries the track index. The ringtone
     * entry is added only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = (AudioItem)playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Plays the playlist's current index, or 0 without a playlist, and first hands the
            // service this playlist with player type 1.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    logEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio461400");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While this playlist is playing, the service moves to the other track. Otherwise
                // only the local current index moves and the rows are redrawn; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                //the shuffle mode is fixed, only the message is looked up
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id chooses the action and the item id is the track index. An item id of -1, or any
     * unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int currentContextMenuItem = item.getItemId();
        int group = item.getGroupId();

        Intent intent = null;

        if (currentContextMenuItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (group) {
            case 1:
                // For the three sound types, write-settings permission is checked first and
                // storage permission second. A missing write permission goes through the system
                // settings screen, and onActivityResult continues the request.
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, currentContextMenuItem);
                    } else {
                        requestWriteSettingsPermission(1, currentContextMenuItem);
                    }
                }
                break;

            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, currentContextMenuItem);
                    } else {
                        requestWriteSettingsPermission(2, currentContextMenuItem);
                    }
                }
                break;

            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, currentContextMenuItem);
                    } else {
                        requestWriteSettingsPermission(3, currentContextMenuItem);
                    }
                }
                break;

            case 4:
                if (showShareItem) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem item2share = (AudioItem)playlist.getItem(currentContextMenuItem);
                        if (item2share == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            String text = listeningText(item2share);

                            if (text.length() == 0) {
                                text = ThemeHelper.getThemeName(this, themeId);
                                text = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2play = (AudioItem)playlist.getItem(currentContextMenuItem);
                    if (item2play != null) {
                        // Stored before showDialog so onPrepareDialog can start the lookup for
                        // this item.
                        pendingTrackItem = item2play;
                        showDialog(ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item2play = (AudioItem)playlist.getItem(currentContextMenuItem);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (item2play != null && item2play.isCacheable() && !item2play.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. With flag 0, two service
                        // PendingIntents with equal intents and the same code would be one object,
                        // and the track index extra of the second would be lost.
                        int pendingIntentId = IdGenerator.nextId();
                        String title = item2play.title;

                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            currentContextMenuItem);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio461400_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461400_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent onDownloadedIntent = PendingIntent.getService(this,
                            pendingIntentId, playIntent, 0);
                        if (onDownloadedIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the PendingIntent, so the service
                            // can start playback when the file arrives.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2play.uri, false,
                                    true, onDownloadedIntent);
                            }
                            else {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                    item2play.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                    onDownloadedIntent);
                                startService(intent);
                            }

                            logEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio461400");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item2play = (AudioItem)playlist.getItem(currentContextMenuItem);
                    if (item2play != null && item2play.isCacheable() && !item2play.type.isLiveStream()) {
                        // Same download without autoplay, either direct or through the cache
                        // service's DOWNLOAD action.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                item2play.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(item2play.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2play = (AudioItem)playlist.getItem(currentContextMenuItem);
                    if (item2play != null) {
                        audioCacheService.cancelDownload(item2play.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(currentContextMenuItem);

                logEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio461400");
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the service is on this playlist and
                    // the chosen track is playable. Otherwise these groups do nothing.
                    boolean playlistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(currentContextMenuItem));

                    if (playlistIsActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(currentContextMenuItem));

                    if (playlistIsActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;

                    boolean playlistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(currentContextMenuItem));

                    if (playlistIsActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The playing track goes back to 0 and its stored cache progress is reset
                        // too.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(
                                playlist.getUri(currentContextMenuItem), 0);
                        }

                        listChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(
                            playlist.getUri(currentContextMenuItem), 0);

                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item2play = (AudioItem)playlist.getItem(currentContextMenuItem);
                    if (item2play != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                item2play.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item2play.uri);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state on a worker thread. It reports through a Boolean whether anything changed.
     * The activity field must be set before execute, since doInBackground reads it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461400 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CachePreferences.isStorageAvailable();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();

                // When the service is bound, the task checks the files, starts queued downloads
                // and sets the playing track's cache state.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is unmarked.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only for cacheable tracks that are not live streams.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service. A stopped service leaves the record
                            // unchanged and does not count as a change.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the file check runs, the same as above. The
                    // continue statements skip records that already agree with the disk, so they
                    // do not set changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(ID_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
