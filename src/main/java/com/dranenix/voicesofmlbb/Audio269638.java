/*
 * Shows one screen's list of audio tracks, plays them through a bound playback service and lets
 * the user download, share or set tracks as a ringtone, notification or alarm sound. The playlist
 * is either built straight from resource arrays in onCreate or loaded or expanded by the playlist
 * manager service, whose local broadcasts replace the playlist field and hand it to the playback
 * service through mergePlaylist. onStart binds the playback service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so service fields are only usable
 * between those calls. Track details follow a fixed chain: context menu, progress dialog, a lookup
 * task started in onPrepareDialog, then showTrackInfo opening the info dialog. Setting a sound
 * first checks system write-settings access, then storage permission, and only then starts the
 * ringtone service.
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

import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that doubles as click listener for the player buttons and as item-click and
 * context-menu listener for the rows of its PlaylistAdapter.
 */
public class Audio269638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound assignment saved in pendingType and pendingIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The PERMISSION_SET_* values are both the kind of sound kept in pendingType and the request
     * code given to requestPermissions, so onRequestPermissionsResult can map a grant back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Group IDs put on context-menu items; onContextItemSelected switches on the group while the
     * item ID carries the playlist index of the row.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_FROM_STREAM_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_FROM_CACHE_GROUP_ID = 19;

    /**
     * IDs for the managed dialog cycle of showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it; refreshing remembers a spinner
     * request made before the menu existed so it can be started once the item is found.
     */
    private MenuItem refreshItem;
    private boolean refreshing;

    /**
     * Service references are only set while bound; onDestroy clears audioService, while
     * onServiceDisconnected only clears the bound flag.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bound and binding together stop onStart from binding twice while a connection is still
     * pending; retaining is set when the activity is kept across a configuration change and is
     * cleared again in onPause.
     */
    private boolean bound = false;
    private boolean cacheBound;
    private boolean binding = false;
    private boolean retaining;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager (load,
     * expand, save) or is built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index to start once the service and adapter are ready, taken from the "AutoPlayTrack"
     * intent extra; -1 means none, and it is consumed once by onServiceConnected or setupAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Feature switches: the three sound flags and shareEnabled decide which context-menu entries
     * appear and are honoured, shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Track whose details are being fetched; it is saved as a parcelable so a lookup interrupted
     * by recreation restarts when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isDifferentHtml; volatile because it may be read and
     * written from more than one thread.
     */
    volatile String lastHtml;
    private CacheUpdateTask cacheTask;
    /**
     * Last text given to setTrackTitle, saved in the instance state so the title line is restored
     * after recreation.
     */
    private String statusText;
    /**
     * A sound assignment waiting for a permission answer: pendingType holds a PERMISSION_SET_*
     * value and pendingIndex the playlist index, both -1 when nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private int toolbarColor;
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * screen turn apart from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * -1 means the theme color has not been resolved yet; onCreate reads it from ThemeHelper.
     */
    int themeColor = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers are created and registered in onStart only when null and are set back to null in
     * onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean blinkOn = false;

    private static final String TAG = "Audio269638";

    // Keys for the saved instance state
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Preference file holding the repeat mode; the list scroll position goes to the activity's own
     * getPreferences file instead.
     */
    private static final String SHARED_PREFS_NAME_INTERNAL = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Playlist shown in the list; replaced by playlist manager broadcasts, and by the service's
     * own instance when onServiceConnected finds the same playlist already loaded there.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    /**
     * Player type read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI State
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what the info dialog shows; applyTrackInfo fills them and
     * onCreate restores them from the saved state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * One toast reused by setRepeatMode so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private int flagsA = 0xdfffffff;
    private int flagsB = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Main thread handler
    private final Handler handler = new Handler();

    /**
     * Stores the text before touching the view so it is saved even when the view is not found; the
     * view is looked up once and cached until onStop or playTrack clears the cache.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Progress update task
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time label from the service and, while the service is
        // playing, posts itself again one second later, so it stops by itself once playback pauses
        // or stops.
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio269638.this.seekBar;
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so the next run happens on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Broadcast receiver for audio service events
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback service broadcasts, but only while the service is playing this
         * screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events for a playlist started elsewhere are ignored so they cannot redraw or retitle
            // this list.
            if (! isPlayingPlaylist()) return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the per-row play and pause markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop clears the cached reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service on every position change, so a new
                        // track with another length is scaled correctly.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line and is saved with it.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Broadcast receiver for cache service events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist counts
     * as the same one according to isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Broadcast receiver for playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results to this screen: loaded and expanded playlists
         * replace the current one, a failed load falls back to expanding, and expansion errors end
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so the comparison uses the old
                // list; a service with no playlist also counts, so it picks up the new list.
                boolean wasPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ));

                // Modes are read before the field changes, because their fallbacks read the
                // current playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Make sure we have correct repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the list to the bound service while keeping its current track; the
                    // setPlaylist below repeats that for a service that was already playing this
                    // list.
                    mergePlaylist(Audio269638.this, playlist);

                    setupAdapter();

                    // Writes the loaded list back through the manager so it is stored with the
                    // modes just applied.
                    savePlaylistState();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }

            else if ("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the track
                // resources instead.
                expandPlaylist();
            }

            else if ("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio269638_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;

                    // Make sure we have correct repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio269638.this, playlist);
                    setupAdapter();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops whether or not an expanded playlist was returned.
                stopRefreshAnimation();
            }

            else if ("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException when the status extra is not the
                    // name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        // Only an expansion failure needs handling here, because expansion is the
                        // only manager request that starts the spinner.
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

    // Hands a newly loaded playlist to the audio service, keeping the current track selected where possible.
    static void mergePlaylist(Audio269638 activity, Playlist newPlaylist) {
        // Nothing is done without a bound service or a new playlist.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = activity.audioService.getPlaylist();
            // A service with no playlist skips the index matching and simply takes the new list.
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service still holds the list shown on screen, only its playback state
                // is copied; when it holds an unrelated playlist, it is left untouched by
                // returning early.
                if (! existingPlaylist.matches(activity.playlist)) {
                    if (! existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Trace: the old list's index 3 whose item equals the service's current item
                    // gives index 3 on the new list; if the index is -1 or the items differ, the
                    // current item is searched for in the new list by item and then by URI.
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(existingPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 fails isValidIndex, so the new list then keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show the
                // right state.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            // Whenever a service and a list are present and the early return is not taken, the
            // service ends up holding the new list with player type 1.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 1;
        }
    }

    // Handles the player control buttons
    @Override
    public void onClick(View v) {
        // Routes the player buttons and the repeat indicator by view ID.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                Audio269638.this.onPlayButtonClick();
            }
            else if (id == R.id.pause) {
                Audio269638.this.onPauseButtonClick();
            }
            else if (id == R.id.stop) {
                Audio269638.this.onStopButtonClick();
            }
            else if (id == R.id.prev) {
                Audio269638.this.onPrevButtonClick();
            }
            else if (id == R.id.next) {
                Audio269638.this.onNextButtonClick();
            }
            else if (id  == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step goes through
                // setRepeatMode, which applies, stores and announces it.
                RepeatMode mode = getRepeatMode();
                String message = null;
                switch (mode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        return;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Play button has been clicked
    private void onPlayButtonClick() {
        // Without a bound service the button does nothing.
        if (audioService != null) {
            // The service receives this playlist first so the track index sent below refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index sent is the playlist's current index, or 0 when there is no playlist.
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            // Each play request is logged as a soundboard play event under this screen's tag.
            Analytics.logEvent("Soundboard", "Play", TAG);
        }
    }

    // Pause button has been clicked
    private void onPauseButtonClick() {
        if (audioService != null) {
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    // Stop button has been clicked
    private void onStopButtonClick() {
        if (audioService != null) {
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    // Prev button has been clicked
    private void onPrevButtonClick() {
        // While the service plays this list the service moves to the previous track; otherwise
        // only the local selection moves and the rows are redrawn, without starting playback.
        if (isPlayingPlaylist()) {
            final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Next button has been clicked
    private void onNextButtonClick() {
        // Same split as the previous button: the service advances while it plays this list,
        // otherwise the local selection moves with a manual advance reason.
        if (isPlayingPlaylist()) {
            final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connection the service is read from the binder's serviceReference; a null result skips
     * all setup below.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            bound = true;

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with auto-play off; if it already holds the
                // same playlist, the screen adopts the service's instance so the list shows its
                // index and state; a different non-empty playlist is left playing.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so rows reflect the
                        // service's copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }

                }

                // A pending auto-play is consumed once; an explicit track from the intent wins
                // over starting the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            bound = false;
        }
    };

    /**
     * Sets the playlist index, then looks the item up through the adapter, so the index must be
     * within the adapter's range; with no item or no service nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = ((playlistAdapter != null)? (AudioItem) playlistAdapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Starting the service with the play action keeps it running beyond the binding; the
            // intent names the track by index within the list just given to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio269638.this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;

            // Binds with the same intent when no connection exists yet, marking the bind as
            // pending.
            if (!bound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Connection to the cache service; on connect it points the service at the shared cache file
     * and then folds the older per-screen file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            // Merge old audio cache with the new one
            cacheService.mergeAndDelete("Audio269638_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the playlist holder.
            playlistHolder = null;
        }
    };

    /**
     * Each tick toggles the time label; blinkOn starts false, so the first tick hides the label
     * and the next shows it again, and nothing toggles while the label is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Shows the current playback position
    private void showCurrentTime(final String time) {
        // The label is looked up lazily because the layout may not have it or it may not be found
        // yet.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) this.currentTimeView.setText(time);
    }

    // Refreshes the cache state of the playlist's tracks in the background
    final class CacheUpdateTask extends AsyncTask {

        Audio269638 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                CacheItem.CacheState cacheState;
                AudioItem currentTrack;
                boolean playingPlaylist;
                // Storage availability and the auto-download setting are read once per pass, not
                // per track.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used as the current track
                    // so none of this list's items is compared with that playlist's track.
                    currentTrack = ((playingPlaylist)? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on every item and returns what it has
                    // changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.cacheService.isInCache(audioUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(audioUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded.
                                if (ci.downloaded) {
                                    if (!storageAvailable || !activity.isTrackCached(ci.fileName)) {
                                        activity.cacheService.markDownloaded(audioUri, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isTrackCached(ci.fileName)) {
                                        activity.cacheService.markDownloaded(audioUri, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                cacheState = ci.state;
                                // Queued items start downloading only when auto-download is on,
                                // the item is cacheable and it is not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (
                                    (
                                        (cacheState == CacheItem.CacheState.PLAYING) ||
                                        cacheState == CacheItem.CacheState.STREAMING
                                    ) &&
                                    (! ((playingPlaylist) && isCurrentTrack))
                                   ) {
                                        activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                }
                            }

                            // The current track's state then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the state as it is.
                            if (playingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, since there is no
                    // playback state to mirror.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.isInCache(audioUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(audioUri);
                                if (ci.downloaded) {
                                    if (!storageAvailable || !activity.isTrackCached(ci.fileName)) {
                                        activity.cacheService.markDownloaded(audioUri, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isTrackCached(ci.fileName)) {
                                        activity.cacheService.markDownloaded(audioUri, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to expand the playlist
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the track resource arrays; the result
        // arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the manager is told to save the
        // list after expanding.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269638_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio269638/playlist_74";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The seed playlist carrying ID, modes and class name is placed in the manager before the
        // service starts, so the request sees it.
        Audio269638_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269638_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269638_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269638_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269638_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269638_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    // Asks the playlist manager to load the saved playlist
    private void startPlaylistLoad(long maxAge) {
        // maxAge is in milliseconds; onCreate passes 86400000, which is 24 hours, or 0 when track
        // info is being restored, and the outcome arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.action.LOAD", null, this, Audio269638_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269638_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void applyTrackInfo(AudioItem item, DownloadResult serverStatus) {

        // With no server status, or the shared empty result compared by reference, the dialog
        // shows only the item title and no server block.
        if (serverStatus == null || serverStatus == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            // Trace: item title "Radio" and song title "Hello" give "Radio", two line separators,
            // then "Hello"; an empty song title leaves just "Radio".
            trackInfoTitle = (serverStatus.getSongTitle().length() > 0) ? item.title + nl + nl + serverStatus.getSongTitle() : item.title;
            // Server block, one line each: online when status is non-zero, otherwise offline; then
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(
                    (serverStatus.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
            ) + nl +
            getString(
                R.string.metadata_current_listeners, serverStatus.currentListeners, serverStatus.uniqueListeners
            ) + nl +
            getString(
                R.string.metadata_peak_listeners, serverStatus.peakListeners
            ) + nl +
            getString(
                R.string.metadata_max_listeners, serverStatus.maxListeners
            ) + nl +
            getString(
                R.string.metadata_bitrate, serverStatus.bitrate
            );
        }
        // Artist, album and year are always emptied here, so those rows are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog once the track info is known
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the task and pending item at once, so a state save meanwhile does not restart the
        // lookup; the dialog work is posted to the main-thread handler whichever thread calls
        // this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes, the fields are filled, the scroll
                    // goes back to the top and the flag is set before showDialog runs
                    // onPrepareDialog, which reads them.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    // Returns the text used to share the given audio item
    private String getListeningText(AudioItem item) {
        // Builds share text; trace: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)", a remote item then gets a space and its URI, an untitled item gives just its
        // URI, and the result is wrapped in the listening_to string.
        String nowListeningText;
        String nowListeningTitle;
        String nowListeningDetail;

        nowListeningText = "";

        if (item != null) {
            nowListeningTitle = item.title;
            if (nowListeningTitle != null && nowListeningTitle.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The bracket lists only the parts present, separated by ", ", with artist before
                // album before year.
                if (hasArtist || hasAlbum || hasYear) {
                    nowListeningDetail = nowListeningTitle + " (";
                    if (hasArtist) {
                        nowListeningDetail += item.artist;
                        if (hasAlbum) nowListeningDetail += ", " + item.album;
                        if (hasYear) nowListeningDetail += ", " + item.year;
                    }
                    else if (hasAlbum) {
                        nowListeningDetail += item.album;
                        if (hasYear) nowListeningDetail += ", " + item.year;
                    }
                    else if (hasYear) {
                        nowListeningDetail += item.year;
                    }
                    nowListeningDetail += ")";
                }
                else {
                    nowListeningDetail = nowListeningTitle;
                }
                nowListeningText = nowListeningDetail;
                if (item.isRemote()) {
                    if (nowListeningText.length() > 0) nowListeningText += " ";
                    nowListeningText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowListeningText = item.uri;
                }
            }
        }

        // Applied even when no text was built, so an empty item still gets the formatted string.
        nowListeningText = getString(R.string.listening_to, nowListeningText);

        return nowListeningText;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and handles a pending auto-play.
     */
    private void setupAdapter() {
        // Nothing happens before onCreate has found the recycler view.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio269638));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean play;
            if (autoPlayTrack >= 0) {
                play = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist; a service that is playing or paused on this list is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !play) {
                    playTrack(autoPlayTrack);
                }
                // The pending auto-play is cleared even when it was not started, so it is not
                // retried later.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                play = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !play) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The stored preference comes first; loadRepeatMode falls back to OFF when the key is missing,
     * so the playlist and service fallbacks are only reached when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode != null) {
        }
        else if (playlist != null) {
            mode = playlist.repeatMode;
        }
        else if (audioService != null) {
            mode = audioService.getRepeatMode();
        }
        else {
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * loadShuffleMode always returns SEQUENTIAL, so this method always returns SEQUENTIAL as well.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode != null) {
        }
        else if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        else {
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = Audio269638.this.getSharedPreferences(Audio269638.SHARED_PREFS_NAME_INTERNAL, 0);
        if (sp != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(sp.getString(Audio269638.PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name synchronously with commit,
     * and shows the message only when it is not empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getSharedPreferences(Audio269638.SHARED_PREFS_NAME_INTERNAL, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(Audio269638.PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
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
     * Reads the index saved by saveScrollPosition from the activity's private preferences; 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt(Audio269638.PREF_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0; nothing is saved without a layout manager.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(Audio269638.PREF_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier systems need no runtime grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }
        return result;
    }

    // Handle a request for permission to write settings
    private void requestWriteSettingsPermission(int type, int identifier)
    {
        // The pending request is stored before the dialog opens so onActivityResult can resume it
        // after the settings screen.
        pendingType = type;
        pendingIndex = identifier;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings page for this package; Cancel,
                            // back or any other button clears the pending request.
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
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

    private boolean isDifferentHtml(String html) {
        // True for any non-null value not equal to lastHtml; while lastHtml is null every non-null
        // value counts as different.
        return html != null && (!html.equals(lastHtml));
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The argument is the cache file name stored in the cache record; false without a cache
     * service, for a null or empty name, or when the local file does not exist.
     */
    private boolean isTrackCached(String audioURI) {
        boolean cached;
        cached = cacheService != null &&
                audioURI != null && audioURI.length() > 0 &&
                new File(cacheService.getLocalPath( audioURI )).exists();
        return cached;
    }

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    // Plays the tapped track
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView uses for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", TAG);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int identifier = item.getItemId(); // IDs generated by the PlaylistAdapter are the index in the playlist
        // Items without an index do not come from the adapter and go to the base class.
        if (identifier != -1) {
            int groupId = item.getGroupId();
            // Track info bypasses the switch: the item is stored and the progress dialog shown,
            // and onPrepareDialog then starts the lookup for it.
            if (groupId == TRACK_INFO_GROUP_ID) {
                if (playlist != null) {
                    AudioItem t = playlist.getItem(identifier);
                    if (t != null) {
                        pendingTrackItem = t;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Each sound type needs write-settings access first; without it the request is
                // parked and the settings screen is offered, and with it the storage permission is
                // checked next.
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_RINGTONE, identifier);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, identifier);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_NOTIFICATION, identifier);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, identifier);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_ALARM, identifier);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, identifier);
                        }
                    }
                    break;
                // Shares the row's listening text as plain text; if the text is empty, the theme
                // name is shared instead, and errors are shown as toasts.
                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        int errorId = -1;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(identifier);
                            if (audioItem != null) {
                                String nowListeningText;
                                nowListeningText = getListeningText(audioItem);
                                if (nowListeningText.length() == 0) {
                                    nowListeningText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-then-play: a PendingIntent that starts playback of this index is given
                // to the cache service to fire once the download finishes.
                case DOWNLOAD_AND_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem t = playlist.getItem(identifier);
                        if (t != null && t.isCacheable() && ! t.type.isLiveStream()) {
                            // Distinct request codes keep PendingIntents apart, since
                            // PendingIntent matching ignores extras and would otherwise reuse one
                            // intent.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = t.title;

                            Intent autoPlayIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);

                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", identifier);
                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            // The playlist ID, manager prefix and a PendingIntent that reloads the
                            // saved playlist file travel with the play request.
                            if (playlist != null) autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269638_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio269638_PlaylistManager.createLoadIntent(this, "Audio269638_playlist.json");
                            autoPlayIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same auto-play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(t.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", t.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", TAG);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play, using the bound cache service or a DOWNLOAD
                // intent when it is not bound.
                case DOWNLOAD_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem t = playlist.getItem(identifier);
                        if (t != null && t.isCacheable() && ! t.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", t.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                cacheService.download(t.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; otherwise the menu choice has no effect.
                case CANCEL_DOWNLOAD_GROUP_ID: {
                    if (playlist != null && cacheService != null) {
                        AudioItem t = playlist.getItem(identifier);
                        if (t != null) {
                            cacheService.cancelDownload(t.uri);
                        }
                    }
                    break;
                }
                case PLAY_GROUP_ID:
                // Both play entries start the track through playTrack.
                case PLAY_FROM_STREAM_GROUP_ID: {
                    playTrack(identifier);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", TAG);

                    break;
                }
                case PAUSE_GROUP_ID:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(identifier)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_GROUP_ID: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(identifier)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case RESET_GROUP_ID: {
                    // Rewinding the current track also seeks the service to 0; any other row only
                    // has its cache progress reset, and the list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean updateCacheStatus = false;
                        boolean current =
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(identifier);

                        if (current) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(identifier), 0);
                            }
                            updateCacheStatus = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(identifier), 0);
                            updateCacheStatus = true;
                        }

                        if (updateCacheStatus) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes the track's cached copy through the bound cache service, or by starting
                // it with a DELETE intent.
                case DELETE_FROM_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem t = playlist.getItem(identifier);
                        if (t != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(t.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", t.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise refreshing records
     * the request so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * Always clears the pending request, even when no menu item exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int identifier) {
        // Entries are added only for valid indices, each with the playlist index as its item ID;
        // the ringtone entry also needs a device with a phone.
        if (playlist != null && playlist.isValidIndex(identifier)) {
            AudioItem item = playlist.getItem(identifier);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(RINGTONE_GROUP_ID, identifier, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, identifier, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, identifier, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, identifier, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, access is checked again; a grant resumes the pending
        // assignment, a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredTrackInfo = false;

        super.onCreate(savedInstanceState);
        // Local broadcasts tie this screen to the playback, playlist manager and ringtone
        // services.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269638_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Restores track-info and menu state; restoredTrackInfo is true when the info dialog was
        // showing or a lookup was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
            restoredTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString( KEY_LAST_BAD7_HTML );

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) restoredTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );

            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

            statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
            // The saved title is shown again at once.
            if (statusText != null) setTrackTitle(statusText);

            refreshing = savedInstanceState.getBoolean( KEY_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_IS_EXPANDABLE );
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Pending auto-play index taken from the launching intent, -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading, no new request is made; only the menu flags and the
        // spinner are brought back.
        boolean loading = Audio269638_PlaylistManager.isLoading(this);
        if (! loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269638_track_types, R.array.Audio269638_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring track info asks for a load with age 0, otherwise saved playlists up to
                // 24 hours old are accepted.
                long age = showingTrackInfo || restoredTrackInfo ? 0L : 86400000L;
                startPlaylistLoad(age);
            }
            else {
                // A list that is not expandable is built at once from the resource arrays and
                // shown without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio269638/playlist_74";
                PlaylistExpander expanderWithTracks =
                expander.addTracks(this,
                        R.array.Audio269638_track_files, R.array.Audio269638_track_titles,
                        R.array.Audio269638_track_descriptions, R.array.Audio269638_track_types
                );
                expanderWithTracks.source = Playlist.PlaylistSource.MANUAL;
                expanderWithTracks.shuffleMode = getShuffleMode();
                expanderWithTracks.repeatMode = getRepeatMode();
                expanderWithTracks.className = getClass().getName();
                playlist = expanderWithTracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269638_track_types, R.array.Audio269638_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269638_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept for onPause to tell a screen turn from leaving.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no task runs leaves the dialog to close by itself.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is forced into the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (audioService != null && !retaining) {
            if (audioService.isPlaying()) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        // A running lookup is cancelled and the references are dropped so nothing points at the
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, because the rebuilt list restores it in
            // setupAdapter.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", TAG);
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    processed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat menu entries apply only when a playlist exists; otherwise the menu event
                // goes to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                String nowListeningText = "";
                // While the service is active, the share text comes from its now-playing text,
                // skipping the no-track placeholder, plus the URI of a remote track; otherwise it
                // comes from the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String nowListeningTitle = audioService.getNowPlayingText();
                    if (nowListeningTitle != null && nowListeningTitle.length() > 0 &&
                            nowListeningTitle.equals(getString( R.string.no_track )) == false) {
                        nowListeningText = getString(R.string.listening_to, nowListeningTitle);
                    }
                    AudioItem t = audioService.getCurrentItem();
                    if (t != null && t.isRemote()) {
                        if (nowListeningText.length() > 0) {
                            nowListeningText += " ";
                        }
                        nowListeningText += t.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowListeningText = getListeningText(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to the theme name.
                if (nowListeningText.length() == 0) {
                    nowListeningText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop: {
                AudioService t;
                if ((t = this.audioService) != null) {
                    final Intent intent = new Intent(t.getStopAction(), null, this, t.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen is left without a rotation change; trace: started at
        // rotation 0 and paused at rotation 1 leaves it playing, paused at rotation 0 stops it.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        // Cleared here so a later destroy that is not a configuration change stops playback.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int identifier, Dialog dialog) {
        super.onPrepareDialog(identifier, dialog);

        if (identifier == DIALOG_TRACK_INFO) {
            // Each row of the info dialog is shown with its heading and divider only when its text
            // is non-empty, otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                boolean visible;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (visible) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (visible) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (visible) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (visible) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE );
                        if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (visible) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (identifier == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by track type and stores the task so cancelling the dialog can stop
            // it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastHtml; otherwise
                    // the dialog opens at once with an empty result.
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener listener = new Audio269638DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio269638TrackInfoCallback(this, item);
                    // Asset tracks are read from the APK assets, other tracks by URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist.folder;
                            // Trace: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder uses the URI as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    else {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, for example after the lookup already finished, the
                // progress dialog is removed on the next loop turn.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem oneOfTheModes = subMenu.findItem(repeatModeItemId);
                if (oneOfTheModes != null) {
                    oneOfTheModes.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Result of the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the PERMISSION_SET_* type, which picks the RingtoneManager type
        // applied to the pending index when the first result is a grant.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269638_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks the activity as kept across the configuration change so onDestroy and
        // onUserLeaveHint leave playback running.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup is saved so onCreate can restore it and onPrepareDialog restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingTrackItem );
        }
        outState.putString( KEY_LAST_BAD7_HTML, lastHtml );

        outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        outState.putBoolean( KEY_START_PROGRESS_WHEN_ACTION_READY, refreshing );
        outState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        outState.putString( KEY_STATUS_TEXT, statusText );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Obtain player type from the podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // binding stays true until onStop, so a start before the connection arrives does not bind
        // again.
        if (!bound && !binding) {
            binding = true;
            // The bind targets the soundboard service with player type 1; the result arrives in
            // playerConnection.
            final Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio269638.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio269638.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio269638.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * The list is handed to the manager before the save request starts, because the request
     * carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269638.PlaylistManager.action.SAVE", null, this, Audio269638_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269638_playlist.json");
        Audio269638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless a save is already running.
        if (playlistExpandable && ! Audio269638_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // The cache pass is cancelled and dropped so it cannot redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets binding, so the next onStart binds afresh.
        if (bound) {
            unbindService(playerConnection);
            bound = false;
            binding = false;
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

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryDark) {
        if (color != -1) toolbarColor = color;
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
    protected void onUserLeaveHint() {
        if (audioService != null && !retaining) {
            if (audioService.isPlaying()) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Requires mounted external storage, a playlist and a valid index; live streams are refused,
     * and so is a ringtone on a device without a phone.
     */
    private void setSound(int identifier, int type) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(identifier)? playlist.getItem(identifier) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type))
                                , Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (hasPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The ringtone service gets the item, the playlist's asset folder and the
                        // RingtoneManager type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Audio269638.this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The request is stored first; if storage permission is already granted, the type is mapped to
     * a RingtoneManager type, applied at once and the request cleared.
     */
    private void setSoundWithPermission(int type, int identifier) {
        pendingType = type;
        pendingIndex = identifier;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setSound(identifier, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    setSound(identifier, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM:
                    setSound(identifier, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            int permissionRequestCode = pendingType;
                            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            ActivityCompat.requestPermissions(Audio269638.this, permissions, permissionRequestCode);
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener, cancelListener);
        }
        else {
            // Without a rationale the permission is asked for at once; onRequestPermissionsResult
            // later receives the type as its request code.
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            int permissionRequestCode = type;
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
