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
 * The activity is its own click, row-click and row-context-menu listener, so refreshAdapter passes
 * `this` for all three roles when it builds the PlaylistAdapter.
 */
public class Audio453867 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text for the track-info dialog (id 2), filled by fillTrackInfo and read in onPrepareDialog;
     * all of these fields go into the saved instance state so a recreated dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, taken in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 so freshly loaded info
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up;
     * onPrepareDialog(3) reads it to pick a task, and it is cleared when the lookup ends, is
     * cancelled or fails to open its asset.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a value written on one thread is seen by reads on another; isNewBadHtml
     * compares a stream URI against it before a new stream lookup is started.
     */
    volatile String lastBadHtml;
    /**
     * -1 marks "not read yet"; onCreate fills it from ThemeHelper, and the share actions use it to
     * name the theme when no track text is available.
     */
    int themeIndex = -1;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the track-info dialog, created in onCreateDialog(2); null until that
     * dialog has been built once.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) is waiting on a permission screen;
     * -1 means none, and every path that finishes or abandons the request resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending sound action applies to; reset to -1 together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * The playlist shown in the list; when the audio service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so both refer to one object.
     */
    private Playlist playlist;
    private PlaylistHolder pendingPlaylistLoader;
    /**
     * Receivers are created in onStart and nulled in onStop; the null checks there keep each from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private PlayerType repeatMode = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int lastProgressValue = -536870913;
    private int lastPositionValue = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    // Restored when the activity is recreated.
    private String statusText;
    /**
     * Set only on a fresh launch that did not come from the notification; onServiceConnected or
     * refreshAdapter then starts track 0 once and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays can be expanded by the playlist manager; decides between loading
     * through the manager and building the playlist directly, and whether onStop and onRestart
     * save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
     * onDestroy when the activity is being recreated for a configuration change; onDestroy and
     * onUserLeaveHint then leave playback running. onPause clears it again.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is true between a successful connection and the unbind in onStop;
     * serviceBinding covers the gap after bindService is called and before the connection arrives,
     * so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the sound, share and row context-menu actions; both onCreateItemContextMenu and
     * onContextItemSelected check them, so a disabled action is neither offered nor carried out.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = false;
    private boolean showShareOption = false;
    private boolean timeVisible = false;
    private boolean cacheBound;
    /**
     * Whether the toolbar keeps its refresh item; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved in the instance state so a recreation keeps
     * the spinner.
     */
    private boolean progressOnActionReady;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; track-info results are routed through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at onCreate; onPause compares against it to tell a rotation from the user
     * leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Set from the binder on connection and cleared in onDestroy; most actions check it for null
     * and do nothing, or show a message, while the service is not connected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Links the screen and the player once bindService succeeds: it reconciles the two playlists
     * and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result is cast to AudioService,
            // and the null check below covers a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist already loaded in the service: the screen adopts the service's
                    // object so the current index and state it has been advancing show in the
                    // list. A different non-empty playlist in the service is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is given this screen's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over the plain auto-play; both
                // flags are cleared so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio453867_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // A position of -1 is shown as 0:00; while the service keeps playing, the runnable
            // posts itself again on the seek bar every 1000 ms.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio453867.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Lower-cases the activity type and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        // A swatch of -1 leaves the previously stored toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Sets up the list, restores dialog and menu state from a previous instance, reads auto-play
     * requests from the intent, then either asks the playlist manager for the playlist or builds
     * it here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio453867_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only read when still -1, so a value already set on this instance is kept.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        boolean fromNotification = false;
        boolean trackInfoPending = false;
        // Restores the track-info fields and flags written by onSaveInstanceState; a saved lookup
        // item counts as pending info just like a dialog that was showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            // Puts the last status or error text back into the title view so the recreated screen
            // shows what the old one did.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only for a brand-new launch; a recreation or a return from the notification
        // keeps whatever the service is doing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent here; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the list once onStart has
        // registered the receiver.
        if (!Audio453867_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453867_track_types, R.array.Audio453867_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age of 86400000 ms, one day, for an ordinary start; 0 is passed instead
                // while a track-info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable arrays: the playlist is built synchronously from the files,
                // titles, descriptions and types arrays under a fixed id, with the current repeat
                // and shuffle modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio453867/playlist_53";
                Playlist.PlaylistExpander filledExpander = expander
                        .addTracks(this, R.array.Audio453867_track_files, R.array.Audio453867_track_titles, R.array.Audio453867_track_descriptions, R.array.Audio453867_track_types);
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = currentRepeatMode();
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                refreshAdapter();
            }
        } else {
            // A recreation keeps the flags restored from the bundle; only a fresh launch computes
            // them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453867_track_types, R.array.Audio453867_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when the busy manager is expanding, so the refresh state is
            // visible after recreation; hideRefreshSpinner runs on the EXPANDED broadcast or an
            // ERROR_EXPANDING status.
            if (Audio453867_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the starting rotation for onPause's check; a missing display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type preference, binds the player unless bound or binding, and registers
     * the receivers for player, ringtone and playlist-manager broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();

        repeatMode = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 1, the same value this screen writes into
        // audioService.playerType elsewhere; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error;
        // AudioServiceReceiver ignores them unless the service is playing this screen's playlist.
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
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves the expandable playlist, cancels the cache task, unbinds the player
     * and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second request does not
        // overlap a running one.
        if (playlistExpandable && !Audio453867_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset here too, so the next onStart binds again; audioService keeps
        // its reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views are nulled so setTrackTitle and the position receiver look them up again after the
        // activity restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Stops playback when the activity is really finishing, cancels any running track-info lookup
     * and drops the service reference before the superclass call.
     */
    @Override
    public void onDestroy() {
        // retainingInstance tells a configuration change apart from a real finish; only the latter
        // stops a track that is playing.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Stop player.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when the screen pauses, unless the display rotation differs from the
        // one recorded in onCreate; a missing display skips the check and leaves playback running.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    // No orientation change took place.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
        // Cleared here so only a retain request made after this pause counts for onDestroy.
        retainingInstance = false;
    }

    /**
     * On returning to the screen, an expandable playlist is brought up to date according to the
     * manager's stored status: EXPANDED starts a fresh expansion, SAVED reloads the saved file
     * with a one-day max age, and other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio453867_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that checkPermissionAndSetSound passed to
     * requestPermissions; each is mapped to its RingtoneManager type only when the first result is
     * a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is dropped whatever the outcome, so a later permission result cannot
        // act on an old choice.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSetSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With write access now granted, the stored action continues to the storage-permission
        // step; without it, the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every track-info field and menu flag that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still running is stored, so onCreate treats a recreated screen as having
        // pending track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing and its scroll view exists;
        // otherwise the field's last value is written further down with the rest.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being recreated, so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the toolbar menu: the share item is dropped unless enabled, and the refresh item is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (!showShareOption) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is remembered for the spinner; a spinner asked for before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnActionReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry matching currentRepeatMode; modes other than ONE_TRACK and
     * ALL_TRACKS check the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; unhandled ones, and repeat choices made without a playlist,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Repeat choices need a playlist; setRepeatMode then updates the service, the playlist
            // and the stored preference, without a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service's now-playing text plus the URI of a remote item;
            // without an active service, from the playlist's current item; and as a last resort a
            // line naming the theme.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder "no track" text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The label already includes the "listening to" wording from buildTrackLabel.
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildTrackLabel(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            // The scroll position is stored first so the rebuilt list returns to the same row
            // after expansion.
            case R.id.refresh:
                saveScrollPosition();

                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio453867");
                break;
            // Stop goes through a service intent rather than a direct call, like the other
            // transport controls.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the player controls: play, pause and stop go to the service; previous and next
     * either go to the service or only move the local cursor; the repeat indicator cycles modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                } else {
                    return;
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio453867");
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service advances; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Force display of new track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Force display of new track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String text;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each new mode.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
            }
        }
    }

    /**
     * Leaving the screen through Home or a similar action stops a playing track unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Stop player.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Row context-menu items are created with the action as group id and the row position as item
     * id, so the two are read back here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 shows the progress dialog; onPrepareDialog(3) then starts the lookup for
        // gettingTrackInfo.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    gettingTrackInfo = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the row as ringtone, notification or alarm sound; without
        // write-settings access the user is first sent to the system screen, and the choice waits
        // in the pending fields.
        switch (groupId) {
            case 1: // Ringtone.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, position);
                    } else {
                        requestWriteSettingsAndSetSound(1, position);
                    }
                }
                break;
            case 2: // Notification sound.
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, position);
                    } else {
                        requestWriteSettingsAndSetSound(2, position);
                    }
                }
                break;
            case 3: // Alarm sound.
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, position);
                    } else {
                        requestWriteSettingsAndSetSound(3, position);
                    }
                }
                break;
            case 4: {
                // The row's label is shared as plain text; an empty label is replaced by the theme
                // line, and a missing item or playlist gives a toast instead.
                if (showShareAction) {
                    // Share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Only for cacheable items that are not live streams: the download is started with a
            // pending play intent that the cache service can fire when it chooses to auto-play.
            case 11: // Add to cache and play.
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since
                        // PendingIntents with an equal intent and the same code would be reused
                        // and their extras shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlist1 != null) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio453867_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load of the saved playlist file,
                        // together with the playlist id and manager prefix, so the service can
                        // rebuild the playlist itself.
                        Intent loadIntent = Audio453867_PlaylistManager.createLoadIntent(this, "Audio453867_playlist.json");
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingPlayIntent != null) {
                            // Bound cache service: called directly; unbound: the same download is
                            // sent as a DOWNLOAD intent with the auto-play flag and pending
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio453867");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play, directly when the cache service is bound and by
            // a DOWNLOAD intent otherwise.
            case 12: // Add to cache.
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; when it is not bound, the item is left as
            // it is.
            case 13: // Cancel download.
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both play groups start the selected row through playTrack and log a play event.
            case 14: // Play track.
            case 15: // Play track.
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio453867");
                break;
            }
            case 16: // Pause track.
            {
                // Pause and stop act only when the service is playing this playlist and the
                // selected row is its current track; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: // Stop playing.
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinds the current track of this playlist to 0 and clears the stored cache progress
            // of the row; a row that is not current only has its cache progress cleared, which
            // needs the cache service.
            case 18: // Reset playback.
            {
                if (audioService != null && playlist != null) {
                    boolean updateTimes = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        }
                        updateTimes = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        updateTimes = true;
                    }
                    // The list is redrawn only when something was reset, so its time displays
                    // match the new progress.
                    if (updateTimes) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the row's cached file, directly or through a DELETE intent to the cache
            // service.
            case 19: // Delete from cache.
            {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Fills a row's context menu with the enabled sound and share actions; each item uses the
     * action as its group and the row position as its id, which onContextItemSelected relies on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (itemIndex < 0) {
            return;
        }
        // Start player.
        playTrack(itemIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio453867");
    }

    /**
     * Receives the audio service's local broadcasts and updates the list, seek bar, time and
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist leave this screen untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again because onStop nulls it; its maximum follows the
                // service's duration on each position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title, and is kept in
                // statusText for the saved state.
                String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Applies playlist-manager results: a loaded or expanded playlist replaces the screen's list
     * and is passed on to the audio service, and a failed load triggers an expansion from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylistChanging = false;
                // Worked out before the field changes: true when the service has no playlist or
                // holds the one being replaced, so it can safely take the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaylistChanging = true;
                }
                // The current repeat and shuffle modes are copied onto the incoming playlist, so
                // the user's choice survives a reload.
                Playlist.RepeatMode rep = currentRepeatMode();
                Playlist.ShuffleMode shuf = currentShuffleMode();
                Playlist p = Audio453867_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rep;
                    playlist.shuffleMode = shuf;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again right away, which hands the new object to
                    // the manager as its current playlist.
                    savePlaylist();
                    if (isPlaylistChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the track arrays; that
                // shows the spinner until the EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistChanging = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaylistChanging = true;
                }
                Playlist.RepeatMode rep = currentRepeatMode();
                Playlist.ShuffleMode shuf = currentShuffleMode();
                Playlist p = Audio453867_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rep;
                    playlist.shuffleMode = shuf;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaylistChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshSpinner();
            } else if (!"com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws for a name it
                // does not define, and only ERROR_EXPANDING has an effect here.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorMessage);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk, the cache preferences and what the player is doing; it reports whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio453867 owner;

        @Override
        protected Object doInBackground(Object... arg) {
            // Works on the owner's fields from the background thread; without a playlist or a
            // cache service nothing is checked and false is returned.
            Playlist ownerPlaylist = owner.playlist;
            boolean recyclerRefreshNeeded = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With a player bound, the current item is the service's only when it plays
                    // this playlist; otherwise AudioItem.empty() stands for no current track.
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop ends early once the task is cancelled, leaving the rest of the
                    // records untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A record marked downloaded is cleared when caching is off or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && owner.hasLocalFile(cacheItem.fileName))) {
                                    owner.audioCacheService.markDownloaded(url, false);
                                    recyclerRefreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in the DOWNLOADED state without the flag is either
                                // confirmed as downloaded when its file exists and caching is on,
                                // or reset to NONE.
                                if (cacheEnabled && owner.hasLocalFile(cacheItem.fileName)) {
                                    owner.audioCacheService.markDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                                recyclerRefreshNeeded = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // With auto-download on, queued records of cacheable, non-live items
                            // start downloading.
                            if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !currentTrack)) {
                                // Playing state left over from a track that is no longer playing.
                                owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                recyclerRefreshNeeded = true;
                            }
                        }

                        // The current track of this playlist gets PLAYING, STREAMING or PAUSED
                        // from the player; a current track that is neither playing nor paused
                        // keeps its record as it is.
                        if (playingThisPlaylist && currentTrack) {
                            CacheItem.CacheState cacheState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setCacheStatus(url, cacheState);
                            recyclerRefreshNeeded = true;
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and DOWNLOADED state are
                    // reconciled with the files, as in the branch above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && owner.hasLocalFile(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.markDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.hasLocalFile(cacheItem.fileName)) {
                                    owner.audioCacheService.markDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            recyclerRefreshNeeded = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return recyclerRefreshNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean recyclerRefreshNeeded = (Boolean) arg;
            // One redraw for the whole pass, skipped if the task was cancelled or the list is
            // gone.
            if (!isCancelled() && recyclerRefreshNeeded && owner.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453867_activity_title);
    }

    /**
     * Dialog 2 shows the gathered track info with an OK button; dialog 3 is an indeterminate
     * progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // text and scroll views.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the views from the track-info fields; for dialog 3, starts the lookup
     * that will later open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty title falls back to a "no title" string, so the title line is never
                    // blank.
                    t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, rule line and text only when its field
                // is non-empty; GONE removes empty sections from the layout completely. The same
                // pattern repeats for album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        // The scroll is restored by a posted runnable so it runs once the new text
                        // is laid out; scrolling before layout could be limited by the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Live streams use a stream lookup, assets are read from their file descriptor, and
            // other items are read from their URI; each result goes to a listener bound to this
            // activity and the item.
            final AudioItem targetItem = gettingTrackInfo;
            if (targetItem != null) {
                if (targetItem.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml gets no new lookup; the dialog opens at
                    // once with the item's own title and description and no stream status.
                    if (isNewBadHtml(targetItem.uri)) {
                        gettingTrackInfo = targetItem;
                        Downloader.DownloadListener trackInfoTaskListener = new Audio453867TrackDownloadListener(this, targetItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{targetItem.uri});
                        return;
                    }
                    showTrackInfo(targetItem, DownloadResult.empty());
                    return;
                }
                gettingTrackInfo = targetItem;
                TrackInfoCallback trackInfoTaskListener = new Audio453867TrackInfoLoadedCallback(this, targetItem);
                if (targetItem.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoTaskListener);
                    trackInfoTask = assetTrackInfoTask;
                    try {
                        String file = targetItem.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Asset path: the playlist folder plus "/" plus the file, e.g. folder
                        // "sounds" and file "a.mp3" give "sounds/a.mp3"; no folder or an empty one
                        // uses the file alone.
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + file : file;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // An asset that cannot be opened still opens the dialog with the item's
                        // basic title and description; the work is posted so it runs after the
                        // current prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(targetItem, null);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoTaskListener);
                trackInfoTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[]{targetItem.uri});
            } else {
                // No item to look up, so the progress dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the text for the track-info dialog: with stream data, the title gains the stream's
     * song title after a blank line and the status lists online state, listeners, peak, maximum
     * and bitrate on separate lines; without it, only the item's title and description.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult streamInfo) {
        String status;
        // DownloadResult.empty() is compared by reference, so only that exact instance counts as
        // "no stream data".
        if (streamInfo != null && streamInfo != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Radio One" with stream song "Tune" becomes "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            status = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are reset on every fill, so sections from an earlier track do not
        // carry over.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup: task state is cleared at once, and the dialog swap runs through the
     * main-thread handler, so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        // Inside the posted work, the progress dialog is removed before dialog 2 is shown, and the
        // scroll is reset so new info starts at the top.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge is passed through as the
     * allowed age in milliseconds, and the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.action.LOAD", null, this,
                Audio453867_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453867_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping the service's current track
     * selected in it; nothing happens while the service is unbound or the playlist is null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply gets the new one, skipping the index and state
            // carry-over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing some other playlist, so it is left alone and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted when its item is the one
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // as an item and then by URI, with -1 when not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid for the new playlist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the playback state over, so the swap does not restart the track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the list adapter on first use or hands it the current playlist, restores the stored
     * scroll row and then runs any auto-play still waiting.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453867));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored after every adapter update, so a reload keeps the row the user was on.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playlistMatches;
            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is kept. The && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference decides; the playlist's or service's mode is used only when no
     * preference is available, and OFF as the last default.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores it so the next screen starts with
     * it, and shows activityText as a toast when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String activityText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the mode is stored before this method returns.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (activityText != null && activityText.length() > 0) {
            if (activityText != null && activityText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(activityText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds a share line: the title, then artist, album and year in parentheses, separated by
     * commas and skipping empty ones, then the URI for remote items, all placed into the
     * "listening to" string.
     */
    private String buildTrackLabel(AudioItem item) {
        String currentTrackLabel = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                currentTrackLabel = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // For example, title "Intro", no artist, album "Live" and no year give "Intro
                // (Live)"; with none of the three there are no parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    currentTrackLabel += " (";
                    if (haveArtist) {
                        currentTrackLabel += artist;
                        if (haveAlbum) {
                            currentTrackLabel += ", " + album;
                        }
                        if (haveYear) {
                            currentTrackLabel += ", " + year;
                        }
                    } else if (haveAlbum) {
                        currentTrackLabel += album;
                        if (haveYear) {
                            currentTrackLabel += ", " + year;
                        }
                    } else if (haveYear) {
                        currentTrackLabel += year;
                    }
                    currentTrackLabel += ")";
                }
                // Remote items append their URI after a space so the shared text points at the
                // stream or file.
                if (item.isRemote()) {
                    if (currentTrackLabel.length() > 0) {
                        currentTrackLabel += " ";
                    }
                    currentTrackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                currentTrackLabel = item.uri;
            }
        }
        // An item without a title uses its URI alone, and a null item gives an empty label inside
        // the format string.
        return getString(R.string.listening_to, currentTrackLabel);
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` value; cancelling
     * through back or outside the dialog goes to cancelListener instead.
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
     * True for a non-null URI that differs from lastBadHtml; null counts as "not new".
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        gettingTrackInfo = null;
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

    /**
     * True only for a non-empty name whose path, resolved by the bound cache service, exists on
     * disk; false while the cache service is unbound.
     */
    private boolean hasLocalFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Stores the sound action and row, then asks the user to allow system-settings writes; OK
     * opens the system screen, whose result comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsAndSetSound(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI takes the user straight to this app's entry in the
                        // write-settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Second step of a sound action: it asks for storage write permission when missing and applies
     * the sound at once when granted. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three actions apart.
     */
    private void checkPermissionAndSetSound(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog comes first;
            // cancelling or declining it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the type stored on entry, so the
                                // request code is the same as in the direct request below.
                                ActivityCompat.requestPermissions(Audio453867.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Action 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4, so types and
                // request codes are not the same numbers past 2.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Done in this call, so the pending action is cleared straight away.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks SetRingtoneService to install the row's sound as the given RingtoneManager type, after
     * checking that external storage is mounted, the playlist and row exist, the item is not a
     * live stream and, for ringtones, that the device has a phone radio.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    // Live streams have no file to install, so a toast names the refused sound
                    // type.
                    if (selectedItem.type.isLiveStream()) {
                        String soundName = soundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder to find its file and
                        // the target type; its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int id;
        switch (type) {
            case 1: // RingtoneManager.TYPE_RINGTONE
                id = R.string.ringtone;
                break;
            case 2: // RingtoneManager.TYPE_NOTIFICATION
                id = R.string.notification_sound;
                break;
            case 4: // RingtoneManager.TYPE_ALARM
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * True only when the bound service holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the text for the saved state and shows it, looking the view up again after onStop
     * has dropped it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use; if the layout has no such view, the text is not shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with installation, so only newer
     * systems are asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // Without a TelephonyManager the device is assumed to have telephony, so the ringtone
            // entry stays available.
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * True only in the fully mounted, writable state; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes the row current in the playlist and asks the service to play that index; with no
     * adapter item at that index or no bound service, only the cursor moves.
     */
    private void playTrack(int itemIndex) {
        // Set "current" track in playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        // The item is read through the adapter, so a playlist not yet attached to the list plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle call.
            trackTitleView = null;
            // The play intent doubles as a bind intent when the screen is not yet bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts a fresh expansion in the playlist manager: the manager first gets an empty playlist
     * carrying this screen's id and modes, then the service receives the track array ids and is
     * told to save the result to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453867_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio453867/playlist_53";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        // Seeded before the intent is sent, so the manager has a current playlist with the right
        // id and modes to fill.
        Audio453867_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453867_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453867_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453867_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453867_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453867_playlist.json");
        // Saving after expansion lets a later loadPlaylist find the expanded list in the file.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453867.PlaylistManager.action.SAVE", null, this,
                Audio453867_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453867_playlist.json");
        Audio453867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view turns it into the spinner.
     */
    private void showRefreshSpinner() {
        // Without a menu item yet, the spinner is shown once the action is ready.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        // The flag stays set until the menu exists and onCreateOptionsMenu calls this again.
        progressOnActionReady = pending;
    }

    /**
     * Collapses the refresh item back to its icon and clears the pending flag, so
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnActionReady = false;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences;
     * no fully visible row, as in an empty list, stores 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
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
     * Scrolls to the stored row, or row 0 when nothing was stored; called after every adapter
     * update.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
}
