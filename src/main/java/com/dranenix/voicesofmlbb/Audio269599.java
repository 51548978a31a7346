/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback through a bound audio
 * service, mostly by starting it with play, pause, stop, next and previous intents. The playlist
 * is either built in memory from resource arrays or loaded and expanded by
 * Audio269599_PlaylistManager, which hands results back through a static slot and local broadcasts
 * that PlaylistManagerReceiver turns into list updates. AudioServiceReceiver keeps the seek bar,
 * time and title in step with the service while this activity's playlist is the one playing.
 * Long-pressing a row can set a track as ringtone, notification or alarm sound, after a
 * write-settings step and a storage-permission step that keep their request in pendingRequestCode
 * and pendingItemIndex. Service binding and receivers are set up in onStart and released in
 * onStop, and playback is stopped when the user leaves, except across a configuration change.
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
 * Serves as click listener for its own player controls and as item-click and context-menu listener
 * for PlaylistAdapter; refreshList passes this activity to the adapter for all three roles.
 */
public class Audio269599 extends AndromoActivity
                            implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop; setAsSound starts the service whose broadcasts arrive here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's local broadcasts: a loaded or expanded playlist replaces
     * the shown one, a failed load triggers expansion from resources, and an expansion error ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is overwritten below: true when the service
                // has no playlist yet or is driving the same playlist this activity shows, so the
                // service is later switched to the new object.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current repeat and shuffle modes are read first and stamped onto the loaded
                // playlist, so user choices override whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static slot; null means nothing was
                // handed over and the broadcast changes nothing.
                Playlist loadedPlaylist = Audio269599_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the adapter is given a list whose current index
                    // already points at the service's track.
                    setLoadedPlaylistState(playlist);
                    refreshList();
                    // Writes the freshly loaded list back through the manager, now carrying the
                    // current repeat and shuffle modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh progress.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no savePlaylist call: expandPlaylist already
                // asked the manager to save after expanding through its SAVE_AFTER_EXPANDING
                // extra.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio269599_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistState(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the progress that expandPlaylist started when it sent the expand request.
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        // Only a failed expansion stops the refresh progress; other error statuses
                        // leave it running.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to the newly loaded playlist.
        private void setLoadedPlaylistState(Playlist newPlaylist) {
            // Without a bound service there is no current track to carry over, and a null list has
            // nothing to receive it.
            if (audioService == null || newPlaylist == null) {
                return;
            }
            Playlist drivingPlaylist = audioService.getPlaylist();
            if (drivingPlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one; when they match, the index step is
                // skipped.
                if (!drivingPlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing the new list over.
                    if (!drivingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's list index is trusted only if its item is still the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the service plays an item stored at
                    // index 3 of its old list; if the new list holds it at 5, index becomes 5.
                    int index = drivingPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(drivingPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // isValidIndex filters out the -1 left when the track was not found, so the
                    // new list keeps its own current index then.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the new
                // list knows whether the service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which hands the new list over
            // with playback state untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, text, track and error
     * broadcasts; all of them are ignored unless this activity's playlist is the one the service
     * plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each row's playing, paused or stopped look
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The view references are looked up lazily because onStop clears seekBar and
                // trackTitleView, so they are fetched again after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int dur = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on every position
                        // update, so a new track with a different length rescales the bar.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(dur);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String currentPosition = TimeFormatter.format(dur);
                        timeCurrentView.setText(currentPosition);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Error text is shown in the title area and kept in statusText, which is saved and
                // shown again after recreation.
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (s != null) {
                    showTrackTitle(s);
                }
            }
        }
    }

    /**
     * Last text given to showTrackTitle; onSaveInstanceState stores it and onCreate shows it
     * again.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; binding is asynchronous, so
     * every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; each caller that needs it falls back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY; //for restoring previous state
    /**
     * The trackInfo strings hold the text of the track-info dialog; showTrackInfo fills them,
     * onPrepareDialog displays them, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as "GettingTrackInfo" so the progress
     * dialog can start the lookup again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by hasNewHtml; a live stream whose uri equals it is shown without fetching
     * stream info. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager rather than straight from resources; gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service connects or the list is refreshed; both
     * paths clear it after use.
     */
    private boolean autoRefreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause, so it is true only
     * between a configuration-change retain and the following onDestroy; while true, leaving does
     * not stop playback.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Refresh progress was requested before the options menu existed; onCreateOptionsMenu starts
     * it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list; onServiceConnected may replace it with the service's own object
     * so both share one current index and state.
     */
    private Playlist playlist;
    private PlaylistHolder playlistCallback;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Extra key for the playlist JSON file name, used by the expand, load and save requests to the
     * manager.
     */
    private static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate then fills it from ThemeHelper.getThemeColor.
     */
    int accentColor = -1;
    /**
     * Together with pendingItemIndex, remembers which sound type to set for which row across the
     * write-settings screen and the permission dialog; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Cache file name given to the cache service as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int colorSentinelX = -536870913;
    private int colorSentinelY = -536870913;

    /**
     * serviceBound is true while connected; serviceBinding marks a bind already requested, so
     * onStart does not bind a second time before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private static final String ANALYTICS_ACTIVITY_TYPE = "Soundboard";
    private static final String ANALYTICS_ACTION = "Play";
    private static final String ANALYTICS_APP = "Audio269599";

    /**
     * Managed dialog ids: the info dialog and the indeterminate progress shown while track info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three values serve as context-menu group ids, as permission request codes and as keys
     * for the sound type in setAsSound calls, so they must stay distinct.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;

    /**
     * Request code matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Context menu switches; with shareMenuEnabled false the share entry in group 4 is never added
     * and its handler stops at the same flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionShown = false;

    /**
     * Flipped by timeBlinker on each run to alternate the current-time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted dialog work runs on the thread that created it.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static materialChecker with the key "material".
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each run shows the current-time view when timeVisible is true and hides it otherwise, then
     * flips the flag, so successive runs make the time blink; nothing happens while the view is
     * not yet looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Rotation recorded in onCreate; onPause compares it with the current rotation to keep playing
     * through a rotation.
     */
    private int displayRotation = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshList.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Copies the service position into the seek bar and time view; a position of -1 shows "0:00".
     * It reposts itself every 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop and needs a fresh post to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int dur = audioService.getCurrentPosition();
                if (dur != -1) {
                    seekBar.setProgress(dur);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String currentPosition = TimeFormatter.format(dur);
                        timeCurrentView.setText(currentPosition);
                    }
                } else {
                    seekBar.setProgress(dur);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The text is stored before the view lookup, so it is kept for instance state even when the
     * title view is not in the layout.
     */
    private void showTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION, ANALYTICS_APP);
    }

    /**
     * Moves the playlist's current index to the row and, when the service is bound, hands it the
     * playlist and starts the play action with TRACK_INDEX. With no service yet only the index
     * changes. The adapter's item check returns early for a row it cannot supply.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again so
            // audioService is refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Connects the activity to the audio service bound in onStart or playTrack and reconciles
     * which playlist object both sides use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over its service through serviceReference. If that yields null, the early
            // return below skips all playlist syncing.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Nothing to reconcile without both a playlist and a service.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist drivingPlaylist = audioService.getPlaylist();
            // A service with no playlist or an empty one takes this activity's playlist.
            if (drivingPlaylist == null || drivingPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else {
                // If the service already plays the same playlist, the activity adopts the
                // service's object so the list reflects its current index; a different playlist in
                // the service is left alone.
                if (playlist.isSamePlaylist(drivingPlaylist)) {
                    playlist = drivingPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(drivingPlaylist);
                    }
                }
            }
            // A requested autoplay index wins over autoRefreshPending, and both are cleared so the
            // autoplay happens only once.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoRefreshPending = false;
            } else if (autoRefreshPending) {
                playTrack(0);
                autoRefreshPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is first given this activity's cache file name, then merges
     * and deletes "Audio269599_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio269599_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCallback = null;

        }
    };

    /**
     * True only when a bound service is driving the same playlist this activity shows; it decides
     * whether prev and next go to the service and whether service broadcasts are handled.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service the current playlist and plays its current index, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION, ANALYTICS_APP);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous goes to the service only while it plays this playlist; otherwise only the
            // local index moves and the rows are redrawn, with no sound.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is stored and
            // announced with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE", where loadRepeatMode reads it. commit writes synchronously. A null or empty
     * message, as passed from the options menu, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }

    }

    /**
     * One Toast is reused, so repeated changes replace its text instead of queuing several toasts.
     */
    private void showToast(String s) {
        if (s == null || s.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "soundboard_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back. The ringtone entry is only offered when the device
     * has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(PERMISSION_REQUEST_WRITE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(PERMISSION_REQUEST_WRITE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(PERMISSION_REQUEST_WRITE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is passed to the superclass, as is any group
        // not handled here.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case PERMISSION_REQUEST_WRITE_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs system-settings write access first and storage
                        // permission second; without write access the request goes through the
                        // system settings screen and is resumed in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case PERMISSION_REQUEST_WRITE_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_WRITE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, position);
                        }
                    }
                    break;
                }
                // Builds a text/plain share of the row's now-playing text; a missing item or
                // playlist shows an error toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
                }
                // Stores the row's item and shows the progress dialog; onPrepareDialog then starts
                // the lookup for that item.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Both groups simply play the selected row.
                case 14:
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION, ANALYTICS_APP);
                    break;
                }
                // Pauses only when the row is the current track of the playlist the service is
                // playing; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Stops under the same condition as the pause entry above.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Restarts the row: a playing current row is sought to 0, and any row's cache
                // progress is reset when the cache service is bound. Rows are redrawn only when
                // one of these happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean updated = false;
                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Downloads remote, non-live items, through the bound cache service or, when none
                // is bound, by starting it with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy of any item, through the bound service or a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Download-then-play: a PendingIntent to the audio service carries track index,
                // player type, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the playlist JSON, so the service can rebuild the playlist before
                // playing. Separate IdGenerator request codes keep the two PendingIntents from
                // being merged into one.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int autoPlayRequestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269599_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio269599_PlaylistManager.createLoadIntent(this,
                                    "Audio269599_playlist.json");
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestId,
                                    playIntent, 0);
                            // A null PendingIntent shows an error toast and starts no download.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION, ANALYTICS_APP);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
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
        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, while Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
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
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
     * it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored preference comes first; loadRepeatMode returns OFF when the key is missing, so
     * the playlist and service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Remembers the request, then applies it at once if storage permission is held; otherwise asks
     * for the permission, after a rationale dialog when the system advises one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored request code, which equals requestCode
                                        // because it was assigned on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio269599.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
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
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Maps the request code to a RingtoneManager sound type; the pending pair is cleared
            // afterwards because the request is complete.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant applies the remembered row with the type matching the request code; an empty
        // grantResults array means the request was interrupted and nothing is set. The pending
        // pair is cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access now granted, the remembered request
        // continues to the storage check. Example: "Set as alarm" on row 5 stores (3, 5), the
        // settings screen returns, and requestRingtonePermission(3, 5) calls setAsSound(5,
        // TYPE_ALARM) once storage is granted.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {

                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, the row holds an item, it is not a live
     * stream and, for a ringtone, that the device has telephony; each failure shows a toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, then adds the uri for
     * remote items, all wrapped in R.string.listening_to. Example: title "Intro", album "Lobby",
     * empty artist, year "Y" gives "Intro (Lobby, Y)". An item without a title uses its uri alone;
     * a null item yields the format with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";
        boolean wantForBand = false;
        boolean wantForArtist = false;
        boolean wantForSource = false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String album = item.album;
                String artist = item.artist;
                String source = item.year;
                wantForBand = false;
                wantForArtist = false;
                wantForSource = false;
                if (album != null && album.length() > 0) {
                    wantForBand = true;
                }
                if (artist != null && artist.length() > 0) {
                    wantForArtist = true;
                }
                if (source != null && source.length() > 0) {
                    wantForSource = true;
                }
                if (wantForBand || wantForArtist || wantForSource) {
                    s += " (";
                    if (wantForBand) {
                        s += album;
                        if (wantForArtist) {
                            s += ", ";
                            s += artist;
                        }
                        if (wantForSource) {
                            s += ", ";
                            s += source;
                        }
                    } else if (wantForArtist) {
                        s += artist;
                        if (wantForSource) {
                            s += ", ";
                            s += source;
                        }
                    } else if (wantForSource) {
                        s += source;
                    }
                    s += ")";
                }
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String cc = item.uri;
                if (cc != null && cc.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF; valueOf throws if the stored name
     * matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll position and consumes any pending autoplay.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio269599));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so it never interrupts this playlist or a playing one. The index is
                // cleared whether or not it played.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoRefreshPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request autoRefreshPending is left untouched.
                return;
            }
            autoRefreshPending = false;
        }
    }

    private void restoreListPosition() {
        // The "listIndex" key in the activity's private preferences, written by saveListPosition;
        // 0 when never saved.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleItem;
            firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        int firstCompletellyVisibleItem;
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible; 0 is stored then so
            // restoring never scrolls to -1.
            firstCompletellyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletellyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletellyVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletellyVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns false for a null url. Otherwise it returns true unless the url equals lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNewHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                hasNewHtml = true;
            }
        }
        return hasNewHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info dialog inflates a view kept in trackInfoView for
        // onPrepareDialog, and closing it clears showingTrackInfo. Cancelling the progress dialog
        // cancels the running lookup and removes the dialog so it is built afresh next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        // Each section is shown with its heading and divider only when its text is non-empty and
        // hidden with GONE otherwise; the title alone always shows, falling back to the no-title
        // string.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            View diva = trackInfoView.findViewById(R.id.artist_heading);
            View lina = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (diva != null) {
                    diva.setVisibility(View.VISIBLE);
                }
                if (lina != null) {
                    lina.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (diva != null) {
                    diva.setVisibility(View.GONE);
                }
                if (lina != null) {
                    lina.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            diva = trackInfoView.findViewById(R.id.album_heading);
            lina = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (diva != null) {
                    diva.setVisibility(View.VISIBLE);
                }
                if (lina != null) {
                    lina.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (diva != null) {
                    diva.setVisibility(View.GONE);
                }
                if (lina != null) {
                    lina.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            diva = trackInfoView.findViewById(R.id.year_heading);
            lina = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (diva != null) {
                    diva.setVisibility(View.VISIBLE);
                }
                if (lina != null) {
                    lina.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (diva != null) {
                    diva.setVisibility(View.GONE);
                }
                if (lina != null) {
                    lina.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            diva = trackInfoView.findViewById(R.id.shoutcast_heading);
            lina = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (diva != null) {
                    diva.setVisibility(View.VISIBLE);
                }
                if (lina != null) {
                    lina.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (diva != null) {
                    diva.setVisibility(View.GONE);
                }
                if (lina != null) {
                    lina.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            diva = trackInfoView.findViewById(R.id.description_heading);
            lina = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (diva != null) {
                    diva.setVisibility(View.VISIBLE);
                }
                if (lina != null) {
                    lina.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted because the text was just set and the scroll view has not laid it
                        // out yet; scrolling now could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (diva != null) {
                    diva.setVisibility(View.GONE);
                }
                if (lina != null) {
                    lina.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            // With no item to look up, the dialog is removed through a post so the removal runs
            // after the current show call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams fetch stream info unless their uri equals lastBadHtml, in which case
            // the dialog opens at once with an empty result.
            if (item.type.isLiveStream()) {
                if (hasNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio269599TrackDownloadListener(this, item));
                    trackInfoTask = streamInfoTask;

                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, DownloadResult.empty());
                }
            } else {
                pendingTrackItem = item;
                TrackInfoCallback trackInfoListener = new Audio269599TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                    trackInfoTask = assetTrackInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder; folder "Audio269599/playlist_26"
                        // and uri "a.mp3" open "Audio269599/playlist_26/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);

                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {

                        // When the asset cannot be opened, the lookup is dropped and the dialog
                        // shows the item's own fields through a post.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Other non-live items are read from their uri by a stream task.
                    StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
                    trackInfoTask = streamTrackInfoTask;
                    streamTrackInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * The lookup is cleared at once, and the dialog work is posted: remove the progress dialog,
     * fill the fields, open the info dialog. A null or empty result keeps only the item title;
     * otherwise the song title follows after a blank line, and status, listener counts and bitrate
     * fill the stream section, with a status of 0 shown as offline.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        s = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = s;

                    // Artist, album and year are always cleared, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's entries with files on disk and with what the audio service
     * plays, returning whether any entry changed so onPostExecute can redraw the list. The
     * activity field must be set before execute, since doInBackground reads it directly.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio269599 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean update = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // A file only counts as present when caching is enabled, so with caching off every
                // entry marked downloaded is unmarked.
                boolean wantAutocache = CachePreferences.isCacheEnabled();
                boolean wantCache = CachePreferences.isAutoDownloadEnabled();

                // Without an audio service only the downloaded flags are reconciled; playing
                // states are left alone.
                if (activity.audioService == null) {
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry whose file is gone is unmarked; an unflagged
                                // DOWNLOADED entry is flagged when its file exists and reset to
                                // NONE when it does not. Other states are skipped.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wantAutocache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        update = true;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = wantAutocache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist AudioItem.empty() stands in, so no row matches as the
                    // current item.
                    AudioItem currentAudioItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wantAutocache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wantAutocache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live entries start downloading when
                                // auto-download is enabled.
                                if (wantCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The current item of the playing list takes STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service leaves its state
                            // unchanged.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as is.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is removed unless shareActionShown; the refresh item stays only when
        // needRefreshAction. Finding the refresh item lets a progress request made earlier start
        // now.
        if (shareActionShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // canClose marks the item as handled here; anything else goes to the superclass.
        boolean canClose = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                canClose = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", ANALYTICS_APP);
                canClose = true;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // While the service is active its now-playing text is used unless it is the
                // no_track placeholder, with the uri of a remote item appended; otherwise the
                // playlist's current item is described. The theme name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                canClose = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                canClose = true;
                break;
            }
            // Repeat items are handled only when a playlist exists; they change the mode without a
            // toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    canClose = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    canClose = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    canClose = true;
                    break;
                }
                break;
            }
            // The shuffle items are not marked as handled, so they also reach the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                break;

            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                break;
            }
        }

        if (!canClose) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored repeat mode; any mode other than
        // ALL_TRACKS or ONE_TRACK checks OFF.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem curItem = repeatSubMenu.findItem(itemId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog and refresh state, reads the autoplay request, then
        // builds the playlist straight from resources or asks the manager to load it, unless the
        // manager is already loading or expanding.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269599_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(this);
        }

        boolean isLoadingOrExpanding;
        // Same id as in expandPlaylist, so both build paths give the playlist the same id.
        String folder = "Audio269599/playlist_26";

        boolean isFetched = false;
        boolean lastShowingTrackInfo = false;
        if (savedInstanceState != null) {
            lastShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = lastShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A track-info lookup was in progress before recreation; this makes the load below
                // pass a max age of 0.
                isFetched = true;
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
                showTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoRefreshPending = false;

        boolean hasPlaylistResources = false;

        // When the manager is already busy no new request is sent; its result still arrives
        // through PlaylistManagerReceiver.
        isLoadingOrExpanding = Audio269599_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {

            hasPlaylistResources
                    = Playlist.isExpandable(this,
                    R.array.Audio269599_track_types,
                    R.array.Audio269599_track_files
            );
            playlistExpandable = hasPlaylistResources;
            if (hasPlaylistResources) {
                needRefreshAction = true;
                // Loads the saved JSON with a max age of one day (24 * 60 * 60 * 1000 = 86,400,000
                // ms), or 0 when restoring a shown or pending track-info dialog.
                refreshPlaylist(!lastShowingTrackInfo && !isFetched ? 24 * 60 * 60 * 1000 : 0);
            } else {

                // Without expandable resources the playlist is built in memory from the arrays and
                // shown directly, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = folder;

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio269599_track_files,
                        R.array.Audio269599_track_titles,
                        R.array.Audio269599_track_descriptions,
                        R.array.Audio269599_track_types
                );
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                hasPlaylistResources
                        = Playlist.isExpandable(this,
                        R.array.Audio269599_track_types,
                        R.array.Audio269599_track_files
                );
                needRefreshAction = hasPlaylistResources;
                playlistExpandable = hasPlaylistResources;
            }
            if (Audio269599_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for onPause, which compares rotations to tell a rotation apart from leaving.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist the manager last expanded is expanded again; one it last saved is reloaded
        // with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops on pause unless the display rotation differs from the one recorded in
        // onCreate, so rotating keeps the sound playing.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newDisplayRotation = display.getRotation();
                if (displayRotation == newDisplayRotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance runs after onStop, so only a
        // configuration change sets it again before onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key stops playback unless a configuration change is retaining
        // the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored offset is not saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type, binds the soundboard service unless bound or binding, and
        // registers each receiver only when its field is null, so repeated starts do not register
        // twice.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Audio269599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding and unregistering here pair with onStart; the view fields are cleared so they
        // are looked up again after a restart.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops playback unless the instance is being retained, then cancels any track-info lookup
        // so it cannot touch the destroyed activity.
        if (audioService != null
                && !retainingInstance
                && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy keeps playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hands the manager an empty template with this playlist's id, modes and class name through
     * its static slot, then asks it to expand the resource arrays and save the result as
     * "Audio269599_playlist.json". The result comes back as PLAYLIST_EXPANDED or ERROR; the
     * refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269599_PlaylistManager.class);

        String folder = "Audio269599/playlist_26";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = folder;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio269599_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269599_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269599_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269599_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269599_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio269599_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON no older than age milliseconds; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long age) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.action.LOAD", null,
                this, Audio269599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio269599_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private static boolean defaultFlag = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the service starts, so the
        // SAVE request finds the list to write.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269599.PlaylistManager.action.SAVE", null,
                this, Audio269599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio269599_playlist.json");
        Audio269599_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item now if the menu exists; otherwise progressWhenReady is set so
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            startProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = startProgress;
    }

    /**
     * Clears progressWhenReady even without a menu item, so a later menu build does not start
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

}
