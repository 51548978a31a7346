/*
 * Shows a list of audio clips and drives their playback, caching, sharing and use as a ringtone,
 * notification or alarm sound. The playlist is built either straight from resource arrays or by a
 * separate playlist-manager service that loads, expands and saves it and replies through local
 * broadcasts. On a loaded or expanded reply, the activity swaps in the manager's shared playlist
 * and passes it to the bound audio service when that service holds none or the same one. Transport
 * buttons, row taps and context-menu items send action intents to the audio or cache service,
 * while player broadcasts move the seek bar and redraw rows. Setting a sound goes first through
 * the write-settings screen and then the storage permission, with the pending request code and row
 * kept in fields across those round trips.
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
 * Acts as the click listener for the transport buttons and as both the row-click and the
 * row-context-menu listener of the PlaylistAdapter. refreshAdapter builds that adapter with this
 * activity passed in all of those roles.
 */
public class Audio509283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog flow. Showing the progress
     * dialog is what starts a track-info lookup. The info dialog is shown once the lookup
     * completes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * set-as-sound request that is waiting.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Each of these three codes has two jobs. It is a context-menu group id in
     * onCreateItemContextMenu and onContextItemSelected. It is also the runtime-permission request
     * code, so onRequestPermissionsResult can map a grant back to the sound type. Keep them
     * distinct from the group ids below.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Context-menu group ids. Every item added under a group uses the row position as its item id,
     * so a group id must not collide with another group or with the three permission codes above.
     */
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int DETAILS_MENU_GROUP_ID = 6;
    private static final int PLAY_CACHED_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int CANCEL_CACHE_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_STREAMING_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_CACHE_GROUP_ID = 19;
    private static final String ANALYTICS_ACTIVITY_TYPE = "Soundboard";
    private static final String ANALYTICS_ACTIVITY_TITLE = "Audio509283";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing a key string
     * orphans any value saved under the old key.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * The repeat mode is saved in this preferences file under PREF_REPEAT_MODE, as the enum's
     * name(). loadRepeatModePreference parses it back with valueOf.
     */
    private static final String PREF_FILE = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The file the playlist manager is told to load from and save to, and the id given to the
     * playlists built in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Audio509283_playlist.json";
    private static final String PLAYLIST_ID = "Audio509283/playlist_78";
    /**
     * When the cache service connects, CACHE_FILENAME becomes its current file and mergeAndDelete
     * is called with NOTIFICATION_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CACHE_FILENAME = "Audio509283_cache.dat";
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity. isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Most handlers null-check
     * it, so playback actions made before the bind completes are dropped rather than queued.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by cacheConnection when it connects. While it is null, the download, play-cached and
     * delete actions start AudioCacheService with an action intent instead. Cancel skips its work,
     * and reset does only the playback part.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * The last status or error text put in the title view. It is saved and restored, so an error
     * message survives recreation.
     */
    private String statusText;
    /**
     * Root of the inflated track-info dialog. onPrepareDialog fills it, the track-info callbacks
     * update its title and description while it exists, and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog renders them. trackInfoScrollY
     * restores the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set when a lookup is requested and cleared when
     * the lookup ends or is cancelled. onPrepareDialog reads it to start the task. A saved
     * non-null value also makes onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose lookup is not repeated. differsFromLastHtml compares against it,
     * and onPrepareDialog shows empty info instead of fetching when they match.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It gates loading,
     * saving on stop, the handling in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. It marks a
     * configuration change, so onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a request for refresh progress made before the options menu
     * existed. needRefreshAction decides whether the menu keeps its refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Index from the AutoPlayTrack extra, or -1 for none. It takes precedence over
     * autoPlayPending, which plays the first track. Both are acted on in onServiceConnected or
     * refreshAdapter, whichever first finds the service and the playlist ready.
     */
    private int autoPlayIndex = -1;
    /**
     * The list shown in the rows and handed to the service. It is replaced whenever the manager
     * reports a loaded or expanded playlist. On connect, it can also be replaced by the service's
     * own instance.
     */
    private Playlist playlist;
    private PlaylistHolder loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    int themeColor = -1;
    /**
     * permissionRequestCode and pendingTrackPosition hold one set-as-sound request in flight, with
     * -1 meaning none. Both are set before any dialog or permission prompt and cleared on every
     * outcome, so a later result cannot apply to an old row.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents and service fields set by this activity
     * use the literal 1 as the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so each mode change replaces the text instead of stacking
     * new toasts.
     */
    private Toast toast = null;
    private int lastToolbarColor = -536870913;
    private int lastStatusColor = -536870913;
    /**
     * serviceBound is true while serviceConnection is connected. bindRequested blocks a second
     * bindService call while one is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu items. onContextItemSelected checks them again, so a disabled
     * action does nothing even if its item arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    private boolean timeVisible = false;
    /**
     * Built during construction on the main thread, so the runnables posted through it run there,
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 until then. onPause stops playback only when the
     * rotation is unchanged, and treats a changed rotation as a configuration change in progress.
     */
    private int startRotation = -1;

    /**
     * Receives player broadcasts through LocalBroadcastManager while it is registered, between
     * onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service playing some other playlist are ignored, so this screen's
            // rows and seek bar only follow its own list.
            if (!isThisPlaylistPlaying())
                return;
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // On a state change every row is rebound, so each row can redraw its own playing
                // or paused look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // Views are looked up lazily because onStop sets seekBar and the title view to
                // null, and a broadcast can arrive before anything else looks them up again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on every position update from the service's
                        // duration, so the bar's scale follows whichever track is loaded. Example:
                        // position 45 against a maximum of 180 puts the thumb a quarter of the way
                        // along.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and is kept in statusText, so
                // onSaveInstanceState carries it across recreation. A missing message leaves the
                // title untouched.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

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
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents this activity
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist if it has none or is playing this one
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // The user's modes are read before the swap and stamped onto the manager's
                // playlist, so the loaded list does not keep whatever modes it was built or saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a shared static slot, not in the intent.
                // If the slot is empty, the old playlist stays in place and nothing else changes.
                Playlist temp = Audio509283_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, so the service's current index and playback state move onto the
                    // new list. Then rebind the rows, then write the list back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // updateService was decided against the playlist held before the swap. The
                    // service therefore only gets the list when it had none or was already playing
                    // this one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the activity falls back to expanding from
                // resources. That ends in a PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED with two differences. No save is sent here, because
                // the EXPAND intent already asks the manager to save after expanding. The refresh
                // progress is also stopped at the end.
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio509283_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshButton();
            } else if ("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws IllegalArgumentException
                // for a name PlaylistStatus lacks. Only ERROR_EXPANDING stops the refresh
                // progress; other statuses leave it as it is.
                String statusString = intent
                        .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service. onStart binds, playTrack may bind, and onStop
     * unbinds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference that get() resolves.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // If the playlist has not arrived yet, nothing is handed over here. The handover
            // happens later, in the playlist receiver, through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist with auto-play
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred auto-play request runs now that the service exists. The explicit
                // index from the launching intent wins over the plain pending flag, which starts
                // track 0. Both are cleared, so the request runs once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. The file setup uses cacheService right after it is
     * assigned, so those two calls must stay after the assignment.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(NOTIFICATION_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. With timeVisible false the
     * view is hidden and the flag turns true, so the next tick shows it again, which makes the
     * time blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service for the position and updates the bar and the time text. The chain stops by
     * itself once the service stops playing or the service or bar is gone, so it must be posted
     * again to restart.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is treated as no position: the bar is given -1 and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // keep updating once a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the list, restores dialog and refresh state, and either builds the playlist at once
     * from resources or asks the playlist manager for it. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509283_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme colour as not yet looked up.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean needExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // A saved lookup in flight means the progress dialog will be shown again. needExpand
            // then forces the load below to use a zero age limit.
            if (pendingTrackInfoItem != null)
                needExpand = true;
            trackTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // Puts a restored error or status message back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service and the playlist are ready; -1
            // means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, for example after recreation, no
        // second request is sent. Its broadcast will deliver the playlist, and only the refresh
        // progress is restored here.
        if (!Audio509283_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-types and track-files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509283_track_types,
                    R.array.Audio509283_track_files);
            if (playlistExpandable != false) {
                needRefreshAction = true;
                // The age limit sent to the manager is 24 * 60 * 60 * 1000 = 86,400,000 ms when
                // nothing is pending. It is 0 while track info is shown or being fetched.
                boolean enableCacheNow = !showingTrackInfo && !needExpand;
                long maxAge = 0L;
                if (enableCacheNow) {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Tracks that are not expandable are built directly from the resource arrays, with
                // no round trip to the manager, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio509283_track_files,
                        R.array.Audio509283_track_titles, R.array.Audio509283_track_descriptions,
                        R.array.Audio509283_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                // The built playlist carries the user's current modes and this class's name.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start both flags are computed here. After recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio509283_track_types, R.array.Audio509283_track_files);
            }
            // Only an expansion shows refresh progress; a plain load does not.
            if (Audio509283_PlaylistManager.isExpanding(this) != false) {
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad container here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, adContainer);
        // The starting rotation is what onPause compares against to tell a rotation from leaving
        // the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds share text: the title, then in parentheses the album, artist and year that are
     * non-empty, comma-separated in that order. Remote items also get their uri after a space.
     * Example: title Intro, no album, artist A and year Y give "Intro (A, Y)". An item without a
     * title falls back to its uri, and a null item leaves the middle empty. The result is always
     * passed through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String metadata = "";
                if (haveAlbum || haveArtist || haveYear) {
                    metadata += " (";
                    if (haveAlbum) {
                        metadata += album;
                        if (haveArtist)
                            metadata += ", " + artist;
                        if (haveYear)
                            metadata += ", " + year;
                    } else if (haveArtist) {
                        metadata += artist;
                        if (haveYear)
                            metadata += ", " + year;
                    } else if (haveYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                nowPlaying = title + metadata;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Completes a set-as-sound request after the storage prompt. The request code names the sound
     * type, and the row comes from pendingTrackPosition. A denial or an empty result array does
     * nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those the superclass handled, so no old request
        // survives.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Each item carries the row position as its item id, which onContextItemSelected reads back
     * with getItemId. The ringtone item is only offered on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An out-of-range position gets no items at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneMenuEnabled) && isPhoneDevice()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(PERMISSION_REQUEST_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no colour was extracted, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509283_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        // Every play, whether from a row tap, the play button, the context menu or a cached play,
        // logs the same Play event with this screen's title.
        Analytics.logEvent("Soundboard", EVENT_ACTION_PLAY,
                ANALYTICS_ACTIVITY_TITLE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. The result code is not consulted; the
        // permission is checked again. A granted request with a stored code and row moves on to
        // the storage step, and a refusal drops the request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean permissionGranted = canWriteSystemSettings();
            if (permissionGranted != false) {
                if ((permissionRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestStorageAndSetSound(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. Code and row are stored first, because the rationale dialog
     * and onRequestPermissionsResult read them later. With storage already granted the sound is
     * set at once. Otherwise the system prompt is shown, preceded by a rationale dialog when the
     * platform asks for one.
     */
    private void requestStorageAndSetSound(int requestCode, int trackPosition) {
        permissionRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored code becomes the request code, so the result maps back to
                            // ringtone, notification or alarm.
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat
                                        .requestPermissions(
                                                Audio509283.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                            // Cancel, and any other button, drops the request.
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch drops it too.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, onButtonClick, onCancel);
            } else {
                ActivityCompat
                        .requestPermissions(
                                Audio509283.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        } else {
            // The code maps to the RingtoneManager type. An unknown code sets nothing but still
            // clears the request.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE :
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION :
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM :
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * First step when the app cannot write system settings. The user is asked, and on OK the
     * system screen opens for this package. Its return lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSetSound(int requestCode, int trackPosition) {
        permissionRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        Uri uri = Uri.parse("package:com.dranenix.voicesofmlbb");
                        manageWriteIntent.setData(uri);
                        startActivityForResult(manageWriteIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, onButtonClick, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick).setOnCancelListener(onCancel).create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id. Every playback action goes to the service as
     * an intent rather than a direct call.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands over this playlist and starts from its current index, or 0 without a
            // playlist. Without a bound service the tap is ignored.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // The action string comes from the service, and the intent targets the
                    // service's own class.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(startIntent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard",
                            EVENT_ACTION_PLAY, ANALYTICS_ACTIVITY_TITLE);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves the track itself. Otherwise only the
                // local index moves and the rows are redrawn, so the next play starts from there.
                // With no playlist, a toast explains.
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String feedback = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String feedback = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
                // shows a short toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF : // convert to repeat current track
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String feedback = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, feedback);
                        break;
                    case ONE_TRACK : // convert to repeat all tracks
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        feedback = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, feedback);
                        break;
                    case ALL_TRACKS : // convert to repeat off
                        mode = Playlist.RepeatMode.OFF;
                        feedback = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, feedback);
                        break;
                }
            }
        }
    }

    /**
     * Checks identity, not sound: it returns true whenever the service holds the same playlist,
     * even if paused or stopped.
     */
    private boolean isThisPlaylistPlaying() {
        boolean playing = (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Sets the index even when nothing can play, so the row still shows as current. Playback needs
     * both an adapter item at that position and a bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            // The service gets the list, and the play intent carries the index, with auto-play
            // off.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);
            // Set to null so setTrackTitle looks the view up again.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent. bindRequested keeps onStart from
            // binding a second time meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The menu group picks the action, and the item id is the row position set in
     * onCreateItemContextMenu. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Showing the progress dialog is what starts the lookup, in onPrepareDialog, using
                // pendingTrackInfoItem.
                case DETAILS_MENU_GROUP_ID :
                    if (playlist != null) {
                        AudioItem selected = playlist
                                .getItem(position);
                        if (selected != null) {
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                // Each set-as-sound item checks the write-settings permission first. Without it,
                // the settings detour runs first; either way the storage step follows.
                case PERMISSION_REQUEST_RINGTONE :
                    if (ringtoneMenuEnabled) {
                        boolean permissionGranted = canWriteSystemSettings();
                        if (permissionGranted) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case PERMISSION_REQUEST_NOTIFICATION :
                    if (notificationMenuEnabled) {
                        boolean permissionGranted = canWriteSystemSettings();
                        if (permissionGranted != false) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case PERMISSION_REQUEST_ALARM :
                    if (alarmMenuEnabled) {
                        boolean permissionGranted = canWriteSystemSettings();
                        if (permissionGranted != false) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the row's description as plain text through an ACTION_SEND intent. A
                // missing playlist or item gives a toast instead.
                case SHARE_MENU_GROUP_ID :
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist
                                    .getItem(position);
                            if (selected != null) {
                                String nowPlaying = describeNowPlaying(selected);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, themeColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                // Downloads only cacheable, non-live items. It calls the cache service directly
                // when bound, or starts it with a DOWNLOAD intent and auto-play off.
                case CACHE_GROUP_ID :
                    if (playlist != null) {
                        AudioItem selected = playlist
                                .getItem(position);
                        if (selected != null) {
                        	if (selected.isCacheable() && !selected.type.isLiveStream()) { // only if it's cacheable
	                            if (cacheService != null) {
	                                cacheService.download(selected.uri);
	                            } else {
	                                Intent intent = new Intent(
	                                        "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
	                                        null, getApplicationContext(),
	                                        AudioCacheService.class);
	                                intent.putExtra(
	                                        "com.dranenix.voicesofmlbb.extra.FROM_URI",
	                                        selected.uri);
	                                intent.putExtra(
	                                        "com.dranenix.voicesofmlbb.extra.AUTOPLAY",
	                                        false);
	                                startService(intent);
	                            }
                        	}
                        }
                    }
                    handled = true;
                    break;
                // Cancel only works while the cache service is bound.
                case CANCEL_CACHE_GROUP_ID :
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist
                                .getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    handled = true;
                    break;
                // Downloads the track, then plays it. A PendingIntent to the audio service's PLAY
                // action is handed to the cache service. It carries the row index, player type,
                // playlist id, manager prefix and title, plus a PendingIntent that loads
                // PLAYLIST_FILENAME through the playlist manager.
                case PLAY_CACHED_GROUP_ID : {
                    if (playlist != null) {
                        AudioItem selected = playlist
                                .getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) { // only if it's cacheable
                            // ensure intent has unique request code for PendingIntent
                            int requestCode = IdGenerator.nextId();
                            // set up auto-play intent to be launched after
                            // download of file completes
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                                    position);
                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE",
                                    1);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra(
                                        "com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent
                                    .putExtra(
                                            "com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio509283_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio509283_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            // Its own fresh request code keeps this PendingIntent apart from the
                            // auto-play one.
                            PendingIntent pendingPlaylistIntent = PendingIntent
                                    .getService(this, IdGenerator.nextId(), loadIntent, 0);
                            autoPlayIntent.putExtra(
                                    "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    pendingPlaylistIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);
                            // A null PendingIntent gives a toast and starts no download.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            selected.uri);
                                    intent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard",
                                        EVENT_ACTION_PLAY, ANALYTICS_ACTIVITY_TITLE);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                }
                    break;
                case PLAY_GROUP_ID :
                case PLAY_STREAMING_GROUP_ID : {
                    playTrack(position);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard",
                            EVENT_ACTION_PLAY, ANALYTICS_ACTIVITY_TITLE);
                    handled = true;
                }
                    break;
                // Pause and stop act only on the current row of this playlist in the service;
                // other rows do nothing.
                case PAUSE_GROUP_ID : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                    break;
                case STOP_GROUP_ID : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                    break;
                // Reset rewinds the service to 0 when this row is current in this playlist, and
                // also clears the row's cache progress. For other rows only the cache progress is
                // cleared, which needs the bound cache service. Rows are redrawn only when
                // something was reset.
                case RESET_GROUP_ID : {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(position),
                                    0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case DELETE_CACHE_GROUP_ID :
                    if (playlist != null) {
                        AudioItem selected = playlist
                                .getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selected.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default :
                    handled = super.onContextItemSelected(item);
                    break;

            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the two track-info dialogs. onPrepareDialog fills them, or starts the lookup, each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a fresh one. Without a task the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO : {
                // The inflated view is kept in a field, so onPrepareDialog, the callbacks and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Clearing the flag makes onPrepareDialog skip filling the
                                        // dialog, and makes the saved state record it as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO :
                // Each section's heading, divider and text are shown only when its field is
                // non-empty. Otherwise they are hidden with GONE, so no blank space remains. Only
                // the title falls back to a placeholder text.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView
                                .setText((trackTitle == null || trackTitle.length() == 0) ? getString(R.string.track_has_no_title)
                                        : trackTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after layout. trackInfoScrollY is 0
                                // for a new dialog and holds the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the progress dialog starts the lookup for pendingTrackInfoItem. Live streams
            // go through StreamInfoTask, assets through an AssetTrackInfoTask on an opened file
            // descriptor, and other items through StreamTrackInfoTask.
            case DIALOG_TRACK_INFO_PROGRESS : {
                final AudioItem itemCopy = pendingTrackInfoItem;
                if (itemCopy != null) {
                    if (itemCopy.type.isLiveStream()) {
                        // A stream whose uri matches lastBadHtml is not fetched again; basic info
                        // is shown with an empty result.
                        if (differsFromLastHtml(itemCopy.uri)) {
                            pendingTrackInfoItem = itemCopy;
                            Downloader.DownloadListener callback = new Audio509283TrackDownloadListener(this,
                                    itemCopy);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            // The task is kept in a field so the dialog's cancel and onDestroy can
                            // stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {itemCopy.uri});
                        } else {
                            showTrackInfo(itemCopy, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = itemCopy;
                        TrackInfoCallback callback = new Audio509283TrackInfoLoadedCallback(this,
                                itemCopy);
                        if (itemCopy.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
            					// The asset path gets the playlist folder in front when one is
            					// set. Example: folder sounds and uri a.mp3 open sounds/a.mp3.
            					String filename = itemCopy.uri;
            					String folder = playlist.folder;
            					if (folder != null && !"".equals(folder))
            						filename = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(
                                        filename);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
					                handler.post(new Runnable() {
					                    @Override
					                    public void run() {
								            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								            showTrackInfo(itemCopy, DownloadResult.empty());
					                    }
					                });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {itemCopy.uri});
                        }
                    }
                } else {
                    // With no item, as after a cancel, the progress dialog is just removed; this
                    // is posted too.
                    if (handler != null) {
		                handler.post(new Runnable() {
		                    @Override
		                    public void run() {
					            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		                    }
		                });
                    }
                }
            }
                break;
        }
    }

    /**
     * Returns false for null and for the uri stored in lastBadHtml, and true otherwise.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share appears as an always-shown action only when shareActionVisible is set; otherwise
        // it is removed from the menu.
        if (shareActionVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists. A progress request made before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady != false) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean created = super.onCreateOptionsMenu(inflater, menu, true);
        return created;
    }

    /**
     * Options-menu actions; anything not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
                break;
            case R.id.share : {
                // Share text comes from the active service's now-playing text. The no_track
                // placeholder counts as nothing, and remote uris are appended. Without an active
                // service, it comes from the playlist's current item. If it is still empty, it
                // names the theme.
                Intent sendIntent = null;
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() == 0
                            || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying(currentItem);
                }
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeColor));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
            }
                break;
            case R.id.refresh : {
                // tells the playlist manager to expand; it answers with a
                // PLAYLIST_EXPANDED broadcast that this activity receives
                saveScrollPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", EVENT_ACTION_REFRESH,
                        ANALYTICS_ACTIVITY_TITLE);
                handled = true;
            }
                break;
            // Repeat choices apply only with a playlist loaded. Otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off : {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
                break;
            case R.id.repeat_mode_all : {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
                break;
            case R.id.repeat_mode_single : {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
                break;
            case R.id.shuffle_mode_off : {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
                break;
            case R.id.shuffle_mode_on : {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            }
                break;
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, defaulting to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF :
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selected = sub.findItem(id);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist. A shell playlist
     * with this screen's id, source, modes and class name goes into the manager's shared slot
     * before the EXPAND intent is sent. That intent carries the resource ids and the file name,
     * and asks the manager to save afterwards. The reply is PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio509283_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio509283_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio509283_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio509283_track_titles);
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio509283_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio509283_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * the request is stored instead, and onCreateOptionsMenu acts on it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the stored request, even when there is no menu.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes through the manager's shared slot, which is set before the SAVE intent
     * with the file name is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.action.SAVE", null,
                this, Audio509283_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio509283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops playback when the screen pauses while playing, unless the display rotation differs
     * from the one recorded in onCreate. Example: started at rotation 0 and now at 1 counts as a
     * rotation, so audio continues. Then the scroll position is saved and retainingInstance reset,
     * since a configuration change calls onRetainCustomNonConfigurationInstance after this.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int newRotation = display.getRotation();
                if (startRotation == newRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key stops audio that is playing, except during a configuration
        // change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's last status decides. EXPANDED expands
        // again, and SAVED reloads with a 24-hour age limit. Any other status does nothing.
        if (playlistExpandable != false) {
            AdManager.refresh();
            PlaylistStatus status = Audio509283_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object object = null;
        // Marks this instance as torn down for a configuration change.
        retainingInstance = true;
        object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    @Override
    public void onDestroy() {
        // Stops playback unless a configuration change is under way. Then cancels any running
        // track-info task and drops the service reference before the superclass tears down.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the dialog, refresh and status state that onCreate reads back. A pending item is
        // written only when present, and the description's scroll offset is read live from the
        // open dialog.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        savedInstanceState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place, and leaves a service
     * holding a different playlist alone. When the contents differ, the service's current index is
     * kept if it still points at the item being played. Otherwise that item is searched for in the
     * new list, first with indexOf and then by uri. Example: service index -1 while item X plays,
     * X at index 5 of the new list, so 5 becomes current. With no match the index stays as it was.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches compares against the playlist field, which both callers have already set
                // to newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // only update AudioService if this is the playlist it's currently playing
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The service's playback state is copied over, so the new list knows whether it is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every call that reaches this point hands the list over, including when the service
            // held none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Binds the audio service once and registers the three local receivers. onStop undoes all of
     * this, so broadcasts are only handled while the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding uses SoundboardService, whose binder onServiceConnected casts to
            // AudioService.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, because onStart runs on every return to
        // the screen and onStop sets the receivers to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist, unless the manager is already saving or expanding.
        if (playlistExpandable != false) {
            if (!Audio509283_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Views are dropped here and looked up again lazily later.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPhoneDevice() {
        // When no telephony service is returned, the device counts as a phone; only
        // PHONE_TYPE_NONE rules ringtones out.
        boolean canBeUsedAsRingtone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // if there's no phone, user can't use media as a ringtone
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                canBeUsedAsRingtone = false;
            }
        }
        return canBeUsedAsRingtone;
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid row, a
     * non-live item and, for ringtones, a phone. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted() != false) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSystemSettings() {
        boolean hasPermission = false;
        // Before Android 6.0 there is no separate write-settings grant, so the permission counts
        // as held.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to label strings, with notification as the starting
     * value. Any other type throws IllegalArgumentException, so callers must pass only these
     * three.
     */
    private String getSoundTypeLabel(int type) {
        int resId = R.string.notification_sound;
        switch (type) {
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String label = getString(resId);
        return label;
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText before it is shown, so it survives recreation even when
        // the view is not found.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Applies a repeat mode to the service and the playlist, and saves its name with a synchronous
     * commit. A non-empty feedback string is shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cased category plus a suffix, giving soundboard_event.
        String eventName = "Soundboard".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given age limit in
     * milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        String playlistFilename = PLAYLIST_FILENAME;
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509283.PlaylistManager.action.LOAD", null, this,
                Audio509283_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Aligns the cache records of every row with the files on disk and with the player, off the
     * main thread, and returns whether rows need redrawing. The activity field is used without a
     * null check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio509283 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCacheNew = CachePreferences.isCacheEnabled();
                boolean continueDownloadQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For other playlists the item compared against is AudioItem.empty(), so no
                    // row counts as current.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked on each row, so cancel(true) in onStop ends the loop
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null) {
                            String url = selected.uri;
                            boolean isCurrent = selected.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A downloaded record is unmarked when its file is gone, or when
                                // caching is off, since cacheExists also requires isCacheEnabled.
                                if (item.downloaded) {
                                    boolean cacheExists = autoCacheNew
                                            && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                                    activity.cacheService.getLocalPath(item.fileName))
                                                    .exists();
                                    if (!cacheExists) {
                                        activity.cacheService.markDownloaded(url, false);
                                        refreshAdapter = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = autoCacheNew
                                            && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                                    activity.cacheService.getLocalPath(item.fileName))
                                                    .exists();
                                    if (cacheExists) {
                                        activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items resume only with auto-download on, and only when
                                // cacheable and not live.
                                if (continueDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                	if (selected.isCacheable() && !selected.type.isLiveStream()) // only if it's cacheable
                                		activity.cacheService
	                                        .download(selected.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isCurrent) {
                                        activity.cacheService.setCacheStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service: streaming or
                            // playing while playing, paused while paused, and unchanged otherwise.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refreshAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null) {
                            String url = selected.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    boolean cacheExists = autoCacheNew
                                            && activity.cacheService != null
                                            && (item.fileName != null && item.fileName.length() > 0 && new File(
                                                    activity.cacheService.getLocalPath(item.fileName))
                                                    .exists());
                                    if (!cacheExists) {
                                        activity.cacheService.markDownloaded(url, false);
                                        refreshAdapter = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = autoCacheNew
                                            && activity.cacheService != null
                                            && (item.fileName != null && item.fileName.length() > 0 && new File(
                                                    activity.cacheService.getLocalPath(item.fileName))
                                                    .exists());
                                    if (cacheExists) {
                                        activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            	AudioCacheService cacheService = activity.cacheService;
            }
            return refreshAdapter;
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean refreshAdapter = (Boolean) param;
            if (!isCancelled()) {
                if (refreshAdapter && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Saves the first fully visible row in this activity's private preferences. When no row is
     * fully visible, findFirstCompletelyVisibleItemPosition gives -1, which is saved as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or swaps in the current playlist. Then it restores the scroll and runs any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio509283));
        } else {
            adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter
                    : null;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        boolean autoPlayAfterAuthentication = autoPlayPending
                || (autoPlayIndex >= 0);
        // Auto-play needs the service; without it the request waits for onServiceConnected. With
        // it, the track starts only when the service is stopped, or paused on another playlist.
        // Example: autoPlayIndex 2 with the service stopped plays track 2. The request is cleared
        // either way, so a busy service keeps what it is playing.
        if (autoPlayAfterAuthentication && playlist != null) {
            if (audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else {
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Prefers the saved preference. Because that preference defaults to OFF, the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatModePreference();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * A stored name that RepeatMode lacks makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePreference() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Passes lookup progress to the track-info dialog. Title and description updates are posted to
     * the main thread and applied only when the dialog view exists. The final result goes to
     * showTrackInfo. Each update records its item as pending, so saved state can restart the
     * lookup.
     */
    class Audio509283TrackInfoCallback {
        private AudioItem itemCopy;

        Audio509283TrackInfoCallback(AudioItem copy) {
            itemCopy = copy;
        }

        public void onTitleAvailable(final String title) {
            pendingTrackInfoItem = itemCopy;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView titleView = (trackInfoView != null) ? (TextView) trackInfoView
                                .findViewById(R.id.title_text) : null;
                        if (titleView != null) {
                            titleView.setText(title);
                        }
                    }
                });
            }
        }

        public void onHtmlAvailable(final String html) {
            pendingTrackInfoItem = itemCopy;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView descriptionText = (trackInfoView != null) ? (TextView) trackInfoView
                                .findViewById(R.id.description_text) : null;
                        if (descriptionText != null) {
                            descriptionText.setText(html);
                        }
                    }
                });
            }
        }

        public void onTrackInfoAvailable(final AudioItem trackItem,
                DownloadResult metadata) {
            showTrackInfo(trackItem, metadata);
        }
    }

    /**
     * Ends a lookup and shows the info dialog. The task and pending item are cleared at once, and
     * the rest is posted to the main thread. A non-empty song title is added after two line
     * separators: item Radio with song Tune gives Radio, a blank line, then Tune. A status other
     * than 0 reads as online, and the listener counts and bitrate fill trackShoutcast. Without a
     * result, only the item title is used.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String property = System.getProperty("line.separator");
                    if (result != null && result != DownloadResult.empty()) {
                        trackTitle = result.getSongTitle();
                        if (trackTitle.length() > 0)
                            trackTitle = item.title + property + property
                                    + trackTitle;
                        else
                            trackTitle = item.title;
                        boolean connected = (result.status != 0);
                        trackShoutcast = getString(connected ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + property
                                + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + property
                                + getString(
                                R.string.metadata_peak_listeners, result.peakListeners)
                                + property
                                + getString(
                                R.string.metadata_max_listeners, result.maxListeners)
                                + property
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    // The description comes from the item, and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
