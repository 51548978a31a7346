/*
 * Shows a fixed list of sound clips, built from resource arrays, in a RecyclerView and plays them
 * through a bound playback service. The playlist either comes straight from the arrays in onCreate
 * or comes from Audio454032_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents
 * and replies with local broadcasts. Those replies, and state and position updates from the
 * playback service, reach the activity through receivers registered in onStart and unregistered in
 * onStop. The `playlist` field and the bound `audioService` are the state that every handler
 * shares, and attachPlaylist, playTrackAt and the service connection keep the two in step. Row
 * context menus lead to track-info dialogs, sharing, cache downloads, and setting a clip as
 * ringtone, notification or alarm sound after storage and system-settings permission checks.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu callback, so PlaylistAdapter is built with this activity passed three times.
 */
public class Audio454032 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen listed in
     * activity_000_classes can be reached under MATERIAL_THEME.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private static boolean sEnabled = true;

    /**
     * "Soundboard" lower-cased plus the suffix gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. During a rotation,
     * onPause runs first, and then the flag goes true before onDestroy, so onDestroy leaves
     * playback running while the activity is only being rebuilt.
     */
    private boolean configChanging;

    /**
     * True when the track arrays must be expanded by the playlist manager service rather than
     * built in place; it decides whether a refresh item is offered, whether onStop saves the list,
     * and what onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Records a spinner start that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and clears this once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * The list shown by the adapter and handed to the service; broadcast handlers and the service
     * connection may replace it with another instance.
     */
    private Playlist playlist;
    private PlaylistHolder playlistLoader;

    private TextView currentTimeView;

    private boolean playFirstPending;
    /**
     * Row index to play once both the playlist and the service are ready; -1 means none, and it is
     * cleared after one use.
     */
    private int autoPlayTrack = -1;

    private View trackInfoView;
    /**
     * Item whose details are being fetched while the progress dialog shows; it is saved across
     * restarts so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills that dialog
     * only when this is set.
     */
    boolean showingTrackInfo;

    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there and may touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each of these gates one row context-menu entry (ringtone, notification, alarm, share) or the
     * toolbar share action; with a flag false, its entry is not added and its handler does
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    private boolean timeTextVisible = false;

    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Receives the playlist manager service's replies. The playlist itself is never in the intent;
     * it is read from the manager's static shared slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares against the list this
                // screen had: if the service has no list or has that same list, the new one
                // becomes the service's list too.
                boolean makePlaylistCurrent =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so they come from preferences or the old list,
                // not from the freshly loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio454032_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist runs before the redraw so the service keeps its current track
                    // selected in the new list and the adapter then shows it.
                    attachPlaylist(playlist);
                    refreshPlaylistView();

                    // Writes the loaded list back with the current repeat and shuffle modes
                    // applied.
                    savePlaylist();

                    if (makePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays; the
                // EXPANDED reply then delivers it.
                expandPlaylist();

            } else if ("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is started here:
                // expandPlaylist already asked the manager to save after expanding.
                boolean makePlaylistCurrent =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio454032_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();

                    if (makePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshSpinner();

            } else if ("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion failure ends the spinner, because only expansion
                            // starts it.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from the audio service and mirrors them in the list, seek bar
     * and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Updates are dropped when the service is playing some other list, so another screen's
            // playback does not drive this one's views.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A full redraw lets each row pick up the new play, pause or stop state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily because onStop nulls the field.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on every update because the duration is only known
                        // once the service has the track prepared.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes need no view update on this screen.
                return;

            } else if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // For ERROR, the message replaces the track title; setTrackTitle also stores it in
                // statusText so it survives a restart.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service position and reposts itself every 1000 ms on the seek bar while the
     * service is playing, so it runs on the UI thread and stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            // -1 means the service has no position; ProgressBar clamps the negative value to 0,
            // and the label is set to 0:00 directly.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));

            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454032_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset index; it is replaced by the theme color index, which the share
        // fallback later turns into a theme name.
        if (stationIndex == -1) {
            stationIndex = ThemeHelper.getThemeColor(this);
        }

        // Set when a track info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo = false;

        // Restores the dialog contents and menu flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACKINFO_DIALOG_STATE_KEY);
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);

            // A saved pending item means the progress dialog was up, so the playlist load below is
            // forced with a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable(PRETRACKINFO_DIALOG_STATE_KEY);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_DIALOG_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_DIALOG_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_DIALOG_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_DIALOG_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_DIALOG_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DIALOG_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_DIALOG_SCROLLY_KEY, 0);

            // Restores the last title or error text and shows it again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three replace the values the idle-manager branch below would compute; the
            // busy-manager branch only computes them when there is no saved state.
            refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(AUTOPLAY_FROM_NOTIFICATION, false);
        }

        playFirstPending = false;

        // When the manager is idle, this instance decides how to get its list. Otherwise a load or
        // expansion from an earlier instance is still running, and its broadcast will deliver the
        // list once onStart registers the receiver.
        if (!Audio454032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454032_track_types,
                    R.array.Audio454032_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The normal max age is one day, 24*60*60*1000 = 86,400,000 ms; it drops to 0 when
                // a track-info dialog is being restored.
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo ?
                        0 : 24 * 60 * 60 * 1000);

            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio454032/playlist_73";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio454032_track_files,
                        R.array.Audio454032_track_titles,
                        R.array.Audio454032_track_descriptions,
                        R.array.Audio454032_track_types);

                tracks.source = Playlist.PlaylistSource.MANUAL;

                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();

                // The class name is stored with the list, as it is in expandPlaylist.
                tracks.className = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }

        } else {
            // Only a fresh start computes these flags here; on a restart the values restored above
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454032_track_types,
                        R.array.Audio454032_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that is still running; if the menu is not built
            // yet, startRefreshSpinner just records the request.
            if (Audio454032_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then control the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The starting rotation is saved for onPause's rotation check.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Stores the text for onSaveInstanceState and finds the title view lazily, because onStop and
     * playTrackAt reset it to null.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Stops playback when the screen is really going away. A configuration change keeps it
     * playing, because the rebuilt activity binds to the same service.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // cancel(true) may interrupt the lookup's background thread.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropped after the stop request so nothing later calls into the service through this
        // activity.
        audioService = null;

        super.onDestroy();
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int positionCache = 0xdfffffff;
    private int durationCache = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so that onStart does not bind twice while a connection is
     * still pending; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Receives the bound audio service and reconciles its playlist with this screen's list before
     * running any queued autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null check below guards against
            // get() giving null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // An empty service takes this list. If it already holds the same list, this screen
                // adopts the service's instance so both share one current index and playback
                // state, and the adapter is pointed at it. Any other list playing is left alone.
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                    playlist = serviceCurrentPlaylist;

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceCurrentPlaylist);
                    }
                }

                // Autoplay queued before the binding finished runs now; a specific track wins over
                // play-first, and both flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio454032_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // playlistLoader is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Each run flips the current-time label's visibility and then the flag, so repeated runs make
     * the label blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (timeTextVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            timeTextVisible = !timeTextVisible;
        }
    });

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no color was found, and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // SHOW_AS_ACTION value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar
        // rather than the overflow.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list is expandable; a spinner requested before
        // the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu item that matches the current mode each time the menu opens; OFF
     * is the default when the mode is neither single nor all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Each handled item sets `handled`; anything unmatched, or a repeat item chosen while there is
     * no playlist, falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // A null message means no toast, unlike the repeat indicator button.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first so restoreScrollPosition puts the refreshed
                // list back at the same row.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio454032");
                handled = true;
                break;
            }

            // Builds share text in order of preference: the service's now-playing text plus the
            // URI of a remote item, else the local current item through buildTrackLabel, else the
            // theme name.
            case R.id.share: {
                boolean usePlayer =
                        audioService != null && audioService.isActive();

                String message = "";

                if (usePlayer) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // Example: now-playing text "Intro" with a remote item adds a space and
                        // then the URI to the listening_to text.
                        if (message.length() > 0) {
                            message += " "; }
                        message += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildTrackLabel(item2);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the base class, which may handle home and parent navigation.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454032_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The resource array lists the class names that the base class treats as this screen's
        // parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, MATERIAL_THEME);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start from stored preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binds with the START action and player type 1; flag value 1 is
            // Context.BIND_AUTO_CREATE, so binding creates the service if needed.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, 1);
        }

        // Each receiver is created once per start; onStop unregisters it and nulls the field, so
        // the next start registers a fresh one.
        if (audioReceiver == null) {
            String[] actions = {
                    "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED",
                    "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED",
                    "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED",
                    "com.dranenix.voicesofmlbb.broadcast.ERROR"
            };

            IntentFilter intentFilter = new IntentFilter();
            for (String a : actions) {
                intentFilter.addAction(a);
            }
            // Broadcasts with no categories still match, and so do those that carry DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            String[] actions = {
                    "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET",
                    "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR"
            };

            IntentFilter intentFilter = new IntentFilter();
            for (String a : actions) {
                intentFilter.addAction(a);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            String[] actions = {
                    "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.broadcast.ERROR"
            };

            IntentFilter intentFilter = new IntentFilter();
            for (String a : actions) {
                intentFilter.addAction(a);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACKINFO_LAYOUT_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // restoring the dialog later.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });

                return dialogBuilder.create();

            case PRETRACKINFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio454032.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds
                // it again and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(PRETRACKINFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the lookup behind the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        switch (id) {
            case TRACKINFO_LAYOUT_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, shoutcast and description sections each show
                    // heading, divider and text only when their field is non-empty, and are GONE
                    // otherwise so the empty ones take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) { textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) { textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) { textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the view has not been laid out yet;
                                // it restores the offset saved before a restart, or 0 for a fresh
                                // dialog.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;

            case PRETRACKINFO_PROGRESS_DIALOG: {
                // Prepares the progress dialog by starting the lookup that suits the item; each
                // path ends in showTrackInfo or in removing the dialog.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // For a live stream, stream info is fetched only when the URI differs from
                        // lastHtml; otherwise the dialog opens at once with an empty result.
                        if (hasHtmlChanged(trackItem.uri)) {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio454032TrackDownloadListener(this, trackItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackItem.uri });

                        } else {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }

                    } else {
                        TrackInfoCallback callback = new Audio454032TrackInfoLoadedCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String path = trackItem.uri;
                                // Asset paths are taken relative to the playlist folder when one
                                // is set: a folder "clips" and a uri "a.mp3" open "clips/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Removal is posted because this runs inside the showDialog
                                    // call for the same dialog.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PRETRACKINFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }

                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the dialog is taken
                    // down again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PRETRACKINFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    private int toolbarColor;

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, since expansion
        // saves by itself.
        if (playlistExpandable && !Audio454032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops cache reconciliation so it does not outlive the visible screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again later.
        trackTitleView = null;
        seekBar = null;

        // stopRefreshSpinner also clears refreshInProgress.
        stopRefreshSpinner();
    }

    /**
     * When coming back to a stopped screen, an expandable list is brought up to date: an EXPANDED
     * status triggers a new expansion, and a SAVED one reloads if the saved copy is older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio454032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long threshold) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.action.LOAD",
                null, this, Audio454032_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.action.SAVE",
                null, this, Audio454032_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list goes into the manager's static slot before the service starts, because the SAVE
        // intent carries only the file name.
        Audio454032_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a new list to the service while keeping the service's current track selected in it. If
     * the service is busy with an unrelated list, it is left untouched.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the one this screen had, the index search is
                // skipped. Otherwise the new list must be the same playlist as the service's, or
                // the method returns without handing it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is only used if it still points at the item being
                    // played. Otherwise the new list is searched for that item, first by the item
                    // itself and then by its URI, and -1 results when nothing is playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied to the new list before the hand-over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Shows the current list: creates the adapter the first time, afterwards swaps its list, then
     * restores the saved scroll row and runs any queued autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454032));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceCurrentPlaylist);
                boolean stopped = audioService.isStopped();
                // Autoplay starts only when the service is stopped, or paused on a different list.
                // Example: paused on this same list, nothing is played and the queued track is
                // dropped.
                if (stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstPending = false;

            } else if (playFirstPending) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceCurrentPlaylist);
                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's private preferences, starting
     * at row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first row that is fully on screen; -1, when no row is, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the row is stored before a refresh or a
                    // restore reads it.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row as current even without a service. It plays only when the adapter has an item
     * at that position and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            // The PLAY intent carries the row index.
            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            // If the service was not bound yet, the same intent is used to bind it, so later
            // updates can reach this screen.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // The menu item is not there yet; start once the menu is created
            refreshInProgress = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both branches, so a pending start cannot fire after a stop.
        refreshInProgress = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog state, refresh flags and status text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PRETRACKINFO_DIALOG_STATE_KEY, pendingTrackInfoItem);
        }

        outState.putString(LAST_HTML_KEY, lastHtml);

        outState.putBoolean(TRACKINFO_DIALOG_STATE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the open dialog, so a restored dialog
                // reopens where the user left it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_DIALOG_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_DIALOG_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACKINFO_DIALOG_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACKINFO_DIALOG_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACKINFO_DIALOG_YEAR_KEY, trackInfoYear);
        outState.putString(TRACKINFO_DIALOG_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACKINFO_DIALOG_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(REFRESH_IN_PROGRESS_KEY, refreshInProgress);
        outState.putBoolean(REFRESH_ACTION_NEEDED_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change for onDestroy; onPause, which runs before
        // this call, cannot undo it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if access was granted, the saved
        // context action continues to the storage check; otherwise it is dropped.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    saveSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when the screen is paused with the rotation unchanged. Example:
        // started at ROTATION_0 and paused at ROTATION_90, the rotations differ, so the clip keeps
        // playing through the rebuild.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager window = (WindowManager)
                    getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the pause comes from a rotation
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();

        // Reset here so a later onRetainCustomNonConfigurationInstance is the only thing that
        // marks a teardown as a configuration change.
        configChanging = false;
    }

    /**
     * Stops playback when the user leaves, for example with Home; this hint comes before onPause.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Starts an expansion: an empty list shell carrying this screen's id, modes and class name
     * goes into the manager's static slot, and the manager fills it from the four resource arrays
     * and saves it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454032.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio454032_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio454032/playlist_73";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio454032_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454032_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454032_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454032_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454032_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this list to the service and asks it to play the list's current index, or
        // index 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio454032");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this list, previous and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each press cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
            // a toast naming the new mode.
            switch (mode) {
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

    /**
     * A single toast is reused, so rapid presses replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Applies the mode to the service and the list, then stores the enum name in shared
     * preferences, where loadRepeatMode reads it back through valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports NO_POSITION as -1, and such clicks are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio454032");
    }

    /**
     * Each entry gets the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report a phone type.
                if (hasPhoneService()) {
                    menu.add(GROUP_SET_RINGTONE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carry a context-menu request across the permission dialogs and activity results; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Runs a set-as-sound request once external-storage write permission is held, asking for it
     * first if needed. The request type doubles as the permission request code.
     */
    private void saveSoundWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation is shown first; OK requests
            // the permission with pendingRequestType as the code, and any other answer clears the
            // pending request.
            boolean mustShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (mustShow) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio454032.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;

                            }
                        });

            } else {
                // The result arrives in onRequestPermissionsResult, which maps the request code
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
                return;
            }
        } else {
            // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4; the alarm request code
            // (3) and the alarm type (4) differ.
            switch (requestType) {
                case REQ_SET_RINGTONE:
                    setAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQ_SET_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case REQ_SET_ALARM_SOUND:
                    setAsSound(itemIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    // On API 23 and up, system-settings write access is needed first; without it
                    // the user is sent to grant it, and onActivityResult continues the request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(REQ_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(REQ_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(REQ_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_ALARM_SOUND, itemIndex);
                        }

                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String message = buildTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    // The fallback names the current theme, as the toolbar share
                                    // does.
                                    message += getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_GOTO_CURRENT_TRACK:
                case GROUP_PLAY:
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio454032");

                    break;

                // Queues a download that starts playback when it ends. The cache service is given
                // a PendingIntent that starts AudioService with the row, playlist id, manager
                // prefix, title and a nested PendingIntent that can reload this playlist.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem == null || !audioItem.isCacheable() ||
                                audioItem.type.isLiveStream()) {
                            break;
                        }

                        Intent serviceIntent = null;

                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since extras do not count when PendingIntents are compared.
                        int requestCode = IdGenerator.nextId();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                        if (p != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454032_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454032_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same autoplay intent starts it.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);

                        } else {
                            serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio454032");
                    }

                    break;

                case GROUP_DOWNLOAD:
                    // A plain download, with no autoplay, skipped for missing, non-cacheable or
                    // live items.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem == null || !audioItem.isCacheable() ||
                                audioItem.type.isLiveStream()) {
                            break;
                        }

                        Intent serviceIntent = null;
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;

                case GROUP_STOP_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case GROUP_PAUSE:
                    // Pause and stop act only when this row is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the playing track, playback seeks to 0 and the cached progress is zeroed. On
                // any other row only the cached progress is zeroed, which needs the cache service.
                // Rows are redrawn only if something changed.
                case GROUP_RESET_POSITION:
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;

                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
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

                case GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            // The progress dialog's onPrepareDialog starts the lookup for this
                            // item.
                            pendingTrackInfoItem = item2;
                            showDialog(PRETRACKINFO_PROGRESS_DIALOG);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group counts as handled; an item id of -1 goes to the base class.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when a lookup finishes. It clears the lookup state at once and posts the dialog swap
     * to the main thread, where the progress dialog is removed and the fields are filled before
     * showingTrackInfo is set and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PRETRACKINFO_PROGRESS_DIALOG);

                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_LAYOUT_DIALOG);

                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With metadata, the title gets the stream's song title under a blank
     * line, and the shoutcast block lists status, listeners, peak, maximum and bitrate. Without
     * it, the title alone is used. Artist, album and year are always cleared, so those sections
     * stay hidden.
     */
    private void setTrackInfoFields(final AudioItem item, final DownloadResult metadata) {
        if (metadata != null && metadata != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");

            // Example: item title "Intro" and song title "Live" give "Intro", two line separators,
            // then "Live"; an empty song title leaves just "Intro".
            trackInfoTitle =
                    metadata.getSongTitle().length() > 0 ?
                    item.title + newline + newline + metadata.getSongTitle() :
                    item.title;

            trackInfoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Formats a row for sharing. The title gets its non-empty artist, album and year in
     * parentheses, and a remote item adds its URI. With no title the URI alone is used. The result
     * is always wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Hello", artist "A", album "B" and no year give "Hello (A,
                    // B)"; with only a year "Y" it is "Hello (Y)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items add a space and the URI after the title.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    int stationIndex = -1;

    private String statusText;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Saved and restored with the instance state; hasHtmlChanged compares stream URIs against it.
     */
    volatile String lastHtml;

    private boolean hasHtmlChanged(String uri) {
        // A null URI never counts as changed.
        return uri != null && !uri.equals(lastHtml);
    }

    /** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
    void refreshTrackInfoViews() {
        removeDialog(TRACKINFO_LAYOUT_DIALOG);
    }

    /** Makes the track-info dialog open at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True only when the bound service is playing a list that is the same playlist as this
     * screen's.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedLocally(String uri) {
        // True only when the cache service is bound, the key is non-empty and a file exists at the
        // service's local path for it.
        boolean isCachedLocally = false;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File file = new File(cacheService.getLocalPath(uri));
                isCachedLocally = file.exists();
            }
        }
        return isCachedLocally;
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings cache records in line with the files on disk and, when the
     * service is bound, with playback state. Its `activity` field must be set before execute. It
     * returns whether anything changed, so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454032 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheOnEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is current, each row is compared with an empty item, so no
                    // row counts as playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentlyPlaying = item.isSameAs(currentItem);

                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A record marked downloaded is unmarked when caching is off or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                boolean isCachedLocally =
                                        (cacheOnEnabled && activity.isCachedLocally(cacheItem.fileName));
                                if (!isCachedLocally) {
                                    activity.cacheService.markDownloaded(uri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedLocally1 =
                                        (cacheOnEnabled && activity.isCachedLocally(cacheItem.fileName));
                                if (isCachedLocally1) {
                                    activity.cacheService.markDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;

                            // Queued items are downloaded when auto-download is on. A PLAYING or
                            // STREAMING record for any item other than the one playing is set to
                            // STOPPED.
                            if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }

                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !currentlyPlaying) {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record follows the service: playing and streaming
                        // gives STREAMING, playing gives PLAYING, paused gives PAUSED, and in any
                        // other state the record is left as it is.
                        if (isCurrentPlaylist && currentlyPlaying) {
                            CacheItem.CacheState newStatus =
                                    activity.audioService.isPlaying() ?
                                    activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING :
                                    activity.audioService.isPaused() ?
                                    CacheItem.CacheState.PAUSED : CacheItem.CacheState.NONE;
                            if (newStatus != CacheItem.CacheState.NONE) {
                                activity.cacheService.setCacheStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the file-existence checks are done.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean isCachedLocally =
                                        (cacheOnEnabled && activity.isCachedLocally(cacheItem.fileName));
                                if (isCachedLocally) {
                                    // A downloaded record whose file is present needs no change,
                                    // so `changed` is not set.
                                    continue;
                                }
                                activity.cacheService.markDownloaded(uri, false);

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnEnabled && activity.isCachedLocally(cacheItem.fileName)) {
                                    activity.cacheService.markDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }

                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Write access to system settings became a separate grant in API 23 (M); earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when a telephony manager exists and reports any phone type other than NONE, and also
     * true when no manager is available.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            boolean hasPhoneServiceLocal = phoneType != TelephonyManager.PHONE_TYPE_NONE;
            return hasPhoneServiceLocal;
        }
        return true;
    }

    /**
     * Explains why write access is needed; OK opens the system screen for this package with
     * request code REQ_WRITE_SETTINGS, whose result comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        dialogBuilder.create().show();
    }

    /**
     * Request codes are the REQ_SET values used by saveSoundWithPermission. Pending state is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                // An empty result array, as with an interrupted request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQ_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case REQ_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    /**
     * Checks, in order, that external storage is mounted, that the row is valid, that the item is
     * not a live stream and, for a ringtone, that the device has phone service; it then sends the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name for error toasts; any value outside 1, 2 and 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        String name = getString(resId);
        return name;
    }

    /**
     * Supplies the shuffle mode given to every playlist this screen builds or receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * The stored preference comes first; the list, the service and then OFF are used only if that
     * read gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        repeatMode = loadRepeatMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing entry defaults to OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private SeekBar seekBar;

    /**
     * Overwritten from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    static final String TRACKINFO_DIALOG_STATE_KEY = "ShowingTrackInfo";

    private static final String PRETRACKINFO_DIALOG_STATE_KEY = "GettingTrackInfo";

    private static final String TRACKINFO_DIALOG_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_DIALOG_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_DIALOG_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_DIALOG_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_DIALOG_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DIALOG_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_DIALOG_SCROLLY_KEY = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_IN_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String LAST_HTML_KEY = "LastBad7Html";

    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACKINFO_LAYOUT_DIALOG = 2;
    static final int PRETRACKINFO_PROGRESS_DIALOG = 3;

    /**
     * Request codes for the three set-as-sound actions, also used as permission request codes;
     * REQ_WRITE_SETTINGS is 50, apart from them, for the system settings screen.
     */
    private static final int REQ_SET_RINGTONE = 1;
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_SET_ALARM_SOUND = 3;
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Sound types sent to SetRingtoneService and named by getSoundTypeName.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, and the item id carries the
     * row.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_GOTO_CURRENT_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;
    private static final String MATERIAL_THEME = "material";

    /**
     * Shared-preferences file holding the repeat mode; the scroll row goes to this activity's own
     * getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name used by the manager's load, save and expand requests and by createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio454032_playlist.json";
    /**
     * Intent extra key read in onCreate together with AUTOPLAY_TRACK_KEY.
     */
    private static final String AUTOPLAY_FROM_NOTIFICATION = "fromNotification";

}
