/*
 * Shows a soundboard list of audio tracks and drives their playback through a bound AudioService,
 * with AudioCacheService handling downloads and Audio269557_PlaylistManager loading, expanding and
 * saving the list as Audio269557_playlist.json. onStart binds the player service and registers
 * three local broadcast receivers, and onStop undoes both. Between those calls, the receivers feed
 * player state, seek position and playlist-manager results back into the list, the seek bar and
 * the toolbar spinner. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the manager and then handed to the service by
 * syncServicePlaylist, which keeps the service's current track. Long-press menus set a track as a
 * ringtone, notification or alarm sound after write-settings and storage permission steps, and a
 * track-info dialog shows metadata that background tasks fetch.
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
import android.content.res.AssetManager;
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and is also the adapter's
 * item-click and context-menu listener. PlaylistAdapter calls onItemClick and
 * onCreateItemContextMenu with a row position, and that position is used as the playlist index in
 * every later step.
 */
public class Audio269557 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
        /**
         * Repeat mode is taken from here only when there is no saved preference, no playlist and
         * no bound service, as getRepeatMode falls through its chain.
         */
        private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE    = Playlist.RepeatMode.OFF;
        /**
         * getShuffleMode starts from this value, and expandPlaylist and the direct build in
         * onCreate copy the result into the new playlist.
         */
        private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE  = Playlist.ShuffleMode.SEQUENTIAL;

        /**
         * Created with the activity, so it posts to the main thread. Task callbacks reach
         * showTrackInfo and the dialog error path through it, so their dialog work runs on the UI
         * thread.
         */
        private final Handler handler = new Handler();
        private static boolean sFirstRun = true;
        /**
         * Shared by every instance of the activity; isParentReachable asks it whether the parent
         * screen can be reached.
         */
        private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

        /**
         * Preference key for the first fully visible row, written by saveListPosition and read by
         * restoreListPosition in this activity's own preferences.
         */
        private static final String LISTINDEX = "listIndex";
        /**
         * Key in the shared "SoundBoardActivity" preference file, where setRepeatMode writes the
         * mode name and loadRepeatMode reads it back.
         */
        private static final String REPEAT_MODE = "REPEAT_MODE";

        /**
         * The bundle keys below are written by onSaveInstanceState and read back in onCreate, so a
         * dialog, a pending lookup and the toolbar state survive recreation.
         */
        private static final String PENDING_TRACK_ITEM = "GettingTrackInfo";
        private static final String LAST_ERROR_HTML = "LastBad7Html";
        private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String TRACK_INFO_YEAR = "TrackInfoYear";
        private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String STATUS_TEXT = "StatusText";

        /**
         * Ids passed to showDialog. The getting-info dialog is an indeterminate spinner shown
         * while a lookup runs, and DIALOG_TRACK_INFO shows the result.
         */
        private static final int DIALOG_TRACK_INFO = 2;
        private static final int DIALOG_GETTING_TRACK_INFO = 3;

        /**
         * Each code is the requestPermissions code and also the sound type that
         * handleStoragePermission and onRequestPermissionsResult map to a RingtoneManager type.
         */
        private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
        private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
        private static final int PERMISSION_REQUEST_SET_ALARM = 3;
        /**
         * Request code for the system write-settings screen. onActivityResult matches it to resume
         * the pending sound request.
         */
        private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

        /**
         * Holds the last text given to setSoundTitle. It is saved in onSaveInstanceState and
         * reapplied in onCreate, so an error message shown by the service receiver survives
         * recreation.
         */
        private String statusText;

        // data
        private Playlist playlist;

        // Views
        protected LinearLayoutManager layoutManager;
        /**
         * Found in onCreate and used unchecked by the click, receiver and context-menu paths,
         * which therefore rely on onCreate having run first.
         */
        protected RecyclerView recyclerView;
        /**
         * These views are looked up on first use. onStop clears seekBar and trackTitleView, and
         * playTrack clears trackTitleView, so the next use finds them again in the current layout.
         */
        private SeekBar seekBar;
        private TextView trackTitleView;
        private TextView currentTimeView;
        /**
         * Stays at its default until onToolbarSwatchReady supplies a swatch other than -1.
         */
        private int toolbarSwatch;
        /**
         * Null until onCreateOptionsMenu runs with needRefreshAction set. While it is null,
         * showRefreshMenuItem records progressWhenReady instead, and the menu callback honours
         * that later.
         */
        private MenuItem refreshMenuItem;

        // broadcast receivers
        private AudioServiceReceiver audioReceiver;
        /**
         * Each receiver is non-null only between registration in onStart and unregistration in
         * onStop, so the null checks there stop a second registration.
         */
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private LocalBroadcastManager localBroadcastManager;

        // bound services
        private boolean serviceBound;
        /**
         * Set before bindService so that a second onStart, arriving before onServiceConnected,
         * does not bind again. onStop clears it together with serviceBound.
         */
        private boolean serviceBindRequested;
        /**
         * Null until onServiceConnected and again after onDestroy, so every use is guarded. The
         * receivers and the cache task read it while the activity is running.
         */
        private AudioService audioService;
        private AudioCacheService audioCacheService;
        private boolean cacheBound;
        /**
         * Dropped when the cache service disconnects.
         */
        private PlaylistHolder cacheStatus;
        /**
         * Cancelled and dropped in onStop, so a running reconciliation does not outlive the
         * visible activity.
         */
        private CacheSyncTask metadataTask;

        // display options
        private boolean showRingtoneOption = true;
        private boolean showNotificationOption = true;
        private boolean showAlarmOption = true;
        private boolean showShareOption = false;
        private boolean showShareAction = false;

        // formatting
        private boolean blinkVisible;
        /**
         * Toggles currentTimeView between visible and invisible each time it fires, driven by
         * blinkVisible.
         */
        private BlinkTimer blinker;

        // track info
        private View trackInfoView;
        String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription;
        int trackInfoScrollY;
        boolean showingTrackInfo;
        /**
         * The item whose info lookup is running, or is about to run when DIALOG_GETTING_TRACK_INFO
         * is prepared. It is saved to the bundle so the lookup restarts after recreation.
         */
        AudioItem pendingTrackItem;
        TrackInfoTask trackInfoTask;
        /**
         * Declared volatile because lookup results can arrive on other threads. isNewErrorHtml
         * compares a stream URI against it.
         */
        volatile String lastErrorHtml;

        /**
         * When true, the first track starts once both the playlist and the service are present,
         * either in refreshPlaylistView or in onServiceConnected. onCreate resets it to false.
         */
        private boolean pendingRefresh;
        private boolean needRefreshAction;              // true if we need the toolbar refresh action
        private boolean progressWhenReady;              // true if we need to show the progress spinner when the menu is ready
        private boolean playlistExpandable;             // true if we should be using the playlist manager
        private boolean retainingInstance;              // true if the activity is retaining an instance

        /**
         * -1 means not yet read; onCreate fills it from ThemeHelper, and the share text uses the
         * theme name as a fallback.
         */
        int themeIndex = -1;
        /**
         * -1 in both fields means no sound request is waiting. They carry the request across the
         * permission dialogs and the write-settings screen.
         */
        private int pendingRequestCode = -1;
        private int pendingItemPosition = -1;

        /**
         * Display rotation at creation. onPause compares it with the current rotation to tell a
         * plain pause from a rotation.
         */
        private int initialRotation = -1;

        /**
         * Refreshed from PodcastPreferences on every onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * A single toast reused by setRepeatMode, so quick presses replace the message instead of
         * queueing new toasts.
         */
        private Toast toast = null;

        private int savedFlagsA = -536870913;
        private int savedFlagsB = -536870913;

        // other properties
        private int autoPlayTrack = -1;


    /**
     * Handles the transport and mode buttons. Play, pause and stop need a bound service and are
     * sent to it as start-service intents. Previous and next go to the service only when it is
     * playing this playlist; otherwise they just move this list's cursor. Repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick(View v) {
            if (v != null) {
                    Intent intent = null;
                    int track = 0;

                    switch (v.getId()) {
                            // Gives the service this playlist before asking it to play, and passes
                            // the playlist's current index, or 0 when there is no playlist, as the
                            // track to start.
                            case R.id.play:
                                    if (this.audioService != null) {
                                            this.audioService.setPlaylist(this.playlist);
                                            audioService.playerType = 1;
                                            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                                            track = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", track);
                                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                            startService(intent);
                                            String event = getSoundboardEventName();
                                            String category = getActivityTitleForAnalytics();
                                            Analytics.logEvent("Soundboard", "Play", "Audio269557");
                                    }
                                    break;

                            case R.id.pause:
                                    if (this.audioService != null) {
                                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                            startService(intent);
                                    }
                                    break;

                            case R.id.stop:
                                    if (this.audioService != null) {
                                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                            startService(intent);
                                    }
                                    break;

                            // When the service plays another list, only the local cursor moves and
                            // the rows are redrawn, so the highlighted row changes without
                            // affecting playback.
                            case R.id.prev:
                                    if (this.isPlayingCurrentPlaylist()) {
                                            intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                                            startService(intent);
                                    } else if (this.playlist != null) {
                                            this.playlist.previous();
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                            }
                                    } else {
                                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                    break;

                            case R.id.next:
                                    if (this.isPlayingCurrentPlaylist()) {
                                            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                            startService(intent);
                                    } else if (this.playlist != null) {
                                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                            }
                                    } else {
                                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                    break;

                            case R.id.indicator_shuffle:
                                    ShuffleMode current = getShuffleMode();
                                    ShuffleMode mode;
                                    String message;
                                    if (current == ShuffleMode.SEQUENTIAL) {
                                            mode = ShuffleMode.SHUFFLE;
                                            message = getString(R.string.audio_shuffle_is_on);
                                    } else {
                                            mode = ShuffleMode.SEQUENTIAL;
                                            message = getString(R.string.audio_shuffle_is_off);
                                    }
                                    break;

                            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
                            // example, pressing it twice from OFF leaves ALL_TRACKS, saved and
                            // shown with the repeating_all_songs toast.
                            case R.id.indicator_repeat:
                                    RepeatMode repeat = getRepeatMode();
                                    switch (repeat) {
                                            case OFF:
                                                    repeat = RepeatMode.ONE_TRACK;
                                                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                                                    break;

                                            case ONE_TRACK:
                                                    repeat = RepeatMode.ALL_TRACKS;
                                                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                                                    break;

                                            case ALL_TRACKS:
                                                    repeat = Playlist.RepeatMode.OFF;
                                                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                                                    break;
                                    }
                                    break;
                    }
            }
    }
    //region Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
            /**
             * Ignores every broadcast unless the service's playlist is this playlist, so a service
             * playing another soundboard does not move this screen's seek bar or rows.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (!isPlayingCurrentPlaylist()) {
                            return;
                    }

                    // A state change only redraws the rows; the adapter reads the current state
                    // itself when it binds them.
                    if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                            String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                            int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                            }
                    } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                            // seekBar is cleared in onStop, so it is found again here. The maximum
                            // is reset from the service's duration on each update, so a new
                            // track's length applies without a separate track-changed step.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                                    if (audioService != null) {
                                        seekBar.setMax(audioService.getDuration());
                                    }
                                    seekBar.setProgress(seekPosition);
                                    if (currentTimeView == null) {
                                            currentTimeView = (TextView) findViewById(R.id.time_current);
                                    }
                                    if (currentTimeView != null) {
                                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                                    }
                            }
                    } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {

                    } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                            // An error message replaces the track title and, through
                            // setSoundTitle, is kept in statusText so it survives recreation.
                            String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                            if (error != null) {
                                    setSoundTitle(error);
                            }
                    }
            }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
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
     * Takes results from the playlist manager. A loaded or expanded list replaces the current one,
     * keeps the current repeat and shuffle modes, and is handed to the service. A list that could
     * not be loaded starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                            // Checked before playlist is replaced, because afterwards it would
                            // compare the service against the new list. It is true when the
                            // service has no list or has the same list as before.
                            boolean wasSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                            // The modes are read before the swap so that a reload does not reset
                            // what the user chose on the old list object.
                            RepeatMode repeatMode = getRepeatMode();
                            ShuffleMode shuffleMode = getShuffleMode();
                            Playlist loadedPlaylist = Audio269557_PlaylistManager.getPlaylist();
                            if (loadedPlaylist != null) {
                                    playlist = loadedPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;
                                    // syncServicePlaylist finds the track the service is playing
                                    // in the new list before the view is refreshed, so the
                                    // highlighted row stays correct.
                                    syncServicePlaylist(playlist);
                                    refreshPlaylistView();
                                    // A freshly loaded list is written back, so the file's
                                    // timestamp reflects this load.
                                    savePlaylistFile();
                                    if (wasSamePlaylist) {
                                            audioService.setPlaylist(playlist);
                                            audioService.playerType = 1;
                                    }
                            }
                    } else if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                            // With no saved list to load, the tracks are rebuilt from the resource
                            // arrays, and the result arrives later as PLAYLIST_EXPANDED.
                            expandPlaylist();
                    } else if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                            // This follows the same replacement steps as a load but does not save,
                            // because expandPlaylist already asks the manager to save after
                            // expanding. It then stops the toolbar spinner.
                            boolean wasSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                            RepeatMode repeatMode = getRepeatMode();
                            ShuffleMode shuffleMode = getShuffleMode();
                            Playlist loadedPlaylist = Audio269557_PlaylistManager.getPlaylist();
                            if (loadedPlaylist != null) {
                                    playlist = loadedPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;
                                    syncServicePlaylist(playlist);
                                    refreshPlaylistView();
                                    if (wasSamePlaylist) {
                                            audioService.setPlaylist(playlist);
                                            audioService.playerType = 1;
                                    }
                            }
                            hideRefreshMenuItem();
                    } else if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                    } else if ("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                    // valueOf throws IllegalArgumentException for a name that is
                                    // not a PlaylistStatus constant. Only ERROR_EXPANDING has an
                                    // effect here, which is to stop the spinner.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                            case ERROR_EXPANDING:
                                                    hideRefreshMenuItem();
                                                    break;

                                            default:
                                                    break;
                                    }
                            }
                    }
            }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state in the background, then redraws the list if any record changed. activity must be
     * assigned before execute, because every step reads the activity's playlist and services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it at once.
         */
        Audio269557 activity;

        /**
         * Returns Boolean.TRUE when at least one cache record was changed. It does nothing, and
         * returns false, unless both the playlist and the cache service are present. A bound
         * player service selects the fuller pass, which also syncs the playing, streaming, paused
         * and stopped states.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = this.activity.playlist;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // currentItem is the service's item only when the service is on this playlist;
                    // otherwise the empty item makes sameItem false for every row.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;

                    // isCancelled is checked on each pass, so cancelling in onStop stops the loop
                    // within one item.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            AudioCacheService cacheService;
                            CacheItem.CacheState newState;
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // An entry marked downloaded is cleared when caching is off or its
                                // file name is missing, empty or absent on disk. For example, a
                                // deleted file turns downloaded to false and sets changed.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.markDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // The reverse case is a record in the DOWNLOADED state but not
                                    // flagged. It is confirmed when the file exists and caching is
                                    // on, and reset to NONE otherwise; either way the record
                                    // changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                            this.activity.audioCacheService.markDownloaded(url, true);
                                        } else {
                                            this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that the service
                                    // is no longer playing is turned into STOPPED.
                                    if (!samePlaylist || !sameItem) {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the row the service is on, the cache state mirrors the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // player leaves the row untouched by skipping to the next item.
                            if (samePlaylist && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setCacheStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the file checks run. Every record that reaches
                    // the end of the loop body was corrected, and the continue statements skip
                    // records that already match the disk.
                    int size = this.activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.markDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Boxed because the task is declared with raw types; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws the rows on the main thread only when the task was not cancelled and something
         * changed, and only if the recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //endregion
    //region Service connections
    // Handles binding to our AudioService
    private ServiceConnection soundboardConnection = new ServiceConnection()
    {
            // Takes the service from the binder and reconciles playlists. An empty service gets
            // this list. A service already holding the same list is adopted, so its cursor and
            // state are shared. A service on another list is left alone. A pending auto-play track
            // is then started, taking precedence over a pending refresh, which starts track 0.
            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder)
            {
                    // serviceReference.get() can yield null, so the checks below guard against a
                    // service that is no longer reachable.
                    audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
                    serviceBound = true;

                    if (playlist != null) {
                            if (audioService != null) {
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                            audioService.setPlaylist(playlist);
                                            audioService.playerType = 1;
                                            audioService.setAutoPlay(false);
                                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                                            // Replaces the local list with the service's instance,
                                            // and re-points the adapter at it, so index changes
                                            // made by the service show up without copying.
                                            playlist = servicePlaylist;
                                            audioService.playerType = 1;
                                            audioService.setAutoPlay(false);
                                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                            if (adapter != null) {
                                                    adapter.setPlaylist(servicePlaylist);
                                            }
                                    }

                                    // autoPlayTrack and pendingRefresh are both cleared here, so
                                    // refreshPlaylistView does not start the same track a second
                                    // time.
                                    if (autoPlayTrack >= 0) {
                                            playTrack(autoPlayTrack);
                                            autoPlayTrack = -1;
                                            pendingRefresh = false;
                                    } else if (pendingRefresh) {
                                            playTrack(0);
                                            pendingRefresh = false;
                                    }
                            }
                    }
            }

            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
            }
    };

    // Handles binding to our AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
            // Binds the cache service, then points it at the shared cache file and passes it the
            // per-activity file name through mergeAndDelete.
            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder)
            {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
                    cacheBound = true;

                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Audio269557_cache.dat");
            }

            // cacheStatus is dropped along with the binding.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    cacheStatus = null;
            }
    };
    //endregion
    //region Class overrides
    // constructors
    public Audio269557()
    {
            // Sets the binding and receiver state to unbound and unregistered before onCreate
            // runs. It also creates the blink timer, whose callback only touches currentTimeView
            // when that view has been found.
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.cacheBound = false;
            this.audioReceiver = null;
            this.setRingtoneReceiver = null;
            this.playlistReceiver = null;
            this.pendingRefresh = false;
            this.progressWhenReady = false;
            this.needRefreshAction = false;
            this.playlistExpandable = false;
            this.showingTrackInfo = false;
            this.blinkVisible = false;
            // Each tick shows the time when blinkVisible is true, hides it when false, then flips
            // the flag. Starting from false, the first tick hides the time and the second shows
            // it.
            this.blinker = new BlinkTimer(new Runnable() {
                    @Override
                    public void run() {
                            if (currentTimeView != null) {
                                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                    blinkVisible = !blinkVisible;
                            }
                    }
            });
    }

    /**
     * Copies the service's position into the seek bar and the time label, then schedules itself
     * again one second later on the seek bar's queue while the service is still playing. It stops
     * rescheduling once playback stops or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                    if (audioService != null) {
                            if (seekBar != null) {
                                    int position = audioService.getCurrentPosition();
                                    // -1 means the service has no position. The bar is still set
                                    // to -1, but the label shows 0:00 instead of a formatted time.
                                    if (position != -1) {
                                            seekBar.setProgress(position);
                                            if (currentTimeView == null) {
                                                    currentTimeView = (TextView) findViewById(R.id.time_current);
                                            }
                                            if (currentTimeView != null) {
                                                    currentTimeView.setText(TimeFormatter.format(position));
                                            }
                                    } else {
                                            seekBar.setProgress(position);
                                            if (currentTimeView == null) {
                                                    currentTimeView = (TextView) findViewById(R.id.time_current);
                                            }
                                            if (currentTimeView != null) {
                                                    currentTimeView.setText("0:00");
                                            }
                                    }
                                    if (audioService.isPlaying()) {
                                            seekBar.postDelayed(progressUpdater, 1000);
                                    }
                            }
                    }
            }
    };

    /**
     * Sets up the list, restores dialog and toolbar state, reads the auto-play request, and then
     * chooses how the playlist is obtained. If the manager is idle, an expandable list is
     * requested as a load from file, and any other list is built now from the resource arrays. If
     * the manager is busy, its result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);

            // Kept for onStart and onStop, which register and unregister the receivers through it.
            this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audio269557_activity_title);
            boolean pendingTrack = false;

            // Needs the layout from setContentView, which the parent onCreate is expected to have
            // applied, because findViewById returns null otherwise.
            this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

            this.recyclerView.setHasFixedSize(true);
            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(this.layoutManager);

            // themeIndex starts at -1, so the theme colour is read once per instance.
            if (themeIndex == -1) {
                    themeIndex = ThemeHelper.getThemeColor(this);
            }

            // get our saved data
            if (savedInstanceState != null) {
                    showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
                    lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);
                    pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_ITEM);
                    // A saved pending item means a lookup was running, and the playlist load below
                    // is then asked for a zero maximum age.
                    pendingTrack = (pendingTrackItem != null);
                    trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
                    trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
                    trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
                    trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
                    trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
                    trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
                    trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
                    // Reapplies the title text that setSoundTitle last showed, such as a service
                    // error.
                    statusText = savedInstanceState.getString(STATUS_TEXT);
                    if (statusText != null) {
                            setSoundTitle(statusText);
                    }
                    // The toolbar flags are restored before the menu is built, so
                    // onCreateOptionsMenu can keep the refresh item and restart its spinner.
                    progressWhenReady  = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
                    needRefreshAction  = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
                    playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

            Intent intent = getIntent();
            if (intent != null) {
                    // -1 when the extra is absent, so nothing auto-plays.
                    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                    boolean notification = intent.getBooleanExtra("fromNotification", false);
            }

            // Cleared on every creation, so only a later explicit request starts track 0.
            pendingRefresh = false;
            if (!Audio269557_PlaylistManager.isLoadingOrExpanding(this)) {
                    // Expandable lists go through the manager. The maximum age is 86400000 ms, 24
                    // hours, unless a track-info dialog or lookup is being restored, in which case
                    // zero is passed.
                    playlistExpandable = (Playlist.isExpandable(this, R.array.Audio269557_track_types, R.array.Audio269557_track_files));
                    if (playlistExpandable) {
                            needRefreshAction = true;
                            loadPlaylist(((!this.showingTrackInfo) && !pendingTrack) ? 86400000L : 0L);
                    } else {
                            // A list that cannot be expanded is built synchronously from the four
                            // resource arrays with this fixed id, and shown straight away.
                            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                            builder.id = "Audio269557/playlist_5";
                            Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio269557_track_files, R.array.Audio269557_track_titles,
                                            R.array.Audio269557_track_descriptions, R.array.Audio269557_track_types);
                            trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                            trackBuilder.shuffleMode = getShuffleMode();
                            trackBuilder.repeatMode = getRepeatMode();
                            trackBuilder.className = getClass().getName();
                            playlist = trackBuilder.build();
                            refreshPlaylistView();
                    }
            } else {
                    // On a fresh start during a manager run, the expandable flag is computed here;
                    // after recreation it was restored from the bundle. The spinner is shown only
                    // while the manager is expanding.
                    if (savedInstanceState == null) {
                            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio269557_track_types, R.array.Audio269557_track_files));
                            needRefreshAction = playlistExpandable;
                    }
                    if (Audio269557_PlaylistManager.isExpanding(this)) {
                            showRefreshMenuItem();
                    }
            }

            // allow volume hard keys to control music
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // load content ads
            LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            // Loads a banner into the content ad layout; onDelayedAdLoad repeats this.
            AdManager.loadBanner(this, contentAdLayout);

            // Records the rotation at creation for onPause to compare against.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                    initialRotation = display.getRotation();
            }
    }

    /**
     * Builds the two track-info dialogs and leaves all other ids to the parent. The getting-info
     * dialog cancels its lookup when dismissed. The result dialog clears showingTrackInfo on OK or
     * cancel, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
            Dialog dialog;
            dialog = null;

            switch (id) {
                    case DIALOG_GETTING_TRACK_INFO:
                            ProgressDialog progress = new ProgressDialog(this);
                            dialog = progress;
                            progress.setMessage(getString(R.string.getting_track_info));
                            progress.setIndeterminate(true);
                            // Cancelling stops the task, clears the pending item and removes the
                            // dialog, so it is rebuilt cleanly next time.
                            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

                    case DIALOG_TRACK_INFO:
                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                            // Kept in a field so onPrepareDialog can fill it and
                            // onSaveInstanceState can read its scroll position.
                            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                            // build the basic dialog
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                            dialog = builder
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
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

                    // Other ids fall through to the parent's dialogs.
                    default:
                            dialog = super.onCreateDialog(id);
                            break;
            }

            return dialog;
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields when showingTrackInfo is set.
     * For the getting-info dialog, starts the lookup for pendingTrackItem: a stream-info task for
     * live streams, an asset task for bundled files, and a stream track task otherwise. A missing
     * item posts an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
            super.onPrepareDialog(id, dialog);

            switch (id) {
                    case DIALOG_TRACK_INFO:
                            // Each of artist, album, year, shoutcast and description is shown with
                            // its heading and divider only when its text is non-empty. Otherwise
                            // all three views are set to GONE, so the gaps collapse.
                            if ((showingTrackInfo) && (trackInfoView != null)) {
                                    TextView textView;
                                    View heading;
                                    View line;

                                    // title
                                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                                    if (textView != null) {
                                            // A null or empty title is replaced by the
                                            // track_has_no_title string rather than hidden.
                                            String title = trackInfoTitle;
                                            if (title == null || title.length() <= 0) {
                                                    title = getString(R.string.track_has_no_title);
                                            }
                                            textView.setText(title);
                                    }

                                    // artist
                                    heading = trackInfoView.findViewById(R.id.artist_heading);
                                    line = trackInfoView.findViewById(R.id.artist_line);
                                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                            if (heading != null) {
                                                    heading.setVisibility(View.VISIBLE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.VISIBLE);
                                            }
                                            if (textView != null) {
                                                    textView.setText(trackInfoArtist);
                                                    textView.setVisibility(View.VISIBLE);
                                            }
                                    } else {
                                            if (heading != null) {
                                                    heading.setVisibility(View.GONE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.GONE);
                                            }
                                            if (textView != null) {
                                                    textView.setVisibility(View.GONE);
                                            }
                                    }

                                    // album
                                    heading = trackInfoView.findViewById(R.id.album_heading);
                                    line = trackInfoView.findViewById(R.id.album_line);
                                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                            if (heading != null) {
                                                    heading.setVisibility(View.VISIBLE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.VISIBLE);
                                            }
                                            if (textView != null) {
                                                    textView.setText(trackInfoAlbum);
                                                    textView.setVisibility(View.VISIBLE);
                                            }
                                    } else {
                                            if (heading != null) {
                                                    heading.setVisibility(View.GONE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.GONE);
                                            }
                                            if (textView != null) {
                                                    textView.setVisibility(View.GONE);
                                            }
                                    }

                                    // year
                                    heading = trackInfoView.findViewById(R.id.year_heading);
                                    line = trackInfoView.findViewById(R.id.year_line);
                                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                            if (heading != null) {
                                                    heading.setVisibility(View.VISIBLE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.VISIBLE);
                                            }
                                            if (textView != null) {
                                                    textView.setText(trackInfoYear);
                                                    textView.setVisibility(View.VISIBLE);
                                            }
                                    } else {
                                            if (heading != null) {
                                                    heading.setVisibility(View.GONE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.GONE);
                                            }
                                            if (textView != null) {
                                                    textView.setVisibility(View.GONE);
                                            }
                                    }

                                    // shoutcast
                                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                            if (heading != null) {
                                                    heading.setVisibility(View.VISIBLE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.VISIBLE);
                                            }
                                            if (textView != null) {
                                                    textView.setText(trackInfoShoutcast);
                                                    textView.setVisibility(View.VISIBLE);
                                            }
                                    } else {
                                            if (heading != null) {
                                                    heading.setVisibility(View.GONE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.GONE);
                                            }
                                            if (textView != null) {
                                                    textView.setVisibility(View.GONE);
                                            }
                                    }

                                    // description
                                    heading = trackInfoView.findViewById(R.id.description_heading);
                                    line = trackInfoView.findViewById(R.id.description_line);
                                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                                            if (heading != null) {
                                                    heading.setVisibility(View.VISIBLE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.VISIBLE);
                                            }
                                            if (textView != null) {
                                                    textView.setText(trackInfoDescription);
                                                    textView.setVisibility(View.VISIBLE);
                                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                                    if (scrollView != null) {
                                                            // The scroll is posted so that it runs after layout,
                                                            // when the scroll view has a height. Without the
                                                            // post, a restored offset would be clamped to zero.
                                                            scrollView.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                            scrollView.scrollTo(0, trackInfoScrollY);
                                                                    }
                                                            });
                                                    }
                                            }
                                    } else {
                                            if (heading != null) {
                                                    heading.setVisibility(View.GONE);
                                            }
                                            if (line != null) {
                                                    line.setVisibility(View.GONE);
                                            }
                                            if (textView != null) {
                                                    textView.setVisibility(View.GONE);
                                            }
                                    }
                            }
                            break;

                    case DIALOG_GETTING_TRACK_INFO:
                            // Preparing this dialog is what starts the lookup, so it also restarts
                            // one when the dialog is restored after recreation with a saved
                            // pendingTrackItem.
                            AudioItem item = pendingTrackItem;
                            if (item != null) {
                                    if (item.type.isLiveStream()) {
                                            // A live stream whose URI equals lastErrorHtml skips
                                            // the network task and opens the info dialog straight
                                            // away with an empty result.
                                            if (isNewErrorHtml(item.uri)) {
                                                    String html = item.uri;
                                                    pendingTrackItem = item;
                                                    ItemResultListener streamInfoListener = new ItemResultListener(this, item);
                                                    StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                                                    trackInfoTask = task;
                                                    task.execute(new String[] {html});
                                            } else {
                                                    showTrackInfo(item, DownloadResult.empty());
                                            }
                                    } else {
                                            pendingTrackItem = item;
                                            final ItemInfoCallback itemInfoCallback = new ItemInfoCallback(this, item);
                                            // Bundled files are opened through AssetManager. If
                                            // opening fails, the lookup is dropped and
                                            // ItemPlayRunnable is posted with the item instead.
                                            if (item.isAsset()) {
                                                    AssetTrackInfoTask task = new AssetTrackInfoTask(itemInfoCallback);
                                                    trackInfoTask = task;
                                                    try {
                                                            String filename = item.uri;
                                                            String folder = playlist.folder;
                                                            // The playlist folder, when non-empty, is prefixed
                                                            // to the asset name. For example, folder "sounds"
                                                            // and uri "a.mp3" give "sounds/a.mp3".
                                                            if (folder != null && !"".equals(folder)) {
                                                                  filename = folder + "/" + filename;
                                                            }
                                                            AssetManager assetManager = getAssets();
                                                            AssetFileDescriptor descriptor = assetManager.openFd(filename);
                                                            task.execute(new AssetFileDescriptor[] {descriptor});
                                                    } catch (IOException e) {
                                                            e.printStackTrace();
                                                            trackInfoTask = null;
                                                            pendingTrackItem = null;
                                                            if (handler != null) {
                                                                    handler.post(new ItemPlayRunnable(this, item));
                                                            }
                                                    }
                                            } else {
                                                    String streamUrl = item.uri;
                                                    StreamTrackInfoTask task = new StreamTrackInfoTask(itemInfoCallback);
                                                    trackInfoTask = task;
                                                    task.execute(new String[] {streamUrl});
                                            }
                                    }
                            } else {
                                    // With no pending item, the error runnable is posted rather
                                    // than run inline, as onPrepareDialog is inside the dialog
                                    // framework's call.
                                    if (handler != null) {
                                            handler.post(new TrackInfoErrorRunnable(this));
                                    }
                            }
                            break;
            }
    }

    /**
     * Inflates the list menu, then removes share when the share action is off and refresh when no
     * refresh action is needed. If a spinner was requested before the menu existed, it is started
     * now through showRefreshMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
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
            } else {
                    menu.removeItem(R.id.share);
            }

            if (needRefreshAction) {
                    refreshMenuItem = menu.findItem(R.id.refresh);
                    // This is where a deferred spinner request, recorded while refreshMenuItem was
                    // null, becomes visible.
                    if (progressWhenReady) {
                            showRefreshMenuItem();
                    }
            } else {
                    refreshMenuItem = null;
                    menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies menu choices that are handled here and passes any other item to the parent. Repeat
     * choices need a playlist, and without one the item goes on to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
            boolean processed = false;
            String text;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            switch (item.getItemId()) {
                    // The shuffle choices only set the local variable; processed stays false, so
                    // the item then goes to the parent.
                    case R.id.shuffle_mode_on:
                            shuffleMode = ShuffleMode.SHUFFLE;
                            break;

                    case R.id.shuffle_mode_off:
                            shuffleMode = ShuffleMode.SEQUENTIAL;
                            break;

                    case R.id.repeat_mode_all:
                            if (playlist != null) {
                                    repeatMode = RepeatMode.ALL_TRACKS;
                                    setRepeatMode(repeatMode, null);
                                    processed = true;
                            }
                            break;

                    case R.id.repeat_mode_single:
                            if (playlist != null) {
                                    repeatMode = RepeatMode.ONE_TRACK;
                                    setRepeatMode(repeatMode, null);
                                    processed = true;
                            }
                            break;

                    case R.id.repeat_mode_off:
                            if (playlist != null) {
                                    repeatMode = RepeatMode.OFF;
                                    setRepeatMode(repeatMode, null);
                                    processed = true;
                            }
                            break;

                    // Only ever shows the no_current_track message.
                    case R.id.goto_current_track:
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                            processed = true;
                            break;

                    case R.id.share:
                            // The share text comes from the service when it is active: its
                            // now-playing text, unless that equals no_track, followed by the URI
                            // of a remote item. Otherwise it comes from the playlist's current
                            // item. If it is still empty, the theme name is shared.
                            text = "";
                            if (audioService != null && audioService.isActive()) {
                                    String title = audioService.getNowPlayingText();
                                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                                            text = getString(R.string.listening_to, title);
                                    }
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null && audioItem.isRemote()) {
                                            if (text.length() > 0) {
                                                    text += " ";
                                            }
                                            text += audioItem.uri;
                                    }
                            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                            }
                            if (text.length() == 0) {
                            text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                            processed = true;
                            break;

                    // The scroll position is saved first, so the refreshed list reopens at the
                    // same row when refreshPlaylistView restores it.
                    case R.id.refresh:
                            saveListPosition();
                            expandPlaylist();

                            String event = getSoundboardEventName();
                            String category = getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Refresh", "Audio269557");

                            processed = true;
                            break;

                    // Stop is counted as handled even without a service, so it never reaches the
                    // parent.
                    case R.id.stop:
                            if (audioService != null) {
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                            }
                            processed = true;
                            break;
            }

            // if we didn't process it, let the default behavior attempt to process it
            if (!processed) {
                    processed = super.onOptionsItemSelected(item);
            }

            return processed;
    }

    /**
     * Checks the repeat submenu entry matching the current mode each time the menu opens. OFF and
     * any unlisted mode map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
            // check the menu item matching the current repeat mode
            MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
            if (repeatMode != null) {
                    SubMenu repeatModeMenu = repeatMode.getSubMenu();
                    if (repeatModeMenu != null) {
                            RepeatMode mode = getRepeatMode();
                            int resourceId = R.id.repeat_mode_off;
                            switch (mode) {
                                    case ONE_TRACK:
                                            resourceId = R.id.repeat_mode_single;
                                            break;

                                    case ALL_TRACKS:
                                            resourceId = R.id.repeat_mode_all;
                                            break;

                                    default:
                                            break;
                            }
                            MenuItem item = repeatModeMenu.findItem(resourceId);
                            if (item != null) {
                                    item.setChecked(true);
                            }
                    }
            }

            return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Long-press items carry the row position as their item id and the action as their group id;
     * -1 means no row. Each group checks the playlist and the row before acting, and every handled
     * group returns true. Unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
            int position = menuItem.getItemId();
            if (position != -1) {
                    boolean playable;

                    switch (menuItem.getGroupId()) {
                            // Shows the spinner dialog; preparing it starts the lookup for the
                            // stored item.
                            case 6: // track info
                                    if (playlist != null) {
                                            AudioItem item = playlist.getItem(position);
                                            if (item != null) {
                                                    pendingTrackItem = item;
                                                    showDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                    }
                                    break;

                            // Share builds the text with buildNowPlayingText and falls back to the
                            // theme name. A missing playlist or row shows an error toast instead.
                            case 4: // share
                                    if (showShareOption) {
                                            Intent intent = null;
                                            String text = null;
                                            if (playlist != null) {
                                                    AudioItem item = playlist.getItem(position);
                                                    if (item != null) {
                                                            text = buildNowPlayingText(item);
                                                            if (text.length() == 0) {
                                                                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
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
                                            if (intent != null) {
                                              startActivity(intent);
                                            }
                                    }
                                    break;

                            // Setting a sound first needs write-settings permission and then
                            // storage permission. Each step records the request so the result
                            // callbacks can continue it.
                            case 1: // set ringtone
                                    if (showRingtoneOption) {
                                            if (canWriteSettings()) {
                                                    handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                                            } else {
                                                    handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                                            }
                                    }
                                    break;

                            case 2: // set notification sound
                                    if (showNotificationOption) {
                                            if (canWriteSettings()) {
                                                    handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                                            } else {
                                                    handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                                            }
                                    }
                                    break;

                            case 3: // set alarm sound
                                    if (showAlarmOption) {
                                            if (canWriteSettings()) {
                                                    handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
                                            } else {
                                                    handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                                            }
                                    }
                                    break;

                            // Download and play is offered only for cacheable items that are not
                            // live streams. The cache service is given a PendingIntent to run once
                            // the download is done. Without a bound cache service, the same
                            // request is sent as a DOWNLOAD command with autoplay on.
                            case 11: // download and play
                                    if (playlist != null) {
                                            AudioItem item = playlist.getItem(position);
                                            if ((item != null) && (item.isCacheable()) && !item.type.isLiveStream()) {
                                                    // Each PendingIntent gets its own request code from
                                                    // IdGenerator, so the play intent and the load
                                                    // intent are not merged into one by the platform.
                                                    int failureRequestCode = IdGenerator.nextId();
                                                    Playlist playlistClone = playlist;
                                                    String title = item.title;

                                                    // The play intent names the track index, the player
                                                    // type, the playlist id, the manager prefix and,
                                                    // when present, the title. The service can then find
                                                    // this track without this activity running.
                                                    Intent failureIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                                    failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                                                    failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                                    if (playlistClone != null) {
                                                            failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistClone.id);
                                                    }
                                                    failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269557_PlaylistManager.getActionPrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                            failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                                                    }

                                                    // A nested PendingIntent that reloads the saved
                                                    // playlist file travels with the play intent.
                                                    Intent loadIntent = Audio269557_PlaylistManager.createLoadIntent(this, "Audio269557_playlist.json");
                                                    int playlistLoadRequestCode = IdGenerator.nextId();
                                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, playlistLoadRequestCode, loadIntent, 0);

                                                    failureIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                                    PendingIntent pendingIntent = PendingIntent.getService(this, failureRequestCode, failureIntent, 0);
                                                    if (pendingIntent != null) {
                                                            // A bound cache service is called directly;
                                                            // otherwise the request is delivered by starting the
                                                            // service with a command intent.
                                                            if (audioCacheService != null) {
                                                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                                            } else {
                                                                    Intent commandIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                                                                    getApplicationContext(), AudioCacheService.class);
                                                                    commandIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                                                    commandIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                                                    commandIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                                                    startService(commandIntent);
                                                            }

                                                            String event = getSoundboardEventName();
                                                            String category = getActivityTitleForAnalytics();
                                                            Analytics.logEvent("Soundboard", "Play", "Audio269557");
                                                    } else {
                                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                    }
                                            }
                                    }
                                    break;

                            // Plain download uses the same cacheable and not-live checks but does
                            // not autoplay.
                            case 12: // download
                                    if (playlist != null) {
                                            AudioItem item = playlist.getItem(position);
                                            if ((item != null) && (item.isCacheable()) && !item.type.isLiveStream()) {
                                                    if (audioCacheService != null) {
                                                            audioCacheService.download(item.uri);
                                                    } else {
                                                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                                            startService(intent);
                                                    }
                                            }
                                    }
                                    break;

                            // Cancelling needs a bound cache service; otherwise nothing happens.
                            case 13: // cancel download
                                    if (playlist != null) {
                                            if (audioCacheService != null) {
                                                    AudioItem item = playlist.getItem(position);
                                                    if (item != null) {
                                                            audioCacheService.cancelDownload(item.uri);
                                                    }
                                            }
                                    }
                                    break;

                            // Deletion falls back to a DELETE command intent when the cache
                            // service is not bound.
                            case 19: // delete from cache
                                    if (playlist != null) {
                                            AudioItem item = playlist.getItem(position);
                                            if (item != null) {
                                                    if (audioCacheService != null) {
                                                            audioCacheService.deleteCache(item.uri);
                                                    } else {
                                                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                                            startService(intent);
                                                    }
                                            }
                                    }
                                    break;

                            // Play and continue both go through playTrack, which selects the row
                            // and starts it.
                            case 14: // play
                            case 15: // continue
                                    playTrack(position);

                                    String event = getSoundboardEventName();
                                    String category = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269557");
                                    break;

                            // Pause, stop and restart act only when the service holds this
                            // playlist and the row is playable. They never act on a service that
                            // is playing another list.
                            case 16: // pause
                                    playable = false;
                                    if (audioService != null && playlist != null) {
                                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                                    playable = playlist.isPlayable(position);
                                            }
                                            if (playable) {
                                                    audioService.playerType = 1;
                                                    audioService.setAutoPlay(false);
                                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                                    startService(intent);
                                            }
                                    }
                                    break;

                            case 17: // stop
                                    playable = false;
                                    if (audioService != null && playlist != null) {
                                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                                    playable = playlist.isPlayable(position);
                                            }
                                            if (playable) {
                                                    audioService.playerType = 1;
                                                    audioService.setAutoPlay(false);
                                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                    startService(intent);
                                            }
                                    }
                                    break;

                            // On the active list, restart seeks to 0 and resets the cache
                            // progress. Otherwise, if the cache is bound, only the saved progress
                            // is reset. The rows are redrawn whenever either step ran.
                            case 18: // restart
                                    playable = false;
                                    if (audioService != null && playlist != null) {
                                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                                    playable = playlist.isPlayable(position);
                                            }
                                            if (playable) {
                                                    audioService.playerType = 1;
                                                    audioService.setAutoPlay(false);
                                                    audioService.seekTo(0);
                                                    if (audioCacheService != null) {
                                                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                                    }
                                                    playable = true;
                                            } else if (audioCacheService != null) {
                                                    audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                                    playable = true;
                                            }
                                            if (playable) {
                                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                            adapter.notifyDataSetChanged();
                                                    }
                                            }
                                    }
                                    break;

                            default:
                                    return super.onContextItemSelected(menuItem);
                    }
                    return true;
            } else {
                    return super.onContextItemSelected(menuItem);
            }
    }

    @Override
    public void onResume()
    {
            super.onResume();
    }

    /**
     * Stops playback when the screen pauses while playing, unless the display rotation differs
     * from the one recorded at creation. A rotation therefore keeps the sound going. The list
     * position is saved, and retainingInstance is cleared ready for the next configuration change.
     */
    @Override
    public void onPause()
    {
            super.onPause();

            if (audioService != null && audioService.isPlaying()) {
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    if (display != null) {
                            int rotation = display.getRotation();
                            if (initialRotation == rotation) {
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                            }
                    }
            }

            saveListPosition();

            // Cleared here so that only an onRetainCustomNonConfigurationInstance call made after
            // this pause, during a configuration change, protects playback in onDestroy.
            this.retainingInstance = false;
    }

    /**
     * When returning to an expandable list, the ads are refreshed and the list is renewed: an
     * EXPANDED status triggers a new expansion, and a SAVED status reloads from file with a
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
            super.onRestart();

            if (playlistExpandable) {
                    AdManager.refresh();

                    PlaylistStatus status = Audio269557_PlaylistManager.getStatus(this);
                    if (status == PlaylistStatus.EXPANDED) {
                            expandPlaylist();
                    } else if (status == PlaylistStatus.SAVED) {
                            loadPlaylist(86400000L);
                    }
            }
    }

    /**
     * Reads the player type, binds the player service once, and registers the service, ringtone
     * and playlist receivers with the local broadcast manager. The null checks make repeat calls
     * harmless.
     */
    @Override
    public void onStart()
    {
            super.onStart();

            playerType = PodcastPreferences.getPlayerType(this);

            // connect to the audio player service
            if (!serviceBound) {
                    // The bind intent uses the START action of SoundboardService, so binding also
                    // tells the service which action it was started for.
                    if (!serviceBindRequested) {
                            serviceBindRequested = true;
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            bindService(intent, soundboardConnection, BIND_AUTO_CREATE);
                    }
            }

            // register receivers
            if (audioReceiver == null) {
                // The filter lists the five player broadcasts that AudioServiceReceiver reacts to.
                android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
                intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                audioReceiver = new AudioServiceReceiver();
                if (audioReceiver != null) {
                        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
                }
            }
            if (setRingtoneReceiver == null) {
                android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
                intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
            if (playlistReceiver == null) {
                android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
                }
            }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player service, unregisters all three receivers, clears view
     * references and stops the spinner. onStart redoes the binding and registration.
     */
    @Override
    public void onStop()
    {
            super.onStop();

            if (playlistExpandable) {
                    // Skipped while the manager is busy, so a save from here does not run
                    // alongside its own work on the same file.
                    if (!Audio269557_PlaylistManager.isSavingOrExpanding(this)) {
                            savePlaylistFile();
                    }
            }

            if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
            }

            // disconnect from the background service
            if (serviceBound) {
                    // Both flags are cleared, so the next onStart binds again.
                    unbindService(soundboardConnection);
                    serviceBound = false;
                    serviceBindRequested = false;
            }

            // disconnect from broadcasts
            if (audioReceiver != null) {
                    localBroadcastManager.unregisterReceiver(audioReceiver);
                    audioReceiver = null;
            }
            if (setRingtoneReceiver != null) {
                    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
                    setRingtoneReceiver = null;
            }
            if (playlistReceiver != null) {
                    localBroadcastManager.unregisterReceiver(playlistReceiver);
                    playlistReceiver = null;
            }

            // clear some references
            trackTitleView = null;
            // The seek bar and title view are looked up again after restart, as the layout may
            // have changed.
            seekBar = null;
            hideRefreshMenuItem();
    }

    /**
     * Stops a playing service unless the activity is only being recreated for a configuration
     * change. It then cancels any info lookup and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
            // stop playing on destruction
            if (audioService != null && !retainingInstance && audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            }

            // Cancelling the lookup stops a late result from posting a dialog to a destroyed
            // activity.
            if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
            }
            pendingTrackItem = null;
            audioService = null;

            super.onDestroy();
    }

    /**
     * Stores the primary swatch only when one is given; -1 leaves the field unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch)
    {
            // allow toolbar color swatch to change default vibrant color
            if (primarySwatch != -1) {
                    this.toolbarSwatch = primarySwatch;
            }
    }

    /**
     * Leaving the activity through Home or a similar action stops playback, with the same
     * retaining check as onDestroy.
     */
    @Override
    protected void onUserLeaveHint()
    {
            if (audioService != null && !retainingInstance && audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            }
    }

    @Override
    public void onBackPressed()
    {
            super.onBackPressed();
    }

    /**
     * Negative positions, which the adapter can report for a row no longer bound, are ignored. Any
     * other position plays the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
            if (position < 0) {
                    return;
            }

            playTrack(position);

            String event = getSoundboardEventName();
            String category = getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269557");
    }

    /**
     * Builds a row's long-press menu, with the item title as the header and the row position as
     * every item's id. The ringtone entry needs a device with a phone. Notification, alarm and
     * share depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
            if (playlist != null) {
                    if (playlist.isValidIndex(position)) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                    menu.setHeaderTitle(item.title);
                            } else {
                                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                            }

                            if (showRingtoneOption && isPhoneAvailable()) {
                                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                            }
                            if (showNotificationOption) {
                                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                            }
                            if (showAlarmOption) {
                                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                            }
                            if (showShareOption) {
                                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                            }
                    }
            }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener,
                    final DialogInterface.OnCancelListener onCancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create().show();
    }

    /**
     * Back from the write-settings screen, the pending request continues to the storage permission
     * step if writing is now allowed. Otherwise the pending pair is cleared. Other request codes
     * go only to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                    case REQUEST_WRITE_SETTINGS_PERMISSION:
                            if (canWriteSettings()) {
                                    // if we have a pending request for an item that we were going to set as sound, redo request
                                    if (pendingRequestCode != -1 &&
                                                    pendingItemPosition != -1) {
                                            handleStoragePermission(pendingRequestCode, pendingItemPosition);
                                    }
                            } else {
                                    // clear pending item
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                            }
                            break;
            }

            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request by setting the pending row as the sound type matching
     * the request code, but only if the first result was a grant. The pending pair is cleared
     * afterwards in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch (requestCode) {
                    case PERMISSION_REQUEST_SET_RINGTONE:
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                            }
                            break;

                    case PERMISSION_REQUEST_SET_NOTIFICATION:
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                            }
                            break;

                    case PERMISSION_REQUEST_SET_ALARM:
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                            }
                            break;

                    default:
                            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
    }

    /**
     * Writes the lookup, dialog and toolbar state under the key constants, for onCreate to read
     * back. The dialog's scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
            super.onSaveInstanceState(outState);

            if (pendingTrackItem != null) {
                    outState.putParcelable(PENDING_TRACK_ITEM, pendingTrackItem);
            }
            outState.putString(LAST_ERROR_HTML, lastErrorHtml);
            outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                            trackInfoScrollY = scrollView.getScrollY();
                            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                    }
            }
            outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
            outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
            outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
            outState.putString(TRACK_INFO_YEAR, trackInfoYear);
            outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
            outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
            outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
            outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
            outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
            outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
            super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change, which stops onDestroy from stopping playback. onPause clears
     * the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
            this.retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio269557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
            return false;
    }

    /**
     * Parent screens are listed in a string array resource and read on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
            return false;
    }

    @Override
    protected boolean isParentReachable() {
            return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
            return true;
    }

    @Override
    protected void setContentView() {
            setContentView(R.layout.audio_main);
    }

    //endregion
    //region Class methods
    private String buildNowPlayingText(AudioItem item) {
            // Builds "title (album, artist, year)" using only the parts present, appends the URI
            // for remote items, and wraps the result in listening_to. For example, title "Intro",
            // album "Live" and artist "Band" give "Intro (Live, Band)". An item without a title
            // uses its URI instead.
            String nowPlayingText = "";
            if (item != null) {
                    String title = item.title;
                    if (title != null && title.length() > 0) {
                            String album = item.album;
                            String artist = item.artist;
                            String year = item.year;
                            boolean albumPresent = (album != null && album.length() > 0);
                            boolean artistPresent = (artist != null && artist.length() > 0);
                            boolean yearPresent = (year != null && year.length() > 0);
                            nowPlayingText = title;
                            // The parentheses are added only when at least one of album, artist
                            // and year is present, so a bare title stays unadorned.
                            if (albumPresent || artistPresent || yearPresent) {
                                    nowPlayingText += " (";
                                    if (albumPresent) {
                                            nowPlayingText += album;
                                            if (artistPresent) {
                                                    nowPlayingText += ", " + artist;
                                            }
                                            if (yearPresent) {
                                                    nowPlayingText += ", " + year;
                                            }
                                    } else if (artistPresent) {
                                            nowPlayingText += artist;
                                            if (yearPresent) {
                                                    nowPlayingText += ", " + year;
                                            }
                                    } else if (yearPresent) {
                                            nowPlayingText += year;
                                    }
                                    nowPlayingText += ")";
                            }
                            // Remote items add their URI after a space, so the shared text links
                            // to the sound.
                            if (item.isRemote()) {
                                    if (nowPlayingText.length() > 0) {
                                            nowPlayingText += " ";
                                    }
                                    nowPlayingText += item.uri;
                            }
                    } else {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                    nowPlayingText = item.uri;
                            }
                    }
            }
            // Even an empty text is wrapped in listening_to, so callers check the length of the
            // formatted string.
            return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
            boolean canChange = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canChange = Settings.System.canWrite(this);
            }
            return canChange;
    }

    /**
     * Records the request first, as the dialog and permission results arrive later and read the
     * pending pair. Without storage permission it shows a rationale dialog or asks straight away.
     * With permission it sets the sound at once and clears the pair.
     */
    private void handleStoragePermission(int requestCode, int position) {
            this.pendingRequestCode = requestCode;
            this.pendingItemPosition = position;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The rationale dialog asks only after OK, and any other button or cancelling
                    // clears the pending request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            showPermissionDialog(message,
                                    new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                    ActivityCompat.requestPermissions(Audio269557.this,
                                                                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    pendingRequestCode);
                                                                    break;

                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                                    // just clear pending request
                                                            default:
                                                                    Audio269557.this.pendingRequestCode = -1;
                                                                    Audio269557.this.pendingItemPosition = -1;
                                                                    return;
                                                    }
                                            }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                    // just clear pending request
                                                    Audio269557.this.pendingRequestCode = -1;
                                                    Audio269557.this.pendingItemPosition = -1;
                                            }
                                    });
                    } else {
                            // The request code passed here comes back in
                            // onRequestPermissionsResult and selects the sound type.
                            ActivityCompat.requestPermissions(this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            requestCode);
                    }
            } else {
                    // Codes other than the three sound codes set nothing but still clear the
                    // pending pair.
                    switch (requestCode) {
                            case PERMISSION_REQUEST_SET_RINGTONE:
                                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                                    break;

                            case PERMISSION_REQUEST_SET_NOTIFICATION:
                                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                                    break;

                            case PERMISSION_REQUEST_SET_ALARM:
                                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                                    break;
                    }

                    // clear pending request
                    this.pendingRequestCode = -1;
                    this.pendingItemPosition = -1;
            }
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The outcome returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, and declining clears the request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {
            this.pendingRequestCode = requestCode;
            this.pendingItemPosition = position;

            String message = getString(R.string.write_settings_permission_request);
            showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                    // request write settings permissions via Settings activity
                                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    // The package URI opens the settings page for this
                                                    // app rather than the general list.
                                                    intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                                    Audio269557.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                                    break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                    // just clear pending request
                                            default:
                                                    Audio269557.this.pendingRequestCode = -1;
                                                    Audio269557.this.pendingItemPosition = -1;
                                                    return;
                                    }
                            }
                    },
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                    // just clear pending request
                                    Audio269557.this.pendingRequestCode = -1;
                                    Audio269557.this.pendingItemPosition = -1;
                            }
                    });

    }

    /**
     * Stores the text before showing it, so onSaveInstanceState keeps it even when the title view
     * is not found.
     */
    private void setSoundTitle(String title) {
            statusText = title;
            if (trackTitleView == null) {
                    trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                    trackTitleView.setText(title);
            }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
            int message;
            switch (type) {
                    case RingtoneManager.TYPE_RINGTONE:
                            message = R.string.ringtone;
                            break;

                    case RingtoneManager.TYPE_ALARM:
                            message = R.string.alarm_sound;
                            break;

                    case RingtoneManager.TYPE_NOTIFICATION:
                            message = R.string.notification_sound;
                            break;

                    default:
                            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
            return getString(message);
    }

    /**
     * Lower-casing gives "soundboard_event".
     */
    private static String getSoundboardEventName() {
            return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor to the position, then sends the service a play intent for that
     * index. This happens only when the adapter has an item there and the service is bound. If the
     * binding has since been lost, the same intent is used to bind again.
     */
    private void playTrack(int position) {
            if (playlist != null) {
                    playlist.setCurrentIndex(position);
            }

            // The item is read through the adapter, so a position outside the adapter's rows gives
            // null and nothing plays.
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
            if (audioItem != null && audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                    startService(intent);

                    // Dropped so the next title update looks the view up again.
                    trackTitleView = null;

                    if (!serviceBound) {
                            serviceBindRequested = true;
                            bindService(intent, soundboardConnection, BIND_AUTO_CREATE);
                    }
            }
    }

    /**
     * The saved preference wins. Only if it is null does the mode come from the playlist, then the
     * service, then the default. loadRepeatMode stores OFF by default, so the later fallbacks
     * apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
            RepeatMode repeatMode = loadRepeatMode();
            if (repeatMode == null) {
                    if (playlist != null) {
                            repeatMode = playlist.repeatMode;
                    } else if (audioService != null) {
                            repeatMode = audioService.getRepeatMode();
                    } else {
                            repeatMode = DEFAULT_REPEAT_MODE;
                    }
            }
            return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
            ShuffleMode shuffleMode = DEFAULT_SHUFFLE_MODE;
            if (shuffleMode == null) {
                    if (playlist != null) {
                            shuffleMode = playlist.shuffleMode;
                    } else if (audioService != null) {
                            shuffleMode = audioService.getShuffleMode();
                    } else {
                            shuffleMode = DEFAULT_SHUFFLE_MODE;
                    }
            }
            return shuffleMode;
    }

    /**
     * Reads the mode name saved by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
            SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
            return preferences != null
                            ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    // Show the playlist in the list, and start any pending auto-play
    private void refreshPlaylistView()
    {
            // Creates the adapter on first use and repoints it on later calls, then restores the
            // scroll row. Once the service is bound, it runs any pending auto-play or first-track
            // refresh, but only when the service is stopped or paused on another list.
            if (this.recyclerView == null) {
                    return;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // A single adapter is kept for the activity's life; later playlists replace its data
            // rather than the adapter.
            if (adapter == null) {
                    adapter = new PlaylistAdapter(this, this,
                                    this, playlist, R.layout.audio_list_row_audio269557);
                    this.recyclerView.setAdapter(adapter);
            } else {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                    }
            }

            // The row saved by saveListPosition is restored after each refresh, so reloading does
            // not jump to the top.
            restoreListPosition();

            if (playlist != null && audioService != null) {
                    // if we have a pending autoplay track...
                    if (autoPlayTrack >= 0) {
                            // For example, a service paused on this same list is not restarted,
                            // and a service paused on another list switches to the requested
                            // track.
                            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                            // Auto-play starts only while the service is stopped, or when it is
                            // paused on another list. The request is cleared even when it did not
                            // play.
                            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                                    playTrack(autoPlayTrack);
                            }

                            // clear request for automatic playback
                            autoPlayTrack = -1;

                    // otherwise, see if we need to auto-play the first track
                    } else if (pendingRefresh) {
                            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                                    playTrack(0);
                            }
                    }

                    // clear any pending refresh
                    pendingRefresh = false;
            }
    }

    // Hand the refreshed playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
            // Replaces the service's list with newPlaylist while keeping the service's current
            // track. If the service holds a different playlist, the method returns and the service
            // keeps its list. Otherwise the new list's cursor is moved to the track the service is
            // on, and the service's playback state is copied across.
            if (audioService != null && newPlaylist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                            Playlist.prepare();
                            // matches is tested against the playlist field, which the receivers
                            // have already set to newPlaylist, so the index search runs only when
                            // the contents differ.
                            if (!currentPlaylist.matches(playlist)) {
                                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                                            return;
                                    }
                                    int currentIndex = currentPlaylist.getCurrentIndex();
                                    // The old index is trusted while it still points at the
                                    // service's item. Otherwise the item is looked up in the new
                                    // list, first as an item and then by URI. For example, a URI
                                    // at index 3 in the old list and index 5 in the new gives
                                    // cursor 5.
                                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                            AudioItem currentItem = audioService.getCurrentItem();
                                            if (currentItem != null) {
                                                    currentIndex = newPlaylist.indexOf(currentItem);
                                                    if (currentIndex == -1) {
                                                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                                    }
                                            } else {
                                                    currentIndex = -1;
                                            }
                                    }
                                    // An index of -1 or one out of range leaves the new list's
                                    // cursor unchanged.
                                    if (newPlaylist.isValidIndex(currentIndex)) {
                                            newPlaylist.setCurrentIndex(currentIndex);
                                    }
                            }
                            // The service's playback state is copied across when the list object
                            // is swapped.
                            newPlaylist.playbackState = audioService.getPlaybackState();
                    }
                    audioService.setPlaylist(newPlaylist);
                    audioService.playerType = 1;
            }
    }

    // Save the list position so it can be restored later
    private void saveListPosition()
    {
            // Records the first fully visible row. When none is fully visible, -1 is stored as 0.
            if (layoutManager != null) {
                    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (index == -1) {
                            index = 0;
                    }
                    SharedPreferences preferences = getPreferences(0);
                    if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            if (editor != null) {
                                    editor.putInt(LISTINDEX, index);
                                    // commit writes synchronously, so the value is on disk before
                                    // an immediate restore reads it.
                                    editor.commit();
                            }
                    }
            }
    }

    // Restore the saved list position
    private void restoreListPosition()
    {
            // 0 is used when nothing was saved, which scrolls to the top.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                    int index = preferences.getInt(LISTINDEX, 0);
                    if (layoutManager != null) {
                            layoutManager.scrollToPosition(index);
                    }
            }
    }

    /**
     * Hands the row to SetRingtoneService with its folder and sound type after checking, in order:
     * mounted external storage, a playlist, a valid row, and not a live stream. A ringtone also
     * needs a phone, and each failed check shows its own toast.
     */
    private void setTrackAsSound(int position, int type) {
            if (isExternalStorageMounted()) {
                    if (playlist != null) {
                            AudioItem item = playlist.isValidIndex(position) ? (AudioItem) playlist.getItem(position) : null;
                            if (item != null) {
                                    if (!item.type.isLiveStream()) {
                                            // Notification and alarm sounds work on devices
                                            // without a phone; only a ringtone needs one.
                                            if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                                                    Intent intent = new Intent(this, SetRingtoneService.class);
                                                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                                                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);

                                                    startService(intent);
                                            } else {
                                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                            }
                                    } else {
                                            String unableToSetLiveStream = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                                            Toast.makeText(this, unableToSetLiveStream, Toast.LENGTH_LONG).show();
                                    }
                            } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                    } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
            } else {
                    String noExternalStorage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
                    Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
            }
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; null is never new.
     */
    private boolean isNewErrorHtml(String html) {
            boolean isNew = (html != null) && !html.equals(lastErrorHtml);
            return isNew;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity, which
     * gates the receivers and the previous and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
            return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Can be called from a task callback, so it clears the lookup state at once and posts the
     * dialog work to the main-thread handler. The posted runnable closes the spinner, fills the
     * trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
                    this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String shoutcast;
                                    // With a real stream result, the song title is added under the
                                    // item title, separated by two line breaks, and the shoutcast
                                    // block lists the server status, listener counts and bitrate,
                                    // one per line.
                                    if (result != null && result != DownloadResult.empty()) {
                                            String separator = System.getProperty("line.separator");
                                            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + separator + separator +
                                                            result.getSongTitle() : item.title;
                                            // status 0 is shown as offline and any other value as
                                            // online.
                                            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                            separator +
                                            getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                                            separator +
                                            getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
                                            separator +
                                            getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
                                            separator +
                                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                                    } else {
                                            trackInfoTitle = item.title;
                                            shoutcast = "";
                                    }
                                    trackInfoShoutcast = shoutcast;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    // Artist, album and year are set to empty strings, so
                                    // onPrepareDialog hides those sections; only the description
                                    // carries over from the item.
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    isNewErrorHtml(item.uri);
                            }
                    });
            }
    }

    /**
     * Applies the mode to the service and the playlist when they exist, then saves its name so
     * getRepeatMode finds it next time. A non-empty message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
            if (audioService != null) {
                    audioService.setRepeatMode(repeatMode);
            }
            if (playlist != null) {
                    playlist.repeatMode = repeatMode;
            }

            // and save it!
            SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
            if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                            editor.putString(REPEAT_MODE, repeatMode.name());
                            editor.commit();
                    }
            }

            if (message != null && message.length() > 0) {
                    if (message != null && message.length() > 0) {
                            // The toast is created once with empty text and its text replaced on
                            // each call.
                            if (toast == null) {
                                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                            }
                            if (toast != null) {
                                    this.toast.setText(message);
                                    this.toast.show();
                            }
                    }
            }
    }

    /**
     * A missing telephony service counts as available, so only a device reporting PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean isPhoneAvailable() {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state passes; read-only or absent storage blocks setting sounds.
     */
    private static boolean isExternalStorageMounted() {
            return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu, and for the saved bundle.
     */
    private void showRefreshMenuItem() {
            MenuItem item = refreshMenuItem;
            if (item != null) {
                    android.support.v4.view.MenuItemCompat.expandActionView(item);
                    progressWhenReady = false;
            } else {
                    progressWhenReady = true;
            }
    }

    /**
     * Always clears the deferred request, so a spinner hidden before the menu existed does not
     * start later.
     */
    private void hideRefreshMenuItem() {
            if (refreshMenuItem != null) {
                    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            progressWhenReady = false;
    }

    /**
     * Asks the manager to load the playlist file, passing age as the maximum age in milliseconds.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
            Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.LOAD", null,
                            this, Audio269557_PlaylistManager.class);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269557_playlist.json");
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
            startService(intent);
    }

    /**
     * The list is handed to the manager through its static setter before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
            Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.SAVE", null,
                            this, Audio269557_PlaylistManager.class);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269557_playlist.json");
            Audio269557_PlaylistManager.setPlaylist(playlist);
            startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying this activity's playlist id, modes and class
     * name. It then passes the four resource array ids and asks for a save after expanding. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
            Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269557.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Audio269557_PlaylistManager.class);
            // The application context is used for the intent above so the request does not hold on
            // to the activity.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio269557/playlist_5";
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            Audio269557_PlaylistManager.setPlaylist(builder.build());
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269557_track_files);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269557_track_titles);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269557_track_descriptions);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269557_track_types);
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269557_playlist.json");
            intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // show the waiting progress indicator
            showRefreshMenuItem();
    }
    //endregion
    //region Interfaces for AdLayout
    @Override
    public void onDelayedAdLoad()
    {
            // Fills the same banner layout as onCreate once the delayed ad load fires.
            super.onDelayedAdLoad();

            LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, contentAdLayout);
    }
    //endregion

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
