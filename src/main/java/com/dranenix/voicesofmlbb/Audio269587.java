/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification sound or alarm sound. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by Audio269587_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, and the static setCurrentPlaylist/getCurrentPlaylist pair carries the
 * Playlist object between the two. Playback commands go to the service as start-service intents,
 * and its state and position broadcasts flow back through AudioServiceReceiver to the seek bar and
 * list rows. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * receiver fields are non-null only between those calls.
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
 * The activity is its own click, item-click and context-menu listener; updatePlaylistView passes
 * this three times to the PlaylistAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio269587 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The value -1 marks the theme as not yet read; onCreate fills it from ThemeHelper once, and
     * the share paths use it to name the theme in their fallback text.
     */
    int themeIndex = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for five service actions. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another playlist's progress never moves this
     * screen's seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcast if not playing in playlist mode
            if (!isPlayingPlaylist()) return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play, pause or cache marker, so the whole
                // list is redrawn rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears seekBar, so the first position broadcast after a restart looks the
                // view up again instead of using a stale one.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on each position update, so switching to a track of
                        // a different length rescales the bar; with no service the previous
                        // maximum stays.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // showTrackTitle also stores the message in statusText, which onSaveInstanceState
                // saves, so an error stays on screen after rotation.
                String text = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (text != null) showTrackTitle(text);
            }
        }

    }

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

    /**
     * Handles the outcomes of the playlist manager: a loaded or expanded playlist replaces the
     * current one, a failed load starts expansion, and an expansion error only stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist newPlaylist;
            PlaylistStatus status;
            String action = intent.getAction();
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            boolean playing = false;

            if ("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Give the loaded playlist to the service if it has none or is playing the same playlist
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    // This check must run before the playlist field is replaced, because
                    // isSamePlaylist compares the service playlist with the old playlist held in
                    // the field.
                    playing = true;
                }

                // Save the previous shuffle mode and repeat mode to apply to this playlist
                oldRepeatMode = getRepeatMode();
                // Both modes are read before the field changes, since getRepeatMode falls back to
                // the current playlist's mode; the loaded playlist then gets the modes the user
                // last had instead of the ones stored with it.
                oldShuffleMode = getShuffleMode();

                // Get the loaded playlist, apply shuffle and repeat modes, and merge changes into it
                newPlaylist = Audio269587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Must follow the assignment above: syncWithServicePlaylist compares the
                    // service playlist with the playlist field and then hands the new playlist to
                    // the service.
                    syncWithServicePlaylist(playlist);

                    // Update the recycler view
                    updatePlaylistView();

                    savePlaylist();

                    if (playing) {
                        // Player type 1 is the value this class sends with every play request and
                        // sets on the service whenever it hands over a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            }
            else if ("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load playlist - expand it
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Give the expanded playlist to the service if it has none or is playing the same playlist
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playing = true;
                }

                // Save the previous shuffle mode and repeat mode to apply to this playlist
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();

                // Get expanded playlist and copy over repeat and shuffle modes from old playlist
                newPlaylist = Audio269587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Update the recycler view
                    updatePlaylistView();

                    // Unlike the loaded branch there is no savePlaylist call here, because
                    // expandPlaylist asked the manager to save by itself through
                    // SAVE_AFTER_EXPANDING.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Update menu
                stopRefreshProgress();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a text that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs action, stopping the
                    // spinner that expandPlaylist started.
                    status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }


    /**
     * Intent extra holding the index of a track to play as soon as the service connects or the
     * playlist arrives; onCreate reads it with -1, meaning no track.
     */
    final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /** Define user permissions requests */
    final static int REQUEST_PERMISSION_NONE = -1;
    /**
     * These values are stored in pendingPermissionType and also passed as the request code to
     * requestPermissions, so onRequestPermissionsResult can tell ringtone, notification and alarm
     * requests apart by code alone.
     */
    final static int REQUEST_PERMISSION_RINGTONE = 1;
    final static int REQUEST_PERMISSION_NOTIFICATION = 2;
    final static int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen of the
     * "material" kind can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean allowCacheSync = true;

    /** Define dialog IDs */
    final static int DIALOG_TRACK_INFO =        2;
    /**
     * IDs for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills or
     * starts it every time it is shown.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /** Request IDs for starting activity for result */
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll row across reloads of
     * the playlist.
     */
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;

    /**
     * Replaced when the manager delivers a playlist, or swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistHolder playlistObserver;

    private PlaylistCacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Remember which sound type and track the user chose while a settings screen or permission
     * prompt is open; every cancel, denial and completion resets them to REQUEST_PERMISSION_NONE
     * and -1.
     */
    private int pendingPermissionType = REQUEST_PERMISSION_NONE;
    private int pendingTrackIndex = -1;

    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved and restored so the track-info dialog reopens
     * at the same place after rotation.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose track info is being fetched; non-null means a lookup is running. It is saved
     * under GettingTrackInfo, and onCreate treats a restored value as a sign that track info is
     * being restored.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key LastBad7Html. isDifferentFromLastBadHtml compares stream
     * URIs with it, and a match skips the stream query and shows the dialog without stream data.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable says the
     * manager must expand; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both service and playlist are ready;
     * onServiceConnected and updatePlaylistView consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it later; it is also saved across rotation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so quick taps on the repeat button update a single
     * message instead of queuing several.
     */
    private Toast toast = null;
    private int initialPositionX = -536870913;
    private int initialPositionY = -536870913;
    /**
     * serviceBound is true only while connected; serviceBinding marks a bind in flight, so onStart
     * does not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True while the track-info dialog is meant to be visible; saved across rotation and cleared
     * by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Switches for the context-menu entries; onCreateItemContextMenu adds an entry and
     * onContextItemSelected acts on its group only while the matching flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown on the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = false;
    /**
     * The visibility the next blink tick applies to the current-time text, flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent, or -1; reset to -1 once the track has been started so a
     * later reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation when the activity was created; onPause compares the current rotation with
     * it to tell leaving the screen from rotating it.
     */
    private int startRotation = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text shown in the track-title view, saved across rotation and shown again in onCreate.
     */
    private String statusText;

    /**
     * Bound audio service; null until onServiceConnected and set to null again in onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;


    /** Service connection for service interface */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder and matches playlists: an empty service gets this
        // playlist, a service holding the same playlist lends its instance to the activity and
        // adapter, and a service holding a different playlist is left untouched. Any requested
        // auto-play then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder;
            Playlist newPlaylist;

            // Get service object
            binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Without a playlist nothing is handed over here; the PlaylistManagerReceiver gives
            // the service the playlist when it arrives.
            if ((playlist != null) && (audioService != null)) {

                // Check to see if we already have a playlist in the service.
                newPlaylist = audioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {

                    // Brand new service - give it the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    // Same playlist as new one, use it.
                    playlist = newPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // Give adapter the service playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // If a track was requested, start playing it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Otherwise autoplay first track in playlist.
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Service connection for cache service interface */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Sets the shared main cache file first and then merges this class's own cache file into
        // it, so cached entries from both files are kept in one place.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder;

            // Get service object
            binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Set current file to 'main' cache file
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge cache with cache for this class
            cacheService.mergeAndDelete("Audio269587_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The playlist observer is dropped with the connection, as it has no cache service
            // left to follow.
            cacheBound = false;
            playlistObserver = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; the tick interval is
     * set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Run progress updates */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position on the seek bar and time text and reposts itself every 1000
        // ms while the service is playing. It stops on pause or when seekBar is null, so it must
        // be posted again to resume. A position of -1 shows "0:00".
        @Override
        public void run() {

            String time;

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                        setCurrentTimeText(time);

                    }
                    else {
                        seekBar.setProgress(position);
                        time = "0:00";
                        setCurrentTimeText(time);
                    }
                }

                // Continue updates if currently playing only
                if (audioService.isPlaying() && (seekBar != null)) {
                    // Posting through the seek bar ties the callback to that view's message queue;
                    // the next run rechecks the service before doing any work.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title and type are reported to the analytics helpers of the base activity.
        return getString(R.string.Audio269587_activity_title);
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
        // Class names of possible parent screens, read from a string-array resource.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                // Check to see if user granted our request
                if (canWriteSettings()) {
                    // Update ringtone after permission granted
                    if ((pendingPermissionType != REQUEST_PERMISSION_NONE) && (pendingTrackIndex != -1)) {
                        requestSetTrackAs(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = REQUEST_PERMISSION_NONE;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class always sees the result, including other request codes it may own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        String text;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // A null view is ignored, as no id can be read from it.
        if (v == null) return;

        // Get id of what was clicked
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Play always hands this playlist to the service first, replacing any other
                // playlist it held, so the index sent below refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // Tell the audio service to play the current track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist yet.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269587");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Tell the audio service to pause
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the audio service to stop
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, and nothing
            // starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as the previous button: the service advances when it owns this playlist,
            // otherwise the local index moves with reason MANUAL and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and passes a toast
            // text; for example ONE_TRACK becomes ALL_TRACKS and the repeating_all_songs text is
            // shown.
            repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, text);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, text);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, text);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem audioItem;
        boolean reportPlay = false;
        int groupId;
        int itemId;
        Intent intent;
        String text;

        // Current item has no ID
        itemId = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId != -1) {

            groupId = item.getGroupId();
            switch (groupId) {

                // Set as ringtone
                case 1:
                    // The ringtone, notification and alarm groups share one flow: with
                    // write-settings access the storage permission step runs at once, otherwise
                    // the user is first asked to open the system write-settings screen; both keep
                    // the sound type and track position.
                    if (ringtoneEnabled) {
                        // Check for System.WRITE permission if >= M
                        if (canWriteSettings()) {
                            requestSetTrackAs(REQUEST_PERMISSION_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsForTrack(REQUEST_PERMISSION_RINGTONE, itemId);
                        }
                    }
                    break;

                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        // Check for System.WRITE permission if >= M
                        if (canWriteSettings()) {
                            requestSetTrackAs(REQUEST_PERMISSION_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsForTrack(REQUEST_PERMISSION_NOTIFICATION, itemId);
                        }
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        // Check for System.WRITE permission if >= M
                        if (canWriteSettings()) {
                            requestSetTrackAs(REQUEST_PERMISSION_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsForTrack(REQUEST_PERMISSION_ALARM, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Builds a plain-text share of the item's title, tags and remote URI; the
                    // theme name is used when that text is empty, and nothing is shared when the
                    // item or playlist is missing.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                // Show track info
                case 6:
                    // Remembers the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the actual lookup from trackInfoItem.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download the track and play it when finished
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Only items that can be cached and are not live streams can be
                        // downloaded; other items are ignored without a message.
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // with flags 0 an equal intent under the same code would reuse an
                            // existing PendingIntent and its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269587_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }

                            // Intent that causes the playlist manager to load the playlist after caching
                            Intent loadIntent = Audio269587_PlaylistManager.createLoadIntent(this, "Audio269587_playlist.json");
                            // The load intent is wrapped as a PendingIntent inside the play
                            // intent, so the playlist can be reloaded from its file after caching.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // The service starts playing this track when caching ends
                            PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playAction != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI and
                                // the play action as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playAction);
                                }
                                else {
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playAction);
                                    startService(intent);
                                }
                                // Play is reported only when the play action was created, even
                                // though playback starts later, after the download.
                                reportPlay = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download the track
                case 12:
                    // Get item from id, handle if item is cacheable and not a stream
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // Download without playback, using the same bound or unbound split as
                            // the previous group but with AUTOPLAY false.
                            if (cacheService == null) {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel the download
                case 13:
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play the track
                case 14:
                // Groups 14 and 15 both start the track at the chosen position.
                case 15:
                    playTrack(itemId);
                    reportPlay = true;
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen item is playable; in all other cases the command is dropped.
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayable(itemId))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayable(itemId))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset the playback progress
                case 18:
                    // When the service plays this playlist and the item is playable, the service
                    // seeks to 0 and the saved cache progress is cleared; otherwise only the cache
                    // progress is cleared, which needs the cache service. Rows redraw only when
                    // something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean shouldUpdateView = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                            }
                            shouldUpdateView = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                            shouldUpdateView = true;
                        }
                        // Update recycler
                        if (shouldUpdateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete from cache
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion goes straight to the cache service when bound, or through a
                            // DELETE intent that starts it.
                            if (cacheService == null) {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (reportPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269587");
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set action bar title
        setToolbarTitle(R.string.Audio269587_activity_title);

        // Get list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes never change its own size, so updates skip a
        // full relayout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read only once, while it still holds -1.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        // Restore instance if screen was rotated
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Reload the Track info dialog if it was visible
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as restoring track info, which later makes the playlist
            // load accept a saved file of any age.
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showTrackTitle(statusText);

            // Only the flag is restored here; the spinner itself starts in onCreateOptionsMenu
            // once the refresh item exists.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }


        // Get intent from the start activity intent that created us
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        Playlist.PlaylistExpander expander;
        // While the manager is already loading or expanding, no new request is sent and the
        // playlist arrives through PlaylistManagerReceiver; a fresh activity only works out
        // whether the refresh action is needed.
        if (Audio269587_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // This is a brand-new activity. Is playlist expandable?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269587_track_types,
                        R.array.Audio269587_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If playlist is currently expanding, make sure we
            // start the refresh progress indicator.
            if (Audio269587_PlaylistManager.isExpanding(this)) {
                // A spinner is needed only for expansion, not for a plain load.
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269587_track_types,
                    R.array.Audio269587_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist, accepting any age if track info is being shown
                long maxAge = ((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // We'll use playlist with hard-coded data
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269587/playlist_2";
                // Use resources in this tab to expand playlist
                expander = expander.addTracks(this,
                        R.array.Audio269587_track_files,
                        R.array.Audio269587_track_titles,
                        R.array.Audio269587_track_descriptions,
                        R.array.Audio269587_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                // updatePlaylistView then creates the adapter, restores the scroll position and
                // handles any pending auto-play.
                playlist = expander.build();

                // Playlist content has changed. Update the list view
                updatePlaylistView();
            }
        }

        // Enable volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertising
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad banner goes into the contentAdLayout container of the layout.
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager)(this.getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        // Recorded for onPause, which uses a change in rotation to tell a rotation from leaving
        // the screen.
        if (display != null) startRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // Inflated without a parent, as the dialog builder attaches it; the field keeps it
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Track that dialog is not visible
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The spinner has no end point, as the lookup tasks report no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            // removeDialog discards the managed instance, so the next showDialog
                            // builds a fresh one and onPrepareDialog starts a new lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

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
            menu.removeItem(R.id.share);
        }

        // Set up progress indicator action
        if (refreshNeeded) {
            // The item is kept for startRefreshProgress and stopRefreshProgress; a spinner asked
            // for before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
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
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {

        // Stop audio if we are actually leaving
        if (audioService != null) {
            if ((!retainingInstance) && (audioService.isPlaying())) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String title;
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so restoreListPosition brings the list back to it
                // when the expanded playlist arrives.
                saveListPosition();

                // Reload the playlist files
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269587");

                handled = true;
                break;

            // Menu choices pass null text, so unlike the repeat button no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Shares what the service is playing when it is active, adding the URI of a remote
            // item; otherwise it shares the playlist's current item. An empty result becomes the
            // listening_to text with the theme name.
            case R.id.share:
                title = "";

                // Get text from service or playlist, and use placeholder text if none
                if ((audioService != null) && (audioService.isActive())) {
                    String currentTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is skipped, so the share never says the user is
                    // listening to no track.
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    // Add the URL if item has details
                    AudioItem metadata = audioService.getCurrentItem();
                    if ((metadata != null) && (metadata.isRemote())) {
                        if (title.length() > 0) title = title + " ";
                        title = title + metadata.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = title;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                // Share in other apps
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // If playing and the screen was not rotated, the user left this activity, so stop playing
        Display display;
        int contentRotation;
        if (audioService != null) {
            if (audioService.isPlaying()) {
                display = ((WindowManager)(this.getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
                if (display != null) {
                    contentRotation = display.getRotation();
                    if (startRotation == contentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Save the list index in case screen is reloaded
        saveListPosition();
        // Cleared here so that only a configuration change that follows this pause can set it
        // again before onDestroy.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;

        // Update the dialog with selected item info
        switch (id) {

            case DIALOG_TRACK_INFO:
                // When the flag is false the dialog keeps whatever it showed last.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing or empty title is replaced by the track_has_no_title text,
                            // so the title row is never blank.
                            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Set artist if it exists
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, divider and text only when the
                        // value is non-empty, and otherwise sets all three to GONE so no empty
                        // rows remain.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Set album if it exists
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Set year if it exists
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Set shoutcast metadata if it exists
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Set description if it exists
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore scroll position to saved position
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
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Picks the lookup by item kind: a live stream queries stream data with
            // StreamInfoTask, an asset is read by AssetTrackInfoTask from an opened file
            // descriptor, and a remote file goes to StreamTrackInfoTask. A null item just closes
            // the progress dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the callbacks below keep this item even after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    // This is for a stream
                    if (item.type.isLiveStream()) {

                        // Confirm whether we check for stream metadata
                        if (isDifferentFromLastBadHtml(item.uri)) {

                            this.trackInfoItem = item;
                            Downloader.DownloadListener streamCallback = new Audio269587TrackDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // and onDestroy can cancel it.
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // A stream URI equal to lastBadHtml, or a null URI, skips the query
                            // and shows the dialog from the item's own data.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // A null trackInfo (unreadable tags) leaves every tag empty.
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                // The fields are cleared at once, so the lookup counts as finished
                                // even before the posted dialog switch runs.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty tag title falls back to the playlist title;
                                            // an empty shoutcast text hides that section, and the
                                            // description comes from the item.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // This is for an asset.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String folder = playlist.folder;
                                String filename = item.uri;
                                // The asset path joins the playlist folder and the item URI:
                                // folder sounds and file a.mp3 give sounds/a.mp3, while a null or
                                // empty folder leaves just a.mp3.
                                String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                                // openFd throws for a missing asset and for one stored compressed
                                // in the package, which lands in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // On failure the dialog still opens, from the item's own title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        // This is for a remote file.
                        else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item nothing is looked up; closing the dialog is posted rather than
                    // done inside this preparation callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.RepeatMode repeatMode;
        MenuItem item;
        SubMenu subMenu;

        // Get proper repeat mode submenu item and select it
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = REQUEST_PERMISSION_NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269587_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Save the dialog status, track info dialog and track item if we were retrieving track info
        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if the info dialog is showing
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live scroll is read only while the dialog is visible; otherwise no
                    // scroll value is written and onCreate falls back to 0.
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Get the last selected player type
        playbackType = PodcastPreferences.getPlayerType(this);

        // If not bound, bind to the soundboard service
        if ((!serviceBound) && (!serviceBinding)) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; onStop clears both flags.
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            // The playlist actions carry this class's name, so only its own manager's broadcasts
            // arrive here.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
        if ((playlistExpandable) && (!Audio269587_PlaylistManager.isSavingOrExpanding(this))) {
            // Skipped while the manager is already saving or expanding, as that work ends in a
            // save of its own.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding only when bound; the next onStart binds again and onServiceConnected
            // matches the playlists anew.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister audio receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again lazily, by showTrackTitle and by the position broadcast.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshProgressActive as well, so a spinner is not restarted from a stale flag.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
        // A vibrant value of -1 is ignored and the previous toolbar colour is kept.
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
        }
    }

    @Override
    protected void onUserLeaveHint() {

        // Stop playing when the user leaves
        if (audioService != null) {
            if ((!retainingInstance) && (audioService.isPlaying())) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings access, so writing is always
        // allowed there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)(this.getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a
        // voice radio, makes this false and hides the ringtone option.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state, not read-only or
        // removed.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isDifferentFromLastBadHtml(String url) {
        // A null URL returns false, so a stream without a URI is treated like the last bad one and
        // gets no query.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    private boolean isPlayingPlaylist() {
        // True only when a service exists and holds the same playlist as this activity; transport
        // buttons and service broadcasts depend on it.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the cache service for the local path, so without it every cached file counts as
        // missing.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getLocalPath(fileName)).exists());
    }

    private void stopRefreshProgress() {
        // Collapsing the action view ends the spinner; the flag is cleared even if no menu item
        // exists.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshProgressActive = false;
    }

    private void startRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // The flag stays true only when the item is missing, so onCreateOptionsMenu starts the
        // spinner later; for example expandPlaylist from onCreate runs before the menu exists.
        refreshProgressActive = (refreshItem == null);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.action.SAVE", null, this, Audio269587_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269587_playlist.json");
        // The playlist must be placed in the manager's static slot before the service starts, as
        // the save request carries only the file name.
        Audio269587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be
        // used, which makes the receiver expand instead.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.action.LOAD", null, this, Audio269587_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269587_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269587_PlaylistManager.class);
        // Provide latest repeat mode and shuffle mode so we don't clobber a mode
        // the user changed before the playlist expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269587/playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // A placeholder playlist with the current modes goes into the manager's slot, and the
        // expansion fills it from the resource arrays named below.
        Audio269587_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269587_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269587_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269587_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269587_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269587_playlist.json");

        // Request save after expansion
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING, or until
        // onStop.
        startRefreshProgress();
    }

    private void saveListPosition() {

        int pos;

        if (layoutManager != null) {
            // Save the list position index
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {

        int listIndex;
        SharedPreferences prefs;

        // Restore the previous scroll position for this tab
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // The key is written by setRepeatMode; with no saved key the name of OFF is used, and
        // valueOf throws for a stored string that names no RepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Apply repeat mode to player service if service exists
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Apply the repeat mode to the playlist if exists
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode name
        prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast with status of change
        if ((text != null) && (text.length() > 0)) {
            if ((text != null) && (text.length() > 0)) {
                // The toast is created once with empty text, then only its text is replaced and
                // shown again.
                if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    private void playTrack(int trackIndex) {

        Intent intent;
        AudioItem track;
        PlaylistAdapter adapter;

        // Set the current playlist index
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // Get track from adapter
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        track = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((track != null) && (audioService != null)) {

            // Tell Audio service to use this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Send intent to player to start playing the selected item
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next showTrackTitle looks the title view up again.
            trackTitleView = null;

            // If service was not bound, bind to it now
            if (serviceBound == false) {
                serviceBinding = true;
                // Binding reuses the play intent; serviceBinding keeps onStart from binding a
                // second time.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void syncWithServicePlaylist(Playlist newPlaylist) {

        Playlist servicePlaylist;
        AudioItem currentItem;
        int index;

        if ((audioService != null) && (newPlaylist != null)) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    index = servicePlaylist.getCurrentIndex();
                    // The service index is used only if its item there is still the item being
                    // played; for example index 2 with another item now at 2 makes it search the
                    // new playlist by item, then by URI, and a miss gives -1, which leaves the new
                    // playlist's index as it was.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service had a playlist, including
                // the identical case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so a fresh service gets the playlist
            // here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void requestWriteSettingsForTrack(int requestType, int pos) {
        // The request is remembered before the dialog opens, because the answer arrives later in
        // onActivityResult.
        pendingPermissionType = requestType;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which){

                    Intent intent;

                    switch (which) {
                        // OK button
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry in the write-settings
                            // screen, and the result comes back with REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        // Cancel button
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = REQUEST_PERMISSION_NONE;
                            pendingTrackIndex = -1;
                            break;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override public void onCancel (DialogInterface dialog){

                    pendingPermissionType = REQUEST_PERMISSION_NONE;
                    pendingTrackIndex = -1;

                }

            });
    }

    private void requestSetTrackAs(int requestType, int pos) {

        pendingPermissionType = requestType;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which){

                            switch (which) {
                                // OK button
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is the request code, so
                                    // onRequestPermissionsResult knows which sound to set.
                                    ActivityCompat.requestPermissions(Audio269587.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                // Cancel button
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = REQUEST_PERMISSION_NONE;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel (DialogInterface dialog){

                            pendingPermissionType = REQUEST_PERMISSION_NONE;
                            pendingTrackIndex = -1;

                        }

                    });
            }

            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {

            // Permission has already been granted
            switch (pendingPermissionType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setTrackAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending permission request
            pendingPermissionType = REQUEST_PERMISSION_NONE;
            pendingTrackIndex = -1;
        }
    }

    private void setTrackAsRingtoneOrAlarm(int pos, int type) {

        // Get the item at the specified position and start a service to set it as the ringtone
        boolean sdcardMounted = isExternalStorageMounted();
        if (sdcardMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // The service gets the item, the playlist folder and the sound type; its
                        // result comes back as the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    // Show status message
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three ringtone types used by this class are allowed; any other type throws.
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);

        // Report that track was played
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269587");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {

        AudioItem item;

        // If item is not empty, include it in the context menu header
        if ((playlist != null) && (playlist.isValidIndex(pos))) {
            item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String getNowPlayingText(AudioItem metadata) {

        String shareText = "";
        if (metadata != null) {
            // Use metadata to create text
            String title = metadata.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = metadata.artist;
                String album = metadata.album;
                String year = metadata.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                shareText = title;
                if (metadata.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText = shareText + metadata.uri;
                }
            }
            // No metadata title to use, just use URL
            else {
                String url = metadata.uri;
                if ((url != null) && (url.length() > 0)) {
                    shareText = metadata.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void updatePlaylistView() {

        boolean playing;

        if (recyclerView == null) return;

        // Create the adapter and set the list view to use it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269587);
            recyclerView.setAdapter(newAdapter);
        }
        else {
            // Swap out the playlist in the existing adapter
            PlaylistAdapter sameAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (sameAdapter != null) sameAdapter.setPlaylist(playlist);
        }

        // Set the list view position to its previous location
        restoreListPosition();

        if (playlist != null) {
            // Play the track when playlist finishes loading if flag is set
            if ((audioService != null) && (autoPlayTrack >= 0)) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is active, or paused on a different
                // playlist; in every case the pending request is dropped afterwards so it runs at
                // most once.
                if ((audioService.isActive()) || ((audioService.isPaused()) && (!playing))) {
                    playTrack(autoPlayTrack);
                }
                // Clear pending actions after playlist finished loading
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ((autoPlayPending) && (audioService != null)) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isActive()) || ((audioService.isPaused()) && (!playing))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static String getEventName() {
        // Returns soundboard_event, the lower-cased type name plus a suffix.
        return "Soundboard".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code it receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showTrackTitle(String text) {
        // The text is stored first, so it is kept for saving even when the view cannot be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if ((result != null) && (result != DownloadResult.empty())) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;
                        trackInfoShoutcast =
                            getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** Brings the cache state of the playlist items in line with the cached files and the player */
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads in the background and
         * refreshes afterwards.
         */
        Audio269587 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or whose storage is
                                    // unavailable, is marked not downloaded.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.markDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when automatic download is
                                // enabled and the item can be cached and is not a live stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent))) {
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's own item gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused the item is
                            // left unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded flags are checked against the
                    // files; player states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task ran to its end and changed something.
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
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
    void clearPendingState() {
        // onSaveInstanceState writes GettingTrackInfo only while trackInfoItem is non-null, so
        // clearing it keeps a restored activity from treating the lookup as still running.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoView() {
        // The next showDialog calls onCreateDialog again, which inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog posts a scroll to this value, so 0 shows the description from its start.
        trackInfoScrollY = 0;
    }
}
